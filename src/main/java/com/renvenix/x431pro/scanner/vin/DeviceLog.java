/*
 * Gates debug and warning logging behind one static switch, so log calls stay in the code but
 * print nothing unless the switch is on.
 */
package com.renvenix.x431pro.scanner.vin;

import android.util.Log;

/**
 * Debug log that writes only while the switch is on; the capture screen sets it from the debug
 * preference.
 */
public class DeviceLog {

	/**
	 * Off by default, so nothing is logged until setLogSwitch(true) is called.
	 */
	public static boolean MYLOG_SWITCH = false;

	public static void setLogSwitch(boolean on) {
		MYLOG_SWITCH = on;
	}

	public static void d(String tag, String msg) {
		if (MYLOG_SWITCH) {
			Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (MYLOG_SWITCH) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, Throwable tr) {
		if (MYLOG_SWITCH) {
			Log.w(tag, tr);
		}
	}
}
