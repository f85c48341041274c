/*
 * Tests the application start. CyApp.onCreate fills the local Stock table from the server in the
 * background, a second call leaves the server's rows in place again, and without a network it only
 * shows a toast. Each helper opens the database through StocksDataBaseOpenHelper and closes it
 * after one statement, so every read sees what the app has committed.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.util.StocksDataBaseOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CyAppTest {

	private final CyApp app = (CyApp) RuntimeEnvironment.getApplication();

	/** Code, name and abbreviation of a stock in the local table, with the table's row count; null if absent. */
	private String row(String id) {
		SQLiteDatabase db = new StocksDataBaseOpenHelper(app).getWritableDatabase();
		// The query gives one string such as "600000 <name> <abbr> / N", where N counts all rows
		// in Stock. Comparing two such strings therefore also compares the table sizes.
		try (Cursor c = db.rawQuery("select stockCode||' '||stockName||' '||stockAbbr||' / '||(select count(*) from Stock)"
				+ " from Stock where stockId = ?", new String[] { id })) {
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	private void exec(String sql) {
		SQLiteDatabase db = new StocksDataBaseOpenHelper(app).getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}

	@Test
	public void startFillsTheStockTableAndASecondStartReplacesItsRows() {
		// The first load was started when Robolectric created the application for this test; this
		// only waits for it.
		Host.waitUntil("the stock list", () -> row("SH600000") != null);
		String first = row("SH600000");
		assertTrue(first, first.startsWith("600000 浦发银行 PFYH / "));
		// The name is damaged so that the later equality shows the second start rewrote the row
		// from the server.
		exec("update Stock set stockName = 'x' where stockId = 'SH600000'");
		app.onCreate();
		Host.waitUntil("the stock list again, same rows", () -> first.equals(row("SH600000")));
	}

	@Test
	public void withoutANetworkTheStartOnlySaysSo() throws Exception {
		Host.waitUntil("the stock list", () -> row("SH600000") != null);
		exec("delete from Stock");
		for (NetworkInfo n : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		app.onCreate();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		// The two seconds give a background load, had one started, time to write rows; the table
		// must stay empty.
		Thread.sleep(2000);
		assertNull(row("SH600000"));
	}
}
