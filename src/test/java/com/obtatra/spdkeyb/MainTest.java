/*
 * Logs in through the harness and checks MainActivity's estate summary, its loads of locks and
 * buildings, and that two back presses exit. It also checks the update flow. When the server's
 * appVersion is newer, an AlertDialog offers the update. Accepting starts AppUpgradeService, which
 * downloads the package and starts an install intent for the saved file.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.BusinessServer;

/** Job 3: the main screen after login, its update offer and exit by back. */
public class MainTest extends AppHarness {

	@Test
	public void showsTheEstateAfterLoggingInAgainAndLoadsLocksAndBuildings() {
		MainActivity main = loggedIn();
		assertEquals("阳光花园", text(main, R.id.plot_name));
		assertEquals("广州市天河区示例路88号", text(main, R.id.plot_address));
		assertEquals("23", text(main, R.id.phone_amount));
		// main_gated_data is formatted with the gate-lock count and the building count, 2 and 2.
		assertEquals(main.getString(R.string.main_gated_data, 2, 2), text(main, R.id.gated_data));
		// The login is resent with code 182 and the stored phone.
		assertTrue(server.requests().stream().anyMatch(r -> "182".equals(r.get("code")) && BusinessServer.PHONE.equals(r.get("phone"))));
		assertEquals(2, SysApp.getMe().getGetaLocks().size());
		// Door locks are kept in a list apart from gate locks, and there are four of them against
		// two gates.
		assertEquals(4, SysApp.getMe().getDoorLocks().size());
		assertEquals(2, SysApp.getMe().getBuilds().size());
	}

	@Test
	public void backTwiceExitsOnceDoesNot() {
		MainActivity main = loggedIn();
		// The first back press only arms the exit; a second one right after finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// An appVersion above the app's own makes the version check offer the update.
		server.appVersion = "1.1";
		MainActivity main = loggedIn();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.soft_update_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AppUpgradeService.class.getName(), service.getComponent().getClassName());
		String url = service.getStringExtra("downloadUrl");
		// Robolectric only records startService, so the service is built and started by hand from
		// the captured intent.
		Robolectric.buildService(AppUpgradeService.class, service).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file", install.getData().getScheme());
		// The install activity is started from the service, outside any activity task, so it needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		byte[] served;
		// The package is fetched again from downloadUrl and compared byte for byte with the file
		// the install intent points at, so all 16384 bytes must have been saved.
		try (InputStream in = new URL(url).openStream()) {
			served = in.readAllBytes();
		}
		assertEquals(16384, served.length);
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionIsNotOffered() throws Exception {
		loggedIn();
		// Waiting for Snd_url to be stored, then sleeping and idling, gives an update dialog time
		// to appear before the test asserts there is none.
		waitFor(() -> !SysApp.getMe().getConfig().getData("Snd_url").isEmpty());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
