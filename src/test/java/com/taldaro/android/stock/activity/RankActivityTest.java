/*
 * Robolectric tests of the rankings tab and its four pager pages: A-share, Hong Kong, US and fund
 * flow. Helpers find the page the ViewPager shows, wait for its adapter to change, render rows to
 * text and simulate a pull-down. The first test reads each page's text and the intents started by
 * rows, tiles, section links and the search button. The second checks the rise and fall colour
 * setting, a reload when the current tab is tapped again, and a pull-down overlapping a page
 * switch. The third checks the offline toasts and that the registered receiver count is unchanged
 * after an activity is set up and destroyed.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.view.PullDownListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {

	/** The list of the page the pager shows. */
	static ListView list(Activity a) {
		ViewPager vp = a.findViewById(R.id.mViewPager);
		for (int i = 0; i < vp.getChildCount(); i++) {
			View c = vp.getChildAt(i);
			// Pages sit side by side, so the shown page is the laid-out child whose left edge
			// equals the current index times the pager width. For example, item 2 on a 480 px
			// pager is the child at left 960. Children of width 0 are skipped.
			if (c.getWidth() > 0 && c.getLeft() == vp.getCurrentItem() * vp.getWidth()) {
				return ((PullDownListView) c.findViewById(R.id.pulldownview)).mListView;
			}
		}
		// Reached before layout or when no child matches; loaded treats it as not ready yet.
		return null;
	}

	/** Waits for the shown page to get a new adapter (a load) and returns its list. */
	static ListView loaded(Activity a, ListAdapter old) {
		// list(a) is re-read on each check because the shown page can change. old is compared by
		// identity, so a new adapter object counts even if its rows are equal.
		Host.waitUntil("the ranking", () -> list(a) != null && list(a).getAdapter() != null
				&& list(a).getAdapter() != old);
		return list(a);
	}

	static ListView page(Activity a, int button) {
		a.findViewById(button).performClick();
		// With null as old, any adapter counts, so an already loaded page returns at once.
		return loaded(a, null);
	}

	static View row(ListView l, int position) {
		// Builds a fresh row from the adapter with no convert view, so it works for rows that are
		// off screen. Clicks on it reach whatever listeners getView set.
		return l.getAdapter().getView(position, null, l);
	}

	/** The text of every row of the list, one line per text. */
	static String text(ListView l) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			s.append(Host.text(row(l, i)));
		}
		return s.toString();
	}

	static View tab(TabActivity main) {
		// The indicator of the tab tagged tab3, which is tab index 2 as the first test checks; its
		// btn_tabs takes the tap.
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab3")).getIndicatorAsView().findViewById(R.id.btn_tabs);
	}

	/** Pulls the list down past the refresh bar and lets go; the refresh bar shows loading. */
	static void pull(ListView l) {
		// The touch target is the list's grandparent, the pull-down container.
		View pull = (View) l.getParent().getParent();
		long now = SystemClock.uptimeMillis();
		// Each pair is an action and a y value, with x fixed at 50. The pointer goes down at 10,
		// moves to 60 and then 300, a 290 px drag, and lifts at 300. The assertion after the loop
		// checks that this went far enough.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now, e[0], 50, e[1], 0));
		}
		assertEquals(View.VISIBLE, pull.findViewById(R.id.refbar).getVisibility());
	}

	static RankActivity start() {
		RankActivity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), RankActivity.class));
		// Lets 200 ms of main-looper time pass so work posted during start-up runs before the test
		// looks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return a;
	}

	static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	@Test
	public void rankingsTabShowsIndicesFourPagesAndOpensStockSectionAndSearch() {
		TabActivity main = Host.launch();
		tab(main).performClick();
		assertEquals(2, main.getTabHost().getCurrentTab());
		RankActivity a = Host.currentTab(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		ListView l = page(a, R.id.btn_ab);
		String t = text(l);
		assertTrue(t, t.startsWith("上证指数\n3154.03\n+1.01%\n深证成指\n9785.32\n+1.50%\n创业板指\n1912.65\n+2.38%\n"
				+ "概念涨幅榜\n更多\n光伏\n20.95\n+5.81%\n新能源\n"));
		assertTrue(t, t.contains("涨幅榜\n更多\n东方财富\n300059\n14.38\n+6.52%\n科大讯飞\n002230\n"));
		assertTrue(t, t.contains("跌幅榜\n更多\n中国中免\n601888\n76.20\n-2.93%\n爱尔眼科\n"));
		assertTrue(t, t.contains("换手率榜\n更多\n") && t.contains("振幅榜\n更多\n") && t.contains("成交天量\n更多\n"));

		// a stock row, an index tile, a section's more, the search button
		row(l, 9).findViewById(R.id.tv_stock_price).performClick();
		// The stock screen receives the stock as the serializable priceBean extra.
		PriceBean bean = (PriceBean) shadowOf(a).getNextStartedActivity().getSerializableExtra("priceBean");
		assertEquals("隆基绿能 601012 SH601012", bean.getName() + " " + bean.getCode() + " " + bean.getFullId());
		((ViewGroup) row(l, 0)).getChildAt(1).performClick();
		bean = (PriceBean) shadowOf(a).getNextStartedActivity().getSerializableExtra("priceBean");
		assertEquals("深证成指 SZ399001", bean.getName() + " " + bean.getFullId());
		row(l, 11).findViewById(R.id.tv_section_more).performClick();
		Intent more = shadowOf(a).getNextStartedActivity();
		assertEquals(RankDetailActivity.class.getName(), more.getComponent().getClassName());
		// The more link passes its ranking as the type extra; zfb, ggzjlr and lcg are used the
		// same way in RankDetailActivityTest.
		assertEquals("dfb", more.getStringExtra("type"));
		ArrayList<View> search = new ArrayList<>();
		// The search button has no id lookup here; it is found by its content description.
		a.getWindow().getDecorView().findViewsWithText(search, "搜索", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		search.get(0).performClick();
		assertEquals(SearchStockActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		t = text(page(a, R.id.btn_hk));
		assertTrue(t, t.startsWith("恒生指数\n19553.61\n+0.91%\n国企指数\n"));
		assertTrue(t, t.contains("A+H股\n中国平安\nH\n41.30\nA\n45.32\n招商银行\nH\n34.05\nA\n33.86\n"));
		assertTrue(t, t.contains("蓝筹股\n更多\n美团-W\n03690\n118.30\n+5.16%\n") && t.contains("创业板\n更多\n中国有赞\n"));
		t = text(page(a, R.id.btn_us));
		assertTrue(t, t.startsWith("道琼斯\n40003.59\n+0.34%\n纳斯达克\n16685.97\n-0.07%\n中国概念股\n更多\n蔚来\nNIO\n"));
		assertTrue(t, t.contains("纳斯达克\n更多\n拼多多\nPDD\n146.01\n+5.41%\n"));
		t = text(page(a, R.id.btn_zjlx));
		assertTrue(t, t.startsWith("市场资金流向\n更多\n名称代码\n资金流量\n最新价\n沪市\n11.03亿\n+0.91\n"));
		assertTrue(t, t.contains("个股资金流出\n更多\n名称代码\n资金流量\n最新价\n贵州茅台\n600519\n-3.25亿\n-0.79\n"));
		// None of the page switches started another activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void colourSettingTabTapAgainAndPullDownReload() {
		TabActivity main = Host.launch();
		main.getTabHost().setCurrentTab(2);
		Set<Thread> before = Host.threads();
		RankActivity a = Host.currentTab(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView l = loaded(a, null);
		// onKeyDown returns false for volume up, leaving the key unhandled by the screen.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		View tile = row(l, 0).findViewById(R.id.LinearLayout1);
		// With default settings, a rising tile is red and row 11's falling text is green; after
		// REDRISE is set to false, the two swap.
		assertEquals(color(R.color.red), ((ColorDrawable) tile.getBackground()).getColor());
		assertEquals(color(R.color.green), ((TextView) row(l, 11).findViewById(R.id.tv_stock_other)).getCurrentTextColor());

		// colours set to green for rising, then the current tab tapped again (RANK_REFRESH) reloads
		a.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE).edit().putBoolean(NetWork.REDRISE, false).commit();
		View tab = tab(main);
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Passing the current adapter makes the wait end only on the reload's new adapter.
		l = loaded(a, l.getAdapter());
		tile = row(l, 0).findViewById(R.id.LinearLayout1);
		assertEquals(color(R.color.green), ((ColorDrawable) tile.getBackground()).getColor());
		assertEquals(color(R.color.red), ((TextView) row(l, 11).findViewById(R.id.tv_stock_other)).getCurrentTextColor());

		// the fund-flow tab chosen while the first page reloads: each page gets its own ranking
		pull(l);
		// old is saved right after the pull, so the wait below can tell when the first page's
		// reload has landed even though the pager now shows the fund-flow page.
		ListAdapter old = l.getAdapter();
		String flow = text(page(a, R.id.btn_zjlx));
		assertTrue(flow, flow.startsWith("市场资金流向\n"));
		// l is reassigned above and so is not effectively final; the lambda needs this copy.
		ListView first = l;
		Host.waitUntil("the first page's reload", () -> first.getAdapter() != old);
		// The first page still holds its own A-share ranking, not fund-flow rows.
		assertTrue(text(l), text(l).contains("涨幅榜\n更多\n东方财富\n"));
		Host.workersEnd(before);
	}

	@Test
	public void withoutNetworkNeitherScreenLoadsAndAToastSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected before any screen starts, so both screens see no
		// connection at creation.
		for (NetworkInfo n : cm.getAllNetworkInfo()) {
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		RankActivity a = start();
		assertEquals(a.getString(R.string.setNetwork), ShadowToast.getTextOfLatestToast());
		// Reset so the next toast is known to come from the detail screen.
		ShadowToast.reset();
		RankDetailActivity d = Host.start(new Intent(a, RankDetailActivity.class).putExtra("type", "zfb"));
		assertEquals(a.getString(R.string.setNetwork), ShadowToast.getTextOfLatestToast());
		// Two seconds of looper time give any delayed load a chance to run; the adapters staying
		// null shows that none did.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(list(a).getAdapter());
		assertNull(((PullDownListView) d.findViewById(R.id.pulldownview)).mListView.getAdapter());

		// The receiver count before a second RankActivity goes through setup and destroy must
		// equal the count after.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		Robolectric.buildActivity(RankActivity.class).setup().destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}
}
