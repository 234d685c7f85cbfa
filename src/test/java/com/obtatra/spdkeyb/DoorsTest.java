package com.obtatra.spdkeyb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.manage.AddGetaBuildActivity;
import com.obtatra.spdkeyb.manage.AdddoorActivity;
import com.obtatra.spdkeyb.manage.BuildActivity;
import com.obtatra.spdkeyb.manage.DoormanageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 4: gate and building grids, adding gates, buildings and door locks, renaming and deleting locks. */
public class DoorsTest extends AppHarness {

	@Test
	public void gatesAreAddedRenamedAndDeleted() {
		Activity doors = doors();
		assertEquals(List.of("添加大门", "东大门", "西大门"), cells(doors, R.id.gate_table));
		Activity add = add(cell(doors, R.id.gate_table, 0), "南大门");
		assertEquals(1, shadowOf(add).getResultCode());
		assertEquals("gate", shadowOf(add).getResultIntent().getStringExtra("result"));
		returnResult(doors, add);
		assertEquals(List.of("添加大门", "东大门", "西大门", "南大门"), cells(doors, R.id.gate_table));

		cell(doors, R.id.gate_table, 2).performClick();
		DoormanageActivity manage = (DoormanageActivity) next(doors);
		assertEquals("西大门", text(manage, R.id.door_name));
		click(manage, R.id.alter_name);
		PopupWindow pop = shadowOf(manage.getApplication()).getLatestPopupWindow();
		((EditText) pop.getContentView().findViewById(R.id.namestr)).setText("北门");
		pop.getContentView().findViewById(R.id.Submitbutton).performClick();
		waitFor(() -> "北门".equals(text(manage, R.id.door_name)));
		assertEquals("北门", SysApp.getMe().getGetaLocks().get(1).LockName);

		delete(manage);
		assertEquals(1, shadowOf(manage).getResultCode());
		assertEquals("gate", shadowOf(manage).getResultIntent().getStringExtra("result"));
		assertEquals(List.of("东大门", "南大门"), names(SysApp.getMe().getGetaLocks()));
		returnResult(doors, manage);
		assertEquals(List.of("添加大门", "东大门", "南大门"), cells(doors, R.id.gate_table));
	}

	@Test
	public void buildingsAndTheirDoorLocksAreAdded() {
		Activity doors = doors();
		assertEquals(List.of("添加楼栋", "1号楼 2", "2号楼 2"), cells(doors, R.id.door_table));
		Activity add = add(cell(doors, R.id.door_table, 0), "3号楼");
		assertEquals("build", shadowOf(add).getResultIntent().getStringExtra("result"));
		returnResult(doors, add);
		assertEquals(List.of("添加楼栋", "1号楼 2", "2号楼 2", "3号楼 1"), cells(doors, R.id.door_table));

		BuildActivity build = build(doors, 1);
		assertEquals(List.of("1号楼单元门", "1号楼后门"), rows(build));
		click(build, R.id.addbuild_door);
		AddGetaBuildActivity door = (AddGetaBuildActivity) next(build);
		((EditText) door.findViewById(R.id.name_string)).setText("1号楼侧门");
		click(door, R.id.submit_add);
		waitFor(door::isFinishing);
		assertEquals("246", server.requests().get(server.requests().size() - 1).get("code"));
		returnResult(build, door);
		assertEquals(List.of("1号楼单元门", "1号楼后门", "1号楼侧门"), rows(build));
		click(build, R.id.return_bt);
		returnResult(doors, build);
		assertEquals("1号楼 3", cells(doors, R.id.door_table).get(1));
	}

	@Test
	public void deletingADoorLockDropsOnlyThatLockAndLowersItsBuildingsCount() {
		Activity doors = doors();
		BuildActivity build = build(doors, 1);
		((ListView) build.findViewById(R.id.listView1)).getChildAt(0).performClick();
		DoormanageActivity manage = (DoormanageActivity) next(build);
		assertEquals("1号楼单元门", text(manage, R.id.door_name));
		delete(manage);
		assertEquals("3", server.requests().get(server.requests().size() - 1).get("lock_id"));
		assertEquals(List.of("1号楼后门", "2号楼单元门", "2号楼后门"), names(SysApp.getMe().getDoorLocks()));
		assertEquals(1, SysApp.getMe().getBuilds().get(0).seclock_num);
		assertEquals(2, SysApp.getMe().getBuilds().get(1).seclock_num);
		returnResult(build, manage);
		assertEquals(List.of("1号楼后门"), rows(build));
	}

	private Activity doors() {
		MainActivity main = loggedIn();
		click(main, R.id.door_manage);
		return (AdddoorActivity) next(main);
	}

	private static Activity add(View addCell, String name) {
		addCell.performClick();
		Activity add = next((Activity) addCell.getContext());
		((EditText) add.findViewById(R.id.name_string)).setText(name);
		click(add, R.id.submit_add);
		waitFor(add::isFinishing);
		return add;
	}

	private static BuildActivity build(Activity doors, int index) {
		cell(doors, R.id.door_table, index).performClick();
		return (BuildActivity) next(doors);
	}

	private static void delete(DoormanageActivity manage) {
		click(manage, R.id.delete_door);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(manage::isFinishing);
	}

	private static View cell(Activity activity, int table, int index) {
		ViewGroup grid = activity.findViewById(table);
		return ((ViewGroup) grid.getChildAt(index / 4)).getChildAt(index % 4);
	}

	private static List<String> cells(Activity activity, int table) {
		List<String> out = new ArrayList<>();
		ViewGroup grid = activity.findViewById(table);
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				out.add(shown(row.getChildAt(c)));
			}
		}
		return out;
	}

	private static List<String> rows(Activity build) {
		ListView list = build.findViewById(R.id.listView1);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
		}
		assertEquals(list.getAdapter().getCount(), out.size());
		return out;
	}

	private static String shown(View cell) {
		StringBuilder out = new StringBuilder();
		ViewGroup group = (ViewGroup) cell;
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
				out.append(out.length() > 0 ? " " : "").append(((TextView) v).getText());
			}
		}
		return out.toString();
	}

	private static List<String> names(List<LockObj> locks) {
		List<String> out = new ArrayList<>();
		for (LockObj lock : locks) {
			out.add(lock.LockName);
		}
		return out;
	}
}
