/*
 * Tests the settings screen and the password change form against the app harness, a logged-in user
 * with the password 123456 and the requests the harness's server logs. The first test toggles the
 * permission key and checks both what the screen shows and the delayed form code 606 request. It
 * then checks which screen each of three buttons starts. The other tests fill the change form,
 * either proving a good change by logging in again or checking that each bad entry is refused
 * without any request.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtatra.spdkeyb.record.RecordActivity;
import com.obtatra.spdkeyb.tools.NetInterface;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Jobs 10 and 11: the settings screen and the password change. */
public class SettingsTest extends AppHarness {

	/**
	 * Form maps of the logged requests whose code field equals the given number; the list is
	 * rebuilt on each call, so a waitFor lambda sees requests as they arrive.
	 */
	private List<Map<String, String>> sent(int code) {
		return server.requests().stream().filter(r -> r.get("code").equals(String.valueOf(code))).collect(Collectors.toList());
	}

	/**
	 * Clicks the view and returns the class name of the activity it started; Robolectric's
	 * getNextStartedActivity removes that intent, so each call sees only the latest start.
	 */
	private static String startedBy(SetActivity set, int id) {
		click(set, id);
		return shadowOf(set).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsTheVersionSwitchesThePermissionKeyAndOpensItsScreens() {
		loggedIn();
		SetActivity set = open(SetActivity.class, null);
		assertEquals(set.getString(R.string.version_number, "1.0"), ((TextView) set.findViewById(R.id.version_number)).getText().toString());

		click(set, R.id.key_switch);
		assertEquals(View.VISIBLE, set.findViewById(R.id.sitting_text).getVisibility());
		assertEquals(R.drawable.border_green, shadowOf(set.findViewById(R.id.key_switch).getBackground()).getCreatedFromResId());
		// The request is not sent at the click; it goes out only after the main looper runs one
		// second of posted time, so the count is still zero here.
		assertEquals(0, sent(606).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> sent(606).size() == 1);
		// yongjiu carries the switch state as text: "1" after turning it on, "0" after turning it
		// back off.
		assertEquals("1", sent(606).get(0).get("yongjiu"));

		click(set, R.id.key_switch);
		assertEquals(View.GONE, set.findViewById(R.id.sitting_text).getVisibility());
		assertEquals(R.drawable.border_gray, shadowOf(set.findViewById(R.id.key_switch).getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> sent(606).size() == 2);
		assertEquals("0", sent(606).get(1).get("yongjiu"));

		// Each start is read before the next click, so the three started screens don't mix.
		assertEquals(RecordActivity.class.getName(), startedBy(set, R.id.lock_record));
		assertEquals(ChangeActivity.class.getName(), startedBy(set, R.id.change_password));
		assertEquals(Unregistered.class.getName(), startedBy(set, R.id.contact_us));
	}

	/**
	 * Opens a new ChangeActivity from the settings screen, fills the current password and the new
	 * one twice, and submits; it returns the activity so callers can check whether it finished.
	 */
	private static ChangeActivity change(SetActivity set, String current, String password, String again) {
		click(set, R.id.change_password);
		ChangeActivity change = (ChangeActivity) next(set);
		((EditText) change.findViewById(R.id.current_password)).setText(current);
		((EditText) change.findViewById(R.id.password_string)).setText(password);
		((EditText) change.findViewById(R.id.new_password_string)).setText(again);
		click(change, R.id.submit_alter);
		return change;
	}

	@Test
	public void changesThePasswordAndLogsInWithTheNewOne() throws Exception {
		loggedIn();
		SetActivity set = open(SetActivity.class, null);
		ChangeActivity change = change(set, "123456", "abc7890", "abc7890");
		// A change counts as successful when the change screen finishes; the code 607 request is
		// then in the log.
		waitFor(change::isFinishing);
		// Uppercase hex MD5 of the new password: signum 1 keeps the digest positive and %032X pads
		// it to 32 digits, so a digest starting with a zero byte still gives 32 characters.
		String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest("abc7890".getBytes("UTF-8"))));
		assertEquals(md5, sent(607).get(0).get("password1"));
		// The app keeps the plain new password both in memory and in its stored config.
		assertEquals("abc7890", SysApp.getMe().getUserInfo().PassWord);
		assertEquals("abc7890", SysApp.getMe().getConfig().getData("PassWord"));

		// The login reply arrives on the main looper. A reply whose obj isn't a JSONObject is
		// stored as an empty object, which ends the wait but has no result, so the check below
		// fails instead of hanging.
		AtomicReference<JSONObject> reply = new AtomicReference<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply.set(msg.obj instanceof JSONObject ? (JSONObject) msg.obj : new JSONObject());
			}
		};
		// Logs in with the stored account and the new password, which must succeed with result 1.
		new NetInterface(handler).Login(SysApp.getMe().getConfig().getData("Account"), SysApp.getMe().getConfig().getData("PassWord"));
		waitFor(() -> reply.get() != null);
		assertEquals(1, reply.get().getInt("result"));
	}

	@Test
	public void refusesBadPasswordsWithoutSending() {
		loggedIn();
		SetActivity set = open(SetActivity.class, null);
		// Each row holds the current password, the new password, its repeat and the expected
		// toast. The rows cover a repeat that differs, a wrong current password, a five-character
		// password and a new password equal to the current one.
		String[][] cases = {
				{"123456", "abc7890", "abc7891", set.getString(R.string.entered_passwords_differ)},
				{"654321", "abc7890", "abc7890", set.getString(R.string.current_passwords_error)},
				{"123456", "abc78", "abc78", set.getString(R.string.password_very_little)},
				{"123456", "123456", "123456", set.getString(R.string.entered_passwords_differ_one)}};
		for (String[] c : cases) {
			ChangeActivity change = change(set, c[0], c[1], c[2]);
			// Each bad entry must show its toast and leave the change screen open.
			assertEquals(c[3], toast());
			assertFalse(change.isFinishing());
		}
		// None of the refused entries may send the change request, and the stored password stays
		// 123456.
		assertEquals(0, sent(607).size());
		assertEquals("123456", SysApp.getMe().getUserInfo().PassWord);
	}
}
