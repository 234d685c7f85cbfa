/*
 * Renders RecordBean entries as list rows for RecordActivity. It holds the activity's own list
 * rather than a copy, so rows added there appear after notifyDataSetChanged. getView reuses
 * recycled row views through a ViewHolder kept in each view's tag, and fills blank fields with
 * placeholder strings.
 */
package com.obtatra.spdkeyb.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.tools.ComUtils;

import java.util.List;

public class RecordFragmentAdapter extends BaseAdapter {
	private Context context;
	private List<RecordBean> mList;

	public RecordFragmentAdapter(Context context, List<RecordBean> list) {

		this.context = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, matching how RecordActivity's click handler indexes
		// recordBeanList.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its five text views are looked up once. A recycled row reuses
		// the holder from its tag and skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_record_item, null);
			holder = new ViewHolder();
			holder.record_number = (TextView) convertView.findViewById(R.id.record_number);
			holder.record_remark = (TextView) convertView.findViewById(R.id.record_remark);
			holder.record_phone = (TextView) convertView.findViewById(R.id.record_phone);
			holder.record_build_name = (TextView) convertView.findViewById(R.id.record_build_name);
			holder.record_time = (TextView) convertView.findViewById(R.id.record_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String Record_number = mList.get(position).getRecord_number();//房间号
		// A blank room number or remark falls back to the record_string6 text, and a blank
		// building name falls back to front_door. The equals calls need non-null getters, so each
		// bean here must come from JSON.
		if (Record_number.equals("")) {
			Record_number = context.getResources().getString(R.string.record_string6);
		}
		holder.record_number.setText(Record_number);
		String record_remark = mList.get(position).getRecord_remark();//备注
		if (record_remark.equals("")) {
			record_remark = context.getResources().getString(R.string.record_string6);
		}
		holder.record_remark.setText(record_remark);
		holder.record_phone.setText(mList.get(position).getRecord_phone());//电话号码
		String build_name = mList.get(position).getRecord_build_name();//小区
		if (build_name.equals("")) {
			build_name = context.getResources().getString(R.string.front_door);
		}
		holder.record_build_name.setText(build_name);
		String mtime = mList.get(position).getRecord_useTime();//开门时间
		try {
			// Seconds are scaled to milliseconds, as in DateInfoActivity. An unparsable time
			// clears the view, so a recycled row does not keep the previous row's time.
			mtime = ComUtils.transformDate(Long.parseLong(mtime) * 1000);
			holder.record_time.setText(mtime);
		} catch (Exception e) {
			holder.record_time.setText("");
		}
		return convertView;
	}

	/**
	 * ListView 数据显示的具体项
	 */
	static class ViewHolder {
		public TextView record_build_name;
		public TextView record_number;
		public TextView record_remark;
		public TextView record_phone;
		public TextView record_time;
	}
}
