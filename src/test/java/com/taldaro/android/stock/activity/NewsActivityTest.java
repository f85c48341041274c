/*
 * Tests the news tab's five pages. It covers the picture pager in the handpicked header, loading
 * each page's list, opening articles and hot tags, pull-down reload, loading more, and behaviour
 * without a network. Each test starts from a freshly launched news tab, and the thread set taken
 * just before launch lets workersEnd check the tab's workers. A page's list is reached by
 * reflection through the private pagers field, and rows are built straight from the adapter.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.view.PullDownListView;
import com.taldaro.android.stock.view.TabView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	private NewsActivity news;
	private Set<Thread> before;

	@Before
	public void openNewsTab() {
		// The snapshot comes before open() so the workers the news tab starts count as new.
		before = Host.threads();
		news = open();
	}

	/** The news tab from the start, once its handpicked page and the tab highlight are there. */
	static NewsActivity open() {
		NewsActivity news = Host.currentTab(Host.launch());
		ViewGroup tabs = news.findViewById(R.id.FrameLayout1);
		// The tab highlight is child 0 of FrameLayout1, as read at 823. A child count of 2 means
		// it has been added.
		Host.waitUntil("handpicked page and highlight", () -> list(news, 0).getAdapter() != null && tabs.getChildCount() == 2);
		return news;
	}

	@SuppressWarnings("unchecked")
	static ListView list(NewsActivity news, int page) {
		try {
			// pagers is a private list of page views; its index matches the page numbers used by
			// tab().
			Field f = NewsActivity.class.getDeclaredField("pagers");
			f.setAccessible(true);
			View v = ((List<View>) f.get(news)).get(page);
			return ((PullDownListView) v.findViewById(R.id.pulldownview)).mListView;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static View row(ListView list, int i) {
		// Each call builds a fresh row with no recycled view, so its text reflects the adapter's
		// current data.
		return list.getAdapter().getView(i, null, list);
	}

	private ListView tab(int button, int page) {
		news.findViewById(button).performClick();
		ListView list = list(news, page);
		Host.waitUntil("page " + page, () -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void fivePagesLoadThePicturePagerPagesAndItemsOpenArticlesAndTags() {
		ListView hand = list(news, 0);
		View header = row(hand, 0);
		ViewPager pictures = header.findViewById(R.id.vp);
		ViewGroup dots = header.findViewById(R.id.LinearLayout_dots);
		TextView title = header.findViewById(R.id.tv_title);
		assertEquals(3, pictures.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals("沪指放量上涨1% 两市成交额超9000亿元", title.getText().toString());
		// Selecting picture 1 must both change the title and move the selected dot from 0 to 1.
		pictures.setCurrentItem(1);
		assertEquals("北向资金午后加速流入", title.getText().toString());
		assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
		assertEquals(11, hand.getCount()); // header, 9 items, footer
		assertTrue(Host.text(row(hand, 4)).contains("浦发银行一季度营收企稳 资产质量持续改善\n"));

		row(hand, 1).performClick();
		// Row 1 is the first item after the header; its click starts an article carrying that
		// item's bean.
		BulletinBean bean = (BulletinBean) shadowOf(news).getNextStartedActivity().getSerializableExtra("bulletin");
		assertEquals("4001", bean.getId());

		assertTrue(Host.text(row(tab(R.id.btn_special, 1), 0)).startsWith("新能源车产业链景气回升"));
		assertTrue(Host.text(row(tab(R.id.btn_market, 2), 0)).startsWith("收评：沪指涨1.01%"));
		assertTrue(Host.text(row(tab(R.id.btn_company, 3), 0)).startsWith("宁德时代关于回购公司股份的进展公告"));
		ListView hot = tab(R.id.btn_hot, 4);
		ViewPager pager = news.findViewById(R.id.mViewPager);
		assertEquals(4, pager.getCurrentItem());
		TabView highlight = (TabView) ((ViewGroup) news.findViewById(R.id.FrameLayout1)).getChildAt(0);
		int left = news.findViewById(R.id.btn_hot).getLeft();
		assertTrue(left > 0);
		// Choosing the hot page must move the highlight so its left margin equals the hot button's
		// left edge.
		assertEquals(left, highlight.mLP.leftMargin);

		assertEquals(11, hot.getCount()); // 10 tags, footer
		row(hot, 10).performClick();
		// The footer sits at 10. Loading more adds two tags, giving 10 + 2 + footer = 13, and the
		// set of first lines checks that the 12 tags are all different.
		Host.waitUntil("more tags", () -> hot.getCount() == 13);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < 12; i++) {
			names.add(Host.text(row(hot, i)).split("\n")[0]);
		}
		assertEquals(12, names.size());
		row(hot, 0).performClick();
		assertEquals("新能源车", shadowOf(news).getNextStartedActivity().getStringExtra(CommentActivity.TAG));
		Host.workersEnd(before);
	}

	@Test
	public void aTabLeftBeforeItsReplyStillGetsItsOwnList() {
		// Special is clicked and market is chosen before special's reply is handled. Each list
		// must still end up with its own page's items.
		news.findViewById(R.id.btn_special).performClick();
		ListView market = tab(R.id.btn_market, 2);
		ListView special = list(news, 1);
		Host.waitUntil("page 1", () -> special.getAdapter() != null);
		assertTrue(Host.text(row(special, 0)).startsWith("新能源车产业链景气回升"));
		assertTrue(Host.text(row(market, 0)).startsWith("收评：沪指涨1.01%"));
	}

	@Test
	public void otherKeysPassOnAndDestroyUnregistersTheRefreshReceiver() {
		assertFalse(news.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		Intent refresh = new Intent("android.intent.action.NEWS_REFRESH");
		// The news screen registers a receiver for this action; destroying it must remove that
		// receiver.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(refresh));
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(news);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(refresh));
	}

	private static int replies(View row) {
		// The reply text is a count followed by "评论", so the count is read after removing that
		// word.
		return Integer.parseInt(((TextView) row.findViewById(R.id.tv_reply)).getText().toString().replace("评论", ""));
	}

	@Test
	public void pullDownReloadsWithoutDoublingHeaderOrFooterAndMoreAsksTheNextPage() throws Exception {
		ListView hand = list(news, 0);
		// The reload installs a new adapter, so comparing identity shows when it happened.
		Object before = hand.getAdapter();
		int replies = replies(row(hand, 1));
		Host.login();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("content", "放量了"));
		params.add(new BasicNameValuePair("fromid", "4001"));
		// A comment is posted on item 4001 while logged in, so after the reload that row's reply
		// count must be one higher.
		NetWork.getData(news, "http://community.news-portal.example/portal_api.php?mod=topic&code=comment", params);
		// The list sits two levels below its PullDownListView.
		PullDownListView pull = (PullDownListView) hand.getParent().getParent();
		long t = SystemClock.uptimeMillis();
		// Down at y 250, moves to 330 and 420, then up gives a 170 px drag downward, the gesture
		// that starts the reload.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 250, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 330, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 420, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 420, 0));
		Host.waitUntil("reload", () -> hand.getAdapter() != before);
		assertEquals(replies + 1, replies(row(hand, 1)));
		// Still 11 rows and 3 dots shows the reload rebuilt the header and footer instead of
		// adding them a second time.
		assertEquals(11, hand.getCount());
		assertEquals(3, ((ViewGroup) row(hand, 0).findViewById(R.id.LinearLayout_dots)).getChildCount());

		ListView special = tab(R.id.btn_special, 1);
		assertEquals(6, special.getCount()); // 5 items, footer
		row(special, 5).performClick();
		// The second click falls while page 2 is loading. page2 ending at 2, not 3, shows only one
		// request was counted.
		row(special, 5).performClick(); // while page 2 loads
		Host.waitUntil("page 2", () -> row(special, 5).findViewById(R.id.rectangleProgressBar).getVisibility() == View.GONE);
		assertEquals(6, special.getCount());
		Field page = NewsActivity.class.getDeclaredField("page2");
		page.setAccessible(true);
		assertEquals(2, page.getInt(news));
	}

	static void offline(Context context) {
		// Marks every network as disconnected so the app's connectivity check fails.
		for (NetworkInfo n : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
	}

	@Test
	public void withoutNetworkTheTabSaysSo() {
		offline(news);
		news.findViewById(R.id.btn_special).performClick();
		assertEquals(news.getString(R.string.setNetwork), ShadowToast.getTextOfLatestToast());
		// No adapter shows the page made no request after the toast.
		assertEquals(null, list(news, 1).getAdapter());
	}
}
