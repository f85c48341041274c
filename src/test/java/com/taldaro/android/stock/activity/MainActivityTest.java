/*
 * Tests MainActivity's tabs and refresh timer. The first test launches once with no auth code and
 * once with one stored in USERSP, and expects the news tab (index 1) or the my-stocks tab (index
 * 0) respectively. The second stores a 30 s rate, creates and destroys the screen, then sends a
 * rate-change broadcast.
 */
package com.taldaro.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;

import com.taldaro.android.stock.Host;
import com.taldaro.android.stock.util.NetWork;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithFourTabsOnNewsWhenLoggedOutAndOnMyStocksWhenLoggedIn() {
		TabActivity main = Host.launch();
		for (int i = 1; i <= 4; i++) {
			assertNotNull(shadowOf(main.getTabHost()).getSpecByTag("tab" + i));
		}
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals(NewsActivity.class.getName(), Host.currentTab(main).getComponentName().getClassName());

		RuntimeEnvironment.getApplication().getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE).edit()
				.putString(NetWork.AUTHCODE, "code").commit();
		main = Host.launch();
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals(TabStockActivity.class.getName(), Host.currentTab(main).getComponentName().getClassName());
	}

	@Test
	public void theRefreshTimerAndItsReceiverEndWithTheScreen() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE).edit().putInt(NetWork.REFRESH, 30).commit();
		Set<Thread> before = Host.threads();
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		// The broadcast comes after destroy, so a receiver still registered could start a new
		// timer. The wait then needs every "Timer-" thread started since the snapshot to be gone.
		app.sendBroadcast(new Intent("android.intent.action.REFRESH_RATE_CHANGED").putExtra("refresh_rate", 60));
		Host.waitUntil("no refresh timer", () -> Host.threads().stream()
				.noneMatch(t -> !before.contains(t) && t.isAlive() && t.getName().startsWith("Timer-")));
	}
}
