package com.renvenix.x431pro.scanner.vin;

import android.os.Process;

/**
 * Loads the native crash handler and kills the process when a native crash is reported.
 */
public class AppJNICrashHandler {
		
	static{
		// The native library loads the first time this class is used.
		System.loadLibrary("JNICrashHandler");
	}

	public static native void registerJNICrashHandler ();
	
	/**
	 * Logs, then kills the current process, so nothing after this call runs.
	 */
	public static  void notifyNativeCrash () {
		DeviceLog.d("AppJNICrashHandler", "notifyNativeCrash changed");
        Process.killProcess(Process.myPid());
	}

	
}
