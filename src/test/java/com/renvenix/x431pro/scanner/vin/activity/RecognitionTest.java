package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renvenix.x431pro.scanner.vin.R;
import com.renvenix.x431pro.scanner.vin.history.HistoryItem;
import com.renvenix.x431pro.scanner.vin.history.HistoryManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Jobs 3, 4 and 5: a taken picture, a chosen photo, and hand input. */
@Config(shadows = RecognitionTest.ShadowPictureCamera.class)
public class RecognitionTest extends CaptureTestBase {

	static final String VIN = "LSVAM4187C2184847";

	/** A camera whose shutter hands over the JPEG the test gives it. */
	@Implements(Camera.class)
	public static class ShadowPictureCamera extends ShadowCamera {
		static byte[] picture;
		@RealObject
		Camera realCamera;

		@Override
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(picture, realCamera);
		}
	}

	/** An upright width x height picture, white, with the text as a QR code centred in it. */
	static Bitmap picture(String text, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		if (text != null) {
			BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
			Bitmap code = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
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
		turnBack.postRotate(-90);
		Bitmap upright = picture(text, 480, 640);
		ShadowPictureCamera.picture = jpeg(
				Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turnBack, true));
		activity.findViewById(R.id.shutter_button).performClick();
		idle();
	}

	void choosePhoto(String text) throws Exception {
		File file = new File(app.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(picture(text, 800, 600)));
		}
		activity.findViewById(R.id.photo_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	EditText resultField() {
		return activity.findViewById(R.id.tv_result_content);
	}

	boolean resultShown() {
		return activity.findViewById(R.id.result_view).getVisibility() == View.VISIBLE;
	}

	@Test
	public void shutterReadsVinSavesHistoryAndBeeps() throws Exception {
		startScreen();
		shoot(VIN);
		waitFor(this::resultShown);
		assertEquals(VIN, resultField().getText().toString());
		List<HistoryItem> history = new HistoryManager(activity).buildHistoryItems();
		assertEquals(VIN, history.get(0).getResult().getText());
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void shutterWithoutCodeShowsFailureTipAndRestartsPreview() throws Exception {
		startScreen();
		shoot(null);
		waitFor(this::resultShown);
		assertEquals("", resultField().getText().toString());
		assertEquals(activity.getString(R.string.vin_recognition_faild_tips), resultField().getHint().toString());
		assertTrue(shadowCamera().isPreviewing());
	}

	@Test
	public void chosenPhotoShowsVin() throws Exception {
		startScreen();
		choosePhoto(VIN);
		waitFor(this::resultShown);
		assertEquals(VIN, resultField().getText().toString());
	}

	@Test
	public void chosenPhotoWithoutCodeShowsEmptyField() throws Exception {
		startScreen();
		choosePhoto(null);
		waitFor(this::resultShown);
		assertEquals("", resultField().getText().toString());
	}

	@Test
	public void handInputShowsEmptyResultField() {
		startScreen();
		activity.findViewById(R.id.hand_input_button).performClick();
		idle();
		assertTrue(resultShown());
		assertEquals(View.GONE, activity.findViewById(R.id.action_view).getVisibility());
		assertEquals("", resultField().getText().toString());
	}
}
