/*
 * Creates the handler for a decoded result. There is no subtype dispatch: every result gets the
 * same handler.
 */
package com.renvenix.x431pro.scanner.vin.result;

import android.app.Activity;

import com.google.zxing.Result;

/**
 * Makes the handler for a decoded result; every VIN result is plain text.
 */
public final class ResultHandlerFactory {

	private ResultHandlerFactory() {
	}

	public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
		// The activity argument does not affect which handler is returned.
		return new ResultHandler(rawResult);
	}
}
