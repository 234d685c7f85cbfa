/*
 * Wraps one record JSON object. The constructor copies five string fields by key and keeps the
 * object itself, so toString can return the JSON text that DateInfoActivity parses back.
 */
package com.obtatra.spdkeyb.record;

import com.obtatra.spdkeyb.tools.JsonGet;

import org.json.JSONObject;

public class RecordBean {
	private JSONObject data;

	private String record_phone;
	private String record_number;
	private String record_remark;
	private String record_build_name;
	private String record_useTime;

	public RecordBean() {}

	public RecordBean(JSONObject data) {
		this.data = data;
		this.record_phone = JsonGet.getUStr(data, "phone");
		this.record_number = JsonGet.getUStr(data, "room_number");
		this.record_remark = JsonGet.getUStr(data, "bei");
		this.record_build_name = JsonGet.getUStr(data, "name");
		this.record_useTime = JsonGet.getUStr(data, "time");
	}

	@Override
	public String toString() {
		// data is null after the no-argument constructor, so call this only on beans built from
		// JSON, or a NullPointerException follows.
		return this.data.toString();
	}

	public String getRecord_phone() {
		return record_phone;
	}

	public String getRecord_number() {
		return record_number;
	}

	public String getRecord_remark() {
		return record_remark;
	}

	public String getRecord_build_name() {
		return record_build_name;
	}

	public String getRecord_useTime() {
		return record_useTime;
	}

}
