package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class AppStartTest extends AppHarness {

	@Test
	public void withNoStoredAccountTheLauncherOpensLogin() {
		assertTrue(SysApp.getMe() != null);
		MainActivity main = open(MainActivity.class, null);
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
