/*
 * Robolectric tests drive StockDetailActivity, opened from an Intent that carries a PriceBean for
 * a stock or an index. Each test first waits until the price text is filled, and only then makes
 * its checks. Shared static helpers reach the inner ListView of the PullDownListView, switch tabs,
 * press load-more footers, open the options popup and capture toasts. The tests share
 * NetWork.MYSTOCKS, which setUp clears, as well as the preferences, the login state and the system
 * proxy properties; the proxy case restores its properties in a finally block. The watch-list
 * state is read from the resource id of the options icon.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.view.PullDownListView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StockDetailActivityTest {

	@Before
	public void setUp() {
		// Cleared before every test, so that a stock added by an earlier test does not already
		// show as held.
		NetWork.MYSTOCKS.clear();
	}

	/** The intent the rankings build for a stock or an index. */
	static Intent intent(String fullId, String name) {
		PriceBean b = new PriceBean();
		b.setName(name);
		// The code is the full id without its two-letter exchange prefix, so SH600000 gives
		// 600000; a fullId shorter than two characters throws.
		b.setCode(fullId.substring(2));
		b.setFullId(fullId);
		return new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class)
				.putExtra(StockDetailActivity.PRICE_BEAN, b);
	}

	static StockDetailActivity loaded(StockDetailActivity a) {
		// A non-empty price text shows that the quote has come back and been bound; the tests read
		// the list and header only after this point.
		Host.waitUntil("the quote", () -> ((TextView) a.findViewById(R.id.tv_stock_price)).length() > 0);
		return a;
	}

	static StockDetailActivity open(String fullId, String name) {
		return loaded(Host.start(intent(fullId, name)));
	}

	static ListView list(StockDetailActivity a) {
		// mListView is the real list inside the pull-down wrapper, and it carries the header and
		// footer views that the helpers below subtract.
		return ((PullDownListView) a.findViewById(R.id.pullDownListView1)).mListView;
	}

	static int rows(ListView lv) {
		// Counts data rows only; for example, an adapter count of 22 with one header and one
		// footer gives 22 - 1 - 1 = 20.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View row(ListView lv, int i) {
		// The index is shifted past the headers, so row 0 is the first data row; each call builds
		// a fresh, unattached view for that position.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	static ListView tab(StockDetailActivity a, int button) {
		ListView lv = list(a);
		// The current adapter is kept because a tab switch installs a new one; waiting for a
		// different adapter shows that the tab's data has been bound.
		Object old = lv.getAdapter();
		a.findViewById(button).performClick();
		Host.waitUntil("the tab's list", () -> lv.getAdapter() != old);
		return lv;
	}

	static View loadMore(ListView lv, int rows) {
		// The footer is the last adapter position; its progress bar must show straight after the
		// click, and the wait then needs the exact row total.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		footer.performClick();
		assertEquals(View.VISIBLE, footer.findViewById(R.id.rectangleProgressBar).getVisibility());
		Host.waitUntil(rows + " rows", () -> rows(lv) == rows);
		return footer;
	}

	static PopupWindow popup() {
		// Returns the latest PopupWindow in the application, which serves as the options menu, the
		// finance sheet, the full-text view or the comment editor.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void menu(StockDetailActivity a, int item) {
		// The item is looked up in the popup's content view, because the menu items are not in the
		// activity's own layout.
		a.findViewById(R.id.iv_op).performClick();
		popup().getContentView().findViewById(item).performClick();
	}

	static int icon(StockDetailActivity a) {
		// The icon's source resource gives the watch-list state: btn_add_stock when the stock is
		// not held, and btn_stock_more_unselect once it has been added.
		return shadowOf(((ImageView) a.findViewById(R.id.iv_op)).getDrawable()).getCreatedFromResId();
	}

	static void add(StockDetailActivity a) {
		// On a stock that is not held, the options button adds it; the wait ends when the icon
		// switches to the held resource.
		a.findViewById(R.id.iv_op).performClick();
		Host.waitUntil("added", () -> icon(a) == R.drawable.btn_stock_more_unselect);
	}

	static String toast(Runnable click) {
		// Reset first, so that a toast from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		click.run();
		Host.waitUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void showsQuoteFieldsAndTrendImageAndRecordsRecentStocks() throws InterruptedException {
		StockDetailActivity a = open("SH600000", "浦发银行");
		String shown = Host.text(list(a));
		// Each expected string is a label followed by its value on the next line, so each check
		// covers both the pairing and the number format with its unit.
		for (String s : new String[] { "7.25\n+0.13\n+1.83%", "昨收\n7.12", "今开\n7.13", "成交量\n45.21万手",
				"换手率\n0.15%", "最高\n7.28", "市盈率\n5.20", "振幅\n2.53%", "最低\n7.10", "成交额\n3.27亿",
				"流通市值\n2128.00亿", "委比\n12.50%", "总市值\n2128.00亿" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		assertEquals("05-17 15:00:00", ((TextView) a.findViewById(R.id.tv_public_time)).getText().toString());
		// This stock rises, so its price is drawn red; the second stock falls and must not be red.
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.tv_stock_price)).getCurrentTextColor());
		Bitmap trend = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgv_k)).getDrawable()).getBitmap();
		assertEquals(500, trend.getWidth());
		assertEquals(240, trend.getHeight());

		Thread.sleep(1100);// recently viewed stocks are ordered by their view time, to the second
		a = open("SZ000858", "五粮液");
		assertTrue(Host.text(list(a)).contains("150.10\n-2.50\n-1.64%\n昨收\n152.60"));
		assertFalse(Color.RED == ((TextView) a.findViewById(R.id.tv_stock_price)).getCurrentTextColor());

		// The recent tab of the search screen must list the later-viewed stock first, which
		// depends on the one-second gap above.
		SearchStockActivity search = Host.start(new Intent(a, SearchStockActivity.class));
		search.findViewById(R.id.rb_recent).performClick();
		ListView recent = search.findViewById(R.id.lv_stock);
		Host.waitUntil("recently viewed", () -> Host.text(recent).matches("(?s)五粮液.*浦发银行.*"));
	}

	@Test
	public void listsNewsAnnouncementsReportsAndDiscussionWithLoadMore() {
		StockDetailActivity a = open("SH600036", "招商银行");
		ListView lv = list(a);
		// The first page holds 20 rows; one load-more brings the total to 22, and the footer text
		// then reads as a tap-to-load prompt again.
		assertEquals(20, rows(lv));
		assertEquals("点击加载更多\n", Host.text(loadMore(lv, 22)));
		// News is newest first: row 0 is item 22 and row 21 is item 1.
		assertTrue(Host.text(row(lv, 0)).startsWith("招商银行快讯22\n[招商银行]\n2024-05-13 09:22"));
		assertTrue(Host.text(row(lv, 21)).startsWith("招商银行快讯1\n"));
		row(lv, 21).performClick();
		// A row tap starts a screen with the BulletinBean under the bulletin extra; a news item
		// has neither the announcement flag nor the report flag set.
		BulletinBean news = (BulletinBean) shadowOf(a).getNextStartedActivity().getSerializableExtra("bulletin");
		assertEquals("招商银行快讯1", news.getTitle());
		assertFalse(news.isGonggao() || news.isYanbao());

		a = open("SH600000", "浦发银行");
		lv = tab(a, R.id.rbtn_announcement);
		// The announcements tab of this stock has two rows, and they carry isGonggao; rows on the
		// reports tab carry isYanbao instead.
		assertEquals(2, rows(lv));
		row(lv, 1).performClick();
		BulletinBean bean = (BulletinBean) shadowOf(a).getNextStartedActivity().getSerializableExtra("bulletin");
		assertEquals("浦发银行2024年第一季度报告", bean.getTitle());
		assertTrue(bean.isGonggao());
		lv = tab(a, R.id.rbtn_report);
		row(lv, 0).performClick();
		assertTrue(((BulletinBean) shadowOf(a).getNextStartedActivity().getSerializableExtra("bulletin")).isYanbao());

		lv = tab(a, R.id.rbtn_comment);
		assertEquals(20, rows(lv));
		loadMore(lv, 23);
		assertTrue(Host.text(row(lv, 22)).contains("股海老张\n2024-05-16 09:31\n浦发今天开盘就有资金进场"));
		// Row 9 is a long post that is cut off with an ellipsis; its full-text link opens a popup
		// whose WebView is loaded with the whole body.
		View longOne = row(lv, 9);
		assertTrue(Host.text(longOne).contains("0.3倍P..."));
		longOne.findViewById(R.id.tv_full_text).performClick();
		PopupWindow full = popup();
		assertTrue(Host.text(full.getContentView()).startsWith("价值投资者\n2024-05-17 09:40"));
		WebView web = full.getContentView().findViewById(R.id.wv_full_text);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("中长期性价比很高。"));

		View reply = row(lv, 0).findViewById(R.id.btn_reply);
		// When logged out, a reply only raises the login-required toast.
		assertEquals("请先登录再评论", toast(reply::performClick));

		System.setProperty("http.proxyHost", "127.0.0.1");// the news request fails: nothing listens on port 9
		System.setProperty("http.proxyPort", "9");
		try {
			// With an unreachable proxy the news request fails, and the tab then shows no rows;
			// the properties are cleared in finally so that later requests are not affected.
			assertEquals(0, rows(tab(a, R.id.rbtn_news)));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void repliesToDiscussionAndSharesWhenLoggedIn() {
		Host.login();
		// The threads alive before the test are captured, so that workersEnd can compare against
		// them at the end.
		Set<Thread> before = Host.threads();
		StockDetailActivity a = open("SH600036", "招商银行");
		// The stock is put on the watch list first; the share then appears as the newest
		// discussion post, with the code, price and change.
		add(a);
		assertEquals("分享成功", toast(() -> menu(a, R.id.iv_share_stock)));
		ListView lv = tab(a, R.id.rbtn_comment);
		assertTrue(Host.text(row(lv, 0)).endsWith("招商银行(SH600036) 最新价 33.86，涨跌 0.76，涨跌幅 2.30%\n"));

		row(lv, 0).findViewById(R.id.btn_reply).performClick();
		View edit = popup().getContentView();
		// An empty comment is refused with a toast, and the same popup is then reused for the two
		// replies.
		assertEquals("评论内容不能为空", toast(edit.findViewById(R.id.edit_ok)::performClick));
		for (String reply : new String[] { "同意", "再顶" }) {
			row(lv, 0).findViewById(R.id.btn_reply).performClick();
			((EditText) edit.findViewById(R.id.et_comment)).setText(reply);
			assertEquals("评论成功", toast(edit.findViewById(R.id.edit_ok)::performClick));
		}
		// Opening the discussion tab again reloads it; the two replies now sit newest first above
		// the shared post, making three rows.
		tab(a, R.id.rbtn_comment);
		assertEquals(3, rows(lv));
		assertTrue(Host.text(row(lv, 0)).endsWith("再顶\n"));
		assertTrue(Host.text(row(lv, 1)).endsWith("同意\n"));
		Host.workersEnd(before);
	}

	@Test
	public void financePopupShowsTheStocksRowsAndCloses() {
		StockDetailActivity a = open("SH600000", "浦发银行");
		// The finance button opens a popup with per-share and profit figures, and the close button
		// on that popup dismisses it.
		a.findViewById(R.id.btn_finance).performClick();
		PopupWindow pw = popup();
		assertTrue(pw.isShowing());
		String shown = Host.text(pw.getContentView());
		for (String s : new String[] { "更新 : 2024-03-31", "每股收益(元)\n0.48", "每股净资产(元)\n21.52",
				"每股经营现金流(元)\n1.02", "每股未分配利润(元)\n9.87", "每股公积金(元)\n2.77", "净资产收益率\n2.21%",
				"毛利率\n0.00%", "净利率\n31.50%", "营业收入(亿元)\n440.20", "净利润(亿元)\n140.50",
				"营业收入增长率\n-5.10%" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		pw.getContentView().findViewById(R.id.btn_close).performClick();
		assertFalse(pw.isShowing());
	}

	@Test
	public void addsAndRemovesLocallyAndMyStocksShowsItOnReturn() {
		// The my stocks tab is built from the tab1 intent with its own controller, so the test can
		// pause and resume it around each detail visit.
		Intent tabIntent = shadowOf(shadowOf(Host.launch().getTabHost()).getSpecByTag("tab1")).getContentAsIntent();
		ActivityController<TabStockActivity> tc = Robolectric.buildActivity(TabStockActivity.class, tabIntent).setup();
		View myStocks = tc.get().findViewById(R.id.layout_zxg_price);
		Host.waitUntil("the indices", () -> Host.text(myStocks).contains("上证指数"));

		ActivityController<StockDetailActivity> dc = visit(tc, "SZ000858");
		assertEquals(R.drawable.btn_add_stock, icon(dc.get()));
		add(dc.get());
		// When logged out, sharing and price alerts only raise a login toast, and neither starts
		// an activity.
		assertEquals("请先登录", toast(() -> menu(dc.get(), R.id.iv_share_stock)));
		assertEquals("请先登录", toast(() -> menu(dc.get(), R.id.iv_add_stock_alert)));
		assertNull(shadowOf(dc.get()).getNextStartedActivity());
		leave(tc, dc);
		// Resuming my stocks reloads it, and it now lists the added stock with its price.
		Host.waitUntil("the stock in my stocks", () -> Host.text(myStocks).contains("五粮液\n000858\n150.10"));

		SearchStockActivity search = Host.start(new Intent(tc.get(), SearchStockActivity.class));
		search.findViewById(R.id.rb_recent).performClick();
		ListView recent = search.findViewById(R.id.lv_stock);
		// In the recent list, the stock's add button is disabled because the stock is already
		// held.
		Host.waitUntil("on the list", () -> recent.getChildCount() == 1
				&& !recent.getChildAt(0).findViewById(R.id.btn_stock_add).isEnabled());

		ActivityController<StockDetailActivity> again = visit(tc, "SZ000858");
		assertEquals(R.drawable.btn_stock_more_unselect, icon(again.get()));
		// For a held stock the button opens the menu, and its cancel item removes the stock, as
		// checked through NetWork.stockIsFav.
		menu(again.get(), R.id.iv_cancel_stock);
		Host.waitUntil("removed", () -> !NetWork.stockIsFav("SZ000858", tc.get()));
		leave(tc, again);
		// Once the list is empty, my stocks shows the indices again.
		Host.waitUntil("my stocks empty", () -> Host.text(myStocks).contains("上证指数"));
	}

	private static ActivityController<StockDetailActivity> visit(ActivityController<TabStockActivity> tc, String id) {
		// My stocks is paused before the detail is built, as happens when another activity starts;
		// every visit uses the same display name, whatever the id.
		tc.pause();
		ActivityController<StockDetailActivity> dc = Robolectric.buildActivity(StockDetailActivity.class,
				intent(id, "五粮液")).setup();
		loaded(dc.get());
		return dc;
	}

	/** The title bar's back button, then Android's order: the detail pauses, my stocks resumes, then the detail stops. */
	private static void leave(ActivityController<TabStockActivity> tc, ActivityController<StockDetailActivity> dc) {
		dc.get().back(null);
		// Idling lets the work that back() posts run before the lifecycle steps that follow.
		shadowOf(Looper.getMainLooper()).idle();
		dc.pause();
		tc.resume();
		dc.stop().destroy();
	}

	@Test
	public void watchListOnTheStandInWhenLoggedIn() {
		// When logged in, the watch list is kept remotely, so a second detail of the same stock
		// shows it as held while a different stock does not.
		Host.login();
		StockDetailActivity a = open("SH600519", "贵州茅台");
		assertEquals(R.drawable.btn_add_stock, icon(a));
		add(a);
		StockDetailActivity b = open("SH600519", "贵州茅台");
		assertEquals(R.drawable.btn_stock_more_unselect, icon(b));
		assertEquals(R.drawable.btn_add_stock, icon(open("SZ300750", "宁德时代")));
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(NetWork.USERSP, 0);
		String auth = sp.getString(NetWork.AUTHCODE, ""), password = sp.getString(NetWork.USERPASSWORD, "");
		// With a wrong auth code and password the delete fails; the progress dialog closes and the
		// icon stays on the held state.
		sp.edit().putString(NetWork.AUTHCODE, "expired").putString(NetWork.USERPASSWORD, "wrong").commit();
		menu(b, R.id.iv_cancel_stock);
		Host.waitUntil("the failed delete", () -> !ShadowProgressDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.btn_stock_more_unselect, icon(b));
		// Restoring the saved credentials lets the second cancel go through, which a newly opened
		// detail confirms by showing the add icon.
		sp.edit().putString(NetWork.AUTHCODE, auth).putString(NetWork.USERPASSWORD, password).commit();
		menu(b, R.id.iv_cancel_stock);
		Host.waitUntil("removed", () -> icon(open("SH600519", "贵州茅台")) == R.drawable.btn_add_stock);
	}

	@Test
	public void indexShowsItsQuoteAndDiscussionOnly() {
		StockDetailActivity a = open("SH000001", "上证指数");
		// An index has neither the watch-list button nor the finance button, and its list has no
		// news tab; row 0 is already a discussion post.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_op).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_finance).getVisibility());
		String shown = Host.text(list(a));
		assertTrue(shown, shown.contains("3154.03\n+31.63\n+1.01%\n昨收\n3122.40\n今开\n3125.10"));
		assertTrue(shown, shown.contains("最高\n3158.70\n最低\n3120.20\n"));
		assertFalse(shown, shown.contains("新闻"));
		assertTrue(Host.text(row(list(a), 0)).endsWith("沪指放量站上3150，市场情绪明显回暖。\n"));
	}

	@Test
	public void loadsNothingWithoutNetworkUntilPulled() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are marked as disconnected, so the activity starts without
		// fetching anything.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0,
					false, NetworkInfo.State.DISCONNECTED));
		}
		StockDetailActivity a = Host.start(intent("SH600000", "浦发银行"));
		// After two seconds of main-looper time, the price is still empty.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals("", ((TextView) a.findViewById(R.id.tv_stock_price)).getText().toString());
		((PullDownListView) a.findViewById(R.id.pullDownListView1)).scrollToUpdate(true);
		// This wait succeeds because the pull to refresh above fetches the quote, even though
		// connectivity still reports no network.
		loaded(a);
	}
}
