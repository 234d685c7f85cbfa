/*
 * Shows two grids of square tiles, one for the gate locks and one for the builds held by SysApp,
 * each starting with a tile that adds a new item. door_tablelayout clears one grid and rebuilds it
 * from the current list. onCreate and the refresh button rebuild both grids, while a returned
 * result code of 1 rebuilds only the grid named by the "result" extra. Tapping the add tile opens
 * AddGetaBuildActivity with Type 1 or 5. Tapping an item opens DoormanageActivity for a gate lock
 * or BuildActivity for a build, always with request code 1.
 */
package com.obtatra.spdkeyb.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.BuildObj;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.NetInterface;

public class AdddoorActivity extends Activity {
	private TableLayout door_table,gate_table;
	private NetInterface mNetObj;
	private Intent mStarti;
	private Context context;
	/**
	 * Usable row width in pixels: the screen width less 20dp, set once in onCreate. Every tile is
	 * a square of width / 4.
	 */
	private int width;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adddoor);
		ExitApplication.getInstance().addActivity(this);
		DisplayMetrics metric = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;  // 屏幕宽度（像素）
		float density = getResources().getDisplayMetrics().density;  // 屏幕密度（0.75 / 1.0 / 1.5）
		// Converts 20dp to pixels with rounding. At density 1.5 this is (int) 30.5 = 30, so a 1080
		// px screen leaves 1050 and tiles of 262 px.
		width = width - (int) (20.0f * density + 0.5f);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.main_key_manage));
		context = getApplicationContext();
		gate_table = (TableLayout) findViewById(R.id.gate_table);
		door_table = (TableLayout) findViewById(R.id.door_table);
		// Both tables must be looked up before these calls, because door_tablelayout clears and
		// fills them.
		door_tablelayout("gate");
		door_tablelayout("build");
	}
	/**
	 * Any type other than "gate" is treated as builds. Slot 0 is the add tile and slot k > 0 shows
	 * list element k - 1, laid out four slots per row.
	 */
	public void door_tablelayout(final String type) {
		int number;
		if (type.equals("gate")) {
			gate_table.removeAllViews();
			number = SysApp.getMe().getGetaLocks().size();
		}else {
			door_table.removeAllViews();
			number = SysApp.getMe().getBuilds().size();
		}
		// Adds one for the add tile. With 6 gate locks, number is 7 and line is 1, so row 0 gets 4
		// tiles and row 1 gets 7 % 4 = 3.
		number = number + 1;
		int line = number / 4;
			for (int row = 0; row <= line; row++) {
				LinearLayout tableRow = new LinearLayout(this);// 创建一行的LinearLayout
				int rank;
				if (row < line) {
					rank = 4;
				} else {
					rank = number % 4;
				}
				for (int col = 0; col < rank; col++) {
					if (row * 4 + col == 0) {
						View convertView = LayoutInflater.from(this).inflate(
								R.layout.view_add_door, null);
						TextView handle_name = (TextView) convertView.findViewById(R.id.handle_name);
						if (type.equals("gate")) {
						handle_name.setText(getResources().getString(R.string.add_gate_door));
						}else {
							handle_name.setText(getResources().getString(R.string.add_gate_build));
						}
						convertView.setLayoutParams(new LinearLayout.LayoutParams(width / 4,
								width / 4));
						convertView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mStarti = new Intent(AdddoorActivity.this,
												AddGetaBuildActivity.class);
										if (type.equals("gate")) {
											mStarti.putExtra("Type", 1);
										}else 
										mStarti.putExtra("Type", 5);
										startActivityForResult(mStarti, 1);
									}
								});
						tableRow.addView(convertView);
					} else {
						// Subtracts one because slot 0 is the add tile. It is final so the click
						// listener can capture it.
						final int id = (row * 4 + col - 1);
						View convertView = LayoutInflater.from(this).inflate(
								R.layout.view_door_item, null);
						TextView nameText = (TextView) convertView
								.findViewById(R.id.textview1);
						TextView countText = (TextView) convertView
								.findViewById(R.id.textview2);
						if (type.equals("gate")) {
							nameText.setText(SysApp.getMe().getGetaLocks().get(id).LockName);
							// Gate tiles show only the name. Build tiles also show the build's
							// seclock_num.
							countText.setVisibility(View.GONE);
						}else {
							nameText.setText(SysApp.getMe().getBuilds().get(id).BuildName);
							countText.setText(SysApp.getMe().getBuilds().get(id).seclock_num
							 + "");
						}
						
						convertView.setLayoutParams(new LinearLayout.LayoutParams(width / 4,
								width / 4));
						convertView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (type.equals("gate")) {
											mStarti = new Intent(
													AdddoorActivity.this,
													DoormanageActivity.class);
											// The list is read again at click time, so the index
											// picks whatever SysApp holds at that moment.
											mStarti.putExtra("lock_id", SysApp.getMe().getGetaLocks()
													.get(id).ID);
											mStarti.putExtra("Type", 1);
											}else {
												mStarti = new Intent(AdddoorActivity.this, 
														BuildActivity.class);
												// BuildActivity reads build_id and name to filter
												// and title its list.
												mStarti.putExtra("num_id", id);
												mStarti.putExtra("build_id", SysApp.getMe().getBuilds().get(id).ID);
												mStarti.putExtra("name", SysApp.getMe().getBuilds().get(id).BuildName);
											}
										startActivityForResult(mStarti, 1);
									}
								});
						tableRow.addView(convertView);
					}
				}
				if (type.equals("gate")) {
					gate_table.addView(tableRow);
				}else {
					door_table.addView(tableRow);
				}
			}
		}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		case R.id.refresh_bt:
			door_tablelayout("gate");
			door_tablelayout("build");
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 triggers a rebuild, whatever the requestCode. data must carry a
		// "result" string; BuildActivity sends "build".
		switch (resultCode) {
		case 1:
			if (data.getStringExtra("result").equals("gate")) {
				door_tablelayout("gate");
			}else {
				door_tablelayout("build");
			}
			break;
		}
	}
	}
