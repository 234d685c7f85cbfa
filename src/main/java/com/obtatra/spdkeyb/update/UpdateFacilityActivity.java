/*
 * Runs one session with a door gateway over a local socket server, either uploading a new app
 * image to it or syncing its card list. onCreate reads the action and key from the intent; for
 * "cade" it first fetches the card numbers (request 609, answered on mHandler) and only then calls
 * Start_Hotspot, otherwise it calls Start_Hotspot at once. Start_Hotspot opens a fresh
 * UpdateThread server and plays the key as sound, and socket events come back on msocketHandler,
 * which opens the exchange and hands each reply to SocketMsg to choose the next command. Success,
 * a gateway needing no update, a key error or a failed send ends the activity, and onStop releases
 * the sound helpers, the volume and the server.
 */
package com.obtatra.spdkeyb.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.galravex.soundapi.SoundHelper;
import com.obtatra.spdkeyb.R;
import com.obtatra.spdkeyb.SysApp;
import com.obtatra.spdkeyb.tools.Encrypt;
import com.obtatra.spdkeyb.tools.JsonGet;
import com.obtatra.spdkeyb.tools.NetInterface;
import com.obtatra.spdkeyb.tools.ShowError;
import com.obtatra.spdkeyb.tools.Validate;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateFacilityActivity extends Activity {
	/**
	 * Captured before onCreate forces the music stream to 80%, and written back by restoreVolume
	 * in onStop.
	 */
	private int currentVolume;//系统当前音量大小
	private AudioManager mAudioManager;
	private Context context;
	private Animation operatingAnim;// 旋转动画
	private LinearInterpolator lin = new LinearInterpolator();
	// 各个布局或者按钮
	private TextView hint_string, gallery_one_str, gallery_two_str;
	private ImageView rotatingImage;
	// 其他的一些杂变量
	private int lastSocketID = 0;
	private int lock_id = 0;
	private int build_id = 0;
	/**
	 * "cade" selects card-list sync; any other value selects the gateway app update. It is
	 * dereferenced without a null check, so the intent must carry it.
	 */
	private String action;// 操作指令
	/**
	 * Carried into the sound payload after an "s" prefix.
	 */
	private String key;
	private ConnectivityManager mCM;
	private WifiManager mWifiManager;
	private WifiConfiguration mWifiCon_old;
	private WifiConfiguration apConfig;
	private NetInterface mNetObj;
	/**
	 * Current socket server. It is replaced on each Start_Hotspot and set to null after every
	 * CloseSocket, so null means no open session.
	 */
	private UpdateThread mUpdateApp;
	/**
	 * Newline-joined "wuli" values from reply 609, or "0" when the list is empty; its MD5 and
	 * length are announced first, then it is sent as-is.
	 */
	private String cards;// 所有的卡号列表
	private String sendStr;// 发送的钥匙口令
	/**
	 * Socket on which the gateway reported an older version, kept so message 40001 can resume the
	 * upload there.
	 */
	private int mSocketID = 0;

	/**
	 * True while the second mode (gallery_two_str) is shown; mirrored into user info frequency as
	 * 1, else 0.
	 */
	private boolean istransition = false;

	/**
	 * 处理Socket消息事件
	 */
	private Handler msocketHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Events that arrive after the server was closed and cleared are ignored.
			if (mUpdateApp != null) {
				switch (msg.what) {
				case UpdateThread.UPDATE_RECEMSG:
					SocketMsg((UpdateThread.SocketMsg) msg.obj);
					break;
				case UpdateThread.UPDATE_SOCKET_CLOSE:
					UpdateThread.SocketMsg closeMsg = (UpdateThread.SocketMsg) msg.obj;
					mUpdateApp.RemoveRecSocket(closeMsg.SocketID);
					break;
				case UpdateThread.UPDATE_SOCKET_ERROE:
					UpdateThread.SocketMsg errorMsg = (UpdateThread.SocketMsg) msg.obj;
					mUpdateApp.RemoveRecSocket(errorMsg.SocketID);
					break;
				// The first command depends on action: card sync announces the MD5 and character
				// length of cards, e.g. "A1\nB2" gives length 5; an update asks for the gateway
				// version.
				case UpdateThread.UPDATE_SOCKET_SUCCEED:
					UpdateThread.SocketMsg connectMsg = (UpdateThread.SocketMsg) msg.obj;
					lastSocketID = connectMsg.SocketID;
					if (mUpdateApp != null) {
						if (action.equals("cade")) {
							String MD5 = Encrypt.getMD5(cards);
							send_data(lastSocketID, "send upbacklist hash:"+ MD5 + ";length:" + cards.length() + ";");
						} else {
							send_data(lastSocketID, "send getver;");
						}
					}
					break;
				// A failed write ends the activity, and onStop then closes the server.
				case UpdateThread.UPDATE_SENDMSG_FAILURE:
					finish();
					break;
				}
			}
		};
	};

	/**
	 * Stops the tone only while it is playing; an exception from the sound layer is shown as the
	 * permission message instead of being rethrown.
	 */
	private void pause() {
		try {
			if (mSoundHelper.isWork()) {
				mSoundHelper.Stop();
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.permission_not_open, Toast.LENGTH_SHORT).show();
		}

	}

	SoundHelper mSoundHelper = new SoundHelper();
	
	/**
	 * Only codes 254 and 253 act, each showing its key error and finishing; other positive codes,
	 * zero and negative codes change nothing.
	 */
	SndApiHelper mSndApiHelper = new SndApiHelper() {
		@Override
		protected void onMicResult(int Code) {
			if (Code > 0) {
				if (Code==254) {
					Toast.makeText(UpdateFacilityActivity.this,R.string.key_mistake,2000).show();
					finish();
				}else if (Code==253) {
					Toast.makeText(UpdateFacilityActivity.this,R.string.key_time_mistake,2000).show();
					finish();
				}else {
					if (action.equals("cade")) {
					}
				}
			}
		}
	};
	/**
	 * Receives NetInterface replies, the SoundHelper result and message 40001, on the thread that
	 * created the activity.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// Update_data hands this handler to UpdateFacility when the image file is missing;
				// 40001 re-runs Update_data on the saved socket, which announces the upload once
				// the file exists.
				case 40001:
					Update_data(mSocketID);
					break;
				case NetInterface.Net_Exception_Error:
					Toast.makeText(UpdateFacilityActivity.this,R.string.str_error_network, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(UpdateFacilityActivity.this,R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(UpdateFacilityActivity.this,R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(UpdateFacilityActivity.this,R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				// Reply to get_card_number. A positive result builds cards and only then starts
				// the hotspot, so sync never begins with cards unset, e.g. infos
				// [{wuli:"A1"},{wuli:"B2"}] gives "A1\nB2". A non-positive result goes to
				// ShowError.
				case 609:
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					if (result > 0) {
						try {
							JSONArray recData = recRoot.getJSONArray("infos");
							if (recData.length() == 0) {
								cards = "0";
							} else {
								for (int i = 0; i < recData.length(); i++) {
									if (i == 0) {
										cards = recData.getJSONObject(i).getString("wuli");
									} else {
										cards = cards + "\n"+ recData.getJSONObject(i).getString("wuli");
									}
								}
							}
							Start_Hotspot();
						} catch (Exception e) {
							Toast.makeText(UpdateFacilityActivity.this,R.string.str_error_net_getdata, Toast.LENGTH_SHORT).show();
						}

					} else {
						ShowError.error(UpdateFacilityActivity.this, result);
					}
					break;
				// Results 0 to 3 mean mismatch, success, wrong password and low power, and each
				// stops playback; other values do nothing.
				case SoundHelper.SOUND_CALL_BACK:

					int resultInt = (Integer) msg.obj;
					if (resultInt == 0) {
						Toast.makeText(UpdateFacilityActivity.this, R.string.password_mismatch_str, Toast.LENGTH_SHORT).show();
						pause();
					} else if (resultInt == 1) {
						pause();
						Toast.makeText(UpdateFacilityActivity.this, R.string.succeed_str, Toast.LENGTH_SHORT).show();
					} else if (resultInt == 2) {
						pause();
						Toast.makeText(UpdateFacilityActivity.this, R.string.password_mistake_str, Toast.LENGTH_SHORT).show();
					} else if (resultInt == 3) {
						pause();
						Toast.makeText(UpdateFacilityActivity.this, R.string.low_power_str, Toast.LENGTH_SHORT).show();
					}

				default:
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Toast.makeText(UpdateFacilityActivity.this,R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changedoor);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mNetObj = new NetInterface(mHandler);

		mAudioManager =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Raised to 80% of maximum with truncation, e.g. a maximum of 15 gives 12.
		int streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(streamMaxVolume*0.8), 0);

		context = this.getApplicationContext();
		operatingAnim = AnimationUtils.loadAnimation(this,R.drawable.rotate);
		operatingAnim.setInterpolator(lin);// 匀速

		hint_string = (TextView) findViewById(R.id.hint_string);

		rotatingImage = (ImageView) findViewById(R.id.imageView1);
		rotatingImage.startAnimation(operatingAnim);

		gallery_one_str = (TextView) findViewById(R.id.gallery_one_str);
		gallery_two_str = (TextView) findViewById(R.id.gallery_two_str);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);

		LinearLayout top_right_corner = (LinearLayout) findViewById(R.id.top_right_corner);
		top_right_corner.setVisibility(LinearLayout.INVISIBLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		// build_id and lock_id default to 0 when absent; lock_id goes into the card request.
		this.build_id = intent.getIntExtra("build_id", 0);
		this.lock_id = intent.getIntExtra("lock_id", 0);
		this.action = intent.getStringExtra("action");
		this.key = intent.getStringExtra("key");
		String DoorName = intent.getStringExtra("DoorName");
		if (action.equals("cade")) {
			layout_name.setText(String.format(getResources().getString(R.string.sync_cade_string_name), DoorName));
			hint_string.setText(String.format(getResources().getString(R.string.sync_cade_string_name), DoorName));
			// Posted so the card request runs after onCreate returns; the server starts only after
			// its reply.
			mHandler.post(get_card_number);
		} else {
			layout_name.setText(String.format(getResources().getString(R.string.update_door_name), DoorName));
			hint_string.setText(String.format(getResources().getString(R.string.update_door_name), DoorName));
			Start_Hotspot();// 冲刷网关直接就开始AP 不需要等待wifi
		}

		// 判断传递方式
		String frequen = SysApp.getMe().getConfig().getData("frequency");
		if (frequen.equals("2") || frequen.equals("")|| frequen.equals("0")) {
			SysApp.getMe().getUserInfo().frequency=0;
			istransition = false;
		}
		if (frequen.equals("1")) {
			gallery_one_str.setVisibility(TextView.GONE);
			gallery_two_str.setVisibility(TextView.VISIBLE);
			istransition = true;
			SysApp.getMe().getUserInfo().frequency=1;
		}
	}

	// 正式开启AP服务器

	private void Start_Hotspot() {
		// Version "1" sends "s" plus key; otherwise Encrypt.get4BTimeStamp() is appended. Any
		// earlier server is closed first so only one listens, and the payload is played once the
		// new one is started.
		if (SysApp.getMe().getUserInfo().version.equals("1")) {
			sendStr = "s" + key;
			// 设置待停止的AP服务器为无
			if (mUpdateApp != null) {
				mUpdateApp.CloseSocket();
				mUpdateApp = null;
			}
			mUpdateApp = new UpdateThread(this, msocketHandler);
			mUpdateApp.StartAPSer();// 开启Socket服务器
			playSndData(sendStr);
			
		} else {
			sendStr = "s" + key + Encrypt.get4BTimeStamp();
			// 设置待停止的AP服务器为无
			if (mUpdateApp != null) {
				mUpdateApp.CloseSocket();
				mUpdateApp = null;
			}
			mUpdateApp = new UpdateThread(this, msocketHandler);
			mUpdateApp.StartAPSer();// 开启Socket服务器
			playSndData(sendStr);
			
		}
	}

	/**
	 * Version "1" plays action plus msg through SoundHelper, skipped while already playing, with
	 * its result sent to mHandler. Otherwise SndApiHelper is started and its queued codes are
	 * cleared before msg, with results arriving in onMicResult; after onStop it is null, so
	 * nothing plays.
	 */
	private void playSndData(String msg) {
		if (SysApp.getMe().getUserInfo().version.equals("1")) {
			if (!mSoundHelper.isWork()) {
				mSoundHelper.Play(action + msg, 1, mHandler);
			}
		} else {
			if (mSndApiHelper != null) {
				mSndApiHelper.start();
				mSndApiHelper.clearCodes();
				mSndApiHelper.playCode(msg);
			}
			
		}
	}

	/**
	 * 查看AP配置是否已存在
	 */
	private WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> existingConfigs = mWifiManager
				.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals(SSID)) {
				return existingConfig;
			}
		}
		return null;
	}

	/**
	 * 网关升级
	 */
	private void Update_data(int mmSocketID) {
		// Image name and hash are reread from config on each call. An existing file at the
		// external storage root is announced with its byte length, e.g. a 20480-byte file gives
		// "length:20480;"; a missing file, or an exception while checking, asks UpdateFacility for
		// the image.
		SysApp.getMe().getUserInfo().Snd_name = SysApp.getMe().getConfig() .getData("Snd_name");
		SysApp.getMe().getUserInfo().Snd_hash = SysApp.getMe().getConfig() .getData("Snd_hash");
		File DownLoad = new File(Environment.getExternalStorageDirectory().toString()+ "/" + SysApp.getMe().getUserInfo().Snd_name);
		try {
			if (DownLoad.exists()) {
				Long logthLong = DownLoad.length();
				send_data(mmSocketID, "send upapp hash:"+ SysApp.getMe().getUserInfo().Snd_hash + ";length:" + logthLong + ";");
			} else {
				UpdateFacility mUpdateFacility = new UpdateFacility(mHandler,context);
				mUpdateFacility.checkUpdate();
			}
		} catch (Exception e) {
			UpdateFacility mUpdateFacility = new UpdateFacility(mHandler, context);
			mUpdateFacility.checkUpdate();
		}
	}

	private void send_data(final int socketID, final String details_str) {
		final UpdateThread server = mUpdateApp;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Writes run off the UI thread, on the server taken when the write was queued; if
				// that server was closed in the meantime, the write finds no socket and is dropped.
				server.WriteMsg(socketID, details_str);
			}
		}).start();
	}

	/**
	 * 处理获取到网关返回的数据
	 */
	private void SocketMsg(UpdateThread.SocketMsg smsg) {
		// Replies are matched by prefix, and each one decides the next step of the exchange.
		if (smsg.Message.startsWith("reply ver:")) {
			try {
				// "reply ver:" is 10 characters, so the version follows it; blanks are stripped
				// before parsing, e.g. "reply ver: 3" with configured Snd_version "4" starts the
				// upload, while an equal or higher gateway version closes the session and finishes
				// after 2 seconds.
				String version_str = smsg.Message.substring(10,smsg.Message.length());
				int version_int = Integer.parseInt(Validate.replaceBlank(version_str));
				SysApp.getMe().getUserInfo().Snd_version = SysApp.getMe().getConfig().getData("Snd_version");
				int Snd_version = Integer.parseInt(Validate.replaceBlank(SysApp.getMe().getUserInfo().Snd_version));
				if (Snd_version > version_int) {
					mSocketID = smsg.SocketID;
					Update_data(mSocketID);
				} else {
					send_data(smsg.SocketID, "send close;");
					send_data(smsg.SocketID, "send close;");
					if (mUpdateApp != null) {
						mUpdateApp.CloseSocket();
						mUpdateApp = null;
					}
					Toast.makeText(UpdateFacilityActivity.this,R.string.door_not_Update, Toast.LENGTH_SHORT).show();
					mHandler.postDelayed(close_activity, 2000);
				}
			} catch (Exception e1) {
				send_data(smsg.SocketID, "send close;");
				if (mUpdateApp != null) {
					mUpdateApp.CloseSocket();
					mUpdateApp = null;
				}
				Toast.makeText(UpdateFacilityActivity.this,R.string.door_not_Update, Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(close_activity, 2000);
			}
		}

		else if (smsg.Message.startsWith("reply upapp:ok;")) {
			final int socket_id = smsg.SocketID;
			final UpdateThread server = mUpdateApp;
			new Thread(new Runnable() {
				@Override
				public void run() {
					server.WriteFile(socket_id,Environment.getExternalStorageDirectory().toString()+ "/" + SysApp.getMe().getUserInfo().Snd_name);
				}
			}).start();
		} else if (smsg.Message.startsWith("reply upapp:over;")) {
			send_data(smsg.SocketID, "send close;");
			if (mUpdateApp != null) {
				mUpdateApp.CloseSocket();
				mUpdateApp = null;
			}
			Toast.makeText(UpdateFacilityActivity.this,R.string.door_Update_successful, Toast.LENGTH_SHORT).show();
			mHandler.postDelayed(close_activity, 2000);
		} else if (smsg.Message.startsWith("reply upbacklist:ok;")) {
			send_data(smsg.SocketID, cards);
		} else if (smsg.Message.startsWith("reply upbacklist:over;")) {
			send_data(smsg.SocketID, "send close;");
			if (mUpdateApp != null) {
				mUpdateApp.CloseSocket();
				mUpdateApp = null;
			}
			Toast.makeText(UpdateFacilityActivity.this,R.string.cade_Update_successful, Toast.LENGTH_SHORT).show();
			mHandler.postDelayed(close_activity, 2000);
		}
	}

	/**
	 * Requests the lock's card list with the account UID, estate id and lock id; the reply arrives
	 * on mHandler as message 609.
	 */
	Runnable get_card_number = new Runnable() {
		public void run() {
			Map<String, String> datas = new HashMap<String, String>();
			datas.put("estate_account_id", String.valueOf(SysApp.getMe()
					.getUserInfo().UID));
			datas.put("estates_id", String.valueOf(SysApp.getMe().getUserInfo().Eid));
			datas.put("lock_id", String.valueOf(lock_id));
			mNetObj.Common(609, datas);
		}
	};

	/**
	 * 关闭活动
	 */
	Runnable close_activity = new Runnable() {

		// Posted with a 2000 ms delay after the success and no-update toasts.
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * alter_hz switches between the two modes, keeping istransition and user info frequency in
	 * step; top_left_corner leaves the activity.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.alter_hz:
			if (istransition) {
				gallery_one_str.setVisibility(TextView.VISIBLE);
				gallery_two_str.setVisibility(TextView.GONE);
				istransition = false;
				SysApp.getMe().getUserInfo().frequency=0;
			} else {
				gallery_one_str.setVisibility(TextView.GONE);
				gallery_two_str.setVisibility(TextView.VISIBLE);
				istransition = true;
				SysApp.getMe().getUserInfo().frequency=1;
			}
			break;
		
		case R.id.top_left_corner:
			finish();
			break;
		}
	}
	 public void restoreVolume(){
		 // The saved level is written back only when it is not -1.
		 if(currentVolume!=-1){
			 AudioManager mAudioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
			 mAudioManager.setStreamVolume(
	                AudioManager.STREAM_MUSIC,
	                currentVolume,
	                0
	        );
		 }
	 }
	@Override
	protected void onResume() {
		super.onResume();
		if (mSndApiHelper != null) {
			mSndApiHelper.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mSndApiHelper != null) {
			mSndApiHelper.pause();
		}
		mSoundHelper.Pause();

	}

	/**
	 * Stops both sound helpers and nulls SndApiHelper, so onResume and playSndData skip it
	 * afterwards; then it restores the volume and closes the server so no socket stays open after
	 * the activity stops.
	 */
	@Override
	protected void onStop() {
		try {
			if (mSndApiHelper!=null) {
				mSndApiHelper.stop();
				mSndApiHelper=null;
			}
			if (mSoundHelper.isWork()) {
				mSoundHelper.Stop();
			}
		} catch (Exception e) {
			Toast.makeText(this,R.string.permission_not_open, 2000).show();
		}
		
		restoreVolume();
		if (mUpdateApp != null) {
			mUpdateApp.CloseSocket();
			mUpdateApp = null;
		}
		super.onStop();
	}
}
