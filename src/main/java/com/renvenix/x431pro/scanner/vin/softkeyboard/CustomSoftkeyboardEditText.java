/*
 * An EditText that notifies a listener after every tap has run through the normal touch handling.
 * The listener is optional, and without one the field behaves as a plain EditText.
 */
package com.renvenix.x431pro.scanner.vin.softkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText that tells its OnFocusListener when it is touched, after its own handling, so the
 * listener can put another keyboard in place of the system one.
 */
public class CustomSoftkeyboardEditText extends EditText {

    /**
     * Called once per completed tap with the field and the finishing touch event.
     */
    public interface OnFocusListener {
        void onFocus(View v, MotionEvent event);
    }

    private OnFocusListener onFocusListener;

    public CustomSoftkeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFocusListener(OnFocusListener listener) {
        onFocusListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The normal handling runs first, so the caret and focus are already updated when the
        // listener is called.
        boolean handled = super.onTouchEvent(event);
        // Firing only on ACTION_UP gives one call per tap rather than one for each move event.
        if (event.getAction() == MotionEvent.ACTION_UP && onFocusListener != null) {
            onFocusListener.onFocus(this, event);
        }
        // Returns the normal result, so the listener does not change how the touch is consumed.
        return handled;
    }
}
