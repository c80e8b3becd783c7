/*
 * Builds an input-method keyboard from an XML layout resource.
 */
package com.renvenix.x431pro.scanner.vin.softkeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * The plate keyboard loaded from its XML layout.
 */
public class PlateKeyboard extends Keyboard {

    public PlateKeyboard(Context context, int xmlLayoutResId) {
        // The layout is parsed by the base Keyboard class.
        super(context, xmlLayoutResId);
    }
}
