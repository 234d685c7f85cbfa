package com.obtatra.spdkeyb.tools;

import android.content.Context;
import android.os.Handler;

import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 检查应用和网关固件的新版本
public class UpdateManager {

	private Handler mHandler;
	private Context mContext;

	public UpdateManager(Handler handler, Context context) {
		mHandler = handler;
		mContext = context;
	}

	// 在工作线程里调用；有新版本时通知30001，失败时什么都不改
	public void checkUpdate() {
		try {
			Map<String, String> sendMap = new HashMap<String, String>();
			sendMap.put("code", String.valueOf(NetInterface.Net_Interface_Init));
			sendMap.put("vkey", NetInterface.getPostVerify(sendMap));
			JSONObject recRoot = new JSONObject(HttpClient.postFromHttpClient(NetInterface.ServerUrl, sendMap));
			if (JsonGet.getInt(recRoot, "result") <= 0) {
				return;
			}
			// 网关固件的版本、文件名、MD5和下载地址
			AppConfig config = SysApp.getMe().getConfig();
			config.saveData("Snd_version", JsonGet.getStr(recRoot, "snd_version"));
			config.saveData("Snd_name", JsonGet.getStr(recRoot, "snd_name"));
			config.saveData("Snd_hash", JsonGet.getStr(recRoot, "snd_hash"));
			config.saveData("Snd_url", JsonGet.getStr(recRoot, "snd_url"));
			String version = JsonGet.getStr(recRoot, "version");
			if (!ComUtils.StrIsEmpty(version) && !version.equals(ShowError.getVersionName(mContext))) {
				SysApp.getMe().getUserInfo().downloadUrl = JsonGet.getStr(recRoot, "url");
				mHandler.sendEmptyMessage(30001);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
