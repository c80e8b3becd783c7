/*
 * Checks start-up and its failures. After startScreen the camera must be open, previewing, turned
 * to the registered 90 degrees and holding a pending frame request. The viewfinder must draw its
 * mask outside the frame rectangle and its corner colour just inside it. A blank live frame must
 * come back refused by the stub engine's -10601 and be followed by a new request. A missing camera
 * and an engine whose init fails must each show a dialog whose OK button finishes the screen.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import com.kernal.smartvisionocr.RecogService;
import com.renvenix.x431pro.scanner.vin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/** The screen opens, live frames reach the engine, and the error dialogs. */
public class OpenScreenTest extends CaptureTestBase {

	@Test
	public void opensCameraPreviewAndRequestsFrame() {
		startScreen();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.action_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.result_view).getVisibility());
		assertTrue(activity.getCameraManager().isOpen());
		assertTrue(shadowCamera().isPreviewing());
		// Matches the orientation of 90 registered for camera 0 in the base class.
		assertEquals(90, shadowCamera().getDisplayOrientation());
		assertNotNull(pendingFrameRequest());

		View viewfinder = activity.findViewById(R.id.viewfinder_view);
		Bitmap drawn = Bitmap.createBitmap(viewfinder.getWidth(), viewfinder.getHeight(), Bitmap.Config.ARGB_8888);
		viewfinder.draw(new Canvas(drawn));
		Rect frame = activity.getCameraManager().getViewfinderRectInPreview(drawn.getWidth(), drawn.getHeight());
		// Pixel (1, 1) lies outside the viewfinder rectangle, so it shows the mask; (left + 1, top
		// + 1) falls on the frame's top-left corner mark.
		assertEquals(activity.getColor(R.color.vin_viewfinder_mask), drawn.getPixel(1, 1));
		assertEquals(activity.getColor(R.color.vin_viewfinder_corner), drawn.getPixel(frame.left + 1, frame.top + 1));
	}

	@Test
	public void liveFrameIsRefusedByEngineAndNextFrameRequested() throws Exception {
		// Debug is turned on so the handler writes the engine's answer to the log that the
		// assertion reads.
		setPreference("preferences_enable_debug", true);
		startScreen();
		Camera.Size size = camera().getParameters().getPreviewSize();
		// An NV21 frame holds width * height * 3 / 2 bytes; a 640x480 preview, for example, needs
		// 460800.
		feedFrame(new byte[size.width * size.height * 3 / 2]);
		// The decode thread works in real time, so the test waits until the screen asks for the
		// next frame.
		waitFor(() -> pendingFrameRequest() != null);
		// The log line is the title, ":-10601 \n " and the engine's error text for that code.
		String expected = activity.getString(R.string.vin_msg_recognize_result_title) + ":-10601 \n "
				+ activity.getString(R.string.vin_vin_msg_error_10601);
		assertTrue(ShadowLog.getLogsForTag("CaptureActivityHandler").stream()
				.anyMatch(log -> expected.equals(log.msg)));
		assertEquals(View.GONE, activity.findViewById(R.id.result_view).getVisibility());
	}

	void assertDialogWhoseOkFinishes(int messageId) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraThatCannotOpenShowsDialogWhoseOkFinishes() {
		// Leaves no camera registered, so opening the camera fails during start-up.
		ShadowCamera.clearCameraInfo();
		startScreen();
		assertDialogWhoseOkFinishes(R.string.vin_msg_camera_framework_bug);
	}

	@Test
	public void engineWhoseInitFailsShowsDialogWhoseOkFinishes() {
		RecogService service = Robolectric.setupService(RecogService.class);
		// An anonymous subclass of the stub's inner binder, whose init reports -1 instead of 0.
		bindEngine(service.new MyBinder() {
			@Override
			public int getInitSmartVisionOcrSDK() {
				return -1;
			}
		});
		startScreen();
		assertDialogWhoseOkFinishes(R.string.vin_wentong_failed_noInit_function);
	}
}
