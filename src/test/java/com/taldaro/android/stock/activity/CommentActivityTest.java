/*
 * Tests the comment screen end to end, opened either from an article or from a hot tag on the news
 * screen. After the list loads, it checks paging, the full-text popup for long comments, the login
 * gate, and posting of comments and replies. Every check reads what the list adapter holds. The
 * helpers share two conventions: the comment list is the ListView inside the PullDownListView and
 * is ready only once it has an adapter, and posting goes through the popup that
 * NewsDetailActivityTest.popup finds after a button click.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.CommentBean;
import com.taldaro.android.stock.view.PullDownListView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

	private static ListView list(CommentActivity c) {
		// The adapter is awaited rather than checked at once, because the comments arrive from a
		// worker thread and the list has no adapter until the first page is in.
		ListView list = ((PullDownListView) c.findViewById(R.id.pulldownview)).mListView;
		Host.waitUntil("comments", () -> list.getAdapter() != null);
		return list;
	}

	private static CommentBean item(ListView list, int i) {
		// The cast holds only for comment rows, so this must not be called with the footer's
		// position in the article test.
		return (CommentBean) list.getAdapter().getItem(i);
	}

	private static void post(View button, String text) {
		// The click must come first, because it opens the popup that popup() then looks up;
		// setting the text and pressing OK submits it.
		button.performClick();
		View box = NewsDetailActivityTest.popup();
		((EditText) box.findViewById(R.id.et_comment)).setText(text);
		box.findViewById(R.id.edit_ok).performClick();
	}

	@Test
	public void articleCommentsLoadMoreShowLongOnesInFullAndTakeACommentAndAReply() {
		NewsDetailActivity d = NewsDetailActivityTest.article(4);
		Host.waitUntil("article", () -> NewsDetailActivityTest.page(d) != null);
		d.findViewById(R.id.btn_comment).performClick();
		CommentActivity c = Host.next(d);
		ListView list = list(c);
		assertEquals("浦发银行一季度营收企稳 资产质量持续改善", NewsDetailActivityTest.text(c, R.id.tv_title));
		assertEquals(21, list.getCount()); // 20 comments, footer
		int longOne = 0;
		// Only comments longer than 50 characters are cut to their first 50 plus "..." and get a
		// full-text link, so the scan looks for the first such row.
		while (item(list, longOne).getContent().length() <= 50) {
			longOne++;
		}
		View row = NewsActivityTest.row(list, longOne);
		String shown = ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
		assertEquals(item(list, longOne).getContent().substring(0, 50) + "...", shown);
		row.findViewById(R.id.tv_full_text).performClick();
		WebView full = NewsDetailActivityTest.popup().findViewById(R.id.wv_full_text);
		assertTrue(shadowOf(full).getLastLoadDataWithBaseURL().data.contains("对判断后面的估值修复很有帮助。"));
		// Row 0 must hold a short comment, so its link is hidden; this also means longOne was past
		// 0.
		assertEquals(View.GONE, NewsActivityTest.row(list, 0).findViewById(R.id.tv_full_text).getVisibility());

		// Position 20 is the footer, and clicking it asks for the next page. Because the footer
		// stays last, count - 2 afterwards is the last comment of the new page.
		NewsActivityTest.row(list, 20).performClick();
		Host.waitUntil("more", () -> list.getCount() > 21);
		assertEquals("营收降幅收窄是好信号。", item(list, list.getCount() - 2).getContent());

		View add = c.findViewById(R.id.btn_edit_comment);
		add.performClick();
		// While logged out, the button only shows a toast. Host.login stores a login, so the
		// second click opens the popup.
		assertEquals(c.getString(R.string.login_to_comment), ShadowToast.getTextOfLatestToast());
		Host.login();
		add.performClick();
		NewsDetailActivityTest.popup().findViewById(R.id.edit_ok).performClick();
		assertEquals(c.getString(R.string.comment_null), ShadowToast.getTextOfLatestToast());
		post(add, "估值确实低");
		// A posted comment is expected to come back at position 0 once the list reloads.
		Host.waitUntil("the comment", () -> item(list, 0).getContent().equals("估值确实低"));
		post(NewsActivityTest.row(list, 1).findViewById(R.id.btn_reply), "同意");
		Host.waitUntil("the reply", () -> item(list, 0).getContent().equals("同意"));
	}

	@Test
	public void hotTagShowsItsTopicsAndTakesATopicAndAReply() {
		NewsActivity news = NewsActivityTest.open();
		news.findViewById(R.id.btn_hot).performClick();
		ListView tags = NewsActivityTest.list(news, 4);
		Host.waitUntil("hot tags", () -> tags.getAdapter() != null);
		// The snapshot is taken after the tags load and before the tap, so workersEnd looks only
		// at threads started from here on.
		Set<Thread> before = Host.threads();
		NewsActivityTest.row(tags, 0).performClick();
		CommentActivity c = Host.next(news);
		ListView list = list(c);
		assertEquals("新能源车", NewsDetailActivityTest.text(c, R.id.tv_title));
		// This list's last position holds a topic, not a footer. Topics carry the tag between '#'
		// signs before their text, and the posted topic at 252 is expected back with that prefix.
		assertEquals("#新能源车#4月销量大增，出海是下一个看点。", item(list, list.getCount() - 1).getContent());
		Host.login();
		post(c.findViewById(R.id.btn_edit_comment), "继续看好");
		Host.waitUntil("the topic", () -> item(list, 0).getContent().equals("#新能源车#继续看好"));
		post(NewsActivityTest.row(list, 0).findViewById(R.id.btn_reply), "海外空间大");
		Host.waitUntil("the reply", () -> item(list, 0).getContent().equals("海外空间大"));
		Host.workersEnd(before);
	}
}
