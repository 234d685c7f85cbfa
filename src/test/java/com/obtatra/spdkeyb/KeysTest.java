/*
 * Exercises the phone-key screens against the business server the harness runs. KeylistActivity
 * loads keys in pages of 20 into the static KeylistActivity.keyjsonarray, AddkeyActivity builds a
 * new key from tapped lock tables, and KeyDataActivity renames, changes or deletes one key. Tests
 * read results three ways: list rows, the shared static array, and the parameters of the latest
 * request with a given code, found by last. Lock tables are grids of four cells per row, and cells
 * turns a table into a string of 1s and 0s. The keylist helper resets the static array first,
 * because a static field outlives each activity.
 */
package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.listdata.AddkeyActivity;
import com.obtatra.spdkeyb.listdata.KeyDataActivity;
import com.obtatra.spdkeyb.listdata.KeylistActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: residents' phone keys (KeylistActivity, AddkeyActivity, KeyDataActivity). */
public class KeysTest extends AppHarness {

	@Test
	public void addsAKeyAndTheListShowsIt() throws Exception {
		KeylistActivity keylist = keylist();
		assertEquals("13012345670 1号楼 王先生", row(keylist, 0));
		assertEquals("17012346074 大门 陈先生", row(keylist, 4));
		click(keylist, R.id.add_key);
		AddkeyActivity add = (AddkeyActivity) next(keylist);
		// Tapping the first building reveals the Build_data panel and its door table; in a new key
		// both gates and both doors start chosen, hence "11" and "11".
		tap(add, R.id.door_table, 0);
		assertEquals(View.VISIBLE, add.findViewById(R.id.Build_data).getVisibility());
		assertEquals("11", cells(add, R.id.gate_table));
		assertEquals("11", cells(add, R.id.Build_door_data));
		((EditText) add.findViewById(R.id.PhoneeditText)).setText("13612345678");
		((EditText) add.findViewById(R.id.nameText)).setText("林女士");
		// On success the activity finishes with result code 1, and the add request (code 337)
		// sends build_id 1 with the chosen gates and doors as comma-joined ids.
		click(add, R.id.submit_key);
		waitFor(add::isFinishing);
		assertEquals(1, shadowOf(add).getResultCode());
		Map<String, String> sent = last("337");
		assertEquals("1", sent.get("build_id"));
		assertEquals("1,2", sent.get("estates"));
		assertEquals("1,2", sent.get("build"));
		// The new key is appended to the static array at index 20, right after the 20 keys of the
		// first page.
		assertTrue(KeylistActivity.keyjsonarray.getJSONObject(20).getString("keyval").endsWith("000"));
		// returnResult hands add's result back to keylist; ListView.getCount includes footer
		// views, so 22 is the 21 keys plus the footer row.
		returnResult(keylist, add);
		assertEquals(22, list(keylist).getCount());
		assertEquals("13612345678 1号楼 林女士", row(keylist, 20));
		KeyDataActivity added = openKey(keylist, 20);
		tap(added, R.id.gate_table, 0);
		click(added, R.id.submit_data);
		waitFor(added::isFinishing);
		// The change request (code 605) names the key by its id, 24, not by its list position 20.
		assertEquals("24", last("605").get("key_id"));
	}

