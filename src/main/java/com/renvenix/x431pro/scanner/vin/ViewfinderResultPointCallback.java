/*
 * Forwards each candidate point found by a decoder to the viewfinder view so it can mark it.
 */
package com.renvenix.x431pro.scanner.vin;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Hands the points a decoder finds on to the viewfinder.
 */
final class ViewfinderResultPointCallback implements ResultPointCallback {

	private final ViewfinderView viewfinderView;

	ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
		this.viewfinderView = viewfinderView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		// Called from the decoding side for every candidate point.
		viewfinderView.addPossibleResultPoint(point);
	}
}
