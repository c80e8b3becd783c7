/*
 * Drives the capture screen under Robolectric to check torch switching, pinch zoom and rotation
 * handling. The tests use helpers inherited from CaptureTestBase to start the screen and reach the
 * camera and its shadow. Camera state is checked through the parameters the camera currently
 * holds.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;

import com.renvenix.x431pro.scanner.vin.R;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Torch, zoom and rotation. */
public class CameraControlTest extends CaptureTestBase {

	String flashMode() {
		// Reads the camera's current parameters, so it shows what the screen last applied.
		return camera().getParameters().getFlashMode();
	}

	int flashlightIcon() {
		ImageButton button = activity.findViewById(R.id.flashlight_button);
		// Checks the icon by the resource id its drawable was created from, not by comparing
		// drawables.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	void pressKey(int keyCode) {
		// Both down and up are dispatched, so handlers that react to either edge see a full key
		// press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void flashlightButtonAndVolumeKeysSwitchTorch() {
		startScreen();
		View flashlight = activity.findViewById(R.id.flashlight_button);
		// Each click toggles the torch, so two clicks end where they started, and the icon changes
		// with it.
		flashlight.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		assertEquals(R.drawable.selector_operation_flashlight_light, flashlightIcon());
		flashlight.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
		assertEquals(R.drawable.selector_operation_flashlight, flashlightIcon());
		// Volume up and volume down set the torch on and off directly, rather than toggling it.
		pressKey(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void lightSensorSwitchesTorchInDarkAndOffWhenBright() {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// The sensor is added before the screen starts, because AmbientLightManager looks up the
		// default light sensor when it starts and registers nothing if there is none.
		shadowOf(sensorManager).addSensor(light);
		startScreen();
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 10f }).build());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 1000f }).build());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
	}

	/** Two fingers on the viewfinder, the second at the given distance to the right of the first. */
	static MotionEvent twoFingers(int action, float distance) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 is at x = 50 and pointer 1 at 50 + distance, on the same y, so the span
			// between them equals distance.
			coords[i].x = 50 + i * distance;
			coords[i].y = 200;
			coords[i].pressure = 1;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsCameraClampedToItsRange() {
		startScreen();
		Camera.Parameters parameters = camera().getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "40");
		// Zoom support and a maximum of 40 are set through the camera's parameters for this test,
		// so zoom steps can be asserted.
		camera().setParameters(parameters);
		View viewfinder = activity.findViewById(R.id.viewfinder_view);
		long now = SystemClock.uptimeMillis();
		// A single-finger down has to come first, so the pointer-down event that follows is the
		// second finger at index 1.
		viewfinder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 200, 0));
		viewfinder.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		viewfinder.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200));
		// Widening from 100 px to 200 px is expected to give step 10 of 40, a rate of 0.25.
		assertEquals(10, camera().getParameters().getZoom());
		viewfinder.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 600));
		// A far wider span would exceed the maximum, so the rate clamps to 1.0 and the zoom sits
		// at 40.
		assertEquals(40, camera().getParameters().getZoom());
		// the kept rate is the clamped 1.0, so narrowing to 60 px takes 0.1 off it
		viewfinder.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 60));
		assertEquals(36, camera().getParameters().getZoom());
	}

	@Test
	public void rotationReinflatesScreenReopensCameraAndRebindsKeyboard() {
		startScreen();
		View oldField = resultField();
		Camera oldCamera = camera();
		// Display rotation and configuration are both changed so the screen sees a real turn to
		// landscape.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The new layout needs its surface created again before the camera can reopen and preview.
		createSurface();
		assertNotSame(oldField, resultField());
		assertTrue(shadowOf(oldCamera).isReleased());
		assertTrue(shadowCamera().isPreviewing());
		// getResultOrientation gives (cameraOrientation − 90 + 360) % 360 at ROTATION_90, so 0 is
		// expected for a camera mounted at 90.
		assertEquals(0, shadowCamera().getDisplayOrientation());
		handInput();
		// Touching the new field must show the popup, which shows the keyboard is bound to the
		// reinflated view, not the old one.
		touch(resultField(), 10, 10);
		assertTrue(popup().isShowing());
	}
}
