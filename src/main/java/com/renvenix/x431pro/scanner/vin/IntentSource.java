/*
 * Four constants naming where a scan request came from.
 */
package com.renvenix.x431pro.scanner.vin;

public enum IntentSource {
	NATIVE_APP_INTENT, 
    PRODUCT_SEARCH_LINK, 
    ZXING_LINK,
    NONE
}
