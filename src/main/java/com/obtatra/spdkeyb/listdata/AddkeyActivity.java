/*
 * Lets the user build a phone key from a selection of gate locks and one building's door locks,
 * then sends it to the server. onCreate draws a grid of buildings and a grid of gate locks.
 * Clicking a building loads its door locks into mDoorLocks and redraws the door grid. Cell clicks
 * add or remove string NumberIDs in mGetsIDs or mDoorIDs. The submit button posts msubmitaddkey,
 * which joins those IDs and calls NetInterface.Common. The reply comes back through mHandler,
 * which on success appends a record to KeylistActivity.keyjsonarray and finishes with result 1.
 */
package com.obtatra.spdkeyb.listdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.Validate;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddkeyActivity extends Activity {
	/**
	 * door_table holds the building grid, Build_door_data the door-lock grid of the chosen
	 * building, and gate_table the gate-lock grid.
	 */
	private TableLayout	door_table,Build_door_data	,gate_table	;
	private Context		context			;
	private EditText	PhoneeditText,nameText;
	private NetInterface mNetObj		;
	/**
	 * build_id is the ID of the chosen building, or 0 when none is chosen. width is the usable
	 * screen width in pixels, and each grid cell is a square of width/4.
	 */
	private int			build_id		= 0,width;
	/**
	 * Door locks of the chosen building, in the order the door grid shows them; a door cell's
	 * index points into this list.
	 */
	private List<LockObj> mDoorLocks	= new ArrayList<LockObj>();
	/**
	 * Selected NumberIDs as strings, sent joined by commas. mDoornames is kept parallel to
	 * mDoorIDs so the prompt can list the chosen lock names.
	 */
	private List<String> mGetsIDs = new ArrayList<String>(), mDoorIDs = new ArrayList<String>(),
			mDoornames = new ArrayList<String>();
	/**
	 * Comma-joined door names shown in the selection prompt.
	 */
	private String mDoornamesstr = "";
	private LinearLayout Build_data,submit_key,selective_prompting,reselect_reminder;
	private TextView Build_name,selective_promptstr;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addkey);
		ExitApplication.getInstance().addActivity(this);
		context = getApplicationContext();
		mNetObj = new NetInterface(mHandler);

		TextView layout_name = (TextView) this.findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.add_phone_key));
		Build_name  = (TextView) this.findViewById(R.id.Build_name);
		selective_promptstr  = (TextView) this.findViewById(R.id.selective_promptstr);
		gate_table  = (TableLayout) this.findViewById(R.id.gate_table);
		door_table  = (TableLayout) this.findViewById(R.id.door_table);
		Build_data =  (LinearLayout) this.findViewById(R.id.Build_data);
		Build_door_data =  (TableLayout) this.findViewById(R.id.Build_door_data);
		submit_key =  (LinearLayout) this.findViewById(R.id.submit_key);
		selective_prompting =  (LinearLayout) this.findViewById(R.id.selective_prompting);
		reselect_reminder =  (LinearLayout) this.findViewById(R.id.reselect_reminder);
		PhoneeditText = (EditText) findViewById(R.id.PhoneeditText);
		nameText = (EditText) findViewById(R.id.nameText);
		progressDialog = CustomProgressDialog.createDialog(this);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;		
		float density=getResources().getDisplayMetrics().density;
		// Subtracts 20dp, rounded, from the screen width. For example, 1080px at density 3 gives
		// 1080 - 60 = 1020, so each cell is 255px.
		width=width-(int)(20 * density + 0.5f);
		build_tablelayout();
		// Builds the gate grid, which also fills mGetsIDs with every gate ID, so all gates start
		// selected.
		door_tablelayout("geta");
	}

	/**
	 * Every network result from mNetObj arrives here. The submit button is re-enabled and the
	 * progress dialog dismissed before the switch, so each outcome, error or not, unlocks the
	 * form.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				submit_key.setEnabled(true);
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				switch (msg.what) {
				case NetInterface.Net_Exception_Error: {
					Toast.makeText(AddkeyActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				}
				case NetInterface.Net_Submit_Data_Error: {
					Toast.makeText(AddkeyActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				}
				case NetInterface.Net_IO_Error: {
					Toast.makeText(AddkeyActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				}
				case NetInterface.Net_URL_Error: {
					Toast.makeText(AddkeyActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				}
				case NetInterface.Net_Client_AddUser: {
					JSONObject recRoot = (JSONObject) msg.obj;
					// A result above 0 means success. Otherwise the server's error text is shown
					// and the activity stays open.
					final int operRes = JsonGet.getInt(recRoot, "result");
					if (operRes > 0) {
						JSONObject phone = new JSONObject();
						try {
							phone.put("phone", PhoneeditText.getText().toString());
							phone.put("getkey_pan", nameText.getText().toString());
							// The same returned key_id fills both customer_keys_id and key_id in
							// the local record.
							phone.put("customer_keys_id", JsonGet.getInt(recRoot, "key_id"));
							phone.put("key_id", JsonGet.getInt(recRoot, "key_id"));
							phone.put("keyval", JsonGet.getStr(recRoot, "lockkey"));
							phone.put("build_id", build_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Updates the user's phone-card count and the shared key list held by
						// KeylistActivity before returning result code 1 to the caller.
						SysApp.getMe().getUserInfo().PhoneCardNum++;
						KeylistActivity.keyjsonarray.put(phone);
						setResult(1, new Intent());
						finish();
					} else {
						final String errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(AddkeyActivity.this,  errStr, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				default:
					break;
				}
			}catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(AddkeyActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Runs when posted to mHandler from ButtonClick. It joins each ID list with commas: ["3","7"]
	 * gives "3,7", and an empty list gives an empty field.
	 */
	Runnable msubmitaddkey = new Runnable() {
		@Override
		public void run() {
			String phone = PhoneeditText.getText().toString();
			String name = nameText.getText().toString();
			String estates = "";
			if (mGetsIDs.size() > 0) {
				for (int i = 0; i < mGetsIDs.size(); i++) {
					if(estates.equals("")){
						estates = mGetsIDs.get(i);
					}else{
						estates = estates + "," +mGetsIDs.get(i);
					}
				}
			}
			String build = "";
			if (mDoorIDs.size() > 0) {
				for (int i = 0; i < mDoorIDs.size(); i++) {
					if(build.equals("")){
						build = mDoorIDs.get(i);
					}else{
						build = build + "," +mDoorIDs.get(i);
					}
				}
			}			

			Map<String, String> datas = new HashMap<String, String>();
			datas.put("build_id", String.valueOf(build_id));
			datas.put("estates", String.valueOf(estates));
			datas.put("build", String.valueOf(build));
			datas.put("phone", String.valueOf(phone));
			datas.put("getkey_pan", String.valueOf(name));
			// The account ID comes from the logged-in user held by SysApp.
			datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			mNetObj.Common(NetInterface.Net_Client_AddUser, datas);
		}
	};
	
	
	/**
	 * Lays out four cells per row. With 10 buildings, line = 2: rows 0 and 1 get 4 cells and row 2
	 * gets 10 % 4 = 2. When the count is a multiple of 4, the last row is added with no cells.
	 */
	public void build_tablelayout(){
		door_table.removeAllViews();
		int number=SysApp.getMe().getBuilds().size(),i,line=number/4;
		for(i=0;i<=line;i++){
			LinearLayout tableRow = new LinearLayout(this);
			int rank;
			if (i<line){
				rank=4;
			}else{
				rank=number%4;
			}
			for (int j = 0; j < rank; j++) {
				View convertView = LayoutInflater.from(this).inflate(R.layout.view_door_item, null);
				TextView buildNameView = (TextView) convertView.findViewById(R.id.textview1);
				TextView lockCountView = (TextView) convertView.findViewById(R.id.textview2);
				buildNameView.setText(SysApp.getMe().getBuilds().get(i * 4 + j).BuildName);
				lockCountView.setVisibility(View.GONE);
				convertView.setLayoutParams(new LinearLayout.LayoutParams(width/4,width/4));
				// A final copy of the flat index, so the click listener can look up its building.
				final int id = i * 4 + j;
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// reset the door selection to all locks of the chosen building
						mDoorLocks = new ArrayList<LockObj>();
						mDoornames = new ArrayList<String>();
						mDoornamesstr = "";
						for(int i=0;i<SysApp.getMe().getDoorLocks().size();i++){
							// Keeps only door locks whose Build field matches the clicked
							// building's ID.
							if(SysApp.getMe().getDoorLocks().get(i).Build==SysApp.getMe().getBuilds().get(id).ID){
								mDoorLocks.add(SysApp.getMe().getDoorLocks().get(i));
								mDoornames.add(SysApp.getMe().getDoorLocks().get(i).LockName);
								mDoornamesstr = mDoornamesstr + SysApp.getMe().getDoorLocks().get(i).LockName + ",";
							}
						}
						// Redrawing the door grid resets mDoorIDs to every lock just gathered, so
						// all doors of the building start selected.
						door_tablelayout("door");
						Build_name.setText(SysApp.getMe().getBuilds().get(id).BuildName);
						// Drops the trailing comma, so "A,B," becomes "A,B". An empty string is
						// left as it is.
						if(mDoornamesstr.length()>1){
							mDoornamesstr=mDoornamesstr.substring(0, mDoornamesstr.length()-1);
						}
						selective_promptstr.setText(String.format(getResources().getString(R.string.you_have_chosen_lock), mDoornamesstr));
						// build_id stays 0 until a building is clicked, and ButtonClick resets it
						// to 0 on reselect, so a submit without a building sends "0" and no doors.
						build_id = SysApp.getMe().getBuilds().get(id).ID;
						door_table.setVisibility(View.GONE);
						Build_data.setVisibility(View.VISIBLE);
						selective_prompting.setVisibility(View.GONE);
						reselect_reminder.setVisibility(View.VISIBLE);
						
					}
				});

				tableRow.addView(convertView);
			}
			door_table.addView(tableRow);
		}
	}
	/**
	 * type "geta" draws the gate grid from SysApp's gate locks; any other value draws the door
	 * grid from mDoorLocks. The matching ID list is replaced and its container cleared first, so a
	 * redraw never keeps stale cells or IDs.
	 */
	public void door_tablelayout(final String type){
		int number,i,line;
		if(type.equals("geta")){
			number = SysApp.getMe().getGetaLocks().size();
			mGetsIDs = new ArrayList<String>();
			gate_table.removeAllViews();
		}else{
			number = mDoorLocks.size();
			mDoorIDs = new ArrayList<String>();
			Build_door_data.removeAllViews();
		}
		 // Uses the same row split as build_tablelayout: number/4 full rows, then one row of
		 // number % 4 cells.
		 line=number/4;
		for(i=0;i<=line;i++){
			LinearLayout tableRow = new LinearLayout(this);
			int rank;
			if (i<line){
				rank=4;
			}else{
				rank=number%4;
			}
			for (int j = 0; j < rank; j++) {
			      View convertView = LayoutInflater.from(this).inflate(R.layout.view_checkbox, null);
			      final int id = i * 4 + j;
			      TextView lockNameView = (TextView) convertView.findViewById(R.id.textview1);
			      final ImageView checkView = (ImageView)  convertView.findViewById(R.id.imageview1);
			      if(type.equals("geta")){
			    	  lockNameView.setText(SysApp.getMe().getGetaLocks().get(id).LockName);
			    	  // Each drawn cell's ID is added here, so a fresh grid has every lock
			    	  // selected.
			    	  mGetsIDs.add(SysApp.getMe().getGetaLocks().get(id).NumberID+"");
			      }else{
			    	  lockNameView.setText(mDoorLocks.get(id).LockName);
			    	  mDoorIDs.add(mDoorLocks.get(id).NumberID+"");
			      }
			      convertView.setLayoutParams(new LinearLayout.LayoutParams(width/4,width/4));
			      convertView.setOnClickListener(new View.OnClickListener() {  
			          @Override  
			          public void onClick(View v) {
							if(!type.equals("geta")){
								// toggle the clicked door lock
								mDoornamesstr="";
								// Clicking a selected door removes it, and clicking an unselected
								// one adds it back. Removing the only remaining door is refused
								// with a toast, so at least one door stays selected.
								if(mDoorIDs.contains(mDoorLocks.get(id).NumberID+"")){
									if(mDoorIDs.size()==1){//  if is the last one , toast
										Toast.makeText(AddkeyActivity.this, R.string.atleast_single_lock,2000).show();
										return;
									}
									List<String> oldDoorIDs,oldDoornames;
									// The old lists are kept under new names while fresh lists are
									// filled. A name is kept with its ID, so the two lists stay the
									// same length even when two locks share a name.
									oldDoorIDs=mDoorIDs;oldDoornames=mDoornames;
									mDoorIDs= new ArrayList<String>();mDoornames= new ArrayList<String>();
									
									for(int i=0;i<oldDoorIDs.size();i++){// keep every entry except the clicked lock
										if(!oldDoorIDs.get(i).equals(mDoorLocks.get(id).NumberID+"")){
											mDoorIDs.add(oldDoorIDs.get(i)+"");
											mDoornames.add(oldDoornames.get(i));
										}
									}
									checkView.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
								}else{
									checkView.setImageDrawable(getResources().getDrawable(R.drawable.pitch_on));
									mDoorIDs.add(mDoorLocks.get(id).NumberID+"");
									mDoornames.add(mDoorLocks.get(id).LockName);
								}
								// Rebuilds the prompt text from the current names after every
								// toggle.
								for(int np=0;np<mDoornames.size();np++){
									mDoornamesstr = mDoornamesstr + mDoornames.get(np) + ",";
								}
								if(mDoornamesstr.length()>1){
									mDoornamesstr=mDoornamesstr.substring(0, mDoornamesstr.length()-1);
								}
								selective_promptstr.setText(String.format(getResources().getString(R.string.you_have_chosen_lock), mDoornamesstr));
								return;
							}
			        	  // Gate toggling follows the same rule: the last selected gate can't be
			        	  // removed.
			        	  if(mGetsIDs.contains((SysApp.getMe().getGetaLocks().get(id).NumberID)+"")){
			        		  if(mGetsIDs.size()==1){//  if is the last one , toast
								  Toast.makeText(AddkeyActivity.this, R.string.atleast_single, 2000).show();
								  return;
			        		  }
								// rebuild the gate list without the clicked gate
								Iterator<String> sListIterator = mGetsIDs.iterator();
								mGetsIDs = new ArrayList<String>();
								while (sListIterator.hasNext()) {
									String e = sListIterator.next();
									if (e.equals((SysApp.getMe().getGetaLocks().get(id).NumberID)+"")) {
										sListIterator.remove();
										continue;
									}
									mGetsIDs.add(e);
								}
			        		  checkView.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
			        	  }else{
			        		  checkView.setImageDrawable(getResources().getDrawable(R.drawable.pitch_on));
			        		  mGetsIDs.add((SysApp.getMe().getGetaLocks().get(id).NumberID)+"");
			        	  }
			          }  
			      });  
			      tableRow.addView(convertView);
			}
			// Each row goes to the container that matches the grid type.
			if(type.equals("geta")){
				gate_table.addView(tableRow);
			}else{
				Build_door_data.addView(tableRow);
			}
		}
	}
	
	
	/**
	 * Dispatches on the clicked view's ID.
	 */
	public void ButtonClick(View v) {	
		switch (v.getId()) {
		// Returns to the building grid and clears build_id and mDoorIDs. A submit before choosing
		// another building therefore sends build_id "0" and no door IDs.
		case R.id.anew_select_Build:
			door_table.setVisibility(View.VISIBLE);
			Build_data.setVisibility(View.GONE);
			selective_prompting.setVisibility(View.VISIBLE);
			reselect_reminder.setVisibility(View.GONE);
			build_id = 0;
			mDoorIDs = new ArrayList<String>();
			break;
		case R.id.submit_key:
			// Requires a phone number accepted by Validate.isMobileNO and a non-empty name before
			// anything is sent.
			if(!Validate.isMobileNO(PhoneeditText.getText().toString())||nameText.getText().toString().equals("")){
				Toast.makeText(this, R.string.str_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			// The runnable runs later on mHandler's thread, after this click returns. The dialog
			// is shown and the button disabled before the request is built.
			mHandler.post(msubmitaddkey);
			progressDialog.setMessage(getResources().getString(R.string.str_submit_data));
			progressDialog.show();
			// Further submit taps are ignored until mHandler receives a result and re-enables the
			// button.
			submit_key.setEnabled(false);
			break;
			
		case R.id.return_bt:
			finish();
			break;		
		default:
			break;
		}
	}	
	
}
