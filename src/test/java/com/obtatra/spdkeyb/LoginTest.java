/*
 * Opens LoginActivity with a typed phone and code and follows two paths. In the first, it requests
 * an SMS code, logs in with it, stores the account in SysApp's config and moves on to
 * MainActivity. In the second, requests are refused: locally for a bad phone or a three-character
 * code, and by the server for a wrong four-character code.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import standin.BusinessServer;

/** Job 2: logging in with an SMS code on LoginActivity. */
public class LoginTest extends AppHarness {

	private LoginActivity typed(String phone, String code) {
		LoginActivity login = open(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.PhoneeditText)).setText(phone);
		((EditText) login.findViewById(R.id.VerCodeeditText)).setText(code);
		return login;
	}

	@Test
	public void smsCodeLoginStoresTheAccountAndOpensMain() {
		LoginActivity login = typed(BusinessServer.PHONE, "");
		click(login, R.id.VerCodebutton);
		// The wait needs both the code the server kept and the button turned off after the
		// request.
		waitFor(() -> server.smsCode(BusinessServer.PHONE) != null && !login.findViewById(R.id.VerCodebutton).isEnabled());
		String code = server.smsCode(BusinessServer.PHONE);
		((EditText) login.findViewById(R.id.VerCodeeditText)).setText(code);
		click(login, R.id.Submitbutton);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		assertEquals(BusinessServer.PHONE, SysApp.getMe().getConfig().getData("Account"));
		// The SMS code itself is saved under "PassWord", and UID "1" comes from the server's login
		// reply.
		assertEquals(code, SysApp.getMe().getConfig().getData("PassWord"));
		assertEquals("1", SysApp.getMe().getConfig().getData("UID"));
		assertTrue(login.isFinishing());
		Intent started = shadowOf(login).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		MainActivity main = (MainActivity) next(login);
		assertEquals("阳光花园", ((TextView) main.findViewById(R.id.plot_name)).getText().toString());
		// Locks and buildings load after the estate name shows, so the test waits until two of
		// each are present.
		waitFor(() -> SysApp.getMe().getGetaLocks().size() == 2 && SysApp.getMe().getBuilds().size() == 2);
	}

	@Test
	public void badPhoneOrShortCodeIsRefusedBeforeAnyRequest() {
		// "12345678901" is refused with str_error_phone both when asking for a code and when
		// submitting.
		LoginActivity login = typed("12345678901", "123456");
		click(login, R.id.VerCodebutton);
		assertEquals(login.getString(R.string.str_error_phone), toast());
		click(login, R.id.Submitbutton);
		assertEquals(login.getString(R.string.str_error_phone), toast());

		((EditText) login.findViewById(R.id.PhoneeditText)).setText(BusinessServer.PHONE);
		((EditText) login.findViewById(R.id.VerCodeeditText)).setText("123");
		click(login, R.id.Submitbutton);
		// With a valid phone, a three-character code is refused with str_error_vercode; the empty
		// request list shows none of the three attempts reached the server.
		assertEquals(login.getString(R.string.str_error_vercode), toast());
		assertTrue(server.requests().isEmpty());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongCodeShowsTheServersErrorAndStays() {
		LoginActivity login = typed(BusinessServer.PHONE, "0000");
		click(login, R.id.Submitbutton);
		// "0000" passes the local checks, so the error text comes from the server's reply; the
		// button is enabled again and no account is stored.
		waitFor(() -> "验证码错误".equals(toast()));
		assertTrue(login.findViewById(R.id.Submitbutton).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", SysApp.getMe().getConfig().getData("Account"));
	}
}
