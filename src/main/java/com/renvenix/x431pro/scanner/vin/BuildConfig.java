package com.renvenix.x431pro.scanner.vin;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
