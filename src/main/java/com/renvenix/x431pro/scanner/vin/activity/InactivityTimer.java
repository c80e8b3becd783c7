/*
 * Closes an activity that goes unused for five minutes. The countdown runs as a delayed post on
 * the main Looper, so finish always runs on the main thread.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes without activity.
 */
final class InactivityTimer {

	/**
	 * 5 × 60 × 1000 = 300,000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishActivity;

	InactivityTimer(final Activity activity) {
		finishActivity = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		// The countdown starts as soon as the timer is constructed.
		onActivity();
	}

	/**
	 * Starts the five minutes again.
	 */
	synchronized void onActivity() {
		// Removing first leaves at most one pending finish, so each call restarts the full delay
		// rather than adding another.
		handler.removeCallbacks(finishActivity);
		handler.postDelayed(finishActivity, INACTIVITY_DELAY_MS);
	}

	synchronized void onPause() {
		// Cancels the countdown without finishing; onResume starts a full five minutes again.
		handler.removeCallbacks(finishActivity);
	}

	synchronized void onResume() {
		onActivity();
	}

	void shutdown() {
		onPause();
	}
}
