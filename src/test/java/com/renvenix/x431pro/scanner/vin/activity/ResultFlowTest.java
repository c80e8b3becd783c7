/*
 * Tests what follows a result. Confirm finishes the screen with RESULT_OK and extras "result",
 * "resultColor" and "resultPath". Text written as "colour:VIN" is split at the colon, while the
 * history keeps the whole text. Repeat, back with a result, and a cancelled history screen all
 * return to scanning. The history screen lists rows newest first and hands the picked row's id
 * back as "ITEM_NUMBER". The screen then shows that row with its thumbnail and keeps the camera
 * closed. History rows are written straight through HistoryManager, and their timestamps set the
 * order. Restarting the screen trims the history to its 100 newest rows.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.Result;
import com.renvenix.x431pro.scanner.vin.R;
import com.renvenix.x431pro.scanner.vin.history.HistoryActivity;
import com.renvenix.x431pro.scanner.vin.history.HistoryItem;
import com.renvenix.x431pro.scanner.vin.history.HistoryManager;
import com.renvenix.x431pro.scanner.vin.result.ResultHandlerFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Confirm, repeat, back and the history screen. */
public class ResultFlowTest extends CaptureTestBase {

	static final String OTHER_VIN = "LFV2A21K8A4123456";

	/**
	 * Every confirm is expected to finish with RESULT_OK; the returned extras are what the caller
	 * would receive.
	 */
	Bundle confirm() {
		activity.findViewById(R.id.btn_result_confirm).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getExtras();
	}

	void pressBack() {
		// A full press, down then up, is dispatched, then posted work is run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	List<HistoryItem> history() {
		return new HistoryManager(activity).buildHistoryItems();
	}

	long save(String vin, long timestamp, byte[] jpeg) {
		// A Result with no raw bytes, points or format; only the text and the timestamp, which
		// orders the history, are set.
		Result result = new Result(vin, null, null, null, timestamp);
		// Returns the new row's id, the value the history screen later hands back as ITEM_NUMBER.
		return new HistoryManager(activity).addHistoryItem(result,
				ResultHandlerFactory.makeResultHandler(activity, result), jpeg);
	}

	@Test
	public void confirmEditedDecodeSplitsColourAndUpdatesItsHistoryRow() throws Exception {
		startScreen();
		shoot(VIN);
		waitFor(this::resultShown);
		// "blue:" + OTHER_VIN splits into colour "blue" and result OTHER_VIN. The single history
		// row shows that confirming changed the row from the shot instead of adding a second one.
		resultField().setText("blue:" + OTHER_VIN);
		Bundle extras = confirm();
		assertEquals(OTHER_VIN, extras.getString("result"));
		assertEquals("blue", extras.getString("resultColor"));
		// No path is returned for a camera shot here.
		assertEquals("", extras.getString("resultPath"));
		List<HistoryItem> history = history();
		assertEquals(1, history.size());
		assertEquals("blue:" + OTHER_VIN, history.get(0).getResult().getText());
	}

	@Test
	public void confirmTypedVinAddsHistoryRow() {
		startScreen();
		handInput();
		resultField().setText(VIN);
		Bundle extras = confirm();
		assertEquals(VIN, extras.getString("result"));
		assertEquals("", extras.getString("resultColor"));
		// A typed VIN without a colon gives an empty colour and is stored as a new row.
		assertEquals(VIN, history().get(0).getDisplay());
	}

	@Test
	public void confirmEmptyFieldReturnsEmptyExtras() {
		startScreen();
		handInput();
		Bundle extras = confirm();
		assertEquals("", extras.getString("result"));
		assertEquals("", extras.getString("resultColor"));
		assertEquals("", extras.getString("resultPath"));
		// Confirming an empty field returns empty strings and writes no history.
		assertTrue(history().isEmpty());
	}

	@Test
	public void repeatClearsResultAndRequestsFrameAfterHalfSecond() throws Exception {
		startScreen();
		shoot(VIN);
		waitFor(this::resultShown);
		// Cleared so the request made after repeat can be seen arriving.
		clearFrameRequest();
		activity.findViewById(R.id.btn_result_repeat).performClick();
		idle();
		assertFalse(resultShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.action_view).getVisibility());
		assertEquals("", resultField().getText().toString());
		assertTrue(shadowCamera().isPreviewing());
		// Right after repeat no frame is requested; the request comes only once 500 ms of looper
		// time have passed.
		assertNull(pendingFrameRequest());
		// Advances the main looper clock by 500 ms, running delayed messages; the request itself
		// may come through the decode thread, so the test then waits for it.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		waitFor(() -> pendingFrameRequest() != null);
	}

	@Test
	public void backWithResultReturnsToScanning() throws Exception {
		startScreen();
		handInput();
		// With a result shown, back returns to scanning instead of finishing.
		pressBack();
		assertFalse(activity.isFinishing());
		assertFalse(resultShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.action_view).getVisibility());
	}

	@Test
	public void backWithoutResultCancels() {
		startScreen();
		pressBack();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void historyListsNewestFirstAndPickedItemIsShown() throws Exception {
		startScreen();
		save(VIN, 1000L, null);
		// The newer row has the later timestamp, 2000, and a 40x20 white JPEG as its thumbnail.
		long newest = save(OTHER_VIN, 2000L, jpeg(picture(null, 40, 20)));
		activity.findViewById(R.id.history_button).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Pausing mimics the screen being covered by the history screen; it releases the camera,
		// as the cancelled-history test checks.
		controller.pause();

		HistoryActivity historyScreen = Robolectric.buildActivity(HistoryActivity.class, request).setup().get();
		ListView list = historyScreen.getListView();
		// The adapter items are the display texts, newest first.
		assertEquals(OTHER_VIN, list.getAdapter().getItem(0));
		assertEquals(VIN, list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(0);
		assertTrue(historyScreen.isFinishing());
		Intent picked = shadowOf(historyScreen).getResultIntent();
		assertEquals(newest, picked.getLongExtra("ITEM_NUMBER", -1));

		// The result is delivered before resume, the order Android uses when a screen returns.
		shadowOf(activity).receiveResult(request, shadowOf(historyScreen).getResultCode(), picked);
		controller.resume();
		idle();
		assertTrue(resultShown());
		assertEquals(OTHER_VIN, resultField().getText().toString());
		ImageView thumbnail = activity.findViewById(R.id.image_sample);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		assertNotNull(thumbnail.getDrawable());
		// While a picked history row is shown, the camera stays closed after resume.
		assertFalse(activity.getCameraManager().isOpen());
	}

	@Test
	public void cancelledHistoryReopensCamera() {
		startScreen();
		activity.findViewById(R.id.history_button).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause();
		assertFalse(activity.getCameraManager().isOpen());
		// A cancelled result with no data leaves resume to reopen the camera and scanning.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		controller.resume();
		idle();
		assertTrue(activity.getCameraManager().isOpen());
		assertFalse(resultShown());
	}

	@Test
	public void startTrimsHistoryToNewestRows() {
		startScreen();
		// Writes 101 rows, VIN0 to VIN100, with timestamps 1000 to 1100.
		for (int i = 0; i <= 100; i++) {
			save("VIN" + i, 1000L + i, null);
		}
		// The old screen is destroyed and a new one started; its start keeps the 100 newest rows,
		// so VIN0 is dropped and VIN1 is last.
		controller.pause().stop().destroy();
		startScreen();
		List<HistoryItem> history = history();
		assertEquals(100, history.size());
		assertEquals("VIN100", history.get(0).getDisplay());
		assertEquals("VIN1", history.get(99).getDisplay());
	}
}
