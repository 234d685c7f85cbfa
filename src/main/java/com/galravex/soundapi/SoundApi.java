/*
 * Declares the native sound routines and loads the SoundApi_jni library when the class is first
 * initialized.
 */
package com.galravex.soundapi;

public class SoundApi
{

	public static native int Save(String s_buf, String filename, int tag);
	public static native short[] Make(String fftstr, int tag);
	public static native int OnMic(short []data, int unused);
	public native String getTestFromJni();
 
	static
	{
		System.loadLibrary("SoundApi_jni");
	}
}
