/*
 * Shows the account's keys in a list that fills 20 at a time. getKeyList sends a page request from
 * a new thread, NetInterface replies to mHandler, and mHandler adds the page to the static
 * keyjsonarray that KeyAdapter draws from. When scrolling comes to rest with the footer row last,
 * message 2 moves offset to the next page and fetches it, and count keeps a second page from being
 * asked for while one is pending. A refresh resets offset to 0 so the next reply replaces the
 * array. Tapping a row opens KeyDataActivity with that row's position and building name.
 */
package com.obtatra.spdkeyb.listdata;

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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

public class KeylistActivity extends Activity implements OnScrollListener{
	private TextView layout_name;
	private TextView mAddrView;
	private EditText PhoneeditText;
	
	private KeyAdapter mKeyAdapter;
	private ListView listView;
	/**
	 * Static, so it outlives this activity instance; a reply for offset 0 swaps in a new array
	 * instead of clearing this one.
	 */
	public static JSONArray keyjsonarray = new JSONArray();
	private String card;
	/**
	 * Index of the last visible row, footer included, kept by onScroll and compared with count
	 * when scrolling stops.
	 */
	private int lastItem; 
	private View moreView;
	private int offset = 0;
	/**
	 * Number of loaded keys after the last non-empty page; 0 until then and while the next page is
	 * pending, which keeps the scroll trigger off.
	 */
	private int count = 0;
	
