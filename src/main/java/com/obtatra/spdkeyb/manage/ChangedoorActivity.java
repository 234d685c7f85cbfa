/*
 * Sends a command to a lock as sound. It builds a code string from the action and key extras plus
 * a timestamp, plays it through SndApiHelper, and reacts to onMicResult. The action picks the
 * title text and the follow-up step. For "u" and "a", a first result of 1 posts mSubmitdeploy to
 * the server and then plays a second "t" code built from the first 7 key characters; isverify
 * marks this second stage. For "v", a positive result other than 1 is reported to the server as
 * success. Music volume is raised to 80% of maximum and restored on Back or in onStop. Server
 * replies arrive on mHandler through NetInterface.
 */
package com.obtatra.spdkeyb.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.key18.sndapi.SndApiHelper;
import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.tools.Encrypt;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangedoorActivity extends Activity {
	private String wtmpStr = "";
	private int currentVolume;
	/**
	 * Intent extras read in onCreate. key_string is cut to 7 characters once the follow-up time
	 * code is played.
	 */
	private String key_string = "", action = "", DoorName = "";
	private TextView hint_string,gallery_one_str,gallery_two_str;
	private ImageView rotatingImage;
	private LinearLayout alter_hz;
	/**
	 * isverify becomes true after the follow-up time code has been played. istransition records
	 * which frequency label the toggle shows.
	 */
	private boolean isverify = false,istransition = false;
	private int lock_id;
	private AudioManager mAudioManager;
	private NetInterface mNetObj;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changedoor);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mNetObj = new NetInterface(mHandler);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC); 
		// The cast truncates, so a maximum of 15 gives 12. The earlier level stays in
		// currentVolume so it can be restored later.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(maxVolume * 0.8),0); 
		context = getApplicationContext();
		operatingAnim = AnimationUtils.loadAnimation(this, R.drawable.rotate);  
		operatingAnim.setInterpolator(lin);
		hint_string = (TextView) findViewById(R.id.hint_string);
		rotatingImage = (ImageView) findViewById(R.id.imageView1);
		rotatingImage.startAnimation(operatingAnim);
		gallery_one_str= (TextView) findViewById(R.id.gallery_one_str);
		gallery_two_str= (TextView) findViewById(R.id.gallery_two_str);
		alter_hz = (LinearLayout) findViewById(R.id.alter_hz);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		LinearLayout ref_bt = (LinearLayout) findViewById(R.id.refresh_bt);
		ref_bt.setVisibility(View.INVISIBLE);
		// A stored "0", "2" or empty value selects frequency 0, and "1" selects frequency 1. For
		// "0" and "1" the toggle is hidden, so only "2" or an unset value lets the user switch.
		// Any other value leaves frequency as it was.
		String frequen = SysApp.getMe().getConfig().getData("frequency");
		if (frequen.equals("2") || frequen.equals("")|| frequen.equals("0")) {
			SysApp.getMe().getUserInfo().frequency = 0;
			if (frequen.equals("0")) {
				alter_hz.setVisibility(View.GONE);
			}
		}
		if (frequen.equals("1")) {
			SysApp.getMe().getUserInfo().frequency = 1;
			alter_hz.setVisibility(View.GONE);
		}
		Intent intent = getIntent();
		action = intent.getStringExtra("action");
		key_string = intent.getStringExtra("key");
		DoorName = intent.getStringExtra("DoorName");
		lock_id = intent.getIntExtra("lock_id", 0);
		// The code is the action, then the key, then get4BTimeStamp's output. For "t", only the
		// first 7 key characters are used, with get7BTimeStamp, so the key needs at least 7
		// characters.
		wtmpStr = action + key_string + Encrypt.get4BTimeStamp();
		if (action.equals("t")) {
			wtmpStr = action + key_string.substring(0, 7) + Encrypt.get7BTimeStamp();
		}
		try {
			// The helper is created by a field initialiser, so on first creation it is not null.
			// Exceptions from starting or playing are reported with the permission message.
			if (mSndApiHelper != null) {
				mSndApiHelper.start();
				mSndApiHelper.clearCodes();
				mSndApiHelper.playCode(wtmpStr);
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.permission_not_open, 2000).show();
		}
		if (action.equals("u")) {
			layout_name.setText(String.format(getResources().getString(R.string.deploying_str),DoorName));
			hint_string.setText(String.format(getResources().getString(R.string.deploying_str),DoorName));
		}else if (action.equals("v")) {
			layout_name.setText(String.format(getResources().getString(R.string.reseting_str),DoorName));
			hint_string.setText(String.format(getResources().getString(R.string.reseting_str),DoorName));
		}else if (action.equals("a")) {
			layout_name.setText(String.format(getResources().getString(R.string.open_door),DoorName));
			hint_string.setText(String.format(getResources().getString(R.string.open_door),DoorName));
		}else if (action.equals("t")) {
			layout_name.setText(String.format(getResources().getString(R.string.sync_time),DoorName));
			hint_string.setText(String.format(getResources().getString(R.string.sync_time),DoorName));
		}
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		// Switches the frequency in the user info and swaps which label is visible. The choice is
		// written to config only when a positive mic result arrives.
		case R.id.alter_hz:
			if (!istransition) {
				gallery_one_str.setVisibility(View.GONE);
				gallery_two_str.setVisibility(View.VISIBLE);
				istransition = true;
				SysApp.getMe().getUserInfo().frequency = 1;
			} else {
				gallery_one_str.setVisibility(View.VISIBLE);
				gallery_two_str.setVisibility(View.GONE);
				istransition = false;
				SysApp.getMe().getUserInfo().frequency = 0;
			}
			break;
		case R.id.return_bt:
			try {
				if (mSndApiHelper != null) {
					mSndApiHelper.stop();
					mSndApiHelper = null;
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.permission_not_open, 2000).show();
			}
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Callback target for the sound exchange. Results of zero or less are ignored, and any
	 * positive result first saves the current frequency.
	 */
	SndApiHelper mSndApiHelper = new SndApiHelper() {
		
		@Override
		protected void onMicResult(int res) {
		if (res>0) {
			SysApp.getMe().getConfig().saveData("frequency", SysApp.getMe().getUserInfo().frequency);
			if (res == 1) {
				// A result of 1 in the second stage closes the screen. The success toast appears
				// only for "u".
				if (isverify) {
					if (action.equals("u")) {
						Toast.makeText(ChangedoorActivity.this, R.string.successful_configuration, Toast.LENGTH_SHORT).show();
					}
					finish();
				}else if (action.equals("u") || action.equals("a")) {
					// The server report is queued on mHandler. The key is then cut to 7
					// characters, so the second code has the same form as the "t" code built in
					// onCreate.
					mHandler.post(mSubmitdeploy);
					key_string = key_string.substring(0, 7);
					try {
						if (mSndApiHelper != null) {
							mSndApiHelper.start();
							mSndApiHelper.clearCodes();
							mSndApiHelper.playCode("t"+key_string+Encrypt.get7BTimeStamp());
						}
					} catch (Exception e) {
						Toast.makeText(ChangedoorActivity.this, R.string.permission_not_open, 2000).show();
					}
					// Set after the follow-up code is played, so the next result of 1 closes the
					// screen.
					isverify = true;
					hint_string.setText(String.format(getResources().getString(R.string.set_time),DoorName));
					}else {
						finish();
					}
			}else {
				// A later failure still closes the screen; for reset "v", which has no time sync
				// step, it is reported and shown as success.
				if (isverify || action.equals("v")) {
					if (action.equals("v")) {
						mHandler.post(mSubmitdeploy);
						Toast.makeText(ChangedoorActivity.this, R.string.Reset_success, Toast.LENGTH_SHORT).show();
					}
					finish();
				}else{
					// A failure before the second stage keeps the screen open and shows the key
					// error.
					Toast.makeText(ChangedoorActivity.this, R.string.key_mistake, Toast.LENGTH_SHORT).show();
					}
			}
		}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
			try {
				// Resumes only if onPause or a return path has not already dropped the helper.
				if (mSndApiHelper != null) {
				mSndApiHelper.resume();
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.permission_not_open, 2000).show();
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses, stops and drops the helper, then finishes. Leaving the screen in any way
		// therefore ends the exchange, and later null checks skip every helper call.
		try {
			if (mSndApiHelper != null) {
				mSndApiHelper.pause();
				mSndApiHelper.stop();					
				mSndApiHelper = null;
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.permission_not_open, 2000).show();
			}
		finish();
	}
	@Override
	protected void onStop(){
		// Restores the music volume saved in onCreate.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,0); 
		super.onStop();
	}
	@Override		
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		// On the first Back press, restores the volume and stops the helper before closing.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,0);
			try {
				if (mSndApiHelper != null) {
					mSndApiHelper.stop();					
					mSndApiHelper = null;
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.permission_not_open, 2000).show();
			}
			finish();
		}
		return false; 
		}   
	/**
	 * Turns NetInterface message codes into toasts. For Door_deploy_win, a result of 0 or less
	 * shows the server's "error" text, and a positive result shows nothing.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(ChangedoorActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(ChangedoorActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(ChangedoorActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Exception_Error:
					Toast.makeText(ChangedoorActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Door_deploy_win:
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					if (result <= 0) {
						String errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(ChangedoorActivity.this, errStr, Toast.LENGTH_SHORT).show();
						}
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(ChangedoorActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		}
	};
	Runnable mSubmitdeploy = new Runnable() {
		@Override
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("estate_account_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
			datas.put("lock__id", String.valueOf(lock_id));
			mNetObj.Common(NetInterface.Door_deploy_win, datas);
		}
	};
	/**
	 * Loaded in onCreate and given the linear interpolator below, so the image spins at a constant
	 * speed for as long as the screen is open.
	 */
	private Animation operatingAnim;
	private LinearInterpolator lin = new LinearInterpolator();
	}
