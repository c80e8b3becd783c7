/*
 * Tests the more menu, the settings screen and the preferences it reads, plus the inactivity
 * timeout and the crash handler. pickMore opens the menu, finds its list in the newest window
 * added to the window manager, and clicks a position; position 0 opens history and position 1
 * settings. The tests expect each preference to take effect only on a screen started after it is
 * written. That is why the debug test destroys and restarts the screen and why the other tests
 * call setPreference before startScreen. Bulk mode toasts the result instead of showing it and
 * asks for a new frame after a delay.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvenix.x431pro.scanner.vin.R;
import com.renvenix.x431pro.scanner.vin.history.HistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The more menu, the settings, beep and vibration, inactivity and crashes. */
public class SettingsTest extends CaptureTestBase {

	/**
	 * Depth-first search that returns the first ListView found under view, or null if there is
	 * none.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** Opens the more menu and picks the item at that position. */
	void pickMore(int position) {
		activity.findViewById(R.id.more_button).performClick();
		idle();
		// The menu opens as a separate window, so its view is the last one added to the window
		// manager rather than part of the activity's layout.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		ListView menu = findList(windows.get(windows.size() - 1));
		shadowOf(menu).performItemClick(position);
		idle();
	}

	PreferencesActivity openSettings() {
		// Position 1 in the more menu starts the settings screen as an ordinary activity, not for
		// a result.
		pickMore(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	@Test
	public void moreMenuOpensHistory() {
		startScreen();
		pickMore(0);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void debugSettingTurnedOnMakesLogWrite() {
		startScreen();
		assertTrue(ShadowLog.getLogsForTag("CaptureActivity").isEmpty());
		PreferencesActivity settings = openSettings();
		ListView list = settings.getListView();
		// Five entries are listed; clicking item 0 turns debug logging on.
		assertEquals(5, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// The preference is read when the screen starts, so the screen is rebuilt before checking
		// the log.
		controller.pause().stop().destroy();
		startScreen();
		assertFalse(ShadowLog.getLogsForTag("CaptureActivity").isEmpty());
	}

	@Test
	public void bulkModeToastsCameraResultAndRescans() throws Exception {
		setPreference("preferences_bulk_mode", true);
		startScreen();
		// Cleared so the new request that bulk mode makes after the toast can be detected.
		clearFrameRequest();
		shoot(VIN);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(VIN));
		assertFalse(resultShown());
		// The rescan request comes only after 1000 ms of looper time, then possibly through the
		// decode thread, hence the wait.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		waitFor(() -> pendingFrameRequest() != null);
	}

	@Test
	public void beepOffAndVibrateOnVibratesSilently() throws Exception {
		setPreference("preferences_play_beep", false);
		setPreference("preferences_vibrate", true);
		startScreen();
		shoot(VIN);
		waitFor(this::resultShown);
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// With vibration on, the vibrator runs for 200 ms while no tone is played.
		assertEquals(200L, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void fiveIdleMinutesFinishScreen() {
		startScreen();
		// 299 seconds of inactivity are not enough; the 300th second finishes the screen.
		ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uncaughtExceptionIsLoggedAndKillsProcess() throws Exception {
		startScreen();
		// The exception reaches the default uncaught-exception handler that the screen installs,
		// which logs it under AppCrashHandler and kills the process; ShadowProcess records the
		// kill instead of dying.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		thread.join();
		// The first log entry for the tag carries the thrown exception.
		assertEquals("boom", ShadowLog.getLogsForTag("AppCrashHandler").get(0).throwable.getMessage());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
