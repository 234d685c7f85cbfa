/*
 * Screen listing the administrators of the current estate. On create it posts a runnable that
 * requests the list through NetInterface with Net_Lock_GetAllAdmin; the reply reaches mHandler,
 * which stores the returned infos array in the static AdminList and refreshes the adapter.
 * AdminList is shared with AddAdministratorActivity, which appends new entries to it directly, so
 * returning from that screen with result 1 needs only a redraw. Tapping a row opens DataActivity
 * with the row's position.
 */
package com.obtatra.spdkeyb.administrator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdministratorListActivity extends Activity{
	private int build_id = 0 ;

	private ListView listView = null;
	private AdminAdapter mAdminAdapter;
	private CustomProgressDialog  progressDialog = null;
	private NetInterface mNetObj;
	private String name;
	/**
	 * Static and public so other screens can read it and append to it; each successful list reply
	 * replaces the whole array, so code holding the old array no longer sees updates.
	 */
	public static JSONArray AdminList = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_administrator);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  

		mNetObj=new NetInterface(mHandler);
		TextView layout_name=(TextView)findViewById(R.id.layout_name);
		layout_name.setText(this.getResources().getString(R.string.admin_list));
		listView = (ListView) findViewById(R.id.listView1);
		mAdminAdapter = new AdminAdapter(this);
		listView.setAdapter(mAdminAdapter);					
		// The first load shows no progress dialog; progressDialog is still null here, which is why
		// the handler checks for null before dismissing.
		mHandler.post(mGetAdminList);
	}

	public void ButtonClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.return_bt:
			finish();
			break;
		case R.id.refresh_bt:
			// Refresh shows a progress dialog and asks for the list again; the reply dismisses it.
			progressDialog = CustomProgressDialog.createDialog(this);
        	progressDialog.setMessage(getResources().getString(R.string.refresh_data));
        	progressDialog.show();
        	mHandler.post(mGetAdminList);
			break;
		case R.id.add_admin:
			Intent i = new Intent(this,AddAdministratorActivity.class);
			// Request code 1; onActivityResult ignores the request code and acts on result code 1,
			// so a DataActivity started from a row, also with 1, causes the same redraw.
			startActivityForResult(i, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(resultCode ==1)
        {
    		// Redraws from the shared AdminList only; no new request is sent.
    		mAdminAdapter.notifyDataSetChanged();
        }
	}
	public final class ListItemHolder {
		public TextView  nameText;
		public TextView  phoneText;
		public TextView  timeText;
	}

	public class AdminAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public AdminAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return AdminList.length();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified by position instead, as the click
			// listener does.
			return 0;
		}

		@Override
		public Object getItem(final int index) 
		{
			 Object item = null;
			// Returns null for an index past the end or when the entry cannot be read.
			if(index  < AdminList.length()){
				try {
					 item =  AdminList.get(index);
				} catch (JSONException e) {}
			}
		     return  item;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{

			ListItemHolder holder;
			// A recycled row view brings its holder with it; the layout is inflated and the three
			// TextViews are looked up only for a new row.
			if (convertView == null) 
			{
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_key_item, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.textView1);
				holder.phoneText = (TextView) convertView.findViewById(R.id.textView2);
				holder.timeText = (TextView) convertView.findViewById(R.id.textView3);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ListItemHolder) convertView.getTag();
			}
			try {
				holder.nameText.setText(AdminList.getJSONObject(position).getString("name"));
				holder.phoneText.setText(AdminList.getJSONObject(position).getString("phone"));
				String time = AdminList.getJSONObject(position).getString("createtime");
				// Keeps only the first ten characters of createtime.
				time = time.substring(0, 10);
				holder.timeText.setText(time);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The listener is set again on each bind, so a recycled view opens the position it now
			// shows; DataActivity gets that position as "id" with "Type" 3.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(AdministratorListActivity.this,DataActivity.class);
					i.putExtra("id", position);
					i.putExtra("Type", 3);
					
					startActivityForResult(i, 1);
				}
			});
			
			return convertView;
		}

	}
	
	Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
    	{
    		try
    		{	
    			// Dismisses on every message, success or error; progressDialog is null only until
    			// the first refresh tap.
    			if (progressDialog != null)
    				progressDialog.dismiss();
            	switch (msg.what) 
            	{
            	case NetInterface.Net_Exception_Error:
                		Toast.makeText(AdministratorListActivity.this, R.string.str_error_network,Toast.LENGTH_SHORT).show();
                	break;
            	case NetInterface.Net_Submit_Data_Error:
                		Toast.makeText(AdministratorListActivity.this, R.string.str_error_net_submit,Toast.LENGTH_SHORT).show();
                	break;
            	case NetInterface.Net_IO_Error:
                		Toast.makeText(AdministratorListActivity.this, R.string.str_error_net_io,Toast.LENGTH_SHORT).show();
                	break;
            	case NetInterface.Net_URL_Error:
                		Toast.makeText(AdministratorListActivity.this, R.string.str_error_net_url,Toast.LENGTH_SHORT).show();
                	break;
				case NetInterface.Net_Lock_GetAllAdmin: // reply to the admin list request
        			{				
        				JSONObject recRoot = (JSONObject)msg.obj;
        				int result = JsonGet.getInt(recRoot,"result");
        				// A result of zero or less shows the server's error text and leaves the
        				// current list unchanged.
        				if (result<=0) {
        					String errStr = JsonGet.getUStr(recRoot, "error");
        					Toast.makeText(AdministratorListActivity.this, errStr, Toast.LENGTH_SHORT).show();
        					break;
						}
        				
        				try {
        					// Replaces the shared array with the reply's infos; if infos is
        					// missing, the exception is logged and the old list stays.
        					AdminList =recRoot.getJSONArray("infos");
						} catch (JSONException e) {
							e.printStackTrace();
						}
        				
        				mAdminAdapter.notifyDataSetChanged();
        			}
        			break;
	      	 }
    		}
    		catch(NumberFormatException e)
    		{
    			e.printStackTrace();
    			Toast.makeText(AdministratorListActivity.this, R.string.str_error_data_format,Toast.LENGTH_SHORT).show();	
    		}
           }           			
	};
	
	Runnable mGetAdminList = new Runnable() 
	{
        public void run() {
        	Map<String,String> datas = new HashMap<String, String>();
        	// Sends the estate id and the account id of the logged-in user held by SysApp.
        	datas.put("estates_id", String.valueOf(SysApp.getMe().getUserInfo().Eid));
			datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
        	mNetObj.Common(NetInterface.Net_Lock_GetAllAdmin, datas);
        }
	};


}
