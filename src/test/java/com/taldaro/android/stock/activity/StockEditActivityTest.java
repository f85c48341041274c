/*
 * Robolectric tests of the watch-list editor, which is opened from the my stocks tab. Stocks are
 * added through NetWork.addStock, then rows are dragged, moved to the top and deleted before the
 * finish button saves. Most helpers come from TabStockActivityTest, and NetWork.MYSTOCKS is
 * replaced before each test. The saved order is read back from SqlService when logged out and from
 * standInList when logged in, and each test then checks the order again on the resumed tab.
 */
package com.taldaro.android.stock.activity;

import static com.taldaro.android.stock.activity.TabStockActivityTest.add;
import static com.taldaro.android.stock.activity.TabStockActivityTest.ctx;
import static com.taldaro.android.stock.activity.TabStockActivityTest.idle;
import static com.taldaro.android.stock.activity.TabStockActivityTest.inOrder;
import static com.taldaro.android.stock.activity.TabStockActivityTest.open;
import static com.taldaro.android.stock.activity.TabStockActivityTest.quotes;
import static com.taldaro.android.stock.activity.TabStockActivityTest.resume;
import static com.taldaro.android.stock.activity.TabStockActivityTest.standInList;
import static com.taldaro.android.stock.activity.TabStockActivityTest.touch;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.SqlService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StockEditActivityTest {

	@Before
	public void reset() {
		// A fresh list, so that no entries carry over from one test to the next.
		NetWork.MYSTOCKS = new ArrayList<>();
	}

	private static ListView edit(TabStockActivity tab) {
		// The editor is only opened once the last quote shows, so that the list it edits is
		// complete.
		Host.waitUntil("the quotes", () -> Host.text(quotes(tab)).contains("1698.50"));
		tab.findViewById(R.id.btn_edit).performClick();
		Activity e = Host.next(tab);
		// A short idle lets the editor's list lay out its children before the test reads them.
		idle(50);
		return e.findViewById(R.id.dslv_stock);
	}

	/** Drags a row by its handle onto another row, as a finger does. */
	private static void drag(ListView list, int from, int to) {
		// Child 0 of the list is the header row, so data row i is child i + 1.
		View handle = list.getChildAt(from + 1).findViewById(R.id.ibtn_drag), target = list.getChildAt(to + 1);
		View root = list.getRootView();
		int[] h = new int[2], t = new int[2];
		handle.getLocationOnScreen(h);
		target.getLocationOnScreen(t);
		// The finger starts at the centre of the handle and ends 5 pixels below the centre of the
		// target, so that the drop lands on the target row.
		float x = h[0] + handle.getWidth() / 2f, y = h[1] + handle.getHeight() / 2f, y2 = t[1] + target.getHeight() / 2f + 5;
		touch(root, MotionEvent.ACTION_DOWN, x, y);
		// The move is spread over ten steps with 20 ms of looper time between them; for a gap of
		// 100 pixels, each step adds 10.
		for (int k = 1; k <= 10; k++) {
			idle(20);
			touch(root, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * k / 10);
		}
		touch(root, MotionEvent.ACTION_UP, x, y2);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));// the drop animation ends
		idle(0);
	}

	private static void finish(ListView list, TabStockActivity tab) {
		((Activity) list.getContext()).findViewById(R.id.btn_finish).performClick();
		// The finish button closes the editor, and the tab is then resumed by hand.
		resume(tab);
	}

	@Test
	public void editingDragsMovesToTopDeletesAndSavesTheOrder() {
		add("SH600000 浦发银行", "SZ000001 平安银行", "SH600519 贵州茅台", "SZ000002 万科A");
		TabStockActivity tab = open();
		ListView list = edit(tab);
		inOrder(list, "浦发银行", "平安银行", "贵州茅台", "万科A");
		// Dragging row 0 onto row 2 lifts the first stock out and puts it after the third.
		drag(list, 0, 2);
		inOrder(list, "平安银行", "贵州茅台", "浦发银行", "万科A");
		// Child 4 is the last data row, and its top button moves that stock to first place.
		list.getChildAt(4).findViewById(R.id.ibtn_top).performClick();
		idle(50);
		inOrder(list, "万科A", "平安银行", "贵州茅台", "浦发银行");
		Set<Thread> before = Host.threads();
		// The delete runs on a worker thread; afterwards the count is 4, which is the header plus
		// three rows.
		list.getChildAt(2).findViewById(R.id.ibtn_delete).performClick();
		Host.waitUntil("the delete", () -> list.getCount() == 4);
		Host.workersEnd(before);
		idle(50);
		assertEquals("名称代码\n提醒\n置顶\n拖动\n万科A\n000002\n贵州茅台\n600519\n浦发银行\n600000\n", Host.text(list));

		finish(list, tab);
		SqlService sql = new SqlService(ctx());
		// SqlService returns the stocks in their saved order, which must match the edited order.
		Host.waitUntil("the saved order", () -> {
			StringBuilder names = new StringBuilder();
			for (PriceBean b : sql.findAllStock()) {
				names.append(b.getName()).append(' ');
			}
			return names.toString().equals("万科A 贵州茅台 浦发银行 ");
		});
		Host.waitUntil("my stocks", () -> Host.text(quotes(tab)).matches("(?s).*万科A.*贵州茅台\n600519\n1698.50.*浦发银行.*"));
	}

	@Test
	public void loggedInTheEditedListIsSavedAtTheStandIn() {
		Host.login();
		add("SH600000 浦发银行", "SZ000001 平安银行", "SH600519 贵州茅台");
		TabStockActivity tab = open();
		ListView list = edit(tab);
		// Child 3 is the last of three rows both times: the top button moves it first, then the
		// delete removes the row that has moved into that place, leaving two stocks.
		list.getChildAt(3).findViewById(R.id.ibtn_top).performClick();
		idle(50);
		list.getChildAt(3).findViewById(R.id.ibtn_delete).performClick();
		Host.waitUntil("the delete", () -> list.getCount() == 3);
		finish(list, tab);
		// The remote list must start with the stock that was moved to the top and end with the
		// other stock that remains.
		Host.waitUntil("the stand-in's order", () -> standInList().matches(".*\\[\\{\"secuCode\":\"SH600519\"[^]]*\"SH600000\",\"secuName\":\"浦发银行\"}].*"));
		Host.waitUntil("my stocks", () -> Host.text(quotes(tab)).matches("(?s).*贵州茅台\n600519\n1698.50.*浦发银行\n600000\n7.25.*"));
	}
}
