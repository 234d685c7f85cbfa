/*
 * Screen for adding an administrator: the user types a name and mobile number, or picks them from
 * contacts, and Submit sends them to the server. The submit runnable is posted to mHandler and
 * calls NetInterface.Common with Net_Lock_AddAdmin, and handleMessage switches on the same
 * NetInterface codes for network errors and the add reply. On success the new entry is appended to
 * AdministratorListActivity's static AdminList and the screen finishes with result 1, which the
 * list screen uses to redraw. Submit stays disabled and a progress dialog shows until a handler
 * message arrives.
 */
package com.obtatra.spdkeyb.administrator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.tools.ComUtils;
import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.Validate;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class AddAdministratorActivity extends Activity {
	private Context context;
	private NetInterface mNetObj;
	private EditText namestr;
	private EditText phone_number;
	private int build_id;
	private Button Submitbutton;
	private CustomProgressDialog  progressDialog;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addadministrator);
		ExitApplication.getInstance().addActivity(this);
		TextView layout_name=(TextView)findViewById(R.id.layout_name);
		layout_name.setText(this.getResources().getString(R.string.user_controlstr));
		LinearLayout refresh_bt=(LinearLayout)findViewById(R.id.refresh_bt);
		refresh_bt.setVisibility(View.INVISIBLE);
		namestr=(EditText)findViewById(R.id.namestr);
		phone_number=(EditText)findViewById(R.id.phone_number);
		Submitbutton=(Button)findViewById(R.id.Submitbutton);
		context=getApplicationContext();
		// NetInterface is built around mHandler; handleMessage below switches on NetInterface's
		// reply codes and reads the reply JSON from msg.obj.
		mNetObj=new NetInterface(mHandler);
		progressDialog=CustomProgressDialog.createDialog(this);
	}
	
	public void ButtonClick(View v) {
		Intent i=null;
		switch (v.getId()) 
		{
		case R.id.return_bt:
			finish();
			break;
		case R.id.getlinkman:
			// Opens the system contact picker with request code 0; the chosen contact is read in
			// onActivityResult.
			i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(i, 0);
			break;

		case R.id.Submitbutton:
			{
				String phonestr = phone_number.getText().toString();
				// Submits only when the name is non-empty and Validate.isMobileNO accepts the
				// number; otherwise it shows a data error toast and sends nothing.
				if(namestr.getText().toString().equals("")||!Validate.isMobileNO(phonestr))
				{
					Toast.makeText(this, R.string.str_error_data,Toast.LENGTH_SHORT).show();
				}
				else {
					mHandler.post(maddAdmin);
					// Disabling Submit blocks a second request while one is pending; the handler
					// enables it again on any message, success or error.
					Submitbutton.setEnabled(false);
					progressDialog.setMessage(getResources().getString(R.string.str_submit_data));
					progressDialog.show();
				}
			}
			break;
		}
	}
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        ContentResolver contentResolver = getContentResolver(); 
	        String username = "";
	        // A cancelled pick returns here before the result data is read.
	        if(resultCode != RESULT_OK) return;
	        	Uri contactData = data.getData(); 
	        	Cursor cursor =managedQuery(contactData, null, null, null, null);
	            cursor.moveToFirst();
	            // Takes the display name and the _ID from the first row of the picked contact; the
	            // _ID selects that contact's phone rows below.
	            username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            String contactId =cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

	            Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                    null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
	            // Each phone row overwrites both fields, so for a contact with several numbers the
	            // last row read is the one shown.
	            while (phone.moveToNext()) { 
	            	String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	            	@SuppressWarnings("unused")
					int index = usernumber.indexOf("+86");
	            	// strip the country prefix
	            	if(0 == usernumber.indexOf("+86"))
		        	  {
	            		usernumber = usernumber.substring(3, usernumber.length()); 
		        	  }
	            	// The two checks run one after the other, so "+86123" becomes "123" at the
	            	// first and "0086123" becomes "123" at the second.
	            	if(0 == usernumber.indexOf("0086"))
		        	  {
	            		usernumber = usernumber.substring(4, usernumber.length()); 
		        	  }
	            	
	            	phone_number.setText(usernumber);
	            	namestr.setText(username);
	            }
	            phone.close();
	    }
	Handler mHandler= new Handler()
			{
	        	@Override
	            public void handleMessage(Message msg) 
	        	{
	        		try
	        		{	
	        			// Runs first for every message, including errors, so the user can retry
	        			// and the dialog never stays up after a reply.
	        			Submitbutton.setEnabled(true);
	            		if(progressDialog.isShowing())
	            		{
	            			progressDialog.dismiss();
	            		}
	                	switch (msg.what) 
	                	{
	                	case NetInterface.Net_Exception_Error:
		                		Toast.makeText(AddAdministratorActivity.this, R.string.str_error_network,Toast.LENGTH_SHORT).show();
		                	break;
	                	case NetInterface.Net_Submit_Data_Error:
		                		Toast.makeText(AddAdministratorActivity.this, R.string.str_error_net_submit,Toast.LENGTH_SHORT).show();
		                	break;
	                	case NetInterface.Net_IO_Error:
		                		Toast.makeText(AddAdministratorActivity.this, R.string.str_error_net_io,Toast.LENGTH_SHORT).show();
		                	break;
	                	case NetInterface.Net_URL_Error:
		                		Toast.makeText(AddAdministratorActivity.this, R.string.str_error_net_url,Toast.LENGTH_SHORT).show();
		                	break;
						case NetInterface.Net_Lock_AddAdmin: // reply to the create-admin request
	        			{				
	        				JSONObject recRoot = (JSONObject)msg.obj;
	        				int result = JsonGet.getInt(recRoot,"result");
	        				// A result of zero or less means the server refused; its error text is
	        				// shown and the screen stays open.
	        				if (result<=0) {
	        					String errStr = JsonGet.getUStr(recRoot, "error");
	        					Toast.makeText(AddAdministratorActivity.this, errStr, Toast.LENGTH_SHORT).show();
	        					break;
							}
	        				long time = System.currentTimeMillis();
	        				JSONObject add_admin=new JSONObject();
	        				// createtime is built locally from the current milliseconds through
	        				// ComUtils.strToDate, not read from the reply; only estate_account_id
	        				// comes from the reply.
	        				Date createTime=ComUtils.strToDate(String.valueOf(time),false);
	        				try {
								add_admin.put("createtime",createTime);
								add_admin.put("estate_account_id",JsonGet.getInt(recRoot,"estate_account_id"));
								add_admin.put("name",namestr.getText().toString());
								add_admin.put("phone",phone_number.getText().toString());
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
	        				// Appending to the list screen's static array and returning result 1
	        				// lets AdministratorListActivity show the new row with
	        				// notifyDataSetChanged alone, without asking the server again.
	        				AdministratorListActivity.AdminList.put(add_admin);
	        				setResult(1, new Intent());
	        				finish();
	        			
	        			}
	        			break;
		      	 }
	        		}
	        		catch(NumberFormatException e)
	        		{
	        			// A NumberFormatException raised anywhere in the handling above shows a
	        			// data format error instead of leaving the handler.
	        			e.printStackTrace();
	        			Toast.makeText(AddAdministratorActivity.this, R.string.str_error_data_format,Toast.LENGTH_SHORT).show();	
	        		}
	           }          			
			};

	Runnable maddAdmin = new Runnable() 
	{
        public void run() {
        	String name = namestr.getText().toString();
        	String phone = phone_number.getText().toString();
        	Map<String,String> datas = new HashMap<String, String>();
        	// The logged-in user's account id from SysApp is sent with the new admin's name and
        	// phone; the sex field is always the same fixed value.
        	datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
        	datas.put("name", String.valueOf(name));
        	datas.put("phone", String.valueOf(phone));
        	datas.put("sex", "男");
        	mNetObj.Common(NetInterface.Net_Lock_AddAdmin, datas);
	   		
        }
	};
	/**
	 * Returns true when dest occurs anywhere in src: ("+86123", "+86") gives true and ("123",
	 * "+86") gives false.
	 */
	public static boolean indexOfString(String src,String dest){
		if(src.indexOf(dest) == -1)
		  {
			return false;
		  }
		 else {
			 return true;
		}
		
	}
}
