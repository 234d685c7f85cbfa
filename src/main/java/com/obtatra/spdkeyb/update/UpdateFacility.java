package com.obtatra.spdkeyb.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.tools.HttpClient;
import com.obtatra.spdkeyb.tools.NetInterface;

import java.io.File;

// 下载网关固件，完成后通知40001
public class UpdateFacility {

	private Handler mHandler;

	public UpdateFacility(Handler handler, Context context) {
		mHandler = handler;
	}

	public void checkUpdate() {
		new Thread(new Runnable() {
			public void run() {
				String name = SysApp.getMe().getConfig().getData("Snd_name");
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + name);
				try {
					HttpClient.getToFile(SysApp.getMe().getConfig().getData("Snd_url"), file);
					mHandler.sendEmptyMessage(40001);
				} catch (Exception e) {
					file.delete();
					mHandler.sendEmptyMessage(NetInterface.Net_Exception_Error);
				}
			}
		}).start();
	}
}
