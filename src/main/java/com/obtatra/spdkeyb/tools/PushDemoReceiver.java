/*
 * Handles push-service broadcasts by action code. A pass-through payload with data_typ 1 logs in
 * again with the saved Account, PassWord and UID, and a client ID received while a UID is saved is
 * uploaded after a one-second delay. Both requests go through a NetInterface bound to mHandler,
 * whose handleMessage saves the login or push-ID results into the app config and shows a toast for
 * network errors. The context and NetInterface are replaced on each onReceive, so the handler and
 * runnables rely on a broadcast having arrived first.
 */
package com.obtatra.spdkeyb.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.PlotObj;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDemoReceiver extends BroadcastReceiver {

	public static StringBuilder payloadData = new StringBuilder();
	/**
	 * Client ID from the latest client-ID broadcast; Submit_Pushid sends it, and it is copied into
	 * user info and config once the server accepts it.
	 */
	private String Pushid = "";
	/**
	 * Becomes true after a successful push-ID submission; from then on this instance ignores
	 * further client-ID broadcasts.
	 */
	private boolean submitwein = false;
	@SuppressWarnings("unused")
	private final String ACTION_NAME = "update_key";

	private Context context;
	private NetInterface mNetObj;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		mNetObj = new NetInterface(mHandler);
		this.context = context;
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

			if (payload != null) {
				String data = new String(payload);
				try {
					// Bytes are decoded with the platform default charset. A payload that is not a
					// JSON object, or has no integer data_typ, is only logged, and types other
					// than 1 do nothing.
					JSONObject recdata = new JSONObject(data);
					int type = recdata.getInt("data_typ");
					switch (type) {
					case 1:// 核对密码
						mHandler.post(mLoginRun);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;

		case 10002:
			// 获取ClientID(CID)，已登录且未提交过时延迟上传
			String uid_str = SysApp.getMe().getConfig().getData("UID");
			// A UID of "" or "0" counts as logged out: UID "0" skips the upload, while UID "25"
			// with no prior success schedules it.
			if (!submitwein&& !(uid_str.equals("")||uid_str.equals("0"))) {
				Pushid = bundle.getString("clientid");
				// Cancelling first collapses several client-ID broadcasts within one second into
				// one upload that carries the latest ID.
				mHandler.removeCallbacks(Submit_Pushid);
				mHandler.postDelayed(Submit_Pushid, 1000);
			}
			break;
		case 10007:
			bundle.getBoolean("onlineState");
			break;
		case 10009:
			bundle.getString("sn");
			Integer.valueOf(bundle.getString("code"));
			break;
		default:
			break;
		}
	}

	// 处理网络请求的返回结果
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case NetInterface.Net_Accout_Login:
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					if (result > 0) {
						int UID;
						try {
							UID = JsonGet.getInt(recRoot, "estate_account_id");
							SysApp.getMe().getUserInfo().UID = UID;
							SysApp.getMe()
									.getConfig()
									.saveData("UID",
											SysApp.getMe().getUserInfo().UID);
							SysApp.getMe()
									.getConfig()
									.saveData("Account",
											SysApp.getMe().getUserInfo().Account);
							SysApp.getMe()
									.getConfig()
									.saveData(
											"PassWord",
											SysApp.getMe().getUserInfo().PassWord);
							// The plot list is cleared before it is refilled from infos, so a
							// repeated login replaces entries rather than duplicating them.
							JSONArray plots = recRoot.getJSONArray("infos");
							SysApp.getMe().getConfig()
									.saveData("plots", plots.toString());
							SysApp.getMe().Plotempty();
							for (int i = 0; i < plots.length(); i++) {
								PlotObj mPlotObj = new PlotObj(
										(JSONObject) plots.get(i));
								SysApp.getMe().getPlots().add(mPlotObj);
							}
						} catch (NumberFormatException | JSONException e) {
						}
					}
					break;
				case NetInterface.Net_Exception_Error:
					Toast.makeText(context, R.string.str_error_network,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(context, R.string.str_error_net_io,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(context, R.string.str_error_net_submit,
							Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(context, R.string.str_error_net_url,
							Toast.LENGTH_SHORT).show();
					break;
				// Reply to the push-ID request, matched by the 610 code that Submit_Pushid passes
				// to Common.
				case 610:
					recRoot = (JSONObject) msg.obj;
					if (JsonGet.getInt(recRoot, "result") > 0) {
						submitwein = true;
						SysApp.getMe().getUserInfo().Pushid = Pushid;
						SysApp.getMe()
								.getConfig()
								.saveData("Pushid",
										SysApp.getMe().getUserInfo().Pushid);
					}
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(context, R.string.str_error_data_format,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	Runnable mLoginRun = new Runnable() {
		public void run() {
			int UID;
			String phone = SysApp.getMe().getConfig().getData("Account");
			String vercode = SysApp.getMe().getConfig().getData("PassWord");
			// A saved UID that is not a number, such as an empty string, ends the run without a
			// login request.
			try {
				UID = Integer.parseInt(SysApp.getMe().getConfig()
						.getData("UID"));
				SysApp.getMe().getUserInfo().UID = UID;
			} catch (Exception e) {
				return;
			}
			SysApp.getMe().getUserInfo().Account = phone;
			SysApp.getMe().getUserInfo().PassWord = vercode;
			mNetObj.Login(phone, vercode);
		}
	};

	Runnable Submit_Pushid = new Runnable() {
		public void run() {
			String phone = SysApp.getMe().getConfig().getData("Account");
			String UID = SysApp.getMe().getConfig().getData("UID");
			SysApp.getMe().getUserInfo().Pushid = SysApp.getMe().getConfig()
					.getData("Pushid");
			// Needs a saved Account and a received client ID; the posted push_id is the field
			// Pushid, not the config value read just above.
			if (phone.equals("") || Pushid.equals("")) {
				return;
			}
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("account_id", String.valueOf(UID));
			datas.put("estate_account_id", String.valueOf(UID));
			datas.put("push_id", String.valueOf(Pushid));
			mNetObj.Common(610, datas);
			return;
		}
	};

}
