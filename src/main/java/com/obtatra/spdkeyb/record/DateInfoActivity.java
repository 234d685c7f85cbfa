/*
 * Shows the details of one door-opening record, passed in as JSON text under the "record" extra
 * that RecordActivity fills from RecordBean.toString. onCreate sets the layout and then calls
 * initView. initView rebuilds the bean from that text, copies its fields into the text views and
 * formats the stored time.
 */
package com.obtatra.spdkeyb.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.tools.ComUtils;

import org.json.JSONObject;

/**
 * 开门记录详情界面
 */
public class DateInfoActivity extends Activity {
	private RecordBean mRecordBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dateinfo);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.record_string_time));
		Intent intent = getIntent();
		try {
			// A missing or malformed extra makes this throw, and the catch falls back to an empty
			// RecordBean whose string fields stay null.
			mRecordBean = new RecordBean(new JSONObject(intent.getStringExtra("record")));
		} catch (Exception e) {
			mRecordBean = new RecordBean();
		}
		TextView record_number = (TextView) findViewById(R.id.record_number);
		TextView record_remark = (TextView) findViewById(R.id.record_remark);
		TextView record_phone = (TextView) findViewById(R.id.record_phone);
		TextView record_build_name = (TextView) findViewById(R.id.record_build_name);
		TextView record_time = (TextView) findViewById(R.id.record_time);
		record_number.setText(mRecordBean.getRecord_number());
		record_remark.setText(mRecordBean.getRecord_remark());
		record_phone.setText(mRecordBean.getRecord_phone());
		record_build_name.setText(mRecordBean.getRecord_build_name());
		String mtime = mRecordBean.getRecord_useTime();
		try {
			// The stored time is treated as seconds and scaled to milliseconds for transformDate,
			// e.g. "1600000000" becomes 1600000000000.
			mtime = ComUtils.transformDate(Long.parseLong(mtime) * 1000);
			record_time.setText(mtime);
		} catch (Exception e) {
			// A null or non-numeric time makes parseLong throw, so the time is shown blank
			// instead.
			record_time.setText("");
		}
	}

	/**
	 * 按钮点击接口
	 *
	 * @param v
	 * 		视图
	 */
	public void ButtonClick(View v) {
		// Only the top-left corner button is handled, and it closes this screen.
		switch (v.getId()) {
		case R.id.top_left_corner:
			finish();
			break;
		}
	}

}
