/*
 * Stand-in for the helpers of a commercial OCR engine (see RecogService): names pictures and
 * prepares the engine's files, of which the stand-in needs none.
 */
package com.kernal.smartvisionocr.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * A name from the current time, down to the millisecond.
	 */
	public static String pictureName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	/**
	 * The real engine copies its template and licence files out of the assets here; the stand-in
	 * has none to copy.
	 */
	public static void copyFile(Context context) {
	}
}
