/*
 * Stand-in for the lock sound SDK (com.key18.sndapi), which no registry serves: only the members
 * the app calls. The app must authorise it (Auth with MD5 of the salt followed by sndApiAuthKey)
 * before SndApiHelper plays anything.
 */
package com.key18.sndapi;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public class SndApi {

	/** The SDK's own key constant, which the app reads. */
	public static final byte[] sndApiAuthKey = {0x4b, 0x31, 0x38, 0x53, 0x6e, 0x64, 0x41, 0x70, 0x69, 0x4b, 0x65, 0x79};

	private static byte[] salt;
	static volatile boolean authorised;

	/** Fresh random bytes, kept until the next call; any earlier authorisation ends. */
	public static synchronized byte[] Salt() {
		salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		authorised = false;
		return salt.clone();
	}

	/** Accepts only MD5(salt followed by sndApiAuthKey). */
	public static synchronized void Auth(byte[] auth) {
		if (salt == null) {
			return;
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(salt);
			md5.update(sndApiAuthKey);
			authorised = Arrays.equals(md5.digest(), auth);
		} catch (Exception e) {
			authorised = false;
		}
	}
}
