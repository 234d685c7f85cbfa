/*
 * Stand-in for the push SDK's PushManager (com.igexin.sdk), which no registry serves: only the
 * member the app calls. The push service itself is the host: runs and tests deliver its broadcasts
 * to PushDemoReceiver.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static PushManager instance;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** Acknowledges a delivered message; true when both ids are given. */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return taskid != null && !taskid.isEmpty() && messageid != null && !messageid.isEmpty();
	}
}
