/*
 * Runs the home screen, which shows the estate, address, card count and gate/door counts held in
 * SysApp's shared user info. onCreate sends users with no stored account or password to
 * LoginActivity. Otherwise it may log in again with stored credentials, fills the views and starts
 * an update check on a worker thread. mNetObj and UpdateManager both report to mHandler, which
 * branches on msg.what to update views, save values through SysApp's config and refill SysApp's
 * lock and building lists. Those lists are requested after a fresh login, either when arriving
 * with the "login" extra or after the stored-credential login succeeds.
 */
package com.obtatra.spdkeyb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.administrator.AdministratorListActivity;
import com.obtatra.spdkeyb.administrator.BuyDoorcardActivity;
import com.obtatra.spdkeyb.data.BuildObj;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.listdata.KeylistActivity;
import com.obtatra.spdkeyb.manage.AdddoorActivity;
import com.obtatra.spdkeyb.tools.ComUtils;
import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Destination for showActivety; it is set before each post of showActivety.
     */
    Intent mStarti;
    public  static String TAG = "mainactivity";
    /**
     * Copied into user info and saved as "deviceid" when a Deviceid_Binding reply succeeds.
     */
    private String deviceid = "";
    
    private TextView gated_data;
    private TextView phone_amount;
    private TextView domain_name;
    private TextView plot_address;
    private Context context;
    private NetInterface mNetObj;
    private UpdateManager updatemanager;
	/**
	 * Created on the main thread, so handleMessage runs there even when the request came from a
	 * worker thread; NumberFormatException and JSONException from any branch end in the shared
	 * catch blocks at the bottom.
	 */
	Handler mHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try {
			JSONObject recRoot = null;
			int result;
			switch(msg.what)
            {
				case NetInterface.Net_Accout_Login:
						recRoot=(JSONObject) msg.obj;
						result=JsonGet.getInt(recRoot, "result");
						// A rejected stored login starts LoginActivity 100 ms later and closes
						// this screen.
						if(result <= 0){
							mStarti = new Intent(MainActivity.this, LoginActivity.class);
							mHandler.postDelayed(showActivety,100);
						} else {
							// On success, the views are refreshed from the reply and both lists
							// are requested again.
							SysApp.getMe().getUserInfo().setInfo(recRoot);
							domain_name.setText(SysApp.getMe().getUserInfo().Estate);
							plot_address.setText(SysApp.getMe().getUserInfo().Address);
							phone_amount.setText(SysApp.getMe().getUserInfo().PhoneCardNum+"");
							gated_data.setText(String.format(getResources().getString(R.string.main_gated_data), SysApp.getMe().getUserInfo().Gate,SysApp.getMe().getUserInfo().DoorNum));
							getdoorList();
							getBuildList();
							
						}
					break;
				case NetInterface.Deviceid_Binding:
					recRoot=(JSONObject) msg.obj;
					result=JsonGet.getInt(recRoot, "result");
					if(result<=0)
					{
						// This branch reads the error with getString and converts it with
						// ComUtils.unicodeToString; a missing field throws JSONException, which
						// the outer catch handles.
						String errStr=ComUtils.unicodeToString(recRoot.getString("error"));
						Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
					}
					else
					{
						SysApp.getMe().getUserInfo().deviceid = deviceid;
						SysApp.getMe().getConfig().saveData("deviceid", SysApp.getMe().getUserInfo().deviceid);
					}
					break;
					
				// Message code 30001 opens the update prompt.
				case 30001:
								showNoticeDialog();	  
						break;
				case NetInterface.Net_Exception_Error:
					Toast toast = Toast.makeText(MainActivity.this,R.string.str_error_network,Toast.LENGTH_SHORT);
					// The toast's view is cast to a LinearLayout, and its first child is taken as
					// the TextView so the text can be set to size 25 (scaled pixels by default).
					LinearLayout toastView = (LinearLayout) toast.getView();
					TextView textView = (TextView) toastView.getChildAt(0);
					textView.setTextSize(25);
					toast.show();
		        	break;
				case NetInterface.Net_GetModel:
					recRoot=(JSONObject) msg.obj;
					result=JsonGet.getInt(recRoot, "result");
					// The result number itself is stored as the model string, not treated as a
					// success flag; for example, result 3 saves "3".
					SysApp.getMe().getUserInfo().Model = result+"";
					SysApp.getMe().getConfig().saveData("Model", SysApp.getMe().getUserInfo().Model);
					break;
		        case NetInterface.Net_Submit_Data_Error:
		        	Toast.makeText(MainActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
		        	break;
		        case NetInterface.Net_IO_Error:
		        	Toast.makeText(MainActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
		        	break;
		        case NetInterface.Net_URL_Error:
		        	Toast.makeText(MainActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
		        	break;
		        case NetInterface.Net_Lock_GetList:
		        	recRoot=(JSONObject) msg.obj;
					result=JsonGet.getInt(recRoot, "result");
					if(result<=0)
					{
						String errStr=JsonGet.getUStr(recRoot, "error");
						Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
					}
					else
					{
						try {
							JSONArray recData= recRoot.getJSONArray("infos");
							// Both lock lists are cleared first, so a repeated fetch replaces them
							// rather than appending; if a JSONException hits partway through, the
							// lists keep the entries added before it.
							SysApp.getMe().Lockempty();
							// category 1 is a gate lock, anything else a door lock
							for(int ii=0;ii<recData.length();ii++)
							{
								if(JsonGet.getInt(recData.getJSONObject(ii), "category") == 1) {
									SysApp.getMe().getGetaLocks().add(new LockObj((JSONObject) recData.get(ii)));
									
								} else {
									SysApp.getMe().getDoorLocks().add(new LockObj((JSONObject) recData.get(ii)));
								}
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
		        case NetInterface.Net_Build_GetList:
		        	recRoot=(JSONObject) msg.obj;
					result=JsonGet.getInt(recRoot, "result");
					if(result<=0)
					{
						String errStr=JsonGet.getUStr(recRoot, "error");
						Toast.makeText(MainActivity.this, errStr, Toast.LENGTH_SHORT).show();
					}
					else
					{
						try {
							JSONArray recData= recRoot.getJSONArray("infos");
							// Buildings follow the same clear-then-fill pattern, one BuildObj per
							// entry of infos.
							SysApp.getMe().Buildempty();
							for(int ii=0;ii<recData.length();ii++)
							{
								SysApp.getMe().getBuilds().add(new BuildObj((JSONObject) recData.get(ii)));
								
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
        		}
			}catch( NumberFormatException ne){
				// Number errors in any reply show a data-format message; JSON errors outside the
				// list branches, whose own catches only print, show an analysis message.
				ne.printStackTrace();
				Toast.makeText(MainActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}catch(JSONException e) {
				e.printStackTrace();
				Toast.makeText(MainActivity.this, R.string.str_error_data_analyze, Toast.LENGTH_SHORT).show();
			}
		}
	};

	 
	 /**
	  * Public and static, so there is one flag for all instances; onStart sets it to true.
	  */
	 public static boolean isActive = false;
		@Override
		protected void onStart() {
			super.onStart();
			isActive = true;
		}
		
		private void showNoticeDialog(){  
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	        builder.setTitle(R.string.soft_update_title);  
	        builder.setMessage(R.string.soft_update_info);  
	        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	                dialog.dismiss();  
	                // The update button starts AppUpgradeService with the download URL held in
	                // user info; the later button only closes the dialog.
	                Intent intent = new Intent(MainActivity.this, AppUpgradeService.class);
					intent.putExtra("downloadUrl", SysApp.getMe().getUserInfo().downloadUrl);					
					startService(intent);
	            }  
	        });  
	        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	                dialog.dismiss();  
	            }  
	        });  
	        Dialog noticeDialog = builder.create();  
	        noticeDialog.show();  
	    }  
	 
	 @SuppressLint("NewApi")
	@Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.activity_main);
	        ExitApplication.getInstance().addActivity(this);
	        context=getApplicationContext();
	        // One NetInterface and one UpdateManager share mHandler, so all their replies arrive
	        // in the same switch.
	        mNetObj=new NetInterface(mHandler);
	        updatemanager = new UpdateManager(mHandler,context);
	        // With no stored account or password, the user goes to LoginActivity and this screen
	        // finishes before any view is bound.
	        if(SysApp.getMe().getConfig().getData("Account").equals("") ||
					SysApp.getMe().getConfig().getData("PassWord").equals("")){	
					Intent intent = new Intent(this,LoginActivity.class);
					startActivity(intent);
					this.finish();
	        }else{
	        	// With stored credentials but blank in-memory user info (UID 0 or empty account),
	        	// mLoginRun is posted and runs on the main thread after onCreate returns.
	        	if(SysApp.getMe().getUserInfo().UID == 0 ||
	    					SysApp.getMe().getUserInfo().Account.equals("")){
	    				
	    				mHandler.post(mLoginRun);
	        		}
	            gated_data = (TextView)this.findViewById(R.id.gated_data);
	        	phone_amount = (TextView)this.findViewById(R.id.phone_amount);
	        	domain_name = (TextView)this.findViewById(R.id.plot_name);
	        	plot_address = (TextView)this.findViewById(R.id.plot_address);
	        	gated_data.setText(String.format(getResources().getString(R.string.main_gated_data), SysApp.getMe().getUserInfo().Gate,SysApp.getMe().getUserInfo().DoorNum));
	        	// Model is restored from config, so it is set before any Net_GetModel reply
	        	// arrives.
	        	SysApp.getMe().getUserInfo().Model = SysApp.getMe().getConfig().getData("Model");
	        	Intent it = getIntent();
	        	String login = it.getStringExtra("login");
	        	// When arriving from LoginActivity, the user info is already filled, so the views
	        	// and lists load at once instead of waiting for a login reply.
	        	if(login != null && login.equals("login")) {
	        		domain_name.setText(SysApp.getMe().getUserInfo().Estate);
					plot_address.setText(SysApp.getMe().getUserInfo().Address);
					phone_amount.setText(SysApp.getMe().getUserInfo().PhoneCardNum+"");
	        		getdoorList();
	        		getBuildList();
	        	}
	        	
				new Thread(new Runnable(){
					@Override
					public void run() {
						updatemanager.checkUpdate();
					}

				}).start();
	        }
		}
	  @Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	// Any return from a screen started for a result refreshes the card and gate/door
	    	// counts, whatever the request or result code.
	    	phone_amount.setText(SysApp.getMe().getUserInfo().PhoneCardNum+"");
	    	gated_data.setText(String.format(getResources().getString(R.string.main_gated_data), SysApp.getMe().getUserInfo().Gate,SysApp.getMe().getUserInfo().DoorNum));
	    }
	    
	    private void getdoorList()
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					 Map<String,String> datas = new HashMap<String, String>();
					// The account UID is sent as a string, and the reply is handled under
					// Net_Lock_GetList.
					datas.put("estate_account_id",SysApp.getMe().getUserInfo().UID +"" );
					mNetObj.Common(NetInterface.Net_Lock_GetList, datas);
				}
			}).start();
	    }
	    private void getBuildList()
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					 Map<String,String> datas = new HashMap<String, String>();
					// Buildings are requested by estate id Eid plus the account UID, and the reply
					// is handled under Net_Build_GetList.
					datas.put("estates_id",SysApp.getMe().getUserInfo().Eid +"" );
					datas.put("estate_account_id",SysApp.getMe().getUserInfo().UID +"" );
					mNetObj.Common(NetInterface.Net_Build_GetList, datas);
				}
			}).start();
	    }
		
		public void ButtonClick(View v){
		    	switch(v.getId()){
		    		case R.id.account_data:
		    			startActivity(new Intent(this,Unregistered.class));
		    			break;
		    		case R.id.door_manage:
		    			// The door and key screens are opened with request code 1, so
		    			// onActivityResult refreshes the counts on return; the other screens are
		    			// started without a result.
		    			Intent addDoorIntent = new Intent(this, AdddoorActivity.class);
		    			MainActivity.this.startActivityForResult(addDoorIntent, 1);
		    			break;
		    		case R.id.key_manage:
		    			Intent keyListIntent = new Intent(this, KeylistActivity.class);
		    			MainActivity.this.startActivityForResult(keyListIntent, 1);
		    			break;
		    		case R.id.controller_manage:
		    			startActivity(new Intent(this,AdministratorListActivity.class));
		    			break;
		    		case R.id.buy_door_card:
		    			startActivity(new Intent(this,BuyDoorcardActivity.class));
		    			break;
		    	}
		    }
		
		private List<? extends Map<String, ?>> getMenuData() {
	        // Builds and returns a list of two empty maps.
	        List<HashMap<String, Object>> mHashMaps = new ArrayList<HashMap<String, Object>>();
	        HashMap<String, Object> firstItem = new HashMap<String, Object>();
	        mHashMaps.add(firstItem);
	        HashMap<String, Object> secondItem = new HashMap<String, Object>();
	        mHashMaps.add(secondItem);
	        return mHashMaps;
	    }
		
	    
	@Override
	    protected void onResume()
	    {
	        super.onResume();
	        // Refreshes only the gate/door count text each time the screen resumes.
	        gated_data.setText(String.format(getResources().getString(R.string.main_gated_data), SysApp.getMe().getUserInfo().Gate,SysApp.getMe().getUserInfo().DoorNum));
	    }
	
		 Runnable showActivety = new Runnable(){   
		      
		        @Override  
		        public void run() {       
		            // Starts mStarti and closes this screen, so pressing back does not return
		            // here.
		            startActivity(mStarti);
		            finish();
		        }   
		    }; 
		    
		    
	    // Logs in again with the stored account; falls back to the login screen if no UID is stored
	    Runnable mLoginRun=new Runnable() {
	        @Override
	        public void run() {
	        	// Reads the account and code that LoginActivity's login reply saved in config.
	        	String phone=SysApp.getMe().getConfig().getData("Account");
	        	String vercode=SysApp.getMe().getConfig().getData("PassWord");
	        	try {
	        		// Integer.parseInt throws on a blank or non-numeric value; the catch takes any
	        		// exception, posts showActivety and skips the login.
	        		SysApp.getMe().getUserInfo().UID=Integer.parseInt(SysApp.getMe().getConfig().getData("UID"));
	        	} catch (Exception e){
	        		mStarti = new Intent(MainActivity.this, LoginActivity.class);
					mHandler.post(showActivety);
	        		return;
	        	}
	        	SysApp.getMe().getUserInfo().Account=phone;
	        	SysApp.getMe().getUserInfo().PassWord=vercode;
		    	// The reply is handled in the Net_Accout_Login branch of mHandler.
		    	mNetObj.Login(phone, vercode);
	        }
	    };	    
	    
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Repeats from a held back key are ignored; false is returned for every key.
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& (event.getRepeatCount() == 0)) {
				exitBy2Click();
			}
			return false;
			}

		/**
		 * Static, so one pending-exit flag is shared by all instances of this class, separate from
		 * LoginActivity's flag.
		 */
		private static Boolean isExit = false;

		// Exits only when back is pressed twice within two seconds
		private void exitBy2Click() {
			Timer tExit = null;
			if (isExit == false) {
				isExit = true;
				Toast.makeText(this, "再按一下退出应用", Toast.LENGTH_SHORT).show();
				tExit = new Timer();
				// Clears the flag after 2000 ms on the Timer's own thread; a second press before
				// then calls ExitApplication.exit.
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 2000);

			} else {
				ExitApplication.getInstance().exit();
			}
		}

}
