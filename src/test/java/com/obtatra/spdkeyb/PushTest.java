/*
 * Broadcasts the push SDK's action intents to the application for PushDemoReceiver to handle.
 * Action 10001 carries a message payload and 10002 a client id. With a stored account, a data
 * message logs in again and refreshes the estate list, and a client id is uploaded with code 610
 * after a delay. With no stored account, neither one sends anything.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.BusinessServer;

/** Job 13: PushDemoReceiver's re-login on a data message and its client id upload. */
public class PushTest extends AppHarness {

	private static void push(int action, Intent extras) {
		// The extras are added first and "action" last, so it overrides any action value the given
		// extras hold.
		Intent intent = new Intent("com.igexin.sdk.action.PUSH_ACTION").putExtras(extras).putExtra("action", action);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper runs the receiver's onReceive, which Robolectric delivers there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void message(String payload) {
		push(10001, new Intent().putExtra("payload", payload.getBytes()).putExtra("taskid", "t-1").putExtra("messageid", "m-1"));
	}

	@Test
	public void dataMessageLogsInAgainAndKeepsTheEstates() {
		// The receiver logs in again with the stored UID, account and password.
		SysApp.getMe().getConfig().saveData("UID", 1);
		SysApp.getMe().getConfig().saveData("Account", BusinessServer.PHONE);
		SysApp.getMe().getConfig().saveData("PassWord", BusinessServer.PASSWORD);
		message("{\"data_typ\":1}");
		waitFor(() -> !SysApp.getMe().getPlots().isEmpty());
		assertEquals(1, SysApp.getMe().getPlots().size());
		assertEquals(1, SysApp.getMe().getPlots().get(0).ID);
		// The estates are also kept as JSON under "plots" in the config.
		assertTrue(SysApp.getMe().getConfig().getData("plots").contains("\"estates_id\":1"));
		assertTrue(server.requests().stream().anyMatch(r -> "182".equals(r.get("code")) && BusinessServer.PHONE.equals(r.get("phone"))));
	}

	@Test
	public void clientIdIsUploadedAfterItsDelay() {
		loggedIn();
		push(10002, new Intent().putExtra("clientid", "cid-1"));
		// idleFor moves the main looper clock on one second so the delayed upload runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> "cid-1".equals(SysApp.getMe().getUserInfo().Pushid));
		assertTrue(server.requests().stream().anyMatch(r -> "610".equals(r.get("code")) && "cid-1".equals(r.get("push_id"))));
	}

	@Test
	public void withNoStoredAccountPushesSendNothing() throws Exception {
		message("{\"data_typ\":1}");
		push(10002, new Intent().putExtra("clientid", "cid-1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Sleeping and idling give a background request time to arrive before the test checks that
		// none did and that Pushid stayed empty.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.requests().isEmpty());
		assertEquals("", SysApp.getMe().getUserInfo().Pushid);
	}
}
