/*
 * Runs frame decoding on its own thread with its own Looper. The constructor builds the decode
 * hints: the base hints first, then the formats, character set and point callback, which replace
 * any base entries with the same keys. run prepares the Looper, creates the VinDecodeHandler on it
 * and releases a latch. getHandler blocks on that latch, so callers on other threads never see the
 * handler before it exists.
 */
package com.renvenix.x431pro.scanner.vin;

import android.os.Handler;
import android.os.Looper;

import com.renvenix.x431pro.scanner.vin.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes frames, with its own Looper and a VinDecodeHandler on it.
 */
final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	private final Map<DecodeHintType, Object> hints;
	private Handler handler;
	/**
	 * Counts down once, from run, after the handler is assigned.
	 */
	private final CountDownLatch handlerInitLatch;

	DecodeThread(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet,
			ResultPointCallback resultPointCallback) {
		this.activity = activity;
		handlerInitLatch = new CountDownLatch(1);
		hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// Always set, even when the callback is null.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	/**
	 * Waits until run() has created the handler.
	 */
	Handler getHandler() {
		try {
			// An interrupt ends the wait early, and the handler returned then may still be null.
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		// Must come before the handler is created, because a Handler binds to the Looper of the
		// thread that constructs it, so its messages run on this thread.
		Looper.prepare();
		handler = new VinDecodeHandler(activity, hints);
		handlerInitLatch.countDown();
		// Blocks here, processing messages, until the Looper is quit.
		Looper.loop();
	}
}
