/*
 * Application subclass that holds process-wide state: a static reference to itself, the app
 * configuration, the current user, and four lists of locks, buildings and plots that other screens
 * read and fill through the getters. On startup it authenticates SndApi with an MD5 digest of the
 * library's salt followed by its auth key. The empty methods put new lists in place, so callers
 * must fetch lists again through the getters after emptying.
 */
package com.obtatra.spdkeyb;

import android.app.Application;

import com.key18.sndapi.SndApi;
import com.obtatra.spdkeyb.data.AppConfig;
import com.obtatra.spdkeyb.data.BuildObj;
import com.obtatra.spdkeyb.data.LockObj;
import com.obtatra.spdkeyb.data.PlotObj;
import com.obtatra.spdkeyb.data.UserInfo;
import com.obtatra.spdkeyb.tools.Encrypt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SysApp extends Application {
	@SuppressWarnings("unused")
	private static final String TAG = "SysApp";
	/**
	 * Set only in onCreate, so getMe returns null until the application object has been created.
	 */
	private static SysApp mMe;
	
	private AppConfig mConfig;
	
	private UserInfo  mUser;

	private List<LockObj> mGetaLocks = new ArrayList<LockObj>();

    private List<LockObj> mDoorLocks = new ArrayList<LockObj>();
	private List<BuildObj> mBuilds = new ArrayList<BuildObj>();
	private List<PlotObj> mPlots = new ArrayList<PlotObj>();
	
	@Override
	public void onCreate() {
		mMe = this;
		mConfig = new AppConfig(mMe);
		mUser = new UserInfo();
		
		byte salt[] = SndApi.Salt(); 
		// Sized to exactly salt plus key, so array() returns only the joined bytes, salt first,
		// with no trailing zeros.
		ByteBuffer buf = ByteBuffer.allocate(salt.length + SndApi.sndApiAuthKey.length);
		buf.put(salt);
		buf.put(SndApi.sndApiAuthKey);
		byte auth[] = Encrypt.getMD5(buf.array());
		SndApi.Auth(auth);

		
		super.onCreate();
	}
	

	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public static SysApp getMe()
	{
		return mMe;
	}
	
	public AppConfig getConfig()
	{
		return mConfig;
	}
	
	
	public UserInfo getUserInfo() {
		return mUser;
	}

	public void setUser(UserInfo user) {
		this.mUser = user;
	}
	
	public List<LockObj> getGetaLocks(){
		return mGetaLocks;
	}
	public List<LockObj> getDoorLocks(){
		return mDoorLocks;
	}
	public List<BuildObj> getBuilds(){
		return mBuilds;
	}
	public List<PlotObj> getPlots(){
		return mPlots;
	}

	
	/**
	 * Replaces the list without clearing it, so a list got earlier from getGetaLocks keeps its old
	 * entries; Lockempty clears first, so earlier holders see an empty list.
	 */
	public void GetaLockempty() {
		mGetaLocks = new ArrayList<LockObj>();
	}
    public void DoorLockempty() {
        mDoorLocks = new ArrayList<LockObj>();
    }
	public void Lockempty() {

		mGetaLocks.clear();
        mDoorLocks.clear();
		mGetaLocks = new ArrayList<LockObj>();
        mDoorLocks = new ArrayList<LockObj>();
	}
	public void Buildempty() {
		mBuilds.clear();
		mBuilds = new ArrayList<BuildObj>();
	}
	public void Plotempty() {
		mPlots.clear();
		mPlots = new ArrayList<PlotObj>();
	}
}
