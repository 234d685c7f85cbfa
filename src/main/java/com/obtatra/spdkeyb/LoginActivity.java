/*
 * Runs a phone-number login screen where the user first requests a verification code and then
 * submits phone and code. Each button click validates the input, disables the button and starts a
 * worker thread that calls NetInterface with mHandler. Because mHandler is created on the main
 * thread, it handles each reply code there: it dismisses the progress dialog, re-enables the
 * controls and branches on msg.what. A successful code request starts a 90-step countdown on the
 * code button. A successful login saves the user info through SysApp's config and opens
 * MainActivity with a "login" extra, closing this screen.
 */
package com.obtatra.spdkeyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obtatra.spdkeyb.tools.ExitApplication;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.Validate;
import com.obtatra.spdkeyb.view.CustomProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText mPhoneView;
	private EditText mVerCodeView;
	private Button mVerCodeBnt;
	private Button Submitbutton;
	/**
	 * Seconds left in the resend countdown; mHandler only re-enables the code button while this is
	 * 0 or less.
	 */
	private int iStep=0;
	private CustomProgressDialog progressDialog;
	/**
	 * Target of showActivety; the login reply sets it before posting showActivety.
	 */
	private Intent mStarti;

	// Counts down once per second until the verification code can be requested again
	private Runnable mRefreshVerCode=new Runnable(){
		 @Override
		    public void run() {
			 	// Shows the count before decrementing it, so starting at 90 the button reads 90,
			 	// 89, … 1, one step per second; after showing 1, iStep becomes 0 and the normal
			 	// label returns.
			 	mVerCodeBnt.setText(String.format(getResources().getString(R.string.login_reget_vercode), iStep));
	            iStep--;
	            if (iStep > 0) {
	            	mHandler.postDelayed(this, 1000);
	            } else {
	            	mVerCodeBnt.setEnabled(true);
	            	mVerCodeBnt.setText(R.string.login_get_vercode);
	            }
		 }
	};
	
	/**
	 * Finishing after the start removes this screen, so pressing back in MainActivity does not
	 * return here.
	 */
	private Runnable showActivety = new Runnable(){
        @Override
        public void run() {
        	startActivity(mStarti);
        	LoginActivity.this.finish();
        }
    };
    
	private Handler mHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			JSONObject recRoot=null;
			int result;
			
			// Every reply, success or error, first closes the dialog and re-enables the buttons,
			// but the code button stays disabled while a countdown runs (iStep > 0).
			if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
			
			mVerCodeBnt.setEnabled(iStep <= 0);
			Submitbutton.setEnabled(true);
			
			switch(msg.what)
            {
				case NetInterface.Net_Accout_GetVerCode:
					try
					{
						recRoot=(JSONObject) msg.obj;
						result=JsonGet.getInt(recRoot, "result");
						if(result>0)
						{
							// Success undoes the re-enable done above and starts the countdown at
							// 90, about 90 seconds before another code can be requested.
							mVerCodeBnt.setEnabled(false);
							iStep=90;
							mHandler.post(mRefreshVerCode);
						}
						else
						{
							mVerCodeBnt.setEnabled(true);
							// On failure, the reply's error field is shown as text read through
							// JsonGet.getUStr.
							String errStr=JsonGet.getUStr(recRoot, "error");
							Toast.makeText(LoginActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
					}
					catch(NumberFormatException  ne)
			        {
						// A NumberFormatException while reading the reply shows a generic
						// data-format message instead.
						mVerCodeBnt.setEnabled(true);
			        	Toast.makeText(LoginActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			        }
					break;
				case NetInterface.Net_Accout_Login:
					try
					{
						recRoot=(JSONObject) msg.obj;
						result=JsonGet.getInt(recRoot, "result");
						
						if(result>0)
						{
							// Fills the shared user info from the reply, then saves UID, account,
							// code and the serialized info; MainActivity reads Account, PassWord
							// and UID from config on later starts.
							SysApp.getMe().getUserInfo().setInfo(recRoot);
							SysApp.getMe().getConfig().saveData("UID", SysApp.getMe().getUserInfo().UID);
							SysApp.getMe().getConfig().saveData("Account", SysApp.getMe().getUserInfo().Account);
							SysApp.getMe().getConfig().saveData("PassWord", SysApp.getMe().getUserInfo().PassWord);
							String htuUserInfo=SysApp.getMe().getUserInfo().getInfoStr();
							SysApp.getMe().getConfig().saveData("Info", htuUserInfo);
							int gatecount = SysApp.getMe().getUserInfo().Gate+SysApp.getMe().getUserInfo().DoorNum;
							if(gatecount == 0){
								mStarti = new Intent(LoginActivity.this, MainActivity.class);
								// The "login" extra makes MainActivity fill its views and fetch
								// its lists at once, since the user info is already loaded.
								mStarti.putExtra("login", "login");
							} else {
								mStarti = new Intent(LoginActivity.this, MainActivity.class);
								mStarti.putExtra("login", "login");
							}
				        	mHandler.post(showActivety);
						}
						else
						{
							String errStr=JsonGet.getUStr(recRoot, "error");
							Toast.makeText(LoginActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
					}
					catch(NumberFormatException  ne)
					{
						Toast.makeText(LoginActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
					}
					break;
				// Transport failures only show a toast; the controls were already re-enabled
				// above.
				case NetInterface.Net_Exception_Error:
					Toast.makeText(LoginActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
		        	break;
		        case NetInterface.Net_Submit_Data_Error:
		        	Toast.makeText(LoginActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
		        	break;
		        case NetInterface.Net_IO_Error:
		        	Toast.makeText(LoginActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
		        	break;
		        case NetInterface.Net_URL_Error:
		        	Toast.makeText(LoginActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
		        	break;
		        default:
		        	break;
            }
		}
	};
	
	Runnable mGetVerCode=new Runnable() {
        @Override
        public void run() {
        	// Runs on a worker thread; the reply is handled by mHandler under
        	// Net_Accout_GetVerCode.
        	String phone=mPhoneView.getText().toString();
        	NetInterface net=new NetInterface(mHandler);
	    	net.GetVerCode(NetInterface.Net_Accout_GetVerCode, phone);
        }
    };
    
    Runnable mLoginRun=new Runnable() {
        @Override
        public void run() {
        	String phone=mPhoneView.getText().toString();
        	String vercode=mVerCodeView.getText().toString();
        	// Phone and code go into the shared user info before the request, and a successful
        	// reply saves them as Account and PassWord.
        	SysApp.getMe().getUserInfo().Account=phone;
        	SysApp.getMe().getUserInfo().PassWord=vercode;
	    	NetInterface net=new NetInterface(mHandler);
	    	net.Login(phone, vercode);
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		
		// Registered so that ExitApplication.exit can close it together with the other registered
		// activities.
		ExitApplication.getInstance().addActivity(this);
		
		mPhoneView=(EditText)this.findViewById(R.id.PhoneeditText);
		mVerCodeView=(EditText)this.findViewById(R.id.VerCodeeditText);
		
		mVerCodeBnt=(Button)this.findViewById(R.id.VerCodebutton);
		Submitbutton=(Button)this.findViewById(R.id.Submitbutton);
		
		// One dialog is reused for every login attempt, and mHandler dismisses it on any reply.
		progressDialog = CustomProgressDialog.createDialog(LoginActivity.this);
	}
	
	 public void ButtonClick(View v){
	    	switch(v.getId()){
	    		case R.id.VerCodebutton:
	    			
	    			if(Validate.isMobileNO(mPhoneView.getText().toString()))
	    			{
	    				// Stays disabled until a reply arrives, which blocks repeated requests;
	    				// mHandler decides whether to re-enable it.
	    				mVerCodeBnt.setEnabled(false);
	    				new Thread(mGetVerCode).start();
	    			}
	    			else
	    			{
	    				Toast.makeText(this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
	    			}
	    			break;
	    		case R.id.Submitbutton:
	    			if(Validate.isMobileNO(mPhoneView.getText().toString()))
	    			{
	    				// Codes shorter than 4 characters are rejected locally and no request is
	    				// sent.
	    				if(mVerCodeView.getText().toString().length()<4)
	    				{
	    					Toast.makeText(this, R.string.str_error_vercode, Toast.LENGTH_SHORT).show();
	    				}
	    				else
	    				{
	    					// Submit stays disabled and the dialog stays shown until mHandler
	    					// handles a reply.
	    					Submitbutton.setEnabled(false);
	    					progressDialog.setMessage(getResources().getString(R.string.str_login_sys));
	    					progressDialog.show();
	    					new Thread(mLoginRun).start();
	    				}
	    			}
	    			else
	    			{
	    				Toast.makeText(this, R.string.str_error_phone, Toast.LENGTH_SHORT).show();
	    			}
	    			break;
	    	}
	    }
	 
	 /**
	  * Static, so one pending-exit flag is shared by every instance of this activity.
	  */
	 private static Boolean isExit = false;  
	 
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Repeats from a held back key are ignored, so holding the key does not count as a
	        // second press.
	        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
	            exitBy2Click();
	        }
    // Returns false for every key, reporting the event as not handled here.
    return false;
	    }
	    
	  // Exits only when back is pressed twice within two seconds
	  private void exitBy2Click() {  
		    Timer tExit = null;  
		    if (isExit == false) {  
		        isExit = true;
		        Toast.makeText(this, "再按一下退出应用", Toast.LENGTH_SHORT).show();  
		        tExit = new Timer();  
		        // A one-shot Timer clears the flag after 2000 ms on its own thread; a second press
		        // before then takes the exit branch.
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
