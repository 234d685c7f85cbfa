package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Job 1: the app starts and its launcher sends a user with no stored account to login. */
public class AppStartTest extends AppHarness {

	@Test
	public void withNoStoredAccountTheLauncherOpensLogin() {
		MainActivity main = open(MainActivity.class, null);
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
