/*
 * Tests the three ways of getting a result: the shutter, a chosen photo and hand input. Since the
 * stub engine never recognises anything, a VIN that appears in the result field can only come from
 * the QR code drawn into the picture. Photos are written as 800x600 JPEGs to one cache file and
 * handed back through a chooser result. They come either as a file URI or as a content URI, which
 * a fake cursor resolves to that file's path. Pictures without a code must still show the result
 * view, with an empty field.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.renvenix.x431pro.scanner.vin.R;
import com.renvenix.x431pro.scanner.vin.history.HistoryItem;
import com.renvenix.x431pro.scanner.vin.history.HistoryManager;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** A taken picture, a chosen photo, and hand input. */
public class RecognitionTest extends CaptureTestBase {

	File photoFile(String text) throws Exception {
		// One fixed cache file is reused and overwritten on each call.
		File file = new File(app.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The photo is a landscape 800x600 picture, unlike the 640x480 camera shot that shoot
			// builds.
			out.write(jpeg(picture(text, 800, 600)));
		}
		return file;
	}

	void choosePhoto(Uri uri) {
		activity.findViewById(R.id.photo_button).performClick();
		// The photo button starts a chooser for a result; the test answers it as if the user had
		// picked uri.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void shutterReadsVinSavesHistoryAndBeeps() throws Exception {
		startScreen();
		shoot(VIN);
		waitFor(this::resultShown);
		assertEquals(VIN, resultField().getText().toString());
		// A successful shot also writes one history row holding the decoded text.
		List<HistoryItem> history = new HistoryManager(activity).buildHistoryItems();
		assertEquals(VIN, history.get(0).getResult().getText());
		// No beep preference was set, so the default beeps.
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void shutterWithoutCodeShowsFailureTipAndRestartsPreview() throws Exception {
		startScreen();
		shoot(null);
		waitFor(this::resultShown);
		// A failed shot leaves the text empty, shows the failure tip as the hint, and keeps the
		// preview running.
		assertEquals("", resultField().getText().toString());
		assertEquals(activity.getString(R.string.vin_recognition_faild_tips), resultField().getHint().toString());
		assertTrue(shadowCamera().isPreviewing());
	}

	@Test
	public void chosenPhotoShowsVin() throws Exception {
		startScreen();
		choosePhoto(Uri.fromFile(photoFile(VIN)));
		waitFor(this::resultShown);
		assertEquals(VIN, resultField().getText().toString());
	}

	/** A gallery hands a content URI; its provider names the file in the data column. */
	@Test
	public void chosenPhotoFromContentUriShowsVin() throws Exception {
		String path = photoFile(VIN).getPath();
		Uri uri = Uri.parse("content://photos.gallery/images/7");
		startScreen();
		// The fake cursor answers only a query on this URI. Its DATA column is index 0 and holds
		// the photo's file path, so the screen can turn the content URI into a file.
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndexOrThrow(String columnName) {
				// Fails the test if the screen asks for any column other than the data column.
				assertEquals(MediaStore.Images.Media.DATA, columnName);
				return 0;
			}

			@Override
			public String getString(int columnIndex) {
				return path;
			}

			@Override
			public void close() {
			}
		});
		choosePhoto(uri);
		waitFor(this::resultShown);
		assertEquals(VIN, resultField().getText().toString());
	}

	@Test
	public void chosenPhotoWithoutCodeShowsEmptyField() throws Exception {
		startScreen();
		choosePhoto(Uri.fromFile(photoFile(null)));
		waitFor(this::resultShown);
		assertEquals("", resultField().getText().toString());
	}

	@Test
	public void handInputShowsEmptyResultField() {
		startScreen();
		handInput();
		assertTrue(resultShown());
		// The scanning buttons are hidden while the result view is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.action_view).getVisibility());
		assertEquals("", resultField().getText().toString());
	}
}
