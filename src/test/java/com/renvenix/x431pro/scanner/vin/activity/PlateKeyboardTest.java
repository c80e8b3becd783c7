/*
 * Tests the plate keyboard that opens in a popup when the result field is touched after hand
 * input. pressKey finds a key in the popup's keyboard view by its first code and touches that
 * key's centre, so keys are driven by real touch handling. The tests check that the system soft
 * input stays hidden and that the result view shrinks while the popup shows. They also check that
 * typing goes in at the cursor, and that the cancel key or the popup's confirm button hides the
 * popup and restores MATCH_PARENT height.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.renvenix.x431pro.scanner.vin.R;
import com.renvenix.x431pro.scanner.vin.softkeyboard.PlateKeyboardView;

import org.junit.Test;

/** The plate keyboard on the result view. */
public class PlateKeyboardTest extends CaptureTestBase {

	void pressKey(int code) {
		PlateKeyboardView keyboardView = popup().getContentView().findViewById(R.id.plate_keyboard_view);
		for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
			// Only a key's first code is compared.
			if (key.codes[0] == code) {
				// Key positions are relative to the keyboard's content, so the view padding is
				// added before aiming at the key's centre.
				touch(keyboardView, keyboardView.getPaddingLeft() + key.x + key.width / 2f,
						keyboardView.getPaddingTop() + key.y + key.height / 2f);
				return;
			}
		}
		throw new AssertionError("no key " + code);
	}

	void openKeyboard() {
		startScreen();
		handInput();
		// A touch at (10, 10) lands inside the field and opens the popup.
		touch(resultField(), 10, 10);
	}

	@Test
	public void touchingResultFieldShowsPlateKeyboardInsteadOfSystemOne() {
		openKeyboard();
		assertTrue(popup().isShowing());
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// While the popup shows, the result view has a fixed positive height instead of
		// MATCH_PARENT.
		assertTrue(activity.findViewById(R.id.result_view).getLayoutParams().height > 0);
	}

	@Test
	public void keysInsertAtCursorDeleteAndProvinceKeyThenFinishHides() {
		openKeyboard();
		pressKey('L');
		pressKey('1');
		// Deletes the '1' just before the cursor, leaving "L".
		pressKey(Keyboard.KEYCODE_DELETE);
		pressKey('S');
		// The cursor moves to the start, so the next key is inserted before "LS" rather than after
		// it.
		resultField().setSelection(0);
		// The key with code 3009 must insert the character that the next assertion expects at the
		// front.
		pressKey(3009);
		assertEquals("京LS", resultField().getText().toString());
		// The cancel key hides the popup and leaves the typed text as it is.
		pressKey(Keyboard.KEYCODE_CANCEL);
		assertFalse(popup().isShowing());
		assertEquals("京LS", resultField().getText().toString());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
				activity.findViewById(R.id.result_view).getLayoutParams().height);
	}

	@Test
	public void popupConfirmButtonHidesKeyboard() {
		openKeyboard();
		pressKey('V');
		popup().getContentView().findViewById(R.id.btn_input_confirm).performClick();
		assertFalse(popup().isShowing());
		assertEquals("V", resultField().getText().toString());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
				activity.findViewById(R.id.result_view).getLayoutParams().height);
		// Reopened on text it already holds, the keyboard types after that text.
		touch(resultField(), 10, 10);
		pressKey('W');
		assertEquals("VW", resultField().getText().toString());
	}
}
