/*
 * Robolectric tests of the my stocks tab inside the launcher's TabActivity, together with static
 * helpers that StockEditActivityTest reuses. Stocks are put on the list through NetWork.addStock,
 * or saved straight into SqlService. open() launches the host and returns its first tab, and the
 * tests then wait on the list text for quotes, sort orders, news pages and replies. The static
 * main field keeps the last host so that tests can reach its tab host and send broadcasts, and
 * NetWork.MYSTOCKS is replaced before each test.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.SqlService;
import com.taldaro.android.stock.view.PullDownListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabStockActivityTest {

	/**
	 * Set by open(), and used later to send broadcasts and to reach the tab indicator.
	 */
	static TabActivity main;

	@Before
	public void reset() {
		NetWork.MYSTOCKS = new ArrayList<>();
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** "SH600000 浦发银行" */
	static PriceBean stock(String idAndName) {
		// The input must be an eight-character full id, then one character, then the name; for
		// SH600000 the code is 600000 and the name starts at index 9.
		PriceBean b = new PriceBean();
		b.setFullId(idAndName.substring(0, 8));
		b.setCode(idAndName.substring(2, 8));
		b.setName(idAndName.substring(9));
		return b;
	}

	/** Puts stocks on the watch list with the app's own NetWork.addStock (local or the stand-in's). */
	static void add(String... stocks) {
		for (String s : stocks) {
			// Fails the test at once if addStock returns false.
			assertTrue(NetWork.addStock(stock(s), ctx()));
		}
	}

	/** The my stocks tab as the user reaches it: the launcher, then its first tab. */
	static TabStockActivity open() {
		main = Host.launch();
		main.getTabHost().setCurrentTab(0);
		return Host.currentTab(main);
	}

	static PullDownListView quotes(Activity tab) {
		return tab.findViewById(R.id.layout_zxg_price);
	}

	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void inOrder(View v, String... names) {
		String text = Host.text(v);
		// The names are joined with .* under DOTALL, so they must appear in the given order with
		// any text between them; each name is a regex, which is why callers escape a plus as \\+.
		assertTrue(text, text.matches("(?s).*" + String.join(".*", names) + ".*"));
	}

	/** What the host does when the user comes back to the tab. */
	static void resume(Activity a) {
		idle(0);
		// Runs pending main-looper work, then calls only onResume, with none of the other
		// lifecycle steps.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
	}

	static String detail(Activity from) {
		// Takes the next started intent, checks that it targets the detail screen, and returns the
		// full id from the priceBean extra.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(StockDetailActivity.class.getName(), i.getComponent().getClassName());
		return ((PriceBean) i.getSerializableExtra("priceBean")).getFullId();
	}

	/** The watch list the stand-in keeps for the logged-in user. */
	static String standInList() {
		try {
			return NetWork.getResponse(ctx(), "http://cy.stockportal.example/api.php?mod=stock&code=stock_list", 0);
		} catch (Exception e) {
			// Any failure becomes an AssertionError, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Waits, the main looper standing still, until a worker started since {@code before} is done with its load. */
	static void loaded(Set<Thread> before) throws InterruptedException {
		// Polls every 20 ms for up to 15 s for a new thread that Host.looping accepts; the main
		// looper is not run meanwhile, so anything the worker posts stays unshown.
		long end = System.currentTimeMillis() + 15000;
		while (Host.threads().stream().noneMatch(t -> !before.contains(t) && Host.looping(t))) {
			assertTrue("timed out waiting for the load", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The same uptime is used as both the down time and the event time, and the coordinates
		// are relative to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static int background(PullDownListView list, int row) {
		// row + 1 skips the list's first child; the cell's background resource shows the colour of
		// the change, for example bg14 for a rise and btn2 for a fall while red means a rise.
		return shadowOf(list.mListView.getChildAt(row + 1).findViewById(R.id.tv_stock_other).getBackground())
				.getCreatedFromResId();
	}

	@Test
	public void myStocksShowQuotesCycleTheFieldAndTheOrderAndOpenADetail() throws InterruptedException {
		add("SH600000 浦发银行", "SZ000002 万科A", "SH600519 贵州茅台");
		PriceBean unquoted = stock("SH603999 读者传媒");// stored without its full id; the stand-in has no quote of it
		unquoted.setFullId(null);
		// Saved straight through SqlService without a full id, so the row exists but never gets a
		// quote.
		new SqlService(ctx()).saveMyStock(unquoted);
		TabStockActivity tab = open();
		PullDownListView list = quotes(tab);
		Host.waitUntil("the quotes", () -> Host.text(list).contains("1698.50"));
		// The suspended stock shows dashes and a suspension mark in place of its price and change.
		assertTrue(Host.text(list).contains("涨跌幅\n浦发银行\n600000\n7.25\n+1.83%\n万科A\n000002\n-----\n停牌\n"
				+ "贵州茅台\n600519\n1698.50\n-0.79%"));
		assertEquals(R.drawable.bg14, background(list, 0));
		assertEquals(R.drawable.btn2, background(list, 2));

		// A tap on the change cell switches the column for every row: first to the change amount,
		// then to the market value.
		list.mListView.getChildAt(1).findViewById(R.id.tv_stock_other).performClick();
		idle(50);
		inOrder(list, "涨跌额", "\\+0.13", "停牌", "-13.50");
		list.mListView.getChildAt(3).findViewById(R.id.tv_stock_other).performClick();
		idle(50);
		inOrder(list, "市值", "2128.00亿", "停牌", "21340.00亿");

		View header = tab.findViewById(R.id.rl_order);
		// Header taps sort by the shown column, falling first, then rising, then back to the saved
		// order; the suspended stock sorts as the lowest.
		header.performClick();
		idle(50);
		inOrder(list, "贵州茅台", "浦发银行", "万科A");
		Set<Thread> loads = Host.threads();
		list.scrollToUpdate(true);
		loaded(loads);// the reloaded list, in its saved order, is not yet shown: a tap opens the stock the row shows
		// Item position 1 is the first data row.
		shadowOf(list.mListView).performItemClick(1);
		assertEquals("SH600519", detail(tab));
		header.performClick();
		idle(50);
		inOrder(list, "万科A", "浦发银行", "贵州茅台");
		header.performClick();
		idle(50);
		inOrder(list, "浦发银行", "万科A", "贵州茅台");

		shadowOf(list.mListView).performItemClick(1);
		assertEquals("SH600000", detail(tab));
		shadowOf(list.mListView).performItemClick(4);
		// The stock saved without a full id still opens its detail with SH603999.
		assertEquals("SH603999", detail(tab));
		// The tab does not consume volume keys.
		assertFalse(tab.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void loggedInTheListIsTheStandInsAndItsOrderIsTheSavedOne() {
		Host.login();
		add("SH600000 浦发银行", "SH600519 贵州茅台", "SZ000001 平安银行");
		TabStockActivity tab = open();
		PullDownListView list = quotes(tab);
		Host.waitUntil("the quotes", () -> Host.text(list).contains("10.75"));
		inOrder(list, "浦发银行", "贵州茅台", "平安银行");
		View header = tab.findViewById(R.id.rl_order);
		header.performClick();
		// Two taps give the rising order, and a third tap brings back the saved order.
		header.performClick();
		idle(50);
		inOrder(list, "贵州茅台", "浦发银行", "平安银行");
		header.performClick();
		idle(50);
		inOrder(list, "浦发银行", "贵州茅台", "平安银行");
	}

	@Test
	public void anEmptyListShowsTheThreeIndicesThatOpenTheirDetail() {
		TabStockActivity tab = open();
		View screen = tab.getWindow().getDecorView();
		Host.waitUntil("the indices", () -> Host.text(screen).contains("1912.65"));
		// With no stocks, the tab shows three indices, each with its value and change; tapping an
		// index's row opens its detail.
		assertTrue(Host.text(screen).contains("上证指数\n3154.03\n1.01%\n深证成指\n9785.32\n1.50%\n创业板指\n1912.65\n2.38%"));
		((View) tab.findViewById(R.id.tv_name_sz399006).getParent()).performClick();
		assertEquals("SZ399006", detail(tab));
	}

	@Test
	public void newsAnnouncementsReportsAndDiscussionOfTheListWithLoadMoreAndReply() {
		Set<Thread> before = Host.threads();
		Host.login();
		add("SH600000 浦发银行", "SZ000001 平安银行");
		TabStockActivity tab = open();
		Host.waitUntil("the quotes", () -> Host.text(quotes(tab)).contains("10.75"));
		tab.findViewById(R.id.btn_my_stocks_news).performClick();
		View news = tab.findViewById(R.id.layout_zxg_news);
		Host.waitUntil("the news", () -> Host.text(news).contains("平安银行推进零售业务转型\n[平安银行]"));
		idle(200);
		tab.findViewById(R.id.btn_gg).performClick();
		Host.waitUntil("the announcements", () -> Host.text(news).contains("浦发银行2024年第一季度报告"));
		tab.findViewById(R.id.btn_yb).performClick();
		Host.waitUntil("the reports", () -> Host.text(news).contains("浦发银行：资产质量改善 维持增持评级"));
		tab.findViewById(R.id.btn_tl).performClick();
		ViewGroup pager = tab.findViewById(R.id.mViewPager);
		ListView[] talk = new ListView[1];
		Host.waitUntil("a full page of discussion", () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				// The pager holds several pages, and the page whose list has a footer is the
				// discussion that was loaded.
				ListView l = ((PullDownListView) pager.getChildAt(i).findViewById(R.id.pulldownview)).mListView;
				if (l.getFooterViewsCount() > 0) {
					talk[0] = l;
				}
			}
			return talk[0] != null;
		});
		// The count of 21 is 20 posts plus the load-more footer at position 20, which the next
		// line clicks.
		assertEquals(21, talk[0].getCount());
		talk[0].getAdapter().getView(20, null, talk[0]).performClick();
		Host.waitUntil("the next page", () -> talk[0].getCount() > 21);

		idle(50);
		talk[0].getChildAt(0).findViewById(R.id.btn_reply).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.edit_ok).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		EditText et = popup.findViewById(R.id.et_comment);
		for (int i = 0; i < 3; i++) {// the text must reach the stand-in though the reply thread races the popup
			talk[0].getChildAt(0).findViewById(R.id.btn_reply).performClick();
			ShadowToast.reset();
			et.setText("同意");
			popup.findViewById(R.id.edit_ok).performClick();
			Host.waitUntil("the reply posted", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()) && et.length() == 0);
		}

		// cy_empty logs the user out, so the next reply only raises the login toast.
		NetWork.cy_empty(ctx());
		talk[0].getChildAt(0).findViewById(R.id.btn_reply).performClick();
		assertEquals("请先登录再评论", ShadowToast.getTextOfLatestToast());
		Host.workersEnd(before);
	}

	@Test
	public void theTimerTappingTheTabAgainAndAColourChangeReloadTheList() {
		// A REFRESH value of 1 makes the timer reload the list, which picks up a stock saved
		// straight into SqlService.
		ctx().getSharedPreferences(NetWork.USERSP, 0).edit().putInt(NetWork.REFRESH, 1).commit();
		add("SH600000 浦发银行");
		TabStockActivity tab = open();
		PullDownListView list = quotes(tab);
		Host.waitUntil("the quotes", () -> Host.text(list).contains("7.25"));
		SqlService sql = new SqlService(ctx());
		sql.saveMyStock(stock("SH600519 贵州茅台"));
		Host.waitUntil("the timer's reload", () -> Host.text(list).contains("贵州茅台"));
		main.sendBroadcast(new Intent("android.intent.action.REFRESH_RATE_CHANGED"));

		sql.saveMyStock(stock("SZ000001 平安银行"));
		idle(50);
		// After the refresh-rate broadcast, a stock saved next is not shown within 50 ms; a down
		// and up touch on the tab1 indicator then reloads the list.
		assertFalse(Host.text(list).contains("平安银行"));
		View tab1 = ((ViewGroup) shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab1")).getIndicatorAsView()).getChildAt(0);
		touch(tab1, MotionEvent.ACTION_DOWN, 5, 5);
		touch(tab1, MotionEvent.ACTION_UP, 5, 5);
		Host.waitUntil("the tab's reload", () -> Host.text(list).contains("平安银行"));

		ctx().getSharedPreferences(NetWork.USERSP, 0).edit().putBoolean(NetWork.REDRISE, false).commit();
		tab.sendBroadcast(new Intent(TabStockActivity.TAB1ACTION).putExtra(TabStockActivity.CHANGE, TabStockActivity.CLICKREFRESHCODE));
		// With REDRISE false, the click-refresh change redraws a rising row with btn2.
		Host.waitUntil("green rises", () -> background(list, 0) == R.drawable.btn2);
	}

	@Test
	public void loggingInUploadsTheLocalListAndLoggingOutShowsTheLocalOneAgain() {
		add("SH600519 贵州茅台", "SZ000001 平安银行");
		TabStockActivity tab = open();
		PullDownListView list = quotes(tab);
		Host.waitUntil("the quotes", () -> Host.text(list).contains("10.75"));
		Host.login();
		// The UPLOADCODE broadcast followed by a resume uploads the local stocks; the local table
		// then empties, and the remote list holds both ids in the same order.
		tab.sendBroadcast(new Intent(TabStockActivity.TAB1ACTION).putExtra(TabStockActivity.CHANGE, TabStockActivity.UPLOADCODE));
		resume(tab);
		SqlService sql = new SqlService(ctx());
		Host.waitUntil("the upload", () -> sql.countStock() == 0);
		Host.waitUntil("the stand-in's list", () -> Host.text(list).contains("10.75"));
		inOrder(list, "贵州茅台", "平安银行");
		assertTrue(standInList().matches(".*SH600519.*SZ000001.*"));

		NetWork.cy_empty(ctx());
		// After logout, REFRESHCODE and a resume show the empty local list, so the indices appear
		// again.
		tab.sendBroadcast(new Intent(TabStockActivity.TAB1ACTION).putExtra(TabStockActivity.CHANGE, TabStockActivity.REFRESHCODE));
		resume(tab);
		Host.waitUntil("the empty local list", () -> Host.text(tab.getWindow().getDecorView()).contains("上证指数\n3154.03"));
	}

	@Test
	public void withoutANetworkTheRefreshStopsWithAMessage() {
		add("SH600000 浦发银行");
		TabStockActivity tab = open();
		PullDownListView list = quotes(tab);
		Host.waitUntil("the quotes", () -> Host.text(list).contains("7.25"));
		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected only after the first load, so the pull shows the
		// network toast and leaves no loading text behind.
		for (NetworkInfo n : cm.getAllNetworkInfo()) {
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		list.scrollToUpdate(true);
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertFalse(Host.text(list).contains("正在加载"));
	}
}
