/*
 * Manages the lifecycle of one camera. openDriver picks and configures a camera and binds it to a
 * surface, startPreview and stopPreview follow the previewing flag, and closeDriver releases it.
 * While previewing, requestPreviewFrame and requestTakePicture deliver image bytes as messages to
 * a caller's Handler. The framing and viewfinder rectangles are worked out from the chosen preview
 * resolution, turned by the display rotation. Most methods lock on this object, so calls from the
 * UI and decode threads do not interleave on the camera.
 */
package com.renvenix.x431pro.scanner.vin.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Owns the back camera: opens and configures it, runs its preview, hands frames and pictures to
 * the decode thread, and places the framing strip a VIN is read from.
 */
public final class CameraManager {

	private final Context context;
	private final CameraConfigurationManager configManager;
	private Camera camera;
	/**
	 * The sensor's mounting angle in degrees, read when the camera opens and used by
	 * getResultOrientation.
	 */
	private int cameraOrientation;
	/**
	 * Tracks whether startPreview has run, so start and stop are each performed at most once in a
	 * row.
	 */
	private boolean previewing;

	public CameraManager(Context context) {
		this.context = context;
		this.configManager = new CameraConfigurationManager();
	}

	/**
	 * Opens the first back-facing camera, or camera 0 when none faces back.
	 * 
	 * @throws IOException when the device has no camera
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			int numCameras = Camera.getNumberOfCameras();
			if (numCameras == 0) {
				throw new IOException("No camera");
			}
			int index = 0;
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// Walking down from the last index, the last match is the lowest-numbered back camera;
			// with 0 front, 1 back and 2 back, index becomes 1.
			for (int i = numCameras - 1; i >= 0; i--) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					index = i;
				}
			}
			Camera.getCameraInfo(index, cameraInfo);
			cameraOrientation = cameraInfo.orientation;
			camera = Camera.open(index);
			if (camera == null) {
				throw new IOException("Camera " + index + " did not open");
			}
			// Configuration runs only when a camera is newly opened, and the resolution must be
			// chosen before the parameters that use it are set.
			configManager.initFromCameraParameters(camera);
			configManager.setDesiredCameraParameters(camera);
			camera.setDisplayOrientation(getResultOrientation());
		}
		// Runs on every call, so calling again with a new holder moves an already open camera to
		// the new surface.
		camera.setPreviewDisplay(holder);
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// A released camera is not previewing, so the flag is reset with it.
			previewing = false;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to the handler as message {@code what}, with arg1 and arg2 the
	 * preview width and height.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// The resolution is read at request time and sent as arg1 and arg2 alongside the frame
			// bytes.
			final Point resolution = configManager.getCameraResolution();
			// A one-shot callback delivers a single frame, so the caller has to request again for
			// each further frame; when not previewing, nothing is ever delivered.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * The JPEG goes to the handler as message {@code what}, with arg1 and arg2 the picture width
	 * and height.
	 * 
	 * @return false when no camera is previewing
	 */
	public synchronized boolean requestTakePicture(final Handler handler, final int what) {
		if (camera == null || !previewing) {
			return false;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// The size is read from the camera's current parameters when the picture arrives.
				Camera.Size size = camera.getParameters().getPictureSize();
				handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
			}
		});
		return true;
	}

	/**
	 * Degrees a back camera's image turns clockwise to stand upright on the display.
	 */
	public int getResultOrientation() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int displayRotation = windowManager.getDefaultDisplay().getRotation();
		int degrees = 0;
		if (displayRotation == Surface.ROTATION_90) {
			degrees = 90;
		} else if (displayRotation == Surface.ROTATION_180) {
			degrees = 180;
		} else if (displayRotation == Surface.ROTATION_270) {
			degrees = 270;
		}
		// Adding 360 keeps the result in range before the modulo; with a sensor at 90 and the
		// display at ROTATION_0 the result is 90, and at ROTATION_270 it is (90 − 270 + 360) % 360
		// = 180.
		return (cameraOrientation - degrees + 360) % 360;
	}

	/**
	 * A VIN is one line of text, so the framing rect is a horizontal strip across the middle of
	 * the preview turned by {@code rotation} degrees, in that turned image's coordinates. Null
	 * until a camera has been opened.
	 */
	public synchronized Rect getFramingRectInPreview(int rotation) {
		Point size = getTurnedPreviewSize(rotation);
		if (size == null) {
			return null;
		}
		int width = size.x;
		int height = size.y;
		// With a 1920×1080 preview at rotation 0, stripWidth is 1728, stripHeight min(1080, 432) =
		// 432, left 96 and top 324, giving (96, 324, 1824, 756). At rotation 90 the turned size is
		// 1080×1920, giving (54, 838, 1026, 1081) after integer division.
		int stripWidth = width * 9 / 10;
		// Capped at the full height, so a very wide turned preview cannot give a strip taller than
		// the image.
		int stripHeight = Math.min(height, stripWidth / 4);
		int left = (width - stripWidth) / 2;
		int top = (height - stripHeight) / 2;
		return new Rect(left, top, left + stripWidth, top + stripHeight);
	}

	/**
	 * The framing strip scaled onto a view of the given size that shows the whole preview.
	 */
	public synchronized Rect getViewfinderRectInPreview(int viewWidth, int viewHeight) {
		// Uses the current display rotation, so the strip matches how the preview is shown right
		// now.
		int rotation = getResultOrientation();
		Rect frame = getFramingRectInPreview(rotation);
		if (frame == null) {
			return null;
		}
		Point size = getTurnedPreviewSize(rotation);
		// size is non-null here, because a non-null frame needs a resolution. Multiplying before
		// dividing keeps precision; the (54, 838, 1026, 1081) strip on a 540×960 view becomes (27,
		// 419, 513, 540).
		return new Rect(frame.left * viewWidth / size.x, frame.top * viewHeight / size.y,
				frame.right * viewWidth / size.x, frame.bottom * viewHeight / size.y);
	}

	/**
	 * A quarter turn (90 or 270) swaps width and height, while 0 or 180 keeps them; a null
	 * resolution is passed through.
	 */
	private Point getTurnedPreviewSize(int rotation) {
		Point resolution = configManager.getCameraResolution();
		if (resolution == null || rotation % 180 == 0) {
			return resolution;
		}
		return new Point(resolution.y, resolution.x);
	}

	public CameraConfigurationManager getCameraConfigurationManager() {
		return configManager;
	}

	public synchronized void setTorch(boolean newSetting) {
		// Without an open camera the call does nothing.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(newSetting ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Sets the zoom to a rate from 0 (none) to 1 (the camera's most); a rate outside that range
	 * is clamped.
	 * 
	 * @return the rate kept, or 0 when there is no camera or it cannot zoom
	 */
	public synchronized double setZoom(double zoomRate) {
		if (camera == null) {
			return 0;
		}
		Camera.Parameters parameters = camera.getParameters();
		if (!parameters.isZoomSupported()) {
			return 0;
		}
		// The zoom step is rounded from rate × max; a rate of 0.25 with max 40 gives step 10, and
		// 1.5 is clamped to 1.0, giving step 40.
		double rate = Math.max(0, Math.min(1, zoomRate));
		parameters.setZoom((int) Math.round(rate * parameters.getMaxZoom()));
		camera.setParameters(parameters);
		return rate;
	}
}
