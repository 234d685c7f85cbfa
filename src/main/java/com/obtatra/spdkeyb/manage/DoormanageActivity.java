/*
 * Shows one lock, picked by the "lock_id" extra from the app-wide gate or door list in SysApp
 * (chosen by Type), and lets the user rename it, delete it, or open ChangedoorActivity with an
 * action letter. Network requests go through NetInterface, which is built with mHandler, so every
 * reply comes back as a Message handled on the UI thread. The handler writes successful results
 * into the shared SysApp lists before the title changes or the screen finishes. The delete flow
 * runs confirm dialog, then mDelete_Door, then the Delete_Door reply, then setResult(1) and
 * finish.
 */
package com.obtatra.spdkeyb.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.BuildObj;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DoormanageActivity extends Activity{
	private NetInterface mNetObj;
	/**
	 * List searched for lock_id in onCreate: the door list when Type is 6, the gate list for any
	 * other value.
	 */
	private List<LockObj> mDoorLocks = null;
	private int lock_id;
	private int build_id;
	private LinearLayout delete_door;
	private String DoorName;
	private String keyval;
	/**
	 * Name typed in the rename popup, kept until the server accepts it so the handler can apply
	 * it.
	 */
	private String lockname;
	private TextView door_name;
	private TextView door_property;
	private PopupWindow menuPop;
	/**
	 * Only 1 (gate) and 6 (door) change what the handler and back key do; any other value reads
	 * the gate list but skips every list update and result.
	 */
	private int Type;
	private CustomProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doormanage);
		// Passing mHandler routes each reply of this NetInterface into handleMessage below.
		mNetObj = new NetInterface(mHandler);
		progressDialog = CustomProgressDialog.createDialog(this);
		TextView layout_name = (TextView)findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.access_information));
		LinearLayout refresh_bt = (LinearLayout)findViewById(R.id.refresh_bt);
		refresh_bt.setVisibility(View.INVISIBLE);
		Intent intent = getIntent();
		// A missing extra gives 0, which matches no lock unless some lock has ID 0.
		lock_id = intent.getIntExtra("lock_id", 0);
		Type = intent.getIntExtra("Type", 0);
		try{
			build_id = intent.getIntExtra("build_id", 0);
		}catch(Exception ex){
			this.build_id = 0;
		}
		delete_door = (LinearLayout)findViewById(R.id.delete_door);
		door_name = (TextView)findViewById(R.id.door_name);
		door_property = (TextView)findViewById(R.id.door_property);	
		if(Type == 6)
			mDoorLocks = SysApp.getMe().getDoorLocks();
		else
			mDoorLocks = SysApp.getMe().getGetaLocks();
		
		// No break, so if several entries share the ID the last one wins; if none match, DoorName
		// and keyval stay null.
		for (int i = 0; i < mDoorLocks.size(); i++) {
			if (mDoorLocks.get(i).ID == lock_id){
				
				DoorName = mDoorLocks.get(i).LockName;
				keyval = mDoorLocks.get(i).keyval;
			}
		}
		door_name.setText(DoorName);
	}
	/**
	 * Dims the whole activity window while the rename popup is open; the popup's dismiss listener
	 * sets it back to 1.0.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}
	/**
	 * Dispatches on the clicked view's id; views with other ids fall to the default branch and do
	 * nothing.
	 */
	public void ButtonClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		case R.id.delete_door:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_delete_hint);
			builder.setMessage(R.string.str_deletelock_hint);
			builder.setPositiveButton(R.string.str_affirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// The delete request runs from mHandler, and delete_door stays disabled until
					// the next handler message re-enables it.
					mHandler.post(mDelete_Door);
					delete_door.setEnabled(false);
					progressDialog.setMessage(getResources().getString(R.string.str_submit_data));
					progressDialog.show();
				}
			});
			builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			
			break;
		// These four cases differ only in the action letter ("a", "u", "v", "t"); each sends the
		// same key, lock_id and DoorName.
		case R.id.open_door:
			intent = new Intent(this, ChangedoorActivity.class);
			intent.putExtra("key", keyval);
			intent.putExtra("action", "a");
			intent.putExtra("lock_id", lock_id);
			intent.putExtra("DoorName", DoorName);
			startActivity(intent);
			break;
		case R.id.change_door:
			intent = new Intent(this, ChangedoorActivity.class);
			intent.putExtra("key", keyval);
			intent.putExtra("action", "u");
			intent.putExtra("lock_id", lock_id);
			intent.putExtra("DoorName", DoorName);
			startActivity(intent);
			break;
		case R.id.reset_door:
			intent = new Intent(this, ChangedoorActivity.class);
			intent.putExtra("key", keyval);
			intent.putExtra("action", "v");
			intent.putExtra("lock_id", lock_id);
			intent.putExtra("DoorName", DoorName);
			startActivity(intent);
			break;
		case R.id.sync_time:
			intent = new Intent(this, ChangedoorActivity.class);
			intent.putExtra("key", keyval);
			intent.putExtra("action", "t");
			intent.putExtra("lock_id", lock_id);
			intent.putExtra("DoorName", DoorName);
			startActivity(intent);
			break;
		case R.id.alter_name:
			backgroundAlpha(0.5f);//调暗
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.view_alter, null);
			final EditText namestr = (EditText)view.findViewById(R.id.namestr);
			namestr.setText(DoorName);
			namestr.requestFocus();
			Button Submitbutton = (Button) view.findViewById(R.id.Submitbutton);
			Submitbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saved in the field now but applied to the lock list only when the server
					// reply reports success.
					lockname = namestr.getText().toString();
					// Only a fully empty string is rejected; a name of spaces is sent as typed.
					if (lockname.equals(""))
						Toast.makeText(DoormanageActivity.this, R.string.name_not_blank, Toast.LENGTH_SHORT).show();
					else{
						Map<String, String> datas = new HashMap<String, String>();
						datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
						datas.put("lock_id", String.valueOf(lock_id));
						datas.put("lock_name", String.valueOf(namestr.getText().toString()));
						mNetObj.Common(NetInterface.Net_Lock_Edit_Name, datas);
						// The popup closes right after sending, and no progress dialog is shown
						// for a rename.
						menuPop.dismiss();
					}

				}
			});
			// With RIGHT gravity the x offset counts from the right edge, so (width - popW) / 2
			// centres it: width 1080, popW 900 gives 90 on each side.
			int popW = (int) getResources().getDimension(R.dimen.three_hundreddp);
			menuPop = new PopupWindow(view, popW, LayoutParams.WRAP_CONTENT, false);
			ColorDrawable dw = new ColorDrawable(0xff333333);
			menuPop.setBackgroundDrawable(dw);
			// Outside touches dismiss the popup, and setting it focusable lets the EditText take
			// keyboard input.
			menuPop.setOutsideTouchable(true);
			menuPop.update();
			menuPop.setFocusable(true);
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int nX = (int) getResources().getDimension(R.dimen.fivedp);
			// Places the popup five dp below the bottom edge of the tapped view.
			int nY = location[1] + v.getHeight() + nX;
			int width = getWindowManager().getDefaultDisplay().getWidth();
			menuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(1.0f);
					menuPop.dismiss();
				}
			});
			menuPop.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, (width - popW) / 2, nY);
			break;
		default:
			break;
		}
	}
	/**
	 * Sends the delete request with the account UID and lock_id; the reply arrives as a
	 * Delete_Door message.
	 */
	Runnable mDelete_Door = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("lock_id", String.valueOf(lock_id));
			mNetObj.Common(NetInterface.Delete_Door, datas);
		}
	};
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String errStr;
			// Runs for every message, including rename and error replies, so the delete control
			// and progress dialog are always reset first.
			delete_door.setEnabled(true);
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			switch (msg.what) {
			case NetInterface.Net_Lock_Edit_Name:
				JSONObject recRoot = (JSONObject) msg.obj;
				// A "result" above zero counts as success; otherwise the server's "error" text is
				// shown.
				if (JsonGet.getInt(recRoot, "result") > 0) {
					// Renames the matching entry in the list that Type selects, then updates the
					// local title.
					if(Type == 1){
						for(int i=0;i<SysApp.getMe().getGetaLocks().size();i++){
							if(SysApp.getMe().getGetaLocks().get(i).ID == lock_id){
								SysApp.getMe().getGetaLocks().get(i).setLockName(lockname);
							}
						}
					}else if(Type == 6){
						for(int i=0;i<SysApp.getMe().getDoorLocks().size();i++){
							if(SysApp.getMe().getDoorLocks().get(i).ID == lock_id){
								SysApp.getMe().getDoorLocks().get(i).setLockName(lockname);
							}
						}
					}
					DoorName = lockname;
					door_name.setText(DoorName);
				} else {
					errStr = JsonGet.getUStr(recRoot, "error");
					Toast.makeText(DoormanageActivity.this, errStr, Toast.LENGTH_SHORT).show();	
				}
				break;
				
			case NetInterface.Delete_Door:
				recRoot = (JSONObject) msg.obj;
				if (JsonGet.getInt(recRoot, "result") > 0) {
					// Takes the current list reference, empties the shared list, then re-adds each
					// entry of the taken list whose ID differs from lock_id.
					List<LockObj> mLocks;
					if(Type == 1){
						mLocks = SysApp.getMe().getGetaLocks();
						SysApp.getMe().GetaLockempty();
						for(int i=0;i<mLocks.size();i++){
							if(mLocks.get(i).ID != lock_id){
								SysApp.getMe().getGetaLocks().add(mLocks.get(i));
							}
						}
						Intent resultIntent = new Intent();
						Bundle bundle = new Bundle();
						// Gate deletions return code 1 with "result" set to "gate"; door deletions
						// return code 1 with an empty Intent.
						bundle.putString("result", "gate");
						resultIntent.putExtras(bundle);
						setResult(1, resultIntent);
						finish();
					}
					else if(Type == 6){
						mLocks = SysApp.getMe().getDoorLocks();
						SysApp.getMe().DoorLockempty();
						for(int i=0;i<mLocks.size();i++){
							if(mLocks.get(i).ID != lock_id){
								SysApp.getMe().getDoorLocks().add(mLocks.get(i));
							}
						}
						// Lowers seclock_num of the building whose ID equals build_id (for example
						// 4 becomes 3); with no match, no count changes.
						for(int i=0;i<SysApp.getMe().getBuilds().size();i++){
							if(SysApp.getMe().getBuilds().get(i).ID == build_id){
								int seclock_num = SysApp.getMe().getBuilds().get(i).seclock_num-1;
								SysApp.getMe().getBuilds().get(i).setnum(seclock_num);
							}
						}
						setResult(1, new Intent());
						finish();
					}
				} else {
					errStr = JsonGet.getUStr(recRoot, "error");
					Toast.makeText(DoormanageActivity.this, errStr, Toast.LENGTH_SHORT).show();	
				}
				break;	
			// Failure codes only show a toast, because the progress dialog was already hidden
			// above.
			case NetInterface.Net_Exception_Error:
				Toast.makeText(DoormanageActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(DoormanageActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(DoormanageActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(DoormanageActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
				break;
		}
	}
	};
	/**
	 * On the first press only (repeat count 0), sets the same result codes as a successful delete,
	 * so the caller gets the same signal either way. Returning false leaves the key unconsumed, so
	 * other Types get the default back behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			if(event.getRepeatCount() == 0){
			if(Type == 1){
				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("result", "gate");
				resultIntent.putExtras(bundle);
				setResult(1, resultIntent);
				finish();
			}
			else if(Type == 6){
				setResult(1, new Intent());
				finish();
			}
			}
		}
		return false;
	}
}
