/*
 * Installs a process-wide handler for uncaught exceptions that logs the throwable with the
 * thread's name and then kills the process. The single instance is reached through getInstance,
 * and init must be called once to make it the default for every thread.
 */
package com.renvenix.x431pro.scanner.vin;

import android.os.Process;
import android.util.Log;

/**
 * Logs any uncaught exception, then kills the process.
 */
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "AppCrashHandler";

	private static final AppCrashHandler INSTANCE = new AppCrashHandler();

	private AppCrashHandler() {
	}

	public static AppCrashHandler getInstance() {
		return INSTANCE;
	}

	public void init() {
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		// Killing its own pid means nothing after this line runs, and no earlier default handler
		// is invoked.
		Process.killProcess(Process.myPid());
	}
}