	@Test
	public void keyDataRenamesAndChangesLocks() throws Exception {
		KeylistActivity keylist = keylist();
		KeyDataActivity data = openKey(keylist, 0);
		TextView name = data.findViewById(R.id.name);
		assertEquals("王先生", name.getText().toString());
		click(data, R.id.alter_name);
		// Renaming goes through a PopupWindow, which Robolectric's application shadow exposes so
		// its fields can be filled and submitted.
		View pop = shadowOf(data.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.namestr)).setText("王大爷");
		pop.findViewById(R.id.Submitbutton).performClick();
		// The name view changes only after the server answers, so the test waits on it; the new
		// name is also written into the static entry as getkey_pan.
		waitFor(() -> name.getText().toString().equals("王大爷"));
		assertEquals("1", last("286").get("customer_keys_id"));
		assertEquals("王大爷", KeylistActivity.keyjsonarray.getJSONObject(0).getString("getkey_pan"));
		// Unticking the first gate leaves "01", so the change request sends estates "2", the only
		// gate still chosen.
		tap(data, R.id.gate_table, 0);
		assertEquals("01", cells(data, R.id.gate_table));
		click(data, R.id.submit_data);
		waitFor(data::isFinishing);
		assertEquals(1, shadowOf(data).getResultCode());
		assertEquals("2", last("605").get("estates"));
		// After the change, the keyval kept in the static array is rewritten; from index 7 on it
		// must read "020".
		assertEquals("020", KeylistActivity.keyjsonarray.getJSONObject(0).getString("keyval").substring(7));
		returnResult(keylist, data);
		assertEquals("13012345670 1号楼 王大爷", row(keylist, 0));
	}

	@Test
	public void keyDataDeletesAKey() throws Exception {
		KeylistActivity keylist = keylist();
		// PhoneCardNum is read before deleting so the test can check that it drops by exactly one.
		int cards = SysApp.getMe().getUserInfo().PhoneCardNum;
		KeyDataActivity data = openKey(keylist, 2);
		click(data, R.id.delete_data);
		// Deleting asks for confirmation in an AlertDialog; only the positive button sends code
		// 371 with the key's id.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(data::isFinishing);
		assertEquals("3", last("371").get("customer_keys_id"));
		// The entry is removed in place: 20 keys become 19, and the key with id 4 moves up to
		// index 2.
		assertEquals(19, KeylistActivity.keyjsonarray.length());
		assertEquals(4, KeylistActivity.keyjsonarray.getJSONObject(2).getInt("customer_keys_id"));
		assertEquals(cards - 1, SysApp.getMe().getUserInfo().PhoneCardNum);
	}

	@Test
	public void keyvalSelectsExactlyItsGatesAndDoors() throws Exception {
		KeylistActivity keylist = keylist();
		// The three keys have different keyvals, and each table must tick exactly the gates and
		// doors its keyval selects, written as "gates doors".
		KeyDataActivity all = openKey(keylist, 0), some = openKey(keylist, 2), door1 = openKey(keylist, 6);
		assertEquals("11 11", cells(all, R.id.gate_table) + " " + cells(all, R.id.build_table));
		assertEquals("10 01", cells(some, R.id.gate_table) + " " + cells(some, R.id.build_table));
		assertEquals("11 10", cells(door1, R.id.gate_table) + " " + cells(door1, R.id.build_table));
	}

	@Test
	public void theLastGateAndDoorOfAKeyStayChosen() throws Exception {
		KeylistActivity keylist = keylist();
		KeyDataActivity data = openKey(keylist, 2);
		// Key 2 has one gate and one door chosen, so unticking either is refused with a toast and
		// the cell stays ticked.
		tap(data, R.id.gate_table, 0);
		assertEquals(data.getString(R.string.atleast_single_getalock), toast());
		tap(data, R.id.build_table, 1);
		assertEquals(data.getString(R.string.atleast_single_lock), toast());
		assertEquals("10 01", cells(data, R.id.gate_table) + " " + cells(data, R.id.build_table));

		click(keylist, R.id.add_key);
		AddkeyActivity add = (AddkeyActivity) next(keylist);
		// In AddkeyActivity the first gate can be unticked, but unticking the second, which is
		// then the last, is refused with atleast_single.
		tap(add, R.id.gate_table, 0);
		tap(add, R.id.gate_table, 1);
		assertEquals(add.getString(R.string.atleast_single), toast());
		tap(add, R.id.door_table, 0);
		// The same last-one rule holds for the doors of the chosen building in Build_door_data.
		tap(add, R.id.Build_door_data, 0);
		tap(add, R.id.Build_door_data, 1);
		assertEquals(add.getString(R.string.atleast_single_lock), toast());
		assertEquals("01 01", cells(add, R.id.gate_table) + " " + cells(add, R.id.Build_door_data));
	}

	@Test
	public void scrollingToTheFooterLoadsTheLastKeys() throws Exception {
		KeylistActivity keylist = keylist();
		ListView list = list(keylist);
		// onScroll takes first visible, visible count and total; 0 + 10 does not reach the last of
		// 21 rows, so going idle fetches nothing and only the first page's code 311 request
		// exists.
		keylist.onScroll(list, 0, 10, 21);
		keylist.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.requests().stream().filter(r -> r.get("code").equals("311")).count());
		// 10 + 11 reaches the total of 21, the footer row; two idle events in a row must still
		// yield one page request, with offset 20.
		keylist.onScroll(list, 10, 11, 21);
		keylist.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		keylist.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> KeylistActivity.keyjsonarray.length() == 23);
		assertEquals("20", last("311").get("offset"));
		// With the footer gone, the list count equals the 23 keys.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(23, list.getCount());
		assertEquals("徐女士", KeylistActivity.keyjsonarray.getJSONObject(22).getString("getkey_pan"));
		// The sleep gives a duplicate page request time to arrive before the code 311 requests are
		// counted.
		Thread.sleep(200);
		assertEquals(2, server.requests().stream().filter(r -> r.get("code").equals("311")).count());

		// Refresh reloads only the first page, brings the footer back and must dismiss its
		// progress dialog.
		click(keylist, R.id.refresh_bt);
		waitFor(() -> KeylistActivity.keyjsonarray.length() == 20);
		assertEquals(1, list.getFooterViewsCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRefreshThatFailsPutsItsDialogAway() throws Exception {
		KeylistActivity keylist = keylist();
		// offline runs the block while the server can't be reached; after the network-error toast
		// the refresh dialog must still be dismissed.
		offline(() -> {
			click(keylist, R.id.refresh_bt);
			waitFor(() -> keylist.getString(R.string.str_error_network).equals(toast()));
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void doorsFollowTheChosenBuildingEvenWhenTwoShareAName() throws Exception {
		KeylistActivity keylist = keylist();
		// The added lock sits in building 1 with the same LockName as the first door lock, and the
		// add screen must list it as a separate door.
		LockObj twin = new LockObj();
		twin.Build = 1;
		twin.NumberID = 9;
		twin.LockName = SysApp.getMe().getDoorLocks().get(0).LockName;
		SysApp.getMe().getDoorLocks().add(twin);
		click(keylist, R.id.add_key);
		AddkeyActivity add = (AddkeyActivity) next(keylist);
		tap(add, R.id.door_table, 0);
		tap(add, R.id.Build_door_data, 0);
		tap(add, R.id.Build_door_data, 1);
		// Building 1 shows three doors; unticking the first two leaves only the added lock chosen,
		// and the prompt names it.
		assertEquals("001", cells(add, R.id.Build_door_data));
		assertEquals(add.getString(R.string.you_have_chosen_lock, twin.LockName), text(add, R.id.selective_promptstr));

		// anew_select_Build drops the building choice, so the add request carries build_id "0" and
		// an empty build list.
		click(add, R.id.anew_select_Build);
		((EditText) add.findViewById(R.id.PhoneeditText)).setText("13612345678");
		((EditText) add.findViewById(R.id.nameText)).setText("林女士");
		click(add, R.id.submit_key);
		waitFor(add::isFinishing);
		assertEquals("0|", last("337").get("build_id") + "|" + last("337").get("build"));
	}

	@Test
	public void anInvalidPhoneOrNoNameSendsNothing() throws Exception {
		KeylistActivity keylist = keylist();
		click(keylist, R.id.add_key);
		AddkeyActivity add = (AddkeyActivity) next(keylist);
		tap(add, R.id.door_table, 0);
		((EditText) add.findViewById(R.id.PhoneeditText)).setText("1261234567");
		((EditText) add.findViewById(R.id.nameText)).setText("林女士");
		click(add, R.id.submit_key);
		assertEquals(add.getString(R.string.str_error_data), toast());
		((EditText) add.findViewById(R.id.PhoneeditText)).setText("13612345678");
		((EditText) add.findViewById(R.id.nameText)).setText("");
		click(add, R.id.submit_key);
		assertEquals(add.getString(R.string.str_error_data), toast());
		// Sleeping and idling let delayed work run, so the checks that the screen stays open and
		// that no code 337 request was sent cover late sends too.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(add.isFinishing());
		assertTrue(server.requests().stream().noneMatch(r -> r.get("code").equals("337")));
	}

	/** Opens the key list from MainActivity; a stale entry must be replaced by the first page. */
	private KeylistActivity keylist() throws Exception {
		// Waiting for exactly 20 entries rather than 21 is what shows the stale entry was dropped,
		// and offset "0" marks the first page.
		KeylistActivity.keyjsonarray = new JSONArray().put(new JSONObject().put("phone", "stale"));
		MainActivity main = loggedIn();
		click(main, R.id.key_manage);
		KeylistActivity keylist = (KeylistActivity) next(main);
		waitFor(() -> KeylistActivity.keyjsonarray.length() == 20);
		assertEquals("0", last("311").get("offset"));
		return keylist;
	}

	private static ListView list(KeylistActivity keylist) {
		return keylist.findViewById(R.id.listView1);
	}

	/**
	 * Builds a fresh row view and joins its three text views; the expected rows read as phone,
	 * building and name.
	 */
	private static String row(KeylistActivity keylist, int position) {
		View row = list(keylist).getAdapter().getView(position, null, list(keylist));
		return ((TextView) row.findViewById(R.id.textView1)).getText() + " "
				+ ((TextView) row.findViewById(R.id.textView2)).getText() + " "
				+ ((TextView) row.findViewById(R.id.textView3)).getText();
	}

	private static KeyDataActivity openKey(KeylistActivity keylist, int position) {
		// performClick returns true only when a click listener ran, so the assert also checks that
		// the row is clickable.
		assertTrue(list(keylist).getAdapter().getView(position, null, list(keylist)).performClick());
		return (KeyDataActivity) next(keylist);
	}

	private static ViewGroup cell(Activity activity, int table, int index) {
		// Cells sit four to a row: index 5 is row 1, column 1.
		ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(table)).getChildAt(index / 4);
		return (ViewGroup) row.getChildAt(index % 4);
	}

	private static void tap(Activity activity, int table, int index) {
		assertTrue(cell(activity, table, index).performClick());
		// Idling the main looper runs whatever the click posted before the test reads the table.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The cells of a lock table, 1 for pitch_on and 0 for unchecked. */
	private static String cells(Activity activity, int table) {
		StringBuilder shown = new StringBuilder();
		ViewGroup rows = activity.findViewById(table);
		for (int r = 0; r < rows.getChildCount(); r++) {
			for (int c = 0; c < ((ViewGroup) rows.getChildAt(r)).getChildCount(); c++) {
				ImageView image = cell(activity, table, r * 4 + c).findViewById(R.id.imageview1);
				// Robolectric records the resource a drawable was created from; any other image
				// shows as '?', which no expected string contains.
				int res = shadowOf(image.getDrawable()).getCreatedFromResId();
				shown.append(res == R.drawable.pitch_on ? '1' : res == R.drawable.unchecked ? '0' : '?');
			}
		}
		return shown.toString();
	}

	private Map<String, String> last(String code) {
		// reduce keeps the latest matching request, and orElseThrow fails the test if none was
		// sent.
		return server.requests().stream().filter(r -> r.get("code").equals(code)).reduce((a, b) -> b).orElseThrow();
	}
}
