/*
 * Shows the VIN scanner's settings from an XML preference layout.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renvenix.x431pro.scanner.vin.R;

/**
 * The settings screen.
 */
public final class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Reads the layout from R.xml.vin_preferences into this screen.
		addPreferencesFromResource(R.xml.vin_preferences);
	}
}
