package com.obtatra.spdkeyb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.AppStart;
import standin.BusinessServer;

/** Runs the app in Robolectric against a fresh business server stand-in per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected BusinessServer server;

	@Before
	public void startServer() {
		server = BusinessServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	protected static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Runs the step with the server out of reach, as when the network drops. */
	protected static void offline(Runnable step) {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			step.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return cls.cast(AppStart.open(Robolectric.buildActivity(cls, intent)));
	}

	/** Opens the activity that the given one started last. */
	protected static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands a finished activity's result back to the activity that started it. */
	protected static void returnResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores the seeded account as a login does and opens MainActivity, which logs in again. */
	protected MainActivity loggedIn() {
		SysApp.getMe().getConfig().saveData("UID", 1);
		SysApp.getMe().getConfig().saveData("Account", BusinessServer.PHONE);
		SysApp.getMe().getConfig().saveData("PassWord", BusinessServer.PASSWORD);
		MainActivity main = open(MainActivity.class, null);
		waitFor(() -> !SysApp.getMe().getGetaLocks().isEmpty() && !SysApp.getMe().getBuilds().isEmpty());
		return main;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
