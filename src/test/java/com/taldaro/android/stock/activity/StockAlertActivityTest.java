/*
 * Robolectric tests of the alert settings screen, opened from a stock detail menu, where two
 * switches hold an announcement flag and a report flag for each stock. alert adds the stock to the
 * watch list when needed and waits for the flags to load; save taps finish and returns the
 * resulting toast. The tests check that flags are kept separately per stock and that a failed
 * session renewal shows the failure text.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.view.SlipButton;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class StockAlertActivityTest {

	/** Opens the alert settings from the detail screen's menu, the stock added to the watch list first. */
	private static StockAlertActivity alert(String fullId, String name) {
		StockDetailActivity a = StockDetailActivityTest.open(fullId, name);
		// The add runs only while the icon is the add drawable, so a repeat call for the same
		// stock skips it.
		if (StockDetailActivityTest.icon(a) == R.drawable.btn_add_stock) {
			StockDetailActivityTest.add(a);
		}
		StockDetailActivityTest.menu(a, R.id.iv_add_stock_alert);
		StockAlertActivity s = Host.next(a);
		Host.waitUntil("the flags", () -> !ShadowProgressDialog.getLatestDialog().isShowing());
		return s;
	}

	private static String switches(StockAlertActivity s) {
		// Renders the switches as, for example, "true false", with the announcement switch first.
		return ((SlipButton) s.findViewById(R.id.slip_btn_anno)).isChecked() + " "
				+ ((SlipButton) s.findViewById(R.id.slip_btn_report)).isChecked();
	}

	private static String save(StockAlertActivity s) {
		return StockDetailActivityTest.toast(s.findViewById(R.id.btn_finish)::performClick);
	}

	@Test
	public void showsAndSavesTheStandInsFlagsPerStock() {
		Host.login();
		Set<Thread> before = Host.threads();
		StockAlertActivity s = alert("SH600000", "浦发银行");
		assertEquals("浦发银行 \t 最新价:7.25   涨跌幅:1.83%\n", Host.text(s.findViewById(R.id.tv_stock_info)));
		assertEquals("false false", switches(s));
		s.findViewById(R.id.slip_btn_anno).performClick();
		assertEquals("保存成功", save(s));
		// A freshly opened screen reads the saved flag back.
		assertEquals("true false", switches(alert("SH600000", "浦发银行")));

		s = alert("SZ000858", "五粮液");
		assertEquals("false false", switches(s));
		s.findViewById(R.id.slip_btn_report).performClick();
		assertEquals("保存成功", save(s));
		assertEquals("false true", switches(alert("SZ000858", "五粮液")));
		// Saving the second stock left the first stock's flags unchanged.
		assertEquals("true false", switches(alert("SH600000", "浦发银行")));
		Host.workersEnd(before);
	}

	@Test
	public void showsTheFailureWhenTheSessionCannotBeRenewed() {
		Host.login();
		StockDetailActivity a = StockDetailActivityTest.open("SH600036", "招商银行");
		StockDetailActivityTest.add(a);
		// The stored auth code and password are overwritten so the renewal cannot succeed.
		RuntimeEnvironment.getApplication().getSharedPreferences(NetWork.USERSP, 0).edit()
				.putString(NetWork.AUTHCODE, "expired").putString(NetWork.USERPASSWORD, "wrong").commit();
		StockDetailActivityTest.menu(a, R.id.iv_add_stock_alert);
		StockAlertActivity s = Host.next(a);
		Host.waitUntil("the flags", () -> !ShadowProgressDialog.getLatestDialog().isShowing());
		// Here both switches read true, and saving reports failure.
		assertEquals("true true", switches(s));
		assertEquals("保存失败", save(s));
	}
}
