/*
 * Reads string and int fields from an org.json object. A missing or JSON-null key becomes an empty
 * string or 0, and JSONException is caught and printed, so callers get the default instead.
 * getUStr also passes the text through ComUtils.unicodeToString.
 */
package com.obtatra.spdkeyb.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGet {

	// 获取json value
	public static String getStr(JSONObject data, String fKey) {

		String ret = "";
		try {
			// If getString throws, the empty default set above is what gets returned.
			ret = data.isNull(fKey) ? "" : data.getString(fKey);
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	//UNICODE转中文
	public static String getUStr(JSONObject data, String fKey) {
		String ret = "";
		try {
			ret = data.isNull(fKey) ? "" : ComUtils.unicodeToString(data.getString(fKey));
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return ret;
	}	

	public static int getInt(JSONObject data, String fKey) {

		int ret = 0;
		try {
			// Also returns 0 when the value cannot be read as an int and JSONException is caught.
			ret = data.isNull(fKey) ? 0 : data.getInt(fKey);
		} catch (JSONException e) {
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	

}
