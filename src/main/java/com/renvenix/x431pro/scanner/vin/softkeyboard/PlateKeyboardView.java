/*
 * Draws the plate keyboard with the standard KeyboardView drawing, then paints the cancel and
 * delete keys again on top with their own state-list backgrounds. The delete key gets its icon
 * centered on the new background, and the cancel key gets its label in white 16sp text. Each
 * repaint shifts the canvas to the key's origin, padding included, and shifts it back so that
 * later keys draw in the right place.
 */
package com.renvenix.x431pro.scanner.vin.softkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.renvenix.x431pro.scanner.vin.R;

import java.util.List;

public class PlateKeyboardView extends KeyboardView {

    private Paint mPaint = new Paint();
    private final float fontScale;

    public PlateKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Align.CENTER);
        mPaint.setAlpha(255);

        // Scaled density used by sp2px, so key text follows the user's font size setting.
        fontScale = context.getResources().getDisplayMetrics().scaledDensity;
    }

    public PlateKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Align.CENTER);
        mPaint.setAlpha(255);

        fontScale = context.getResources().getDisplayMetrics().scaledDensity;
    }

    static final int KEYCODE_OPTIONS = -100;

    /**
     * True when any entry equals code; a null array gives false.
     */
    private boolean findCode(int[] keyCodes, int code) {
        boolean flag = false;
        if (keyCodes != null) {
            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCodes[i] == code) {
                    return true;
                }
            }

            return flag;
        }

        return flag;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The default drawing runs first so the custom keys are painted over it on every draw.
        super.onDraw(canvas);
        List<Key> keys = getKeyboard().getKeys();
        for (Key key : keys) {
            if (findCode(key.codes, Keyboard.KEYCODE_CANCEL)) {
                resetOKBtn(key, canvas, Keyboard.KEYCODE_CANCEL);
            } else if (findCode(key.codes, Keyboard.KEYCODE_DELETE)) {// 重置删除按钮的背景
                resetOKBtn(key, canvas, Keyboard.KEYCODE_DELETE);
            }
        }
    }

    private void resetOKBtn(Key key, Canvas canvas, int keyCode) {
        Drawable keyBackground = null;
        // The key's current state lets the state-list backgrounds show their pressed and normal
        // looks.
        int[] drawableState = key.getCurrentDrawableState();
        if (keyCode == Keyboard.KEYCODE_DELETE) {
            keyBackground = getResources().getDrawable(R.drawable.select_keybord_delete);
            StateListDrawable stateListDrawableDelete = (StateListDrawable) keyBackground;
            stateListDrawableDelete.setBounds(0, 0, key.width, key.height);

            canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
            stateListDrawableDelete.setState(drawableState);
            stateListDrawableDelete.draw(canvas);

            // Centers the icon in the key, e.g. a key width of 120 and an icon width of 48 give dx
            // 36. The offset is undone before the key's own translation is reversed.
            int dx = (key.width - key.icon.getIntrinsicWidth()) / 2, dy = (key.height - key.icon
                    .getIntrinsicHeight()) / 2;
            canvas.translate(dx, dy);
            key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(), key.icon
                    .getIntrinsicHeight());
            key.icon.draw(canvas);
            canvas.translate(-dx, -dy);

            canvas.translate(-(key.x + getPaddingLeft()), -(key.y + getPaddingTop()));

        } else if (keyCode == Keyboard.KEYCODE_CANCEL) {
            keyBackground = getResources().getDrawable(R.drawable.select_keybord_finish);
            StateListDrawable stateListDrawableFinish = (StateListDrawable) keyBackground;
            stateListDrawableFinish.setBounds(0, 0, key.width, key.height);

            canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
            stateListDrawableFinish.setState(drawableState);
            stateListDrawableFinish.draw(canvas);

            mPaint.setColor(Color.WHITE);
            // Multi-character labels on single-code keys are drawn bold; both cases use 16sp.
            if (key.label.length() > 1 && key.codes.length < 2) {
                mPaint.setTextSize(sp2px(fontScale, 16));
                mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mPaint.setTextSize(sp2px(fontScale, 16));
                mPaint.setTypeface(Typeface.DEFAULT);
            }

            // x is the key's center because the paint is center-aligned. y puts the baseline below
            // the middle by half of the text size minus the descent, which roughly centers the
            // glyphs vertically.
            canvas.drawText(key.label.toString(),
                    (key.width / 2),
                    (key.height / 2) + ((mPaint.getTextSize() - mPaint
                            .descent()) / 2),
                    mPaint);

            canvas.translate(-(key.x + getPaddingLeft()), -(key.y + getPaddingTop()));

        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 16sp at scaled density 1.8
     * gives 28.8, plus 0.5 is 29.3, so 29.
     */
    private int sp2px(float fontScale, float spValue) {
        return (int) (spValue * fontScale + 0.5f);
    }

}
