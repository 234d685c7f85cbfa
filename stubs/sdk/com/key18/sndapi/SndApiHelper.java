/*
 * Stand-in for the lock sound SDK's player (com.key18.sndapi), which no registry serves. A lock is
 * a device, so this stands in for the sound link without sound: a started, authorised helper keeps
 * each code it plays where the lock would hear it (heard()), and the lock answers through hear(int),
 * delivered to onMicResult of each started helper on the main thread. Answers as the app reads them:
 * 1 success, other positive values failure; 254 wrong key, 253 wrong time.
 */
package com.key18.sndapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class SndApiHelper {

	private static final List<SndApiHelper> started = new ArrayList<SndApiHelper>();

	private final List<String> codes = new ArrayList<String>();
	private boolean paused;

	public void start() {
		synchronized (started) {
			if (!started.contains(this)) {
				started.add(this);
			}
		}
	}

	public void clearCodes() {
		synchronized (started) {
			codes.clear();
		}
	}

	public void playCode(String code) {
		synchronized (started) {
			if (SndApi.authorised && started.contains(this)) {
				codes.add(code);
			}
		}
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void stop() {
		synchronized (started) {
			started.remove(this);
			codes.clear();
		}
	}

	protected abstract void onMicResult(int res);

	/** The lock's side: the codes being played now by started, unpaused helpers. */
	public static List<String> heard() {
		List<String> all = new ArrayList<String>();
		synchronized (started) {
			for (SndApiHelper helper : started) {
				if (!helper.paused) {
					all.addAll(helper.codes);
				}
			}
		}
		return all;
	}

	/** The lock's side: its answer reaches every started, unpaused helper on the main thread. */
	public static void hear(final int res) {
		final List<SndApiHelper> listeners = new ArrayList<SndApiHelper>();
		synchronized (started) {
			for (SndApiHelper helper : started) {
				if (!helper.paused) {
					listeners.add(helper);
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (SndApiHelper helper : listeners) {
					helper.onMicResult(res);
				}
			}
		});
	}
}
