/*
 * Drives ChangedoorActivity for the first gate lock, reached from MainActivity through the door
 * screen and that lock's manage screen. SndApiHelper records the codes the app plays (heard) and
 * feeds the lock's answers (hear). Each test checks the first played code, feeds an answer, then
 * checks the report sent with code 288, the toast, and whether the screen closes. The After method
 * presses return_bt, so no sound screen is left open into the next test.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.key18.sndapi.SndApiHelper;
import com.obtatra.spdkeyb.manage.ChangedoorActivity;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** Job 5: a gate lock deployed and opened by sound through ChangedoorActivity, and the frequency switch. */
public class LockSoundTest extends AppHarness {
	private Activity sound;

	@After
	public void stopSound() {
		if (sound != null) {
			click(sound, R.id.return_bt);
		}
	}

	@Test
	public void deployPlaysKeyAndTimeStampThenSyncsTimeAndReports() {
		sound = soundFor(R.id.change_door);
		String key = SysApp.getMe().getGetaLocks().get(0).keyval;
		// The deploy code is 15 characters: "u", the 10-character keyval, then four characters
		// that, taken as big-endian bytes, form the Unix time in seconds.
		String code = SndApiHelper.heard().get(0);
		assertEquals(15, code.length());
		assertEquals("u" + key, code.substring(0, 11));
		long stamp = 0;
		for (char c : code.substring(11).toCharArray()) {
			// Each character holds one byte: characters 0x01, 0x02, 0x03 and 0x04 build
			// 0x01020304.
			stamp = stamp << 8 | c;
		}
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stamp) <= 5);

		// Answer 1 to the deploy code makes the screen report the lock (lock__id 1) and play a
		// time-sync code.
		SndApiHelper.hear(1);
		waitFor(() -> server.requests().stream().anyMatch(r -> "288".equals(r.get("code"))));
		Map<String, String> report = server.requests().get(server.requests().size() - 1);
		assertEquals("1", report.get("lock__id"));
		List<String> heard = SndApiHelper.heard();
		assertEquals(1, heard.size());
		String sync = heard.get(0);
		assertEquals(15, sync.length());
		// The sync code is "t", the first seven keyval characters, then one character each for
		// years since 2000, month, day, hour, minute, second and weekday.
		assertEquals("t" + key.substring(0, 7), sync.substring(0, 8));
		Calendar at = new GregorianCalendar(2000 + sync.charAt(8), sync.charAt(9) - 1, sync.charAt(10), sync.charAt(11),
				sync.charAt(12), sync.charAt(13));
		assertTrue(Math.abs(System.currentTimeMillis() - at.getTimeInMillis()) <= 5000);
		// Calendar counts Sunday as 1; (d + 5) % 7 + 1 maps Monday (2) to 1 and Sunday (1) to 7.
		assertEquals((at.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, sync.charAt(14));

		// A second answer 1 closes the screen with successful_configuration.
		SndApiHelper.hear(1);
		waitFor(sound::isFinishing);
		assertEquals(sound.getString(R.string.successful_configuration), toast());
	}

	@Test
	public void aWrongKeyAnswerToOpenShowsKeyMistakeAndKeepsTheSwitchedFrequency() {
		sound = soundFor(R.id.open_door);
		assertEquals("a" + SysApp.getMe().getGetaLocks().get(0).keyval, SndApiHelper.heard().get(0).substring(0, 11));
		// alter_hz swaps the frequency label at once, but the stored "frequency" stays empty until
		// a lock answers.
		click(sound, R.id.alter_hz);
		assertEquals(View.GONE, sound.findViewById(R.id.gallery_one_str).getVisibility());
		assertEquals(View.VISIBLE, sound.findViewById(R.id.gallery_two_str).getVisibility());
		assertEquals("", SysApp.getMe().getConfig().getData("frequency"));

		// Answer 2 to an open code gives key_mistake; the screen stays open and sends no report,
		// yet frequency "1" is stored.
		SndApiHelper.hear(2);
		waitFor(() -> sound.getString(R.string.key_mistake).equals(toast()));
		assertFalse(sound.isFinishing());
		assertEquals("1", SysApp.getMe().getConfig().getData("frequency"));
		assertTrue(server.requests().stream().noneMatch(r -> "288".equals(r.get("code"))));
	}

	@Test
	public void theLockAnsweringAResetIsReportedAsAReset() {
		sound = soundFor(R.id.reset_door);
		assertEquals("v" + SysApp.getMe().getGetaLocks().get(0).keyval, SndApiHelper.heard().get(0).substring(0, 11));
		// For a reset, the same answer 2 counts as success: it is reported with code 288 and the
		// screen closes with Reset_success.
		SndApiHelper.hear(2);
		waitFor(() -> server.requests().stream().anyMatch(r -> "288".equals(r.get("code"))));
		assertTrue(sound.isFinishing());
		assertEquals(sound.getString(R.string.Reset_success), toast());
	}

	private Activity soundFor(int button) {
		MainActivity main = loggedIn();
		click(main, R.id.door_manage);
		Activity doors = next(main);
		ViewGroup gates = doors.findViewById(R.id.gate_table);
		((ViewGroup) gates.getChildAt(0)).getChildAt(1).performClick();
		Activity manage = next(doors);
		click(manage, button);
		return (ChangedoorActivity) next(manage);
	}
}
