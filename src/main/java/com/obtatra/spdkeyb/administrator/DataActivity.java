/*
 * Shows one administrator's name, phone number and creation time, taken from the shared list
 * AdministratorListActivity.AdminList at the index passed as the "id" extra, and lets the user
 * rename or delete that administrator. Button clicks post the maltername or deletedata runnables
 * onto mHandler. These build request maps and hand them to NetInterface.Common, and
 * mHandler.handleMessage then reads each reply by its NetInterface code. A successful rename or
 * delete edits the static AdminList directly, so the list screen sees the change without fetching
 * it again. namestr must be set before maltername runs, and every exit path returns result code 1.
 */
package com.obtatra.spdkeyb.administrator;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataActivity extends Activity {

	
	private TextView name;
	private TextView admin_phone;
	/**
	 * New name typed in the rename popup; it is written just before maltername is posted and read
	 * again by handleMessage to update the list entry on success.
	 */
	private String namestr;
	private TextView time;
	private int Type;
	/**
	 * Index into AdministratorListActivity.AdminList rather than a server id; it is 0 when the
	 * extra is missing, and deletion removes the entry at this position.
	 */
	private int id;
	/**
	 * This administrator's entry from AdminList; its estate_account_id is the account sent with
	 * both the rename and delete requests.
	 */
	private JSONObject datajson = null;
	private LinearLayout refresh_data;
	private CustomProgressDialog progressDialog;
	private PopupWindow menuPop;
	private NetInterface mNetObj;
	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		
		// The handler given here is the one whose handleMessage processes the NetInterface reply
		// codes below.
		mNetObj = new NetInterface(mHandler);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		refresh_data = (LinearLayout) findViewById(R.id.refresh_bt);
		refresh_data.setVisibility(View.INVISIBLE);
		Intent intent = this.getIntent();
		Type = intent.getIntExtra("Type", 0);
		id = intent.getIntExtra("id", 0);
	
		name = (TextView) findViewById(R.id.name);
		time = (TextView) findViewById(R.id.time);
		admin_phone = (TextView) findViewById(R.id.admin_phone);
		progressDialog = CustomProgressDialog.createDialog(this);
		
		try {
			layout_name.setText(getResources().getString(R.string.admin_information));
			// If the index is out of range or a field is missing, the JSONException skips the
			// remaining setText calls and those views keep their layout text.
			datajson = AdministratorListActivity.AdminList.getJSONObject(id);
			name.setText(datajson.getString("name"));
			time.setText(datajson.getString("createtime"));
			admin_phone.setText(datajson.getString("phone"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the alpha of the whole activity window: it is dimmed to 0.5 while the rename popup is
	 * open and restored to 1 when the popup is dismissed.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}
	
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			DataActivity.this.setResult(1, new Intent()); 
			DataActivity.this.finish();
			break;
		case R.id.alter_name:
			backgroundAlpha(0.5f);
			LayoutInflater inflater = LayoutInflater.from(this);
			// 引入窗口配置文件
			View view = inflater.inflate(R.layout.view_alter, null);
			final EditText datanamestr = (EditText) view
					.findViewById(R.id.namestr);
			// The field is prefilled with the current name so the submit check can tell whether it
			// was changed.
			datanamestr.setText(name.getText().toString());
			datanamestr.requestFocus();
			Button Submitbutton = (Button) view.findViewById(R.id.Submitbutton);
			Submitbutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Submitting an unchanged name does nothing: no request is sent, no progress
					// dialog appears, and the popup stays open.
					if (!name.getText().toString()
							.equals(datanamestr.getText().toString())) {
						namestr = datanamestr.getText().toString();
						// post runs maltername on the handler's thread after this click handler
						// returns, and namestr is already set by then.
						mHandler.post(maltername);
						progressDialog.setMessage(DataActivity.this
								.getResources().getString(
										R.string.str_submit_data));
						progressDialog.show();
					}
				}
			});

			int popW = (int) getResources().getDimension(R.dimen.three_hundreddp);
			menuPop = new PopupWindow(view, popW , WindowManager.LayoutParams.WRAP_CONTENT,false);
			ColorDrawable dw = new ColorDrawable(0xff333333);
			// 设置弹窗的背景
			menuPop.setBackgroundDrawable(dw);
			// 设置点击窗口外边窗口消失
			menuPop.setOutsideTouchable(true);
			// 设置此参数获得焦点，否则无法点击
			menuPop.update();
			menuPop.setFocusable(true);

			int[] location = new int[2];
			v.getLocationOnScreen(location);
			
			int nX = (int) getResources().getDimension(R.dimen.fivedp);
			// The popup is placed five dp below the bottom edge of the tapped view, using its
			// on-screen coordinates.
			int nY = location[1] + v.getHeight() + nX;
			int width = getWindowManager().getDefaultDisplay().getWidth();

			menuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(1f);
					menuPop.dismiss();
				}
			});
			// With Gravity.RIGHT the x offset is measured from the right edge, so (width - popW)/2
			// centres the popup: on a 1080 px screen a 900 px popup sits 90 px in from each side.
			menuPop.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, (width - popW)/2, nY);
			break;
		case R.id.delete_data:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_delete_hint);
			builder.setMessage(R.string.str_deleteadmin_hint);

			builder.setPositiveButton(R.string.str_affirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mHandler.post(deletedata);
				}

			});
			builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		}
	}

	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {// handle massage from thread
			// Every reply, success or error, first closes the progress dialog shown by the rename
			// submit.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			switch (msg.what) {
			case NetInterface.Net_Lock_AlterAdminName:
				JSONObject alterRoot = (JSONObject) msg.obj;
				int alterResult = JsonGet.getInt(alterRoot, "result");
				// A result greater than 0 counts as success; otherwise the server's "error" text
				// is shown as a toast.
				if (alterResult > 0) {

					try {
						// The shared list entry is updated in place so the list screen shows the
						// new name, and then the rename popup is closed.
						AdministratorListActivity.AdminList
								.getJSONObject(id).put("name", namestr);
						name.setText(namestr);
						if (menuPop.isShowing())
							menuPop.dismiss();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					String alterErrStr = JsonGet.getUStr(alterRoot, "error");
					Toast.makeText(DataActivity.this, alterErrStr, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case NetInterface.Delete_Admin:
				JSONObject deleteRoot = (JSONObject) msg.obj;
				int deleteResult = JsonGet.getInt(deleteRoot, "result");
				if (deleteResult > 0) {
					// Every entry except index id is copied into a new array, which shifts later
					// entries down: with four entries and id 1, the new list holds old entries 0,
					// 2 and 3.
					JSONArray Adminjson = new JSONArray();
					for (int i = 0; i < AdministratorListActivity.AdminList
							.length(); i++) {

						if (i != id) {
							try {
								Adminjson.put(AdministratorListActivity.AdminList
										.getJSONObject(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The static list is replaced before finishing so the caller sees the
					// shortened list.
					AdministratorListActivity.AdminList = Adminjson;
					DataActivity.this.setResult(1, new Intent()); 
					DataActivity.this.finish();
				} else {
					String deleteErrStr = JsonGet.getUStr(deleteRoot, "error");
					Toast.makeText(DataActivity.this, deleteErrStr, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case NetInterface.Net_Exception_Error:
				Toast.makeText(DataActivity.this,
						R.string.str_error_network,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_Submit_Data_Error:
				Toast.makeText(DataActivity.this,
						R.string.str_error_net_submit,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_IO_Error:
				Toast.makeText(DataActivity.this,
						R.string.str_error_net_io,
						Toast.LENGTH_SHORT).show();
				break;
			case NetInterface.Net_URL_Error:
				Toast.makeText(DataActivity.this,
						R.string.str_error_net_url,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	// 提交管理员新名称
	Runnable maltername = new Runnable() {
		@Override
		public void run() {

			Map<String, String> datas = new HashMap<String, String>();
			// estate_account_id carries the logged-in user's UID, while account_id below carries
			// the administrator being renamed.
			datas.put("estate_account_id", String.valueOf(SysApp.getMe()
					.getUserInfo().UID));
			datas.put("name", String.valueOf(namestr));
			try {
				datas.put("account_id", String.valueOf(datajson
						.getString("estate_account_id")));
				// If datajson lacks estate_account_id, the JSONException skips this call and no
				// request is sent.
				mNetObj.Common(NetInterface.Net_Lock_AlterAdminName, datas);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// 删除管理员（不能删除当前登录账号）
	Runnable deletedata = new Runnable() {
		@Override
		public void run() {
			try {
				// The logged-in UID and the administrator's estate_account_id are compared as
				// strings; on a match only a toast is shown, so users cannot delete their own
				// account.
				if (String.valueOf(SysApp.getMe().getUserInfo().UID).equals(String.valueOf(datajson.getString("estate_account_id")))) {
					Toast.makeText(DataActivity.this,R.string.admin_no_delete,2000).show();
				} else {
					Map<String, String> datas = new HashMap<String, String>();
					datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
					datas.put("account_id", String.valueOf(datajson.getString("estate_account_id")));
					mNetObj.Common(NetInterface.Delete_Admin, datas);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back without key repeat leaves with result code 1, the same as the return button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			DataActivity.this.setResult(1, new Intent()); 
			DataActivity.this.finish();
		}

		// Returns false for every key, so the event is reported as not handled.
		return false;
	};

}
