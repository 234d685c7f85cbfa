/*
 * Adds a gate lock, a building, or a lock inside a building, chosen by the Type extra (1, 5 or 6),
 * which sets the title, hint, empty-name message and request. A submit click posts the matching
 * Runnable to mHandler, which sends the name and account id through NetInterface; the reply comes
 * back to mHandler. On success the handler adds the new objects to the lists SysApp holds, raises
 * the matching counters, returns result code 1 and finishes. On failure it shows the server or
 * network error and leaves the form open for another try.
 */
package com.obtatra.spdkeyb.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.BuildObj;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.tools.ComUtils;
import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddGetaBuildActivity extends Activity {
	private LinearLayout submit_add;
	private EditText name_string;
	
	private CustomProgressDialog progressDialog;
	private NetInterface mNetObj;
	
	/**
	 * Read once in onCreate; any value other than 1, 5 or 6 sets no title or hint and submits
	 * nothing.
	 */
	private int Type = 0;
	/**
	 * Set only for Type 6, where the caller names the building that receives the new lock.
	 */
	private int build_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addgetabuild);
		
		ExitApplication.getInstance().addActivity(AddGetaBuildActivity.this);
		
		// One dialog serves every submit; mHandler dismisses it whenever any reply arrives.
		progressDialog = CustomProgressDialog.createDialog(this);
		mNetObj = new NetInterface(mHandler);
		
		LinearLayout refresh_bt = (LinearLayout)findViewById(R.id.refresh_bt);
		// The shared title bar's refresh button has no use on this screen, so it is hidden but
		// keeps its space.
		refresh_bt.setVisibility(View.INVISIBLE);
		
		Intent intent = getIntent();
		Type = intent.getIntExtra("Type", 0);
		
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		
		name_string = (EditText) findViewById(R.id.name_string);
		submit_add = (LinearLayout) findViewById(R.id.submit_add);
		
		if(Type == 1){
			layout_name.setText(getResources().getString(R.string.add_gate_door));
			
			name_string.setHint(String.format(getResources().getString(R.string.import_type_name),
					getResources().getString(R.string.gate_string),
					getResources().getString(R.string.gate_hint_string)));
		}else if(Type == 5){
			name_string.setHint(String.format(getResources().getString(R.string.import_type_name),
					getResources().getString(R.string.door_string),
					getResources().getString(R.string.build_hint_string)));
			layout_name.setText(getResources().getString(R.string.add_gate_build));
		}else if(Type == 6){
			// Defaults to 0 if the caller leaves it out; it is sent as is and used to find the
			// building later.
			build_id = intent.getIntExtra("build_id", 0);
			String name = intent.getStringExtra("name");
			name_string.setHint(String.format(getResources().getString(R.string.import_type_name),
					getResources().getString(R.string.build_lock),
					getResources().getString(R.string.build_lock_hint_string)));
			// The caller's name extra fills the title's placeholder.
			layout_name.setText(String.format(getResources().getString(R.string.add_build_lock),name));
		}
		
	}
	
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		case R.id.submit_add:
			String name = name_string.getText().toString();
			if(Type == 1){
				// An empty name shows a type-specific message and leaves the button and dialog as
				// they are, because break skips the lines below.
				if(name.equals("")){
					Toast.makeText(AddGetaBuildActivity.this, R.string.write_geta_bane, Toast.LENGTH_SHORT).show();
					break;
				}
				// post queues the Runnable on mHandler's thread, so it runs after this click
				// handler, once the button is disabled and the dialog shown.
				mHandler.post(mSubmitGate);
			}else if(Type == 5){
				if(name.equals("")){
					Toast.makeText(AddGetaBuildActivity.this, R.string.write_build_name, Toast.LENGTH_SHORT).show();
					break;
				}
				mHandler.post(mSubmitBuilding);
			}else if(Type == 6){
				if(name.equals("")){
					Toast.makeText(AddGetaBuildActivity.this, R.string.write_build_lock_name, Toast.LENGTH_SHORT).show();
					break;
				}
				mHandler.post(mSubmitBuildDoor);
			}
			// Blocks a second submit until a reply reaches mHandler, which enables the button
			// again.
			submit_add.setEnabled(false);
			
			progressDialog.setMessage(getResources().getString(R.string.str_submit_data));
			progressDialog.show();
			break;
		}
	}
	
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Every reply, success or error, first closes the dialog and frees the button.
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				submit_add.setEnabled(true);
				switch (msg.what) {
				case NetInterface.Net_Lock_AddOne:
					JSONObject recRoot = (JSONObject) msg.obj;
					if (JsonGet.getInt(recRoot, "result") > 0) {
						LockObj adddoor = new LockObj();
						// The new gate lock belongs to no building, so Build stays 0, and Category
						// 1 marks it as a gate lock.
						adddoor.ID = JsonGet.getInt(recRoot, "lock_id");
						adddoor.Build = 0;
						// The name is taken from the field when the reply arrives, not from the
						// request that was sent.
						adddoor.LockName = name_string.getText().toString();
						adddoor.Category = 1;
						adddoor.keyval = JsonGet.getStr(recRoot, "ssid_dm");
						
						SysApp.getMe().getGetaLocks().add(adddoor);
						// Keeps the cached gate count in step with the list without a reload.
						SysApp.getMe().getUserInfo().Gate = SysApp.getMe().getUserInfo().Gate + 1;
						
						Intent resultIntent = new Intent();     
				        Bundle bundle = new Bundle();     
				        // The result extra tells the caller which kind of item was added; building
				        // adds send a different value.
				        bundle.putString("result", "gate");
				        resultIntent.putExtras(bundle);  
						setResult(1,resultIntent);
						finish();
					} else {
						String errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(AddGetaBuildActivity.this, errStr,Toast.LENGTH_SHORT).show();
					}
					break;
				case NetInterface.Net_Lock_Building:
					recRoot = (JSONObject) msg.obj;
					if (JsonGet.getInt(recRoot, "result") > 0) {
						// The server makes the building together with its first lock, so
						// seclock_num starts at 1 and a matching lock with Category 6 is cached
						// below.
						BuildObj mBuild = new BuildObj();
						mBuild.ID = JsonGet.getInt(recRoot, "build_id");
						mBuild.seclock_num = 1;
						mBuild.BuildName = name_string.getText().toString();
						SysApp.getMe().getBuilds().add(mBuild);
						
						// Counts the new building in the user's cached totals.
						SysApp.getMe().getUserInfo().DoorNum = SysApp.getMe()
								.getUserInfo().DoorNum + 1;

						LockObj addbdoor = new LockObj();
						addbdoor.ID = JsonGet.getInt(recRoot, "lock_id");
						// Both the building and its lock take build_id from the same reply,
						// linking the cached lock to the new building.
						addbdoor.Build = JsonGet.getInt(recRoot, "build_id");
						addbdoor.LockName = name_string.getText().toString();
						addbdoor.Category = 6;
						addbdoor.keyval = JsonGet.getStr(recRoot, "ssid_dm");
						Date curDate = new Date(System.currentTimeMillis());
						// Stamped with the phone's current time, which may differ from the
						// server's record.
						addbdoor.Time = ComUtils.dateToStr(curDate);

						SysApp.getMe().getDoorLocks().add(addbdoor);
						
						Intent resultIntent = new Intent();     
				        Bundle bundle = new Bundle();     
				        bundle.putString("result", "build");
				        resultIntent.putExtras(bundle);  
						setResult(1,resultIntent);
						finish();
					} else {
						String errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(AddGetaBuildActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case NetInterface.Net_Lock_AddBuildDoor:
					recRoot = (JSONObject) msg.obj;
					if (JsonGet.getInt(recRoot, "result") > 0) {
						LockObj adddoor_two = new LockObj();
						adddoor_two.ID = JsonGet.getInt(recRoot, "lock_id");
						// Uses the building id from the intent, not one from the reply.
						adddoor_two.Build = build_id;
						adddoor_two.LockName = name_string.getText().toString();
						adddoor_two.Category = 6;
						adddoor_two.keyval = JsonGet.getStr(recRoot, "ssid_dm");
						Date curDate_two = new Date(System.currentTimeMillis());
						adddoor_two.Time = ComUtils.dateToStr(curDate_two);

						SysApp.getMe().getDoorLocks().add(adddoor_two);

						// Every cached building with that id gets one more lock; the loop does not
						// stop at the first match.
						for (int i = 0; i < SysApp.getMe().getBuilds().size(); i++) {
							if (SysApp.getMe().getBuilds().get(i).ID == build_id) {
								int seclock_num = SysApp.getMe().getBuilds().get(i).seclock_num + 1;
								SysApp.getMe().getBuilds().get(i).setnum(seclock_num);

							}
						}

						// This result carries no extras, unlike the gate and building cases.
						Intent resultIntent = new Intent();

						setResult(1, resultIntent);
						finish();
					} else {
						String errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(AddGetaBuildActivity.this, errStr,Toast.LENGTH_SHORT).show();
					}
					break;
				case NetInterface.Net_Exception_Error:
					Toast.makeText(AddGetaBuildActivity.this,
							R.string.str_error_network, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(AddGetaBuildActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(AddGetaBuildActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(AddGetaBuildActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(AddGetaBuildActivity.this,
						R.string.str_error_data_format, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	Runnable mSubmitGate = new Runnable() {
		@Override
		public void run() {
			// Reads the field again when it runs; ButtonClick has already checked it is not empty.
			String name = name_string.getText().toString();
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("lock_name", String.valueOf(name));
			mNetObj.Common(NetInterface.Net_Lock_AddOne,
					datas);
		}
	};
	
	Runnable mSubmitBuilding = new Runnable() {
		@Override
		public void run() {
			String name = name_string.getText().toString();
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("build_name", String.valueOf(name));
			datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			mNetObj.Common(NetInterface.Net_Lock_Building,
					datas);
		}
	};
	Runnable mSubmitBuildDoor = new Runnable() {
		@Override
		public void run() {
			String name = name_string.getText().toString();
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("lock_name", String.valueOf(name));
			// Only this request names the building; the gate and building requests send the name
			// and account id alone.
			datas.put("build_id", String.valueOf(build_id));
			mNetObj.Common(NetInterface.Net_Lock_AddBuildDoor,
					datas);
		}
	};
}
