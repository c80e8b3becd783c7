/*
 * Holds one row of scan history as an immutable value. Only code in the history package can
 * construct it.
 */
package com.renvenix.x431pro.scanner.vin.history;

import com.google.zxing.Result;

/**
 * One saved scan: its row id, result, display text and thumbnail JPEG (null when none was
 * stored).
 */
public final class HistoryItem {

	private final long id;
	private final Result result;
	private final String display;
	private final byte[] jpegBytes;

	HistoryItem(long id, Result result, String display, byte[] jpegBytes) {
		this.id = id;
		this.result = result;
		this.display = display;
		this.jpegBytes = jpegBytes;
	}

	public long getId() {
		return id;
	}

	public Result getResult() {
		return result;
	}

	public String getDisplay() {
		return display;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getJepgBytes() {
		return jpegBytes;
	}
}
