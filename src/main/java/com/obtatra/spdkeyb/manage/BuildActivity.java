/*
 * Lists the door locks of one build by keeping the locks from SysApp's door lock list whose Build
 * field equals the build_id extra. The list is built in onCreate and rebuilt whenever a started
 * screen returns result code 1, after which the adapter is notified. Tapping a row opens
 * DoormanageActivity for that lock, and the add button opens AddGetaBuildActivity with Type 6.
 * Leaving by the return button or Back sets result code 1 with "result" = "build", which
 * AdddoorActivity uses to redraw its build grid.
 */
package com.obtatra.spdkeyb.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class BuildActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_build);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		layout_name = (TextView) findViewById(R.id.layout_name);
		listView = (ListView) findViewById(R.id.listView1);
		Intent intent = getIntent();
		// Missing extras default to 0, so only locks whose Build is 0 would then be listed.
		build_id = intent.getIntExtra("build_id", 0);
		num_id = intent.getIntExtra("num_id", 0);
		name = intent.getStringExtra("name");
		layout_name.setText(String.format(getResources().getString(R.string.door_lock), name));
		// mDoorLocks starts empty from its field initialiser, so this loop fills it exactly once
		// per creation.
		for (int i = 0; i < SysApp.getMe().getDoorLocks().size(); i++) {
		if (SysApp.getMe().getDoorLocks().get(i).Build == build_id) {
			mDoorLocks.add((SysApp.getMe().getDoorLocks().get(i)));
			}
		}
		mBuildAdapter = new BuildAdapter(this);
		listView.setAdapter(mBuildAdapter);
	}
	public void ButtonClick(View v) {
		Intent i;
		Bundle bundle;
		Intent resultIntent;
		switch (v.getId()) {
		case R.id.addbuild_door:
			i = new Intent(BuildActivity.this, AddGetaBuildActivity.class);
			// Type 6, build_id and name tell AddGetaBuildActivity which build the new lock belongs
			// to.
			i.putExtra("Type", 6);
			i.putExtra("build_id", build_id);
			i.putExtra("name", name);
			startActivityForResult(i, 1);
			break;
		case R.id.return_bt:
			// Sends "build" back so the caller refreshes only its build grid.
			resultIntent = new Intent();
			bundle = new Bundle();
			bundle.putString("result", "build");
			resultIntent.putExtras(bundle);
			setResult(1, resultIntent);
			finish();
			break;
		case R.id.refresh_bt:
			progressDialog = CustomProgressDialog.createDialog(this);
	        progressDialog.setMessage(getResources().getString(R.string.refresh_data));
	        progressDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			// Builds a new list instead of clearing the old one. The adapter reads the mDoorLocks
			// field on every call, so notifyDataSetChanged sees the new contents.
			mDoorLocks = new ArrayList<LockObj>();
			for (int i = 0; i < SysApp.getMe().getDoorLocks().size(); i++) {
				if (SysApp.getMe().getDoorLocks().get(i).Build == build_id) {
					mDoorLocks.add((SysApp.getMe().getDoorLocks().get(i)));
					}
			}
			mBuildAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled. It returns the same result as the return button.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", "build");
			resultIntent.putExtras(bundle);
			setResult(1, resultIntent);
			finish();
		}
		return false;
	}
	public final class ListItemHolder {
		public TextView nameText;
		public TextView timeText,text3;
		public ImageView opbnt;
	}

	/**
	 * Backed directly by the activity's mDoorLocks field, so replacing that field changes what the
	 * list shows.
	 */
	public class BuildAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public BuildAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDoorLocks.size();
		}

		@Override
		public Object getItem(int index) {
			// Returns null for an index past the end instead of throwing.
			if (index < mDoorLocks.size()) {
				return mDoorLocks.get(index);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemHolder holder;
			// A recycled row keeps its holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_build_item, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.textView1);
				holder.timeText = (TextView) convertView.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			holder.nameText.setText(mDoorLocks.get(position).LockName);

			String timestr = mDoorLocks.get(position).Time;
			// Drops the last 8 characters of Time; a 19-character string keeps its first 11. Time
			// must be at least 8 characters long, or substring throws.
			timestr = timestr.substring(0, timestr.length() - 8);
			holder.timeText.setText(timestr);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(BuildActivity.this, DoormanageActivity.class);
					// The position is captured at bind time, but the list is read at click time.
					i.putExtra("lock_id", mDoorLocks.get(position).ID);
					// Type 6 and build_id tell DoormanageActivity that the lock was opened from a
					// build.
					i.putExtra("Type", 6);
					i.putExtra("build_id", build_id);
					startActivityForResult(i, 1);
				}
			});
			return convertView;
		}

	}

	private TextView layout_name;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Initialised here because onCreate adds to it before the adapter is created.
	 */
	private List<LockObj> mDoorLocks = new ArrayList<LockObj>();
	private int build_id = 0, num_id = 0;
	private ListView listView;
	private BuildAdapter mBuildAdapter;
	private String name;
}
