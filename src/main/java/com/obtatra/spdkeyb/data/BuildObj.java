/*
 * Holds one building read from a JSON object and keeps the raw JSON text in mInfoStr for
 * getBuildObjStr. The lock count comes from the key "count(l.lock_id)" and can be replaced through
 * setnum.
 */
package com.obtatra.spdkeyb.data;

import com.obtatra.spdkeyb.tools.JsonGet;

import org.json.JSONObject;

public class BuildObj {
	public int ID = 0;
	public int seclock_num = 0;
	public String BuildName = "";
	public String mInfoStr = "";
	public BuildObj(){}
	public BuildObj(JSONObject data){
		mInfoStr = data.toString();
		ID =  JsonGet.getInt(data, "build_id");
		BuildName =  JsonGet.getUStr(data, "name");
		seclock_num =  JsonGet.getInt(data, "count(l.lock_id)");
	}
	
	public void setnum(int num){
		
		
		seclock_num=num;
	}
	
	public String getBuildObjStr() {
		return mInfoStr;
	}
	
}
