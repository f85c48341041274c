/*
 * Robolectric tests of the article screen, reached from the first list of the news tab or from a
 * stock's announcement list. Small static helpers open an article, read a TextView's text, read
 * the HTML last loaded into the article WebView, fetch the latest popup's content, and compute the
 * dig count plus one. The tests drive paging, digs, comments and sharing, first logged out and
 * then after Host.login. They also check that offline the article shows the network toast and
 * loads nothing.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.adapter.BulletinAdapter;
import com.taldaro.android.stock.bean.CommentBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.view.PullDownListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

	/** Opens the given row of the news tab's handpicked page. */
	static NewsDetailActivity article(int row) {
		NewsActivity news = NewsActivityTest.open();
		// Index 0 is the first list of the news tab; clicking a row starts the detail screen that
		// Host.next then returns.
		ListView list = NewsActivityTest.list(news, 0);
		NewsActivityTest.row(list, row).performClick();
		return Host.next(news);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String page(NewsDetailActivity d) {
		// getLastLoadDataWithBaseURL returns null until the activity loads content, so callers
		// wait for page(d) != null before reading it. On the offline path it stays null.
		return shadowOf((WebView) d.findViewById(R.id.wv_news)).getLastLoadDataWithBaseURL().data;
	}

	static View popup() {
		// The comment box and the share sheet are both PopupWindows, and this returns whichever
		// one the application shadow saw last. Call it right after the method that opens the
		// popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The dig count once loaded, plus one. */
	static String nextDigs(NewsDetailActivity d) {
		// The count is read only once the progress bar is INVISIBLE, so the starting value is the
		// loaded one.
		Host.waitUntil("digs", () -> d.findViewById(R.id.rectangleProgressBar).getVisibility() == View.INVISIBLE);
		// For example, a shown count of 12 gives "13", the text expected after one dig.
		// Non-numeric text throws NumberFormatException.
		return String.valueOf(Integer.parseInt(text(d, R.id.tv_dig)) + 1);
	}

	@Test
	public void articlePagesDigsCommentsAndSharesInTheChosenTextSize() {
		// The big size is chosen before any article opens, which is why the WebView default font
		// size checked below is 23.
		TextSizeActivity size = Host.start(new Intent(RuntimeEnvironment.getApplication(), TextSizeActivity.class));
		size.bigSize(null);
		NewsActivity news = NewsActivityTest.open();
		// Threads alive before the article loads; Host.workersEnd(before) at the end is checked
		// against this set.
		Set<Thread> before = Host.threads();
		NewsActivityTest.row(NewsActivityTest.list(news, 0), 1).performClick();
		NewsDetailActivity d = Host.next(news);
		Host.waitUntil("article", () -> page(d) != null);
		String digs = nextDigs(d);
		assertEquals("沪指放量上涨1% 两市成交额超9000亿元", text(d, R.id.tv_title));
		assertEquals("市场快讯    2024-05-17 17:00", text(d, R.id.tv_date));
		assertEquals(23, ((WebView) d.findViewById(R.id.wv_news)).getSettings().getDefaultFontSize());
		assertTrue(page(d).contains("17日，A股三大指数集体上涨"));
		// The article is split into three pages, and the button shows current / total.
		assertEquals("1 / 3", text(d, R.id.btn_select_page));
		d.findViewById(R.id.btn_next).performClick();
		assertTrue(page(d).contains("券商、新能源车、人工智能板块涨幅居前"));
		// From page 2 one tap reaches page 3, and the further tap must leave it there, as 3 / 3
		// shows. On the last page the next button is not selected.
		d.findViewById(R.id.btn_next).performClick();
		d.findViewById(R.id.btn_next).performClick();
		assertEquals("3 / 3", text(d, R.id.btn_select_page));
		assertFalse(d.findViewById(R.id.btn_next).isSelected());
		d.findViewById(R.id.btn_previous).performClick();
		assertEquals("2 / 3", text(d, R.id.btn_select_page));
		// The page button opens a dialog listing the pages, and item 0 jumps back to page 1.
		d.findViewById(R.id.btn_select_page).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("1 / 3", text(d, R.id.btn_select_page));
		assertTrue(page(d).contains("17日"));

		// dig takes a View but is called with null, as bigSize is above. The count must become
		// digs, the value read beforehand plus one.
		d.dig(null);
		Host.waitUntil("a dig", () -> text(d, R.id.tv_dig).equals(digs));
		View root = d.getWindow().getDecorView();
		// While logged out, commenting and sharing only show toasts asking the user to log in.
		d.editComment(root);
		assertEquals(d.getString(R.string.login_to_comment), ShadowToast.getTextOfLatestToast());
		d.share(root);
		assertEquals(d.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());

		Host.login();
		d.editComment(root);
		// box is captured once and reused on every loop pass after editComment, so the test relies
		// on the same content view being shown again.
		View box = popup();
		// Submitting an empty comment gives the comment_null toast.
		box.findViewById(R.id.edit_ok).performClick();
		assertEquals(d.getString(R.string.comment_null), ShadowToast.getTextOfLatestToast());
		for (String text : new String[] { "放量", "成交放大是好事" }) {
			// Reset so the wait below sees only this post's toast; without it, the previous pass's
			// success toast would end the wait at once.
			ShadowToast.reset();
			d.editComment(root);
			((EditText) box.findViewById(R.id.et_comment)).setText(text);
			box.findViewById(R.id.edit_ok).performClick();
			Host.waitUntil("comment posted", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(d.getString(R.string.comment_success), ShadowToast.getTextOfLatestToast());
		}
		d.share(root);
		popup().findViewById(R.id.btn_share).performClick();
		Host.waitUntil("shared", () -> ShadowToast.getTextOfLatestToast().equals(d.getString(R.string.share_success)));

		// The comment list must show the last posted text at position 0.
		d.findViewById(R.id.btn_comment).performClick();
		Activity comments = Host.next(d);
		ListView list = ((PullDownListView) comments.findViewById(R.id.pulldownview)).mListView;
		Host.waitUntil("comments", () -> list.getAdapter() != null);
		assertEquals("成交放大是好事", ((CommentBean) list.getAdapter().getItem(0)).getContent());
		Host.workersEnd(before);
	}

	@Test
	public void announcementFromAStockHandsItsOriginalToThePdfViewerAndTakesDigsAndComments() throws Exception {
		// A PriceBean with only a code, full id and name is enough to start the stock screen.
		PriceBean stock = new PriceBean();
		stock.setCode("600000");
		stock.setFullId("SH600000");
		stock.setName("浦发银行");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class);
		StockDetailActivity s = Host.start(intent.putExtra(StockDetailActivity.PRICE_BEAN, stock));
		ListView list = ((PullDownListView) s.findViewById(R.id.pullDownListView1)).mListView;
		// The stock's list wraps its adapter in a HeaderViewListAdapter. It starts with a
		// BulletinAdapter, and the announcement radio in row 1 swaps the wrapped adapter, which is
		// detected by identity against news.
		Host.waitUntil("news", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof BulletinAdapter);
		Object news = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		NewsActivityTest.row(list, 1).findViewById(R.id.rbtn_announcement).performClick();
		Host.waitUntil("announcements", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != news);
		NewsActivityTest.row(list, 2).performClick();
		NewsDetailActivity d = Host.next(s);
		assertEquals("浦发银行关于召开2023年年度股东大会的通知", text(d, R.id.tv_title));
		// For an announcement, RelativeLayout1 is visible and the page carries the yuanwen_hint
		// text.
		assertEquals(View.VISIBLE, d.findViewById(R.id.RelativeLayout1).getVisibility());
		assertTrue(page(d).contains(d.getString(R.string.yuanwen_hint)));

		d.findViewById(R.id.btn_adobe).performClick();
		// The dialog's negative button is the one that fetches the original; the file path then
		// comes from the data Uri of the next started activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitUntil("the original", () -> shadowOf(d).peekNextStartedActivity() != null);
		File pdf = new File(Host.next(d).getIntent().getData().getPath());
		assertEquals("2001.PDF", pdf.getName());
		// ISO-8859-1 maps each byte to one char, so the first four bytes compare directly with
		// %PDF.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

		String digs = nextDigs(d);
		d.dig(null);
		Host.waitUntil("a dig", () -> text(d, R.id.tv_dig).equals(digs));
		d.findViewById(R.id.btn_comment).performClick();
		// The comment screen receives the article title as the TITLE extra.
		assertEquals("浦发银行关于召开2023年年度股东大会的通知", shadowOf(d).getNextStartedActivity().getStringExtra(CommentActivity.TITLE));
	}

	@Test
	public void withoutNetworkTheArticleSaysSoAndLoadsNothing() {
		NewsActivity news = NewsActivityTest.open();
		ListView list = NewsActivityTest.list(news, 0);
		// The network is cut before the row is clicked, so the detail screen starts offline.
		NewsActivityTest.offline(news);
		NewsActivityTest.row(list, 1).performClick();
		NewsDetailActivity d = Host.next(news);
		assertEquals(d.getString(R.string.setNetwork), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(d, R.id.tv_title));
		assertEquals(null, shadowOf((WebView) d.findViewById(R.id.wv_news)).getLastLoadDataWithBaseURL());
		d.findViewById(R.id.btn_comment).performClick();
		// tv_title is empty here, so the title passed to the comment screen cannot come from that
		// view.
		assertEquals("沪指放量上涨1% 两市成交额超9000亿元", shadowOf(d).getNextStartedActivity().getStringExtra(CommentActivity.TITLE));
	}
}
