/*
 * Tests the settings tab and the screens it opens: login, registration, refresh rate, display
 * colours, news text size, message switches, recommendation and version pages. It also tests how
 * login and logout change the watch list in TabStockActivity. Screens are driven by their visible
 * text: tap clicks the nearest clickable view holding a text or content description, and shown
 * flattens a window's visible TextViews, so assertions compare what is rendered. user() makes a
 * server account with a synced watch list. Tests that expect a logged-out screen call
 * NetWork.cy_empty after it. Stored settings are read back through NetWork's getters or the USERSP
 * preferences, and the app's broadcasts through sent().
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.SqlService;
import com.taldaro.android.stock.view.SlipButton;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(NetWork.USERSP, 0);

	@Before
	public void setUp() {
		// MYSTOCKS is reached as a static field, so it is not rebuilt with each test's
		// application. Clearing it keeps one test's watch list out of the next.
		NetWork.MYSTOCKS.clear();
	}

	private static String shown(Activity a) {
		return Host.text(a.getWindow().getDecorView());
	}

	/** Clicks the clickable view that holds the given text or content description (a row, the back button). */
	private static void tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		// The first match in tree order is used, so the given text must not also appear earlier in
		// another view.
		a.getWindow().getDecorView().findViewsWithText(found, text,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View v = found.get(0);
		// Labels are usually plain TextViews inside a clickable row, so the loop climbs parents
		// until it reaches a view that takes clicks; a clickable match is clicked directly.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** Which of the check marks show, as V and -. */
	private static String marks(Activity a, int... ids) {
		// Gives one character per id in argument order. For example, with the never/30/60 marks
		// and only the 30 one visible, the result is "-V-".
		String s = "";
		for (int id : ids) {
			s += a.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "-";
		}
		return s;
	}

	private static String toast(Activity a, int button) {
		// The count is taken before the click, so a toast repeating the last text still counts as
		// new. The wait covers messages shown from a worker thread.
		int n = ShadowToast.shownToastCount();
		a.findViewById(button).performClick();
		Host.waitUntil("a message", () -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private ConfigActivity settings() {
		TabActivity main = Host.launch();
		// Index 3 is the settings tab. Host.currentTab starts its content because Robolectric's
		// TabHost does not host it.
		main.getTabHost().setCurrentTab(3);
		return Host.currentTab(main);
	}

	private ActivityController<TabStockActivity> myStocks(String shows) {
		ActivityController<TabStockActivity> c = Robolectric.buildActivity(TabStockActivity.class).setup();
		// The list fills in the background, so the caller names a text that appears only once
		// loading is done.
		Host.waitUntil(shows, () -> shown(c.get()).contains(shows));
		return c;
	}

	/** A new user at the stand-in with the given watch list, logged in; its password is "secret". */
	private String user(String stocks) throws Exception {
		String name = Host.login();
		// This sync runs with the login that Host.login just stored, giving the account the
		// comma-separated codes in stocks.
		NetWork.getResponse(app, NetWork.CY_HOST + "?" + NetWork.CY_STOCK_SYNC + "&secuCode=" + stocks, 3);
		return name;
	}

	private void local(String id, String name) throws Exception {
		PriceBean stock = new PriceBean();
		stock.setFullId(id);
		// The code is the id without its two-letter market prefix, so "SH600036" gives "600036".
		stock.setCode(id.substring(2));
		stock.setName(name);
		new SqlService(app).saveMyStock(stock);
	}

	private boolean sent(String action) {
		// Robolectric keeps every broadcast the application sent, so this tells whether one with
		// the action was sent at any time in the test, not only since the last step.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void loginFromSettingsShowsTheNameAndUploadsTheLocalStocks() throws Exception {
		String name = user("SH600519");
		NetWork.cy_empty(app);
		local("SH600036", "招商银行");
		local("SZ000001", "平安银行");
		ActivityController<TabStockActivity> tab = myStocks("平安银行");
		ConfigActivity config = settings();
		assertTrue(shown(config).contains("未登录"));
		tap(config, "账号");
		// The intent is peeked before Host.next takes it, because receiveResult needs that same
		// intent. Robolectric does not hand LoginActivity's result back to the settings screen by
		// itself.
		Intent asked = shadowOf(config).peekNextStartedActivity();
		LoginActivity login = Host.next(config);
		type(login, R.id.et_user_name, name);
		type(login, R.id.et_user_password, "secret");
		login.findViewById(R.id.btn_login).performClick();
		Host.waitUntil("the login", login::isFinishing);
		shadowOf(config).receiveResult(asked, shadowOf(login).getResultCode(), null);
		assertTrue(shown(config).contains("已登录\n账号：" + name + "\n退出"));
		// Pausing and resuming re-runs the tab's resume, which is what makes it load the list
		// again.
		tab.pause().resume();
		// The regex expects the account's synced stock before the two local ones. The empty local
		// table checked next shows the local rows were moved to the account, not copied.
		Host.waitUntil("the watch list with the uploaded stocks", () -> shown(tab.get()).matches("(?s).*贵州茅台.*招商银行.*平安银行.*"));
		assertTrue(new SqlService(app).findAllStock().isEmpty());
	}

	@Test
	public void loginFromMyStocksShowsTheWatchList() throws Exception {
		String name = user("SH600519,SZ300750");
		NetWork.cy_empty(app);
		ActivityController<TabStockActivity> tab = myStocks("上证指数");
		tab.get().findViewById(R.id.btn_cy_login).performClick();
		LoginActivity login = Host.next(tab.get());
		type(login, R.id.et_user_name, name);
		type(login, R.id.et_user_password, "secret");
		login.findViewById(R.id.btn_login).performClick();
		Host.waitUntil("the login", login::isFinishing);
		tab.pause().resume();
		Host.waitUntil("the watch list", () -> shown(tab.get()).matches("(?s).*贵州茅台.*宁德时代.*"));
	}

	@Test
	public void anExpiredLoginIsRenewedAndTheRequestRepeated() throws Exception {
		user("SH600519");
		// The stored code is replaced with a value the server does not know. The test passes only
		// if the watch list still loads through myStocks.
		prefs.edit().putString(NetWork.AUTHCODE, "expired").commit();
		myStocks("贵州茅台");
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		String name = user("SH600519");
		NetWork.cy_empty(app);
		ConfigActivity config = settings();
		tap(config, "账号");
		LoginActivity login = Host.next(config);
		// Each click fixes one more field, so the three toasts come in a fixed order. After the
		// wrong password, the screen stays open and no auth code is stored.
		assertEquals("请输入用户名", toast(login, R.id.btn_login));
		type(login, R.id.et_user_name, name);
		assertEquals("请输入密码", toast(login, R.id.btn_login));
		type(login, R.id.et_user_password, "wrong");
		assertEquals("登录失败，请检查用户名和密码", toast(login, R.id.btn_login));
		assertFalse(login.isFinishing());
		assertEquals("", NetWork.getAuthCode(app));
	}

	@Test
	public void theLoginScreenOpensRegistration() {
		ConfigActivity config = settings();
		tap(config, "账号");
		LoginActivity login = Host.next(config);
		login.findViewById(R.id.btn_register).performClick();
		RegisterActivity register = Host.next(login);
		// System.nanoTime keeps the name new on each run, so the first full submit can succeed.
		String name = "新手 " + System.nanoTime();
		assertEquals("请输入用户名", toast(register, R.id.btn_finish));
		type(register, R.id.et_user_name, name);
		assertEquals("请输入密码", toast(register, R.id.btn_finish));
		type(register, R.id.et_user_password, "pw1");
		assertEquals("请输入邮箱", toast(register, R.id.btn_finish));
		type(register, R.id.et_email, name + "@example.com");
		assertEquals("注册成功", toast(register, R.id.btn_finish));
		assertFalse(NetWork.getAuthCode(app).isEmpty());
		assertTrue(NetWork.cy_login(app, name, NetWork.Md5("pw1")));
		// The same fields are submitted again after the account exists, and this time the failure
		// message is expected.
		assertEquals("注册失败", toast(register, R.id.btn_finish));
		register.findViewById(R.id.btn_back).performClick();
		assertTrue(register.isFinishing());
	}

	@Test
	public void logoutAfterConfirmingShowsLoggedOutAndMyStocksReloadsLocally() throws Exception {
		String name = user("SH600036");
		ActivityController<TabStockActivity> tab = myStocks("招商银行");
		ConfigActivity config = settings();
		assertTrue(shown(config).contains("已登录\n账号：" + name));
		tap(config, "账号");
		// While logged in, the account row shows a confirmation dialog instead of opening the
		// login screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出登录吗？", shadowOf(dialog).getMessage());
		// The negative button must close the dialog and leave the login in place.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitUntil("the cancel", () -> !dialog.isShowing());
		assertTrue(shown(config).contains("已登录"));
		tap(config, "账号");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitUntil("the logout", () -> shown(config).contains("未登录\n账号：\n登录"));
		assertEquals("", NetWork.getAuthCode(app));
		tab.pause().resume();
		// After logout, the tab reloads from the local table, which is empty here. The fixed index
		// row shows but the account's stock does not.
		Host.waitUntil("the local list (empty)", () -> shown(tab.get()).contains("上证指数") && !shown(tab.get()).contains("招商银行"));
	}

	@Test
	public void theRefreshRateIsStoredShownAndFollowedByTheMainTimer() throws Exception {
		ConfigActivity config = settings();
		tap(config, "刷新频率");
		RefreshConfigActivity rate = Host.next(config);
		int[] marks = { R.id.img_refresh_never, R.id.img_refresh_30, R.id.img_refresh_60 };
		assertEquals("V--", marks(rate, marks));
		tap(rate, "不刷新");
		// Tapping the option that is already chosen must not send the rate-change broadcast.
		assertFalse(sent("android.intent.action.REFRESH_RATE_CHANGED"));
		tap(rate, "60秒");
		assertEquals("--V", marks(rate, marks));
		assertEquals(60, NetWork.refresh(app));
		tap(rate, "30秒");
		assertEquals("-V-", marks(rate, marks));
		tap(config, "刷新频率");
		assertEquals("-V-", marks(Host.next(config), marks));
		// The refresh timer runs on wall time, so the test sleeps 25 s, less than the 30 s rate,
		// and runs the main looper once. No rank refresh may have been sent by then. The next
		// wait, up to 15 s, then expects one, which puts the first tick between 25 and about 40 s
		// after choosing 30.
		Thread.sleep(25000);
		Host.waitUntil("nothing", () -> true);
		assertFalse(sent("android.intent.action.RANK_REFRESH"));
		Host.waitUntil("the 30 s refresh", () -> sent("android.intent.action.RANK_REFRESH"));
		tap(rate, "不刷新");
		assertEquals("V--", marks(rate, marks));
		assertEquals(0, NetWork.refresh(app));
	}

	@Test
	public void aColourChangeIsStoredShownAndRedrawsMyStocks() throws Exception {
		local("SH600000", "浦发银行");
		ActivityController<TabStockActivity> tab = myStocks("+1.83%");
		// Under the default red-rise setting, a positive rate gets bg14; after the switch at 518,
		// the test expects btn2.
		assertEquals(R.drawable.bg14, rateBackground(tab.get()));
		ConfigActivity config = settings();
		tap(config, "显示设置");
		DisplayConfigActivity display = Host.next(config);
		assertEquals("V-", marks(display, R.id.img_red_rise, R.id.img_green_rise));
		tap(display, "绿涨红跌");
		tap(display, "红涨绿跌");
		tap(display, "返回");
		// Switching to the other colour and back before leaving is a net no-change, so no refresh
		// broadcast may be sent.
		assertFalse(sent("android.intent.action.STOCK_REFRESH") || sent("android.intent.action.RANK_REFRESH"));
		tap(config, "显示设置");
		display = Host.next(config);
		tap(display, "绿涨红跌");
		assertEquals("-V", marks(display, R.id.img_red_rise, R.id.img_green_rise));
		assertFalse(NetWork.red_rise(app));
		tap(display, "返回");
		assertTrue(display.isFinishing() && sent("android.intent.action.RANK_REFRESH"));
		Host.waitUntil("the green rise", () -> rateBackground(tab.get()) == R.drawable.btn2);
	}

	private static int rateBackground(Activity a) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, "+1.83%", View.FIND_VIEWS_WITH_TEXT);
		// Returns 0 when the rate text is not on screen. Otherwise it returns the resource id the
		// text's background drawable was made from.
		return found.isEmpty() ? 0 : shadowOf(found.get(0).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theNewsTextSizeIsStoredShownAndUsedByTheArticle() {
		ConfigActivity config = settings();
		tap(config, "显示设置");
		DisplayConfigActivity display = Host.next(config);
		tap(display, "资讯字号");
		TextSizeActivity size = Host.next(display);
		int[] marks = { R.id.img_small_size, R.id.img_middle_size, R.id.img_big_size };
		assertEquals("-V-", marks(size, marks));
		tap(size, "大");
		assertEquals("--V", marks(size, marks));
		// Choosing the big size stores 23.
		assertEquals(23, NetWork.textsize(app));
		tap(size, "小");
		tap(size, "返回");
		assertTrue(size.isFinishing());
		tap(display, "资讯字号");
		assertEquals("V--", marks(Host.next(display), marks));
		BulletinBean news = new BulletinBean();
		news.setId("1001");
		news.setMonth("202405");
		news.setDay("17");
		NewsDetailActivity article = Host.start(new Intent(app, NewsDetailActivity.class).putExtra(NewsDetailActivity.BULLETIN, news));
		WebView page = article.findViewById(R.id.wv_news);
		// Small was chosen last, and a newly created article page must start with font size 17.
		assertEquals(17, page.getSettings().getDefaultFontSize());
		Host.waitUntil("the article", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
	}

	@Test
	public void messageRecommendationAndVersionScreensOpenShowAndGoBack() {
		ConfigActivity config = settings();
		tap(config, "消息设置");
		ActivityController<MessageConfigActivity> c = Robolectric.buildActivity(MessageConfigActivity.class,
				shadowOf(config).getNextStartedActivity()).setup();
		MessageConfigActivity message = c.get();
		assertEquals("消息设置\n公告提醒\n研报提醒\n", shown(message));
		SlipButton anno = message.findViewById(R.id.slip_btn_anno);
		SlipButton report = message.findViewById(R.id.slip_btn_report);
		assertTrue(anno.isChecked() && report.isChecked());
		anno.performClick();
		tap(message, "返回");
		assertTrue(message.isFinishing());
		c.pause();
		// The defaults passed are the opposite of the expected values, so each check proves a
		// value was actually stored.
		assertFalse(prefs.getBoolean(NetWork.ANNOUNCEMENT, true));
		assertTrue(prefs.getBoolean(NetWork.REPORT, false));
		tap(config, "消息设置");
		message = Host.next(config);
		assertFalse(((SlipButton) message.findViewById(R.id.slip_btn_anno)).isChecked());
		tap(config, "应用推荐");
		Activity recommend = Host.next(config);
		assertEquals("应用推荐\n财苑\n爱股快信\n基金\n", shown(recommend));
		tap(recommend, "返回");
		assertTrue(recommend.isFinishing());
		tap(config, "版本信息");
		Activity version = Host.next(config);
		assertEquals("版本信息\n自选股\n当前版本\n1.0\n", shown(version));
		tap(version, "返回");
		assertTrue(version.isFinishing());
	}
}
