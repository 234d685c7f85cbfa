package com.obtatra.spdkeyb;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.obtatra.spdkeyb.tools.HttpClient;

import java.io.File;

// 下载新版本安装包，下载完成后打开安装界面
public class AppUpgradeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String downloadUrl = intent.getStringExtra("downloadUrl");
		new Thread(new Runnable() {
			public void run() {
				try {
					String name = Uri.parse(downloadUrl).getLastPathSegment();
					File apk = new File(Environment.getExternalStorageDirectory(), name);
					HttpClient.getToFile(downloadUrl, apk);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					e.printStackTrace();
				}
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}
}
