package com.obtatra.spdkeyb.tools;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

// 开关手机热点；系统没有隐藏的setWifiApEnabled时什么都不做
public class WifiAPUtil {

	public enum WifiSecurityType {
		WIFICIPHER_NOPASS
	}

	private static WifiAPUtil instance;
	private WifiManager mWifiManager;

	private WifiAPUtil(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiAPUtil getInstance(Context context) {
		if (instance == null) {
			instance = new WifiAPUtil(context);
		}
		return instance;
	}

	public void turnOnWifiAp(String ssid, String password, WifiSecurityType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		setWifiApEnabled(config, true);
	}

	public void closeWifiAp() {
		setWifiApEnabled(null, false);
	}

	private void setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(mWifiManager, config, enabled);
		} catch (NoSuchMethodException e) {
			// 新版系统没有这个方法
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
