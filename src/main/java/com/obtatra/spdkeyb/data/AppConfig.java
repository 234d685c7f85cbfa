/*
 * Records the screen metrics from the given context at construction and wraps the app's default
 * SharedPreferences as a key/value store that holds only strings. Each typed saveData overload
 * converts its value with String.valueOf and delegates to the String version. Readers therefore
 * get text back from getData and must parse it themselves.
 */
package com.obtatra.spdkeyb.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.obtatra.spdkeyb.tools.ComUtils;
import com.obtatra.spdkeyb.tools.Encrypt;

public class AppConfig {
	public final static int ADD_CARD_WHAT = 100001;
	public final static int ADD_DOOR_WHAT = 100002;
	public final static int SCAN_QR_RESULT = 110001;
	public final static int AP_DOWN_OVER = 110002;
	private Context mContext;
	private SharedPreferences mSharePre;
	
	private final String DESKEY = "DES_KEY_PLACEHOLDER";
	private final String CONFIG_FNAME = "appcon.dat";
	
	public int DesktopW = 0;
	public int DesktopH = 0;
	public float Density = 0.0f;
	public int DensityDpi = 0;
	public float Xdpi = 0.0f;
	public float Ydip = 0.0f;
	public String DeviceMAC = null;
	
	public AppConfig(Context context) {
		mContext = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mSharePre = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		DesktopW = dm.widthPixels;
		DesktopH = dm.heightPixels;
		Density = dm.density;
		DensityDpi = dm.densityDpi;
		Xdpi = dm.xdpi;
		Ydip = dm.ydpi;
	}

	
	/**
	 * 存储数据
	 */
	public void saveData(String key, String val) {
		SharedPreferences.Editor editor = null;
		if(null != mSharePre) {
			editor = mSharePre.edit();
			editor.putString(key, val);
			// commit writes synchronously before it returns.
			editor.commit();
		}
	}
	
	
	/**
	 * 存储数据
	 */
	public void saveData(String key, int val) {
		saveData(key, String.valueOf(val));
	}
	
	
	/**
	 * 存储数据
	 */
	public void saveData(String key, boolean val) {
		// The value is stored as the text "true" or "false".
		saveData(key, String.valueOf(val));
	}
	

	
	
	/**
	 * 存储数据
	 */
	public void saveData(String key, float val) {
		saveData(key, String.valueOf(val));
	}
	
	
	/**
	 * 获取存储的数据
	 */
	public String getData(String key) {
		// An empty key and a key never saved both return an empty string, so callers cannot tell
		// either case from a stored empty value.
		String reStr = "";
		if(ComUtils.StrIsEmpty(key)) return reStr;
		if(null != mSharePre) {
			reStr = mSharePre.getString(key, "");
		}
		return reStr;
	}
	
	
	public String getDESKey() {
		// Returns Encrypt.getMD5 of the DESKEY constant, so every call yields the same key.
		return Encrypt.getMD5(DESKEY);
		
		
	}
	
	
	//清空数据
	public void emptydata(){
		
		// Clears every key in the default preferences file, including keys written outside this
		// class.
		SharedPreferences.Editor mEditor = mSharePre.edit();
		mEditor.clear().commit();
		
	}
	
	
}
