/*
 * Wraps a decoded result to give its text as one display line.
 */
package com.renvenix.x431pro.scanner.vin.result;

import com.google.zxing.Result;

/**
 * Wraps one decoded result for display and history.
 */
public class ResultHandler {

	private final Result result;

	ResultHandler(Result result) {
		this.result = result;
	}

	/**
	 * The text shown for the result, without line breaks.
	 */
	public String getDisplayContents() {
		// Each run of CR and LF characters becomes one space, then the ends are trimmed;
		// "ABC\r\nDEF " becomes "ABC DEF".
		return result.getText().replaceAll("[\\r\\n]+", " ").trim();
	}
}
