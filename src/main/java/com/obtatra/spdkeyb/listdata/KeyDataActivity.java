/*
 * Shows one key record from KeylistActivity's shared key array and lets the user change which gate
 * locks and building door locks it opens, rename it, or delete it. onCreate reads the record at
 * the index passed in the intent and decodes the lock selection from characters 7 to 9 of its
 * ten-character keyval into the mGetsIDs and mDoorIDs lists. door_tablelayout then draws both
 * lists as tappable grids, and each tap adds or removes a lock from its list. ButtonClick posts
 * one of three request Runnables to mHandler, and each sends a map through NetInterface.
 * handleMessage handles the replies by the same constants; on success it updates the shared array
 * and closes the screen with result code 1.
 */
package com.obtatra.spdkeyb.listdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.tools.Encrypt;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyDataActivity extends Activity{
	/**
	 * Index of this key in KeylistActivity.keyjsonarray, read from the intent; rename and
	 * permission replies write back at this index, and delete removes it.
	 */
	private int id;
	private String buildname_str = "";
	private JSONObject datajson = null;
	private TextView name;
	private String namestr;
	/**
	 * Building the key belongs to; a value of zero or less is clamped to 0 and hides the building
	 * lock label.
	 */
	private int build_id;
	/**
	 * Ten-character key string; onCreate reads the gate selection from characters 7 and 8 and the
	 * door selection from character 9.
	 */
	private String keyval;
	
	/**
	 * Door locks from SysApp whose Build equals build_id; the building grid positions and mDoorIDs
	 * both refer to this list.
	 */
	private List<LockObj> mDoorLocks = new ArrayList<LockObj>();
	private PopupWindow menuPop;
	private TextView build_string;//楼栋字符串标识
	private TextView build_lock;//楼栋锁字符串标识
	private CustomProgressDialog progressDialog;
	private TableLayout build_table;//选择门锁
	private TableLayout gate_table;//选择门锁
	private TextView time;
	/**
	 * Screen width in pixels; each grid cell is width/4 on each side.
	 */
	private int width;
	private NetInterface mNetObj;
	private LinearLayout submit_data;
	/**
	 * NumberIDs of the selected gate locks, kept as strings so they can be checked with contains
	 * and joined for the request.
	 */
	private List<String> mGetsIDs = new ArrayList<String>();
	/**
	 * NumberIDs of the selected door locks, as strings, taken only from mDoorLocks.
	 */
	private List<String> mDoorIDs = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keydata);
		mNetObj = new NetInterface(mHandler);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(this.getResources().getString(R.string.key_information));
		LinearLayout refresh_data = (LinearLayout) findViewById(R.id.refresh_bt);
		refresh_data.setVisibility(View.INVISIBLE);
		submit_data = (LinearLayout) findViewById(R.id.submit_data);
		build_string = (TextView) findViewById(R.id.build_string);
		build_lock = (TextView) findViewById(R.id.build_lock);
		gate_table = (TableLayout) findViewById(R.id.gate_table);
		build_table = (TableLayout) findViewById(R.id.build_table);
		progressDialog = CustomProgressDialog.createDialog(KeyDataActivity.this);
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels; // 屏幕宽度（像素）
        float density  = getResources().getDisplayMetrics().density;
		Intent intent = getIntent();
		buildname_str = intent.getStringExtra("buildname_str");
		id = intent.getIntExtra("id", 0);
		name = (TextView) findViewById(R.id.name);
		try {
			// The record is looked up by position, so id must match the current order of
			// KeylistActivity.keyjsonarray; a JSONException here or below is only printed, and the
			// screen stays open with empty grids.
			datajson = KeylistActivity.keyjsonarray.getJSONObject(id);
			build_id = datajson.getInt("build_id");
			if (build_id <= 0) {
				build_id = 0;
				build_lock.setVisibility(View.GONE);
			}
			keyval = datajson.getString("keyval");
			name.setText(datajson.getString("getkey_pan"));
			build_string.setText(buildname_str);
			// Any keyval that is not exactly ten characters is rejected with a toast and the
			// activity finishes, because the substrings below read indexes 7 to 10.
			if (keyval.length() == 10) {
				// "00" in characters 7 and 8 selects every gate lock; otherwise Encrypt.ChartoNum
				// turns the two characters into lock numbers, and only gate locks with a matching
				// NumberID are selected, so numbers with no matching lock are dropped.
				if (keyval.substring(7, 9).equals("00")) {
					for (int i = 0; i < SysApp.getMe().getGetaLocks().size(); i++) {
						mGetsIDs.add(String.valueOf(SysApp.getMe()
								.getGetaLocks().get(i).NumberID));
					}
				}else{
					 Integer[]   gate_number=Encrypt.ChartoNum(keyval.substring(7, 9));
					 for(int g=0;g<gate_number.length;g++){
					 for(int i=0;i<SysApp.getMe().getGetaLocks().size();i++){
						if (SysApp.getMe()
								.getGetaLocks().get(i).NumberID== gate_number[g]){
							 mGetsIDs.add(String.valueOf(SysApp.getMe().getGetaLocks().get(i).NumberID));
						 }
					 }
				   }
				}
				// The building's door locks must be collected before the door selection is
				// decoded, because both the match below and the grid work on mDoorLocks.
				for(int i=0;i<SysApp.getMe().getDoorLocks().size();i++){
					if(SysApp.getMe().getDoorLocks().get(i).Build==build_id){
						mDoorLocks.add(SysApp.getMe().getDoorLocks().get(i));
					}
				}
				// A single "0" at index 9 selects every door of the building; any other character
				// is decoded the same way as the gate pair.
				if (keyval.substring(9, 10).equals("0")) {
					for (int i = 0; i < mDoorLocks.size(); i++) {
						mDoorIDs.add(String.valueOf(mDoorLocks.get(i).NumberID));
					}
				}else{
					 Integer[]   build_number=Encrypt.ChartoNum(keyval.substring(9, 10));
					 for(int g=0;g<build_number.length;g++){
					 for(int i=0;i<mDoorLocks.size();i++){
						if (mDoorLocks.get(i).NumberID== build_number[g]){
							 mDoorIDs.add(String.valueOf(mDoorLocks.get(i).NumberID));
						 }
					 }
				   }
				}
				// Both grids are drawn only after the selection lists are filled, because
				// door_tablelayout reads them to pick each cell's image.
				door_tablelayout("geta");
				door_tablelayout("build");

			} else {
				Toast.makeText(KeyDataActivity.this,
						R.string.key_data_mistake, Toast.LENGTH_SHORT).show();
				finish();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Dims the whole activity window while the rename popup is open; 1.0 restores it.
	 */
	public void backgroundAlpha(float bgAlpha)
	{
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.alpha = bgAlpha; // 0.0-1.0
	    getWindow().setAttributes(lp);
	}
	
	/**
	 * Rebuilds the gate grid for "geta" and the building grid for any other type, clearing the old
	 * rows first so that repeated calls do not stack cells.
	 */
	public void door_tablelayout(final String type) {
		int number;
		if(type.equals("geta")){
			number = SysApp.getMe().getGetaLocks().size();
			gate_table.removeAllViews();
		}else{
			number = mDoorLocks.size();
			build_table.removeAllViews();
		}
		// Lays out cells four per row, each width/4 square; e.g. 10 locks give line=2, so
		// rows of 4, 4 and 2 cells.
		int line = number/4;
		// The last pass builds the remainder row; when number is a multiple of 4, that row holds
		// no cells.
		for (int i=0;i<line+1;i++) {
			LinearLayout tableRow= new LinearLayout(KeyDataActivity.this);
			int iIndex;
			if(i<line){
				iIndex = 4;
			}else{
				iIndex = number%4;
			}
			for(int j=0;j<iIndex;j++){
				
				final View  convertView = LayoutInflater.from(this).inflate(R.layout.view_checkbox, null);
				TextView lockNameView = (TextView) convertView.findViewById(R.id.textview1);
				final
				ImageView checkView = (ImageView) convertView.findViewById(R.id.imageview1);
				
				// i*4+j maps the row and column back to the list position; only cells that are not
				// in the selection get the unchecked image, and the rest keep the image of the
				// inflated layout.
				if(type.equals("geta")){
				    lockNameView.setText(SysApp.getMe().getGetaLocks().get(i*4+j).LockName);
				    if(!mGetsIDs.contains(String.valueOf(SysApp.getMe().getGetaLocks().get(i*4+j).NumberID))){
				    	checkView.setImageDrawable(this.getResources().getDrawable(R.drawable.unchecked));
					}
				}else{
					lockNameView.setText(mDoorLocks.get(i*4+j).LockName);
					if(!mDoorIDs.contains(String.valueOf(mDoorLocks.get(i*4+j).NumberID))){
						checkView.setImageDrawable(this.getResources().getDrawable(R.drawable.unchecked));
					}
				}
				
				
			    convertView.setLayoutParams(new  LinearLayout.LayoutParams(width/4, width/4)); 
				
				final int finalI = i;
				final int finalJ = j;
				// This local id shadows the activity's id field inside the listener, so it is the
				// cell's list position, not the key's array index.
				final int id = finalI*4+finalJ;
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A tap on a selected cell removes it unless it is the last selected lock
						// of its grid; a tap on an unselected cell adds it and shows the pitch_on
						// image.
						if(type.equals("geta")){
							   if(mGetsIDs.contains(String.valueOf(SysApp.getMe()
										.getGetaLocks().get(id).NumberID))){
								 //至少要选择一个,所以只有一个的时候不能删除
								   if (mGetsIDs.size()!=1){
								    // Removal walks the old list through its iterator while
								    // copying every other entry into a new list, so every copy of
								    // the tapped ID is dropped; e.g. ["3","5"] with 5 tapped gives
								    // ["3"].
								    Iterator<String> sListIterator = mGetsIDs.iterator();
								    mGetsIDs = new ArrayList<String>();
								    while(sListIterator.hasNext()){ 
								     String e = sListIterator.next();
								      if(e.equals(String.valueOf(SysApp.getMe()
												.getGetaLocks().get(id).NumberID))){
								      sListIterator.remove();
								     }
								     else{
								      mGetsIDs.add(e);
								     }
								    }
								    checkView.setImageDrawable(KeyDataActivity.this.getResources().getDrawable(R.drawable.unchecked));
								   }else{
									   Toast.makeText(KeyDataActivity.this,
												R.string.atleast_single_getalock, 2000).show(); 
								   }
								  }else{
									   checkView.setImageDrawable(KeyDataActivity.this.getResources().getDrawable(R.drawable.pitch_on));
									   mGetsIDs.add(String.valueOf(SysApp.getMe()
												.getGetaLocks().get(id).NumberID));
								  }
						}else{
						  // Same toggle for the building grid, keyed by the NumberID of the
						  // mDoorLocks entry at the cell position.
						  if(mDoorIDs.contains(String.valueOf(mDoorLocks.get(id).NumberID))){
						   //至少要选择一个,所以只有一个的时候不能删除
						   if (mDoorIDs.size()!=1){
						    Iterator<String> sListIterator = mDoorIDs.iterator();
						    mDoorIDs = new ArrayList<String>();
						    while(sListIterator.hasNext()){ 
						     String e = sListIterator.next();
						      if(e.equals(String.valueOf(mDoorLocks.get(id).NumberID))){
						      sListIterator.remove();
						     }
						     else{
						     mDoorIDs.add(e);
						     }
						    }
						    checkView.setImageDrawable(KeyDataActivity.this.getResources().getDrawable(R.drawable.unchecked));
						   }else{
							   Toast.makeText(KeyDataActivity.this,
										R.string.atleast_single_lock, 2000).show(); 
						   }
						  }else{
							   checkView.setImageDrawable(KeyDataActivity.this.getResources().getDrawable(R.drawable.pitch_on));
							   mDoorIDs.add(String.valueOf(mDoorLocks.get(id).NumberID));
						  }
						}
					}
				});
			    tableRow.addView(convertView);
			}
			if(type.equals("geta")){
				gate_table.addView(tableRow);
			}else{
				build_table.addView(tableRow);
			}
		}
	}
	
	    /**
	     * Dispatches by view ID; the return button, like the back key, finishes with result code
	     * 1.
	     */
	    public void ButtonClick(View v) {
			switch (v.getId()) {
			case R.id.return_bt:
				setResult(1, new Intent());
				finish();
				break;
			case R.id.delete_data://删除请求
				AlertDialog.Builder builder=new AlertDialog.Builder(KeyDataActivity.this);
				builder.setTitle(R.string.str_delete_hint);
				builder.setMessage(R.string.str_deletekey_hint);
				// Delete needs confirmation, and only the positive button posts deletedata.
				builder.setPositiveButton(R.string.str_affirm, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mHandler.post(deletedata);
					}
				});
				builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}
					});
				builder.create().show();
				break;
			 case R.id.submit_data:
	    		  progressDialog.setMessage(this.getResources().getString(R.string.str_submit_data));
	    		  progressDialog.show();
	    		  // The submit button stays disabled until handleMessage re-enables it on whatever
	    		  // reply arrives, which blocks a second request while one is pending.
	    		  submit_data.setEnabled(false);
		    	  mHandler.post(Alter_Key);
		    	  break;
			case R.id.alter_name:
				// A new popup is built on each tap, filled in with the name currently shown.
				backgroundAlpha((float) 0.5);
				LayoutInflater inflater = LayoutInflater.from(this);
                // 引入窗口配置文件
                View view = inflater.inflate(R.layout.view_alter, null);
				final
				EditText datanamestr = (EditText) view.findViewById(R.id.namestr);
		        datanamestr.setText(name.getText().toString());
		        datanamestr.requestFocus();
		        Button Submitbutton = (Button) view.findViewById(R.id.Submitbutton);
	      	   	Submitbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							// An empty name is refused; otherwise namestr must be set before
							// maltername runs, because that Runnable sends it and handleMessage
							// later stores it.
							if (!datanamestr.getText().toString().equals("")) {//非空判断
								namestr = datanamestr.getText().toString();
	            		    	mHandler.post(maltername);
	            		    	progressDialog.setMessage(KeyDataActivity.this.getResources().getString(R.string.str_submit_data));
	            		    	progressDialog.show();
		    	            } else {
		    	            	Toast.makeText(KeyDataActivity.this,
		    		            		R.string.Not_blank, Toast.LENGTH_SHORT).show();
		    	            }
						}
					});
                // 创建PopupWindow对象，其中：
                // 第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽度，
                // 第三个参数是PopupWindow的高度，第四个参数指定PopupWindow能否获得焦点
		       int popW = (int)getResources().getDimension(R.dimen.three_hundreddp);
               menuPop = new PopupWindow(view,  popW, LinearLayout.LayoutParams.WRAP_CONTENT, false);

               // 设置PopupWindow的背景
               ColorDrawable dw = new ColorDrawable(0xff333333);
               menuPop.setBackgroundDrawable(dw);
               // 设置PopupWindow是否能响应外部点击事件
               menuPop.setOutsideTouchable(true);
               // 更新popWindw
               menuPop.update();

               // 设置PopupWindow是否能响应点击事件
               menuPop.setFocusable(true);
              
	    	   int[] location = new int[2];  
	    	   v.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标  
               int nX =   (int) getResources().getDimension(R.dimen.fivedp);
	    	   // The popup's top edge sits fivedp below the bottom edge of the tapped view.
	    	   int nY = location[1] + v.getHeight()+nX;  
               // This local width shadows the field and holds the display width.
               int width = getWindowManager().getDefaultDisplay().getWidth();
                menuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // popupwindow消失的时候恢复成原来的透明度
                        backgroundAlpha(1.0f);
                        menuPop.dismiss();
                    }
                });
                // With RIGHT gravity the x offset counts from the right edge, so (width-popW)/2
                // centres the popup; e.g. width 1080 and popW 900 give 90, so the popup spans 90
                // to 990.
                menuPop.showAtLocation(v  , Gravity.TOP | Gravity.RIGHT , (width-popW)/2, nY);
				break;
			}
		 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with a repeat count of zero ends the screen with result code 1; the method returns
		// false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(1, new Intent());
			finish();
		}
		return false;
	}
	
	/**
	 * Created as a field on the thread that builds the activity; it runs the posted request
	 * Runnables and is handed to NetInterface in onCreate, and handleMessage switches on
	 * NetInterface's constants.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			String errStr;
			// Every message, success or error, closes the progress dialog and re-enables submit,
			// so any reply unblocks a pending request.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			submit_data.setEnabled(true);
			 switch (msg.what){
			  case NetInterface.Net_Exception_Error :
				  Toast.makeText(KeyDataActivity.this, R.string.str_error_network,Toast.LENGTH_SHORT).show();
				  break;
			  case NetInterface.Net_IO_Error: 		
				  Toast.makeText(KeyDataActivity.this, R.string.str_error_net_io,Toast.LENGTH_SHORT).show();
				  break;
			  case NetInterface.Net_URL_Error:		
				  Toast.makeText(KeyDataActivity.this, R.string.str_error_net_url,Toast.LENGTH_SHORT).show();
				  break;
			  case NetInterface.Net_Submit_Data_Error :		
				  Toast.makeText(KeyDataActivity.this, R.string.str_error_net_submit,Toast.LENGTH_SHORT).show();
				  break;
			  case NetInterface.Alter_Key_Name ://修改钥匙名称的反馈
				  JSONObject renameRoot = (JSONObject) msg.obj;
					// A result above zero counts as success: the new name goes into the shared
					// array entry at id and into the label, and the popup closes; otherwise the
					// server's error text is shown in a toast.
					if (JsonGet.getInt(renameRoot, "result") > 0) {
						try {
							KeylistActivity.keyjsonarray.getJSONObject(id)
									.put("getkey_pan", namestr);
							name.setText(namestr);
							if (menuPop.isShowing())
								menuPop.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						errStr = JsonGet.getUStr(renameRoot, "error");
						Toast.makeText(KeyDataActivity.this, errStr, Toast.LENGTH_SHORT).show();
					}
				  break;
			  case NetInterface.Alter_Key ://修改钥匙权限的反馈
					JSONObject alterRoot = (JSONObject) msg.obj;
					if (JsonGet.getInt(alterRoot, "result") > 0) {
						try {
							// Success copies build_id, key_id and keyval from the first element of
							// the reply's key_id array into datajson, stores datajson back at id
							// and closes with result code 1, so the caller sees the updated
							// record.
							JSONArray key = alterRoot.getJSONArray("key_id");
							datajson.put("build_id", JsonGet.getInt(
	    							key.getJSONObject(0), "build_id"));
	    					datajson.put("key_id", JsonGet.getInt(
	    							key.getJSONObject(0), "key_id"));
	    					datajson.put("keyval", JsonGet.getStr(
	    							key.getJSONObject(0), "keyval"));
							KeylistActivity.keyjsonarray.put(id, datajson);
							setResult(1, new Intent());
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}

	    			} else {
	    				errStr = JsonGet.getUStr(
	    						alterRoot, "error");
	    				Toast.makeText(KeyDataActivity.this, errStr,
	    						Toast.LENGTH_SHORT).show();
	    			}
				  
				  break;
			  case NetInterface.Net_Delete_Key ://删除钥匙的反馈
				  JSONObject deleteRoot = (JSONObject) msg.obj;
					if (JsonGet.getInt(deleteRoot, "result") > 0) {

						// 类似执行的是从keylist数组中删除一条数据的操作
						JSONArray keyjson = new JSONArray();
						// The entry is removed by copying every entry except position id into a
						// new array, which then replaces the shared static array; entries after id
						// move down by one.
						for (int i = 0; i < KeylistActivity.keyjsonarray
								.length(); i++) {
							if (i != id) {
								try {
									keyjson.put(KeylistActivity.keyjsonarray
											.getJSONObject(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// The user's PhoneCardNum is lowered by one locally, but never below zero.
						if (SysApp.getMe().getUserInfo().PhoneCardNum > 0) { 
							// 本地减少一个名额
							SysApp.getMe().getUserInfo().PhoneCardNum--;
						}
						KeylistActivity.keyjsonarray = keyjson;
						setResult(1, new Intent());
						finish();
					} else {
						errStr = JsonGet.getUStr(
								deleteRoot, "error");
						Toast.makeText(KeyDataActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
					}
				  break;
			 }
		}
	};
	
	/**
	 * Sends the rename request with the account UID, the new name from namestr and the record's
	 * customer_keys_id read as a string.
	 */
	Runnable maltername = new Runnable()
	{
		@Override
		public void run() {
			    Map<String, String> datas = new HashMap<String, String>();
				datas.put("estate_account_id",
						String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("name", String.valueOf(namestr));
				try {
					datas.put("customer_keys_id", String.valueOf(datajson.getString("customer_keys_id")));
					mNetObj.Common(NetInterface.Alter_Key_Name, datas);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	}
	};
	
	/**
	 * Sends the permission change with the account UID, build_id, the record's phone and key_id,
	 * and both selections as comma-joined ID strings.
	 */
	Runnable Alter_Key = new Runnable()   
    {  
		 @Override
		public void run() { 
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("estate_account_id",
					String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("build_id", String.valueOf(build_id));
			try {
				datas.put("phone",String.valueOf(datajson.get("phone")));
				String estates="";
				String build="";
				int i;
				// IDs are joined in list order with commas, e.g. ["3","5"] becomes "3,5"; an empty
				// list sends an empty string.
				if(mGetsIDs.size()>0){
					for (i = 0; i < mGetsIDs.size(); i++) {
						if (estates.equals(""))
							estates = mGetsIDs.get(i);
						else
							estates = estates + "," + mGetsIDs.get(i);
					}
				}
				datas.put("estates",String.valueOf(estates));
				if(mDoorIDs.size()>0){
					for (i = 0; i < mDoorIDs.size(); i++) {
						if (build.equals(""))
							build = mDoorIDs.get(i);
						else
							build = build + "," + mDoorIDs.get(i);
					}
				}
				datas.put("build",String.valueOf(build));
				datas.put("key_id", String.valueOf(datajson.getInt("key_id")));
				mNetObj.Common(NetInterface.Alter_Key, datas);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	    /**
	     * Sends the delete request with the account UID and customer_keys_id, here read as an int.
	     */
	    Runnable deletedata = new Runnable()   
        {  
    		 @Override
			public void run() { 
    			Map<String, String> datas = new HashMap<String, String>();
				datas.put("estate_account_id",
						String.valueOf(SysApp.getMe().getUserInfo().UID));
				try {					
					datas.put("customer_keys_id", String.valueOf(datajson.getInt("customer_keys_id")));
					mNetObj.Common(NetInterface.Net_Delete_Key, datas);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
}
