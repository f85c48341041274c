/*
 * Robolectric tests of the stock search screen, reached from the my-stocks tab and built on
 * helpers from TabStockActivityTest. They cover the hot and recent lists, typing on the screen's
 * own keyboard, opening a stock's detail, and adding a stock that the tab then lists. One test
 * runs logged out and one runs logged in.
 */
package com.taldaro.android.stock.activity;

import static com.taldaro.android.stock.activity.TabStockActivityTest.ctx;
import static com.taldaro.android.stock.activity.TabStockActivityTest.detail;
import static com.taldaro.android.stock.activity.TabStockActivityTest.idle;
import static com.taldaro.android.stock.activity.TabStockActivityTest.loaded;
import static com.taldaro.android.stock.activity.TabStockActivityTest.open;
import static com.taldaro.android.stock.activity.TabStockActivityTest.quotes;
import static com.taldaro.android.stock.activity.TabStockActivityTest.resume;
import static com.taldaro.android.stock.activity.TabStockActivityTest.stock;
import static com.taldaro.android.stock.activity.TabStockActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.SqlService;

import java.util.ArrayList;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchStockActivityTest {

	@Before
	public void reset() {
		// MYSTOCKS is static and shared across tests; a fresh list keeps one test's additions out
		// of the next.
		NetWork.MYSTOCKS = new ArrayList<>();
	}

	/** Taps keys of the screen's own keyboard, waiting for the search each one starts. */
	private static void type(SearchStockActivity s, int... codes) {
		KeyboardView kv = s.findViewById(R.id.keyboard_view);
		for (int code : codes) {
			for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
				// Keys are matched by their first code. The tap lands on the key's centre, shifted
				// by the view's padding because key coordinates start inside it.
				if (k.codes[0] == code) {
					float x = k.x + k.width / 2f + kv.getPaddingLeft(), y = k.y + k.height / 2f + kv.getPaddingTop();
					touch(kv, MotionEvent.ACTION_DOWN, x, y);
					touch(kv, MotionEvent.ACTION_UP, x, y);
				}
			}
			// This waits on the latest dialog even when no key matched the code.
			Host.waitUntil("the search", () -> !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	private static void addFirstRowAndGoBack(SearchStockActivity s, ListView lv) {
		View add = lv.getChildAt(0).findViewById(R.id.btn_stock_add);
		// The add is pressed only once the button is enabled, and afterwards the button must be
		// disabled.
		Host.waitUntil("the add button", add::isEnabled);
		add.performClick();
		Host.waitUntil("the add", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isEnabled());
		s.findViewById(R.id.btn_back).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void searchListsHotRecentAndTypedStocksAddsOneAndOpensItsDetail() throws InterruptedException {
		Set<Thread> before = Host.threads();
		// The recent stock saved beforehand is what the recent tab later lists.
		new SqlService(ctx()).saveRecentStock(stock("SH600036 招商银行"));
		TabStockActivity tab = open();
		tab.findViewById(R.id.iv_add_tip).performClick();
		SearchStockActivity s = Host.next(tab);
		ListView lv = s.findViewById(R.id.lv_stock);
		Host.waitUntil("the hot stocks", () -> lv.getCount() == 10);
		idle(50);
		CharSequence code = ((TextView) lv.getChildAt(1).findViewById(R.id.tv_stock_code)).getText();
		Set<Thread> loads = Host.threads();
		s.findViewById(R.id.rb_recent).performClick();
		loaded(loads);// the recent list is loaded, not yet shown: a tap opens the stock the row shows
		shadowOf(lv).performItemClick(1);
		assertTrue(detail(s).endsWith(code.toString()));
		Host.waitUntil("the recent stocks", () -> Host.text(lv).equals("招商银行\n600036\n"));

		// Typed searches need the stock table filled, so the test waits until an empty match
		// returns rows.
		Host.waitUntil("the stock table", () -> new SqlService(ctx()).matchStocks("").size() > 0);
		EditText et = s.findViewById(R.id.et_search);
		touch(et, MotionEvent.ACTION_DOWN, 5, 5);
		touch(et, MotionEvent.ACTION_UP, 5, 5);
		idle(50);
		// ZZZ matches no stock, so the list is empty.
		type(s, 'Z', 'Z', 'Z');
		assertEquals(0, lv.getCount());
		// -5 is Keyboard.KEYCODE_DELETE, so three deletes clear ZZZ before PF is typed.
		type(s, -5, -5, -5, 'P', 'F');
		assertEquals("PF", et.getText().toString());
		idle(50);
		assertEquals("浦发银行\n600000\n", Host.text(lv));
		// Two deletes clear PF, then -2 (Keyboard.KEYCODE_MODE_CHANGE) switches the layout so the
		// six digits can be typed.
		type(s, -5, -5, -2, '0', '0', '0', '0', '0', '2');
		idle(50);
		assertEquals("万科A\n000002\n", Host.text(lv));

		shadowOf(lv).performItemClick(0);
		// The code 000002 does not start with 6, so the full id gets SZ.
		assertEquals("SZ000002", detail(s));
		addFirstRowAndGoBack(s, lv);
		resume(tab);
		// After resume, the tab shows the added stock with dashes in place of a price.
		Host.waitUntil("my stocks", () -> Host.text(quotes(tab)).contains("万科A\n000002\n-----\n停牌"));
		Host.workersEnd(before);
	}

	@Test
	public void loggedInAStockIsAddedToTheStandInsList() {
		Host.login();
		TabStockActivity tab = open();
		tab.findViewById(R.id.btn_search).performClick();
		SearchStockActivity s = Host.next(tab);
		ListView lv = s.findViewById(R.id.lv_stock);
		Host.waitUntil("the hot stocks", () -> lv.getCount() == 10);
		idle(50);
		String name = ((TextView) lv.getChildAt(0).findViewById(R.id.tv_stock_name)).getText().toString();
		addFirstRowAndGoBack(s, lv);
		resume(tab);
		Host.waitUntil("my stocks", () -> Host.text(quotes(tab)).contains(name));
		// When logged in, the added stock's name must also appear in
		// TabStockActivityTest.standInList().
		assertTrue(TabStockActivityTest.standInList().contains(name));
	}
}
