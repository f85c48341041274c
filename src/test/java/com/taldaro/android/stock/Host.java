package com.taldaro.android.stock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.taldaro.android.stock.util.NetWork;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part of the host that Robolectric leaves to the tests and the start: it starts the activities the app asks
 * for (the tab's content too, which Robolectric's TabHost does not host) and waits for the app's worker threads.
 */
public final class Host {

	private Host() {
	}

	/** Runs the main looper, its clock going on as time passes, until the condition holds; fails after 15 seconds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// The limit is wall-clock time, so a slow worker thread gets a real 15 seconds no matter
		// how far the looper clock has moved.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Moves the paused main looper's clock on by 20 ms and runs what falls due, so results
			// posted by worker threads get delivered. The condition is checked after that, so one
			// that already holds returns without any sleep.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives the real worker threads time to run. The looper clock does not move them.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the test as a failure.
				throw new AssertionError(e);
			}
		}
	}

	/** The threads alive now: what {@link #workersEnd} leaves aside. */
	public static Set<Thread> threads() {
		// A copy, so the snapshot does not change as threads start and end.
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/**
	 * Fails unless every worker thread of the app started since {@code before} ends once the app's clock has gone
	 * on for the few seconds its Toasts take.
	 */
	public static void workersEnd(Set<Thread> before) {
		// Runs six seconds of looper time first, so delayed posts such as the Toast timeouts are
		// done before any thread is judged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitUntil("the app's worker threads to end", () -> {
			for (Thread t : threads()) {
				// Only threads that are new, alive and parked in Looper.loop hold the wait. A new
				// thread still busy outside its loop does not.
				if (!before.contains(t) && t.isAlive() && looping(t)) {
					return false;
				}
			}
			return true;
		});
	}

	/** Whether the thread is an app worker that has done its work and waits in its Looper. */
	public static boolean looping(Thread t) {
		boolean loop = false;
		boolean app = false;
		for (StackTraceElement e : t.getStackTrace()) {
			// Both frames are needed. A Looper thread with no frame from the app's package on its
			// stack is not counted.
			loop |= e.getClassName().equals("android.os.Looper") && e.getMethodName().equals("loop");
			app |= e.getClassName().startsWith("com.taldaro.android.stock.");
		}
		return loop && app;
	}

	/** Starts the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			// Only explicit intents work. An intent with no component makes getComponent() null.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, resume and visible.
			return (T) Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one asked for last; fails if it asked for none. */
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			// fail throws, so start never gets a null intent.
			fail(from.getClass().getSimpleName() + " started no activity");
		}
		return start(intent);
	}

	/** The launcher activity from the manifest. */
	public static TabActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts the content of the host's current tab. */
	public static <T extends Activity> T currentTab(TabActivity main) {
		// The content intent is started as an activity of its own, not attached inside the
		// TabActivity.
		return start(shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Registers a new user at the stand-in and logs in with the app's own NetWork.cy_login; returns its name. */
	public static String login() {
		Context context = RuntimeEnvironment.getApplication();
		// nanoTime gives each call a fresh name, so registration never meets a name taken by an
		// earlier test.
		String name = "u" + System.nanoTime();
		// The same Md5 value goes to registration and to cy_login, so the two agree.
		String password = NetWork.Md5("secret");
		try {
			// The "@" of the email is written as %40 because it sits inside the URL query.
			NetWork.getResponse(context, "http://cy.stockportal.example/api.php?mod=user&code=reg&nickname=" + name
					+ "&email=" + name + "%40example.com&password=" + password, 3);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		if (!NetWork.cy_login(context, name, password)) {
			fail("login of " + name + " refused");
		}
		return name;
	}

	/** The text of every shown TextView under the view, one per line. */
	public static String text(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Hidden views and everything under them are left out, INVISIBLE as well as GONE.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextViews with no text add no blank line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}
