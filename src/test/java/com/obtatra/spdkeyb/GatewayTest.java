package com.obtatra.spdkeyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.key18.sndapi.SndApiHelper;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.tools.HttpClient;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.update.UpdateFacilityActivity;
import com.obtatra.spdkeyb.update.UpdateThread;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AppStart;
import standin.Gateway;

/** Job 14: UpdateFacilityActivity syncs a gate's card list to the gateway or upgrades its firmware. */
public class GatewayTest extends AppHarness {

	private LockObj gate;
	private ActivityController<UpdateFacilityActivity> screen;
	/** What the app's own threads threw; on a device each would end the app. */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void recordCrashes() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void leaveScreen() throws Exception {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		Thread.sleep(300);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), crashes);
	}

	private void openUpdate(String action) {
		gate = SysApp.getMe().getGetaLocks().get(0);
		assertEquals(1, gate.ID);
		Intent intent = new Intent(SysApp.getMe(), UpdateFacilityActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("key", gate.keyval);
		intent.putExtra("lock_id", gate.ID);
		intent.putExtra("build_id", 0);
		intent.putExtra("DoorName", gate.LockName);
		screen = Robolectric.buildActivity(UpdateFacilityActivity.class, intent);
		AppStart.open(screen);
	}

	private static String string(int id) {
		return SysApp.getMe().getString(id);
	}

	private static void assertPortFree() throws Exception {
		new ServerSocket(UpdateThread.SERVER_PORT).close();
	}

	@Test
	public void cardListOfTheGateReachesTheGateway() throws Exception {
		loggedIn();
		openUpdate("cade");
		Gateway gateway = new Gateway(2);
		gateway.start();
		waitFor(() -> gateway.cards != null && string(R.string.cade_Update_successful).equals(toast()));

		Map<String, String> form = server.requests().stream().filter(r -> r.get("code").equals("609")).findFirst().get();
		assertEquals("1", form.get("lock_id"));
		JSONArray infos = new JSONObject(HttpClient.postFromHttpClient(NetInterface.ServerUrl, form)).getJSONArray("infos");
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < infos.length(); i++) {
			expected.add(infos.getJSONObject(i).getString("wuli"));
		}
		assertEquals(3, expected.size());
		assertEquals(String.join("\n", expected), gateway.cards);

		assertEquals("正在为东大门同步门卡", ((TextView) screen.get().findViewById(R.id.hint_string)).getText().toString());
		assertEquals(List.of("s" + gate.keyval), SndApiHelper.heard().stream().map(c -> c.substring(0, c.length() - 4)).toList());
		assertPortFree();
	}

	@Test
	public void olderGatewayGetsTheDownloadedFirmware() throws Exception {
		loggedIn();
		waitFor(() -> !SysApp.getMe().getConfig().getData("Snd_name").isEmpty());
		File file = new File(Environment.getExternalStorageDirectory(), SysApp.getMe().getConfig().getData("Snd_name"));
		assertFalse(file.exists());
		openUpdate("upgrade");
		Gateway gateway = new Gateway(1);
		gateway.start();
		waitFor(() -> gateway.firmware != null && string(R.string.door_Update_successful).equals(toast()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), gateway.firmware);
		assertPortFree();
	}

	@Test
	public void currentGatewayIsNotUpgraded() throws Exception {
		loggedIn();
		waitFor(() -> !SysApp.getMe().getConfig().getData("Snd_name").isEmpty());
		openUpdate("upgrade");
		Gateway gateway = new Gateway(server.firmwareVersion);
		gateway.start();
		waitFor(() -> string(R.string.door_not_Update).equals(toast()));
		assertNull(gateway.firmware);
		assertPortFree();
	}

	@Test
	public void theGatewayIsAnsweredWhenAnotherDeviceJoinedFirst() throws Exception {
		loggedIn();
		waitFor(() -> !SysApp.getMe().getConfig().getData("Snd_name").isEmpty());
		openUpdate("upgrade");
		Socket other = Gateway.connect();
		waitFor(() -> true);
		Gateway gateway = new Gateway(server.firmwareVersion);
		gateway.start();
		waitFor(() -> string(R.string.door_not_Update).equals(toast()));
		other.close();
		assertPortFree();
	}

	@Test
	public void aTakenPortEndsNothingButTheServer() throws Exception {
		loggedIn();
		try (ServerSocket taken = new ServerSocket(UpdateThread.SERVER_PORT)) {
			openUpdate("upgrade");
			Thread.sleep(500);
		}
	}
}
