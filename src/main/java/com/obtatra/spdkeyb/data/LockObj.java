/*
 * Holds one lock read from a JSON object, maps keys such as lock_id, build_id and lname onto
 * public fields, and keeps the raw JSON text for getInfoStr.
 */
package com.obtatra.spdkeyb.data;

import com.obtatra.spdkeyb.tools.JsonGet;

import org.json.JSONObject;

public class LockObj {
	public int ID = 0;
	public int Build = 0;
	public int Category = 0;
	public String keyval = "";
	public int NumberID = 0;
	public String Time = "";
	public String LockName = "";
	public String mInfoStr = "";
	public LockObj(){}
	public LockObj(JSONObject data){
		mInfoStr = data.toString();
		ID =  JsonGet.getInt(data, "lock_id");
		Build =  JsonGet.getInt(data, "build_id");
		LockName =  JsonGet.getUStr(data, "lname");
		Category= JsonGet.getInt(data, "category");
		NumberID =  JsonGet.getInt(data, "number");
		keyval = JsonGet.getUStr(data, "keyval");	
		Time =  JsonGet.getUStr(data, "createtime");
	}
	public void setLockName(String lockname) {
		// Only LockName changes here; mInfoStr still holds the name from the original JSON.
		LockName = lockname;
	}
	public String getInfoStr() {
		return mInfoStr;
	}
	
}
