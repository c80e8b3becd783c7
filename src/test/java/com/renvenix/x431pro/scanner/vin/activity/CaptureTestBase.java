/*
 * A Robolectric base for the CaptureActivity tests. Before each test it registers one back-facing
 * camera mounted at 90 degrees and routes any binding to RecogService to a chosen binder.
 * startScreen then builds the activity and fires surfaceCreated on the preview surface by hand.
 * The helpers reach into private fields to watch the camera manager's Camera and the one-shot
 * preview callback it leaves pending, and to feed that callback a frame. ShadowPictureCamera
 * answers the shutter with the JPEG that shoot prepares. bindEngine and setPreference take effect
 * only when called before startScreen; the camera helpers need startScreen first, since they read
 * activity.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.kernal.smartvisionocr.RecogService;
import com.renvenix.x431pro.scanner.vin.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts CaptureActivity the way Android would: a back camera is registered, the OCR service is
 * bound, and the preview surface is created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTestBase.ShadowPictureCamera.class)
public abstract class CaptureTestBase {

	protected Application app;
	/**
	 * Kept so tests can pause, resume or destroy the screen and then start a fresh one.
	 */
	protected ActivityController<CaptureActivity> controller;
	protected CaptureActivity activity;

	@Before
	public void registerCameraAndEngine() {
		app = RuntimeEnvironment.getApplication();
		// Cleared first so cameras registered by an earlier test do not pile up; a test that
		// clears the list again after this leaves the screen with no camera to open.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// By default the real stub service's binder is used; a test may call bindEngine again
		// before startScreen to swap in its own binder.
		bindEngine(Robolectric.setupService(RecogService.class).onBind(null));
	}

	protected void bindEngine(IBinder binder) {
		// Only an intent naming RecogService is answered with this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecogService.class),
				new ComponentName(app, RecogService.class), binder);
	}

	protected void setPreference(String key, boolean value) {
		// commit writes synchronously, so the value is stored before a later startScreen reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	/** Starts the screen and creates its preview surface. */
	protected CaptureActivity startScreen() {
		// setup drives the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
		createSurface();
		return activity;
	}

	protected void createSurface() {
		SurfaceView surfaceView = activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		// The fake holder's callbacks are invoked here by hand. They are copied to an array first,
		// so a callback that adds or removes callbacks does not disturb the loop.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		// Runs main-looper work posted by surfaceCreated, such as opening the camera and starting
		// preview.
		idle();
	}

	protected Camera camera() {
		return ReflectionHelpers.getField(activity.getCameraManager(), "camera");
	}

	protected ShadowCamera shadowCamera() {
		return shadowOf(camera());
	}

	protected Camera.PreviewCallback pendingFrameRequest() {
		// ShadowCamera stores the last preview callback in this field; non-null means the screen
		// is waiting for a frame.
		return ReflectionHelpers.getField(shadowCamera(), "previewCallback");
	}

	/** Hands one preview frame to the pending one-shot request, which a real camera then drops. */
	protected void feedFrame(byte[] frame) {
		Camera.PreviewCallback callback = pendingFrameRequest();
		// Cleared before the call, so any request made while the frame is handled is the one left,
		// and waitFor can detect it.
		clearFrameRequest();
		callback.onPreviewFrame(frame, camera());
	}

	protected void clearFrameRequest() {
		ReflectionHelpers.setField(shadowCamera(), "previewCallback", null);
	}

	protected PopupWindow popup() {
		return ReflectionHelpers.getField(activity.mPlateKeyboardUtil, "mCustomSoftInputWindow");
	}

	protected static void touch(View view, float x, float y) {
		// Both events share one down time; the up comes 50 ms after the down at the same point,
		// with no meta keys.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the decode thread works in real time. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms for at most 10 seconds of wall time, idling the main looper each round
		// so messages posted by the decode thread get handled.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			idle();
		}
	}

	static final String VIN = "LSVAM4187C2184847";

	/** A camera whose shutter hands over the JPEG the test gives it. */
	@Implements(Camera.class)
	public static class ShadowPictureCamera extends ShadowCamera {
		/**
		 * Static because the shutter is answered on a shadow instance that shoot cannot reach;
		 * shoot sets it just before clicking.
		 */
		static byte[] picture;
		@RealObject
		Camera realCamera;

		@Override
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// The shutter and raw callbacks are ignored; the JPEG callback runs at once, on the
			// calling thread.
			jpeg.onPictureTaken(picture, realCamera);
		}
	}

	/** An upright width x height picture, white, with the text as a QR code centred in it. */
	static Bitmap picture(String text, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		if (text != null) {
			// The QR code is encoded at 100x100 pixels and then drawn pixel by pixel into its own
			// bitmap.
			BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
			Bitmap code = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			// Centred: a 100-pixel code in a 480x640 picture goes at (190, 270).
			new Canvas(bitmap).drawBitmap(code, (width - code.getWidth()) / 2f, (height - code.getHeight()) / 2f,
					null);
		}
		return bitmap;
	}

	static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The camera is mounted at 90 degrees, so its 640x480 picture is the upright one turned back. */
	void shoot(String text) throws Exception {
		Matrix turnBack = new Matrix();
		// Rotating by -90 with createBitmap turns the upright 480x640 picture into the 640x480 one
		// the mounted camera would deliver.
		turnBack.postRotate(-90);
		Bitmap upright = picture(text, 480, 640);
		ShadowPictureCamera.picture = jpeg(
				Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turnBack, true));
		// The click reaches takePicture, which the shadow answers synchronously; idle then runs
		// what the picture callback posted.
		activity.findViewById(R.id.shutter_button).performClick();
		idle();
	}

	void handInput() {
		activity.findViewById(R.id.hand_input_button).performClick();
		idle();
	}

	EditText resultField() {
		return activity.findViewById(R.id.tv_result_content);
	}

	boolean resultShown() {
		return activity.findViewById(R.id.result_view).getVisibility() == View.VISIBLE;
	}
}
