/*
 * Holds the logged-in account's details. setInfo fills a subset of the fields from a JSON object
 * and keeps its raw text for getInfoStr, while the remaining public fields keep their defaults
 * unless other code assigns them.
 */
package com.obtatra.spdkeyb.data;

import com.obtatra.spdkeyb.tools.JsonGet;

import org.json.JSONObject;

public class UserInfo {
	public int UID = 0;
	public String Model = "";
	public String pushing_content = "";
	public String Account = "";
	private String mInfoStr = "";
	public String PassWord = "";
	public int frequency = 2;
	public int Eid = 0;
	private int LoginNum = 0;				//登入次数
	public String Estate = "";
	public String Address = "";
	public int PhoneCardNum = 0;
	public int AccountNum = 0;
	public int Gate = 0;
	public int DoorNum = 0;
	public String deviceid = "";
	public String downloadUrl = "";
	public String Pushid = "";
	public int yongjiu = 0;					//权限钥匙开关
	public String app_dian = "";
	public String app_lian = "";
	public String app_fu = "";
	public String app_phone = "";
	public String app_xiang = "";
	public String app_url = "";
	public String Snd_name = "";
	public String Snd_hash = "";
	public String Snd_version = "";
	public String version = "";
	
	public void setInfo(JSONObject data) {
		mInfoStr = data.toString();
		UID =  JsonGet.getInt(data, "estate_account_id");
		Eid =  JsonGet.getInt(data, "estates_id");
		// Field names do not follow the JSON keys: Gate comes from firlock_num, DoorNum from
		// build_num, AccountNum from b_num and PhoneCardNum from customer_keys_id.
		Gate =  JsonGet.getInt(data, "firlock_num");
		DoorNum =  JsonGet.getInt(data, "build_num");
		AccountNum =  JsonGet.getInt(data, "b_num");
		PhoneCardNum =  JsonGet.getInt(data, "customer_keys_id");
		Estate =  JsonGet.getStr(data, "name");	
		Address =  JsonGet.getStr(data, "address");			
	}
	
	
	public String getInfoStr() {
		return mInfoStr;
	}
	
}
