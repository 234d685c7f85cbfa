package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtatra.spdkeyb.administrator.AddAdministratorActivity;
import com.obtatra.spdkeyb.administrator.AdministratorListActivity;
import com.obtatra.spdkeyb.administrator.DataActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Job 7: the administrators list, adding one (typed or picked from contacts), renaming and deleting one. */
public class AdministratorsTest extends AppHarness {

	private AdministratorListActivity list() {
		MainActivity main = loggedIn();
		JSONArray before = AdministratorListActivity.AdminList;
		click(main, R.id.controller_manage);
		AdministratorListActivity list = (AdministratorListActivity) next(main);
		waitFor(() -> AdministratorListActivity.AdminList != before);
		assertEquals(2, rows(list).getAdapter().getCount());
		return list;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.listView1);
	}

	private static String row(Activity list, int position) {
		View row = rows(list).getAdapter().getView(position, null, rows(list));
		return text(row, R.id.textView1) + "|" + text(row, R.id.textView2) + "|" + text(row, R.id.textView3);
	}

	private static DataActivity data(AdministratorListActivity list, int position) {
		assertTrue(rows(list).getAdapter().getView(position, null, rows(list)).performClick());
		return (DataActivity) next(list);
	}

	private int sent(int code) {
		return (int) server.requests().stream().filter(r -> r.get("code").equals(String.valueOf(code))).count();
	}

	@Test
	public void listsTheAdministratorsAndAddsOne() {
		AdministratorListActivity list = list();
		String created = LocalDate.ofInstant(Instant.now().minusSeconds(90 * 86400), ZoneId.systemDefault()).toString();
		assertEquals("物业管理员|13800138000|" + created, row(list, 0));
		assertEquals("值班管理员", row(list, 1).split("\\|")[0]);

		click(list, R.id.add_admin);
		AddAdministratorActivity add = (AddAdministratorActivity) next(list);
		((EditText) add.findViewById(R.id.namestr)).setText("保安队长");
		((EditText) add.findViewById(R.id.phone_number)).setText("13600136000");
		click(add, R.id.Submitbutton);
		waitFor(add::isFinishing);
		assertEquals(1, shadowOf(add).getResultCode());
		returnResult(list, add);
		assertEquals(3, rows(list).getAdapter().getCount());
		assertEquals("保安队长|13600136000|" + LocalDate.now(), row(list, 2));

		JSONArray added = AdministratorListActivity.AdminList;
		click(list, R.id.refresh_bt);
		waitFor(() -> AdministratorListActivity.AdminList != added);
		assertEquals(2, sent(284));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("保安队长|13600136000|" + LocalDate.now(), row(list, 2));
	}

	@Test
	public void addRefusesBadInputAndShowsTheServerError() {
		AdministratorListActivity list = list();
		click(list, R.id.add_admin);
		AddAdministratorActivity add = (AddAdministratorActivity) next(list);
		EditText name = add.findViewById(R.id.namestr), phone = add.findViewById(R.id.phone_number);
		phone.setText("13600136000");
		click(add, R.id.Submitbutton);
		assertEquals(add.getString(R.string.str_error_data), toast());
		name.setText("保安队长");
		phone.setText("1360013600");
		click(add, R.id.Submitbutton);
		assertEquals(add.getString(R.string.str_error_data), toast());
		assertEquals(0, sent(281));

		phone.setText("13900139000");
		click(add, R.id.Submitbutton);
		waitFor(() -> "该手机号已是管理员".equals(toast()));
		assertFalse(add.isFinishing());
		assertTrue(add.findViewById(R.id.Submitbutton).isEnabled());
		assertEquals(2, AdministratorListActivity.AdminList.length());
	}

	@Test
	public void aPickedContactFillsNameAndPhoneWithoutPlus86() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		AdministratorListActivity list = list();
		click(list, R.id.add_admin);
		AddAdministratorActivity add = (AddAdministratorActivity) next(list);
		click(add, R.id.getlinkman);
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("李四", text(add.getWindow().getDecorView(), R.id.namestr));
		assertEquals("13712345678", text(add.getWindow().getDecorView(), R.id.phone_number));
	}

	/** The address book: contact 7, 李四, with the phone +8613712345678. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(Phone.CONTENT_URI)) {
				MatrixCursor phones = new MatrixCursor(new String[] {Phone.NUMBER});
				if ((Phone.CONTACT_ID + " = 7").equals(selection)) {
					phones.addRow(new Object[] {"+8613712345678"});
				}
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
			contact.addRow(new Object[] {uri.getLastPathSegment(), "李四"});
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void renamesAndDeletesAnAdministrator() throws Exception {
		AdministratorListActivity list = list();
		DataActivity data = data(list, 1);
		assertEquals("13900139000", text(data.getWindow().getDecorView(), R.id.admin_phone));
		click(data, R.id.alter_name);
		PopupWindow popup = shadowOf(data.getApplication()).getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.namestr)).setText("夜班管理员");
		popup.getContentView().findViewById(R.id.Submitbutton).performClick();
		waitFor(() -> !popup.isShowing());
		assertEquals("夜班管理员", text(data.getWindow().getDecorView(), R.id.name));
		assertEquals("夜班管理员", AdministratorListActivity.AdminList.getJSONObject(1).getString("name"));

		click(data, R.id.delete_data);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(data::isFinishing);
		assertEquals(1, shadowOf(data).getResultCode());
		returnResult(list, data);
		assertEquals(1, rows(list).getAdapter().getCount());
		assertEquals("物业管理员", ((JSONObject) rows(list).getAdapter().getItem(0)).getString("name"));
	}

	@Test
	public void theLoggedInAdministratorCannotBeDeleted() {
		AdministratorListActivity list = list();
		DataActivity data = data(list, 0);
		click(data, R.id.delete_data);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> data.getString(R.string.admin_no_delete).equals(toast()));
		assertEquals(0, sent(287));
		assertFalse(data.isFinishing());
		assertEquals(2, AdministratorListActivity.AdminList.length());
	}
}