	private NetInterface mNetObj;
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keylist);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Replies arrive at mHandler as messages whose what is the request constant, for example
		// Net_Client_PhoneList with the reply JSONObject in obj.
		mNetObj = new NetInterface(mHandler);
		
		moreView = getLayoutInflater().inflate(R.layout.view_load, null);
		layout_name = ((TextView) findViewById(R.id.layout_name));
		
		layout_name.setText(getResources().getString(R.string.main_key_manage));
		
		listView = (ListView)findViewById(R.id.listView1);
		PhoneeditText = (EditText)findViewById(R.id.PhoneeditText);
		
		mKeyAdapter = new KeyAdapter(this);
		// The footer must be added before setAdapter; it stays until a short page or a JSON error
		// removes it, and a refresh puts it back.
		listView.addFooterView(moreView);
		listView.setAdapter(mKeyAdapter); 
		listView.setOnScrollListener(this);
		getKeyList();
	}
	

	public class KeyAdapter  extends BaseAdapter {
		private LayoutInflater mInflater; 
		
		public KeyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return keyjsonarray.length();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart only by position.
			return 0;
		}

		@Override
		public Object getItem(int index) {
			Object obj = null;
			// Positions at or past the end, such as the footer's, give null instead of throwing.
			if(index < keyjsonarray.length())
			{
				try{
					obj = keyjsonarray.get(index);
				}catch (JSONException e){}
			}
			return obj;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemHolder holder;
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_key_item, null);
				
				holder.phoneText = (TextView) convertView.findViewById(R.id.textView1);
				holder.buildText = (TextView) convertView.findViewById(R.id.textView2);
				holder.nameText = (TextView) convertView.findViewById(R.id.textView3);
				
				convertView.setTag(holder);
			}else{
				holder = (ListItemHolder) convertView.getTag();
			}
			
			// Stays empty when a nonzero build_id matches no entry in SysApp's builds.
			String buildname = "";
			try{
				// get returns an Object, so a non-string value throws ClassCastException here, and
				// the catch below handles it.
				holder.phoneText.setText((CharSequence)((JSONObject)keyjsonarray.get(position)).get("phone"));
				holder.nameText.setText((CharSequence)((JSONObject)keyjsonarray.get(position)).get("getkey_pan"));
				int build_id = ((JSONObject)keyjsonarray.get(position)).getInt("build_id");
				if(build_id != 0){
					int i = 0;
					// Linear search of the cached buildings; the first one with the same ID wins.
					for(i = 0; i < SysApp.getMe().getBuilds().size();i++){
						if(SysApp.getMe().getBuilds().get(i).ID == build_id){
							buildname = SysApp.getMe().getBuilds().get(i).BuildName;
							break;
						}
					}
				}else{
					buildname = "大门";
				}
				holder.buildText.setText(buildname);
			}catch (Exception e){
				// Only the label changes here, so buildname keeps whatever it held when the
				// exception was thrown.
				holder.buildText.setText("大门");
			}
			final String buildname_str = buildname;
			
			// Set again on every bind because recycled views would otherwise keep the previous
			// row's position.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(KeylistActivity.this,KeyDataActivity.class);
					i.putExtra("id", position);
					i.putExtra("buildname_str",buildname_str);
					// Request code 1; onActivityResult acts only on result code 1 and does not
					// check the request code.
					startActivityForResult(i, 1);
				}
			});
			
			return convertView;
		}
		
	}


	public final class ListItemHolder { 
		public TextView phoneText;
		public TextView buildText;
		public TextView nameText;
		
		public ImageView opbnt;
	}


	private void getKeyList(){
		// Runs on its own thread to keep the request off the main thread; each call starts a new
		// one.
		new Thread(new Runnable(){
			@Override
			public void run() {
				Map <String, String> datas = new HashMap<String, String>();
				datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
				// offset is read when the thread runs, after the caller has already moved or reset
				// it.
				datas.put("offset", String.valueOf(offset));
				datas.put("limit", "20");
				mNetObj.Common(NetInterface.Net_Client_PhoneList, datas);
				
			}
		}).start();
	}
	
	/** Steps back to the page that failed, so the next scroll to the footer asks for it again. */
	private void pageFailed(){
		if(offset > 0){
			// Example: the request for offset 40 fails, offset goes back to 20, and count goes
			// back to the loaded total so the footer can trigger the same page again. A failed
			// first page (offset 0) changes nothing.
			offset = offset - 20;
			count = mKeyAdapter.getCount();
		}
	}
	
	public void ButtonClick(View v)
	{
		switch(v.getId())
		{
		case R.id.add_key:
			Intent mStarti = new Intent(KeylistActivity.this,AddkeyActivity.class);
			startActivityForResult(mStarti, 1);
			break;
		case R.id.return_bt:
			finish();
			break;
		case R.id.refresh_bt:
			// A new dialog is made for each refresh; the reply handlers dismiss it.
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.refresh_data));
			progressDialog.show();
			
			offset = 0;
			// The footer is added again only if a short page or a JSON error took it away, so it
			// never appears twice.
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(moreView);
			getKeyList();
			break;
		default:
			break;
		}
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        if(resultCode == 1){  
        	// Only redraws from keyjsonarray; nothing is fetched again.
        	mKeyAdapter.notifyDataSetChanged();
        }
    } 
	
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			try{
				switch(msg.what) {
				case NetInterface.Net_Client_PhoneList:
					JSONObject recRoot = (JSONObject)msg.obj;
					// A result above 0 means success; otherwise the reply carries an error text to
					// show.
					if(JsonGet.getInt(recRoot, "result") > 0 )
					{
						JSONArray recData = recRoot.getJSONArray("infos");
						// A first page replaces the list, and later pages are added after the rows
						// already loaded.
						if(offset == 0)
							keyjsonarray = new JSONArray();
						for(int i = 0; i < recData.length();i++)
						{
							keyjsonarray.put(recData.getJSONObject(i));
						}
						
						// A page shorter than 20 is the last one. Example: 45 keys come as 20, 20
						// and 5, and the footer goes away after the third reply.
						if(recData.length() < 20){
							listView.removeFooterView(moreView);
						}
						// An empty page leaves count at 0, so the scroll trigger stays off.
						if(recData.length() > 0)
						{
							moreView.setVisibility(View.GONE);
							count = mKeyAdapter.getCount();
						}
						mKeyAdapter.notifyDataSetChanged();
					}else{
						String errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(KeylistActivity.this, errStr, Toast.LENGTH_SHORT).show();
						pageFailed();
					}
					// The dialog exists only once a refresh has made it; plain paging shows none.
					if(progressDialog != null)
						progressDialog.dismiss();
					break;
				
				case 2:
					// Moves to the next page of 20 before fetching; offset grows in steps of 20,
					// steps back when that page fails, and a refresh sets it back to 0.
					offset = offset + 20;
					getKeyList();
					break;
				case NetInterface.Net_Exception_Error:
					Toast.makeText(KeylistActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					pageFailed();
					if(progressDialog != null)
						progressDialog.dismiss();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(KeylistActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(KeylistActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(KeylistActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
				Toast.makeText(KeylistActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
			catch(JSONException e){
				e.printStackTrace();
				// Removing the footer stops further paging until a refresh adds it back.
				listView.removeFooterView(moreView);
				if(progressDialog != null)
					progressDialog.dismiss();
			}
		}
	};
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: 20 keys loaded, first visible 11 and 10 visible gives 20, the footer's index,
		// which equals count.
		lastItem = firstVisibleItem + visibleItemCount - 1;  //减1是因为上面加了个loadmoreView监听器一开始不会被触发
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when scrolling stops with the footer row visible as the last item, and
		// only after at least one non-empty page; count is 0 while that page is pending.
		if (count!=0 && lastItem == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			
			moreView.setVisibility(View.VISIBLE);
			// Cleared at once so more scroll events cannot queue a second message 2 before the
			// reply.
			count = 0;
			mHandler.sendEmptyMessage(2);
		}
	}
	
}
