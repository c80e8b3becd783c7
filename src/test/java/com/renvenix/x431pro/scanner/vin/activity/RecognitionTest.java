package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvenix.x431pro.scanner.vin.R;
import com.renvenix.x431pro.scanner.vin.history.HistoryItem;
import com.renvenix.x431pro.scanner.vin.history.HistoryManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

/** Jobs 3, 4 and 5: a taken picture, a chosen photo, and hand input. */
public class RecognitionTest extends CaptureTestBase {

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
