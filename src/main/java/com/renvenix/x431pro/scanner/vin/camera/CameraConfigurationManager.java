/*
 * Chooses the preview resolution and applies it to a camera. initFromCameraParameters must run
 * before setDesiredCameraParameters or getCameraResolution give anything useful. The chosen
 * resolution is kept here and read later by CameraManager.
 */
package com.renvenix.x431pro.scanner.vin.camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * Chooses the preview size and sets the camera's parameters.
 */
public final class CameraConfigurationManager {

	/**
	 * Null until initFromCameraParameters has run.
	 */
	private Point cameraResolution;

	/**
	 * OCR needs every pixel it can get, so the largest supported preview size is taken.
	 */
	void initFromCameraParameters(Camera camera) {
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		// The first listed size is the starting choice.
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes) {
			// Compares pixel counts; 1920×1080 = 2,073,600 beats 1280×720 = 921,600. The
			// comparison is strict, so on a tie the earlier size stays.
			if (size.width * size.height > best.width * best.height) {
				best = size;
			}
		}
		cameraResolution = new Point(best.width, best.height);
	}

	/**
	 * The picture size equals the preview size, so a framing rect in preview coordinates fits a
	 * taken picture as well.
	 */
	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// Reads cameraResolution, so it needs initFromCameraParameters to have run first.
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		parameters.setPictureSize(cameraResolution.x, cameraResolution.y);
		// The supported list can be null, hence the check before contains.
		if (parameters.getSupportedFocusModes() != null
				&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		// Changes made to the Parameters copy only reach the camera here.
		camera.setParameters(parameters);
	}

	public Point getCameraResolution() {
		return cameraResolution;
	}
}
