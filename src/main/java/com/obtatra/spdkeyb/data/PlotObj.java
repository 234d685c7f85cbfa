/*
 * Holds one estate entry from a server JSON object. The JSON constructor copies each field by its
 * key, and the no-argument constructor leaves the defaults of 0 and empty strings.
 */
package com.obtatra.spdkeyb.data;

import com.obtatra.spdkeyb.tools.JsonGet;

import org.json.JSONObject;

public class PlotObj {
	public int ID = 0;
	public int manage = 0;
	public String Name = "";
	public String address = "";
	public String rules = "";//房屋规则字段
	public String rules_name = "";			//规则名
	public String auth_group_id = "";

	public PlotObj() {}

	/*
	  estates_id     小区ID
	  name           小区名称
	  address        小区地址
	  quan           小区权限
	  rules          房屋规则
	  rules_name     规则名
	  auth_group_id  规则组编号
	 */
	public PlotObj(JSONObject data) {
		// The JSON keys differ from the field names: ID is read from "estates_id" and manage from
		// "quan".
		this.ID = JsonGet.getInt(data, "estates_id");
		this.manage = JsonGet.getInt(data, "quan");
		this.Name = JsonGet.getUStr(data, "name");
		this.address = JsonGet.getUStr(data, "address");
		this.rules = JsonGet.getStr(data, "rules");
		this.rules_name = JsonGet.getStr(data, "rules_name");
		this.auth_group_id = JsonGet.getStr(data, "auth_group_id");
	}
}
