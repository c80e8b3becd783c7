/*
 * Gives audible and haptic feedback after a scan. Each call to playBeepSoundAndVibrate reads the
 * shared preferences and beeps, vibrates, both or neither. The ToneGenerator is created on first
 * use and kept for later beeps until close releases it. Both methods lock on this object, so close
 * cannot release the generator while a tone is starting.
 */
package com.renvenix.x431pro.scanner.vin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/**
 * Beeps and vibrates after a scan, as the beep and vibrate settings say.
 */
public final class BeepManager {

	private static final int BEEP_DURATION_MS = 150;
	private static final long VIBRATE_DURATION = 200L;

	private final Activity activity;
	private ToneGenerator toneGenerator;

	public BeepManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Reads the settings on every call, so a change takes effect on the next scan.
	 */
	public synchronized void playBeepSoundAndVibrate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Beeping defaults to on and vibration to off when the preference has never been set.
		if (prefs.getBoolean("preferences_play_beep", true)) {
			if (toneGenerator == null) {
				// Created lazily and reused; after close it is null again, so the next beep
				// creates a fresh one.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			}
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
		}
		if (prefs.getBoolean("preferences_vibrate", false)) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	public synchronized void close() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
