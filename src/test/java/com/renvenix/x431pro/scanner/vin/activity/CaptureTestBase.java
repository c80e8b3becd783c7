package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.kernal.smartvisionocr.RecogService;
import com.renvenix.x431pro.scanner.vin.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Starts CaptureActivity the way Android would: a back camera is registered, the OCR service is
 * bound, and the preview surface is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CaptureTestBase {

	protected Application app;
	protected ActivityController<CaptureActivity> controller;
	protected CaptureActivity activity;

	@Before
	public void registerCameraAndEngine() {
		app = RuntimeEnvironment.getApplication();
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		bindEngine(Robolectric.setupService(RecogService.class).onBind(null));
	}

	protected void bindEngine(IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecogService.class),
				new ComponentName(app, RecogService.class), binder);
	}

	protected void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	/** Starts the screen and creates its preview surface. */
	protected CaptureActivity startScreen() {
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
		createSurface();
		return activity;
	}

	protected void createSurface() {
		SurfaceView surfaceView = activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		idle();
	}

	protected Camera camera() {
		return ReflectionHelpers.getField(activity.getCameraManager(), "camera");
	}

	protected ShadowCamera shadowCamera() {
		return shadowOf(camera());
	}

	protected Camera.PreviewCallback pendingFrameRequest() {
		return ReflectionHelpers.getField(shadowCamera(), "previewCallback");
	}

	/** Hands one preview frame to the pending one-shot request, which a real camera then drops. */
	protected void feedFrame(byte[] frame) {
		Camera.PreviewCallback callback = pendingFrameRequest();
		ReflectionHelpers.setField(shadowCamera(), "previewCallback", null);
		callback.onPreviewFrame(frame, camera());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the decode thread works in real time. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			idle();
		}
	}
}
