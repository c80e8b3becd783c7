/*
 * Shows a custom plate-number keyboard in a bottom PopupWindow over an activity, and types its
 * keys into the activity's result EditText. reOriente finds the activity's result views and
 * inflates the popup content, and the constructor calls it so every view field is set before
 * showKeyboard runs. showKeyboard fills the popup's own EditText and shows the popup. After layout
 * it picks one of two modes: a compact mode that shrinks the result view above the keys, or a
 * full-screen mode that shows the popup's input field. In full-screen mode the key listener edits
 * both fields together. hideKeyboard and the dismiss listener restore the result view to full
 * size, and in full-screen mode hideKeyboard also copies the popup field back.
 */
package com.renvenix.x431pro.scanner.vin.softkeyboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import com.renvenix.x431pro.scanner.vin.DeviceLog;
import com.renvenix.x431pro.scanner.vin.R;

import java.util.List;

public class PlateKeyboardUtil implements View.OnClickListener, DialogInterface.OnCancelListener {
    private Handler mHander;
    private View mDecorView;
    private View mContentView;
    private View mCustomSoftInputWindowContentView;
    private PopupWindow mCustomSoftInputWindow;
    private Activity mActivityContext;
    private View inputMethodView, inputView;
    private RelativeLayout resultView;
    private EditText originalEditText;
    private EditText inputEditText;
    private View btnInputConfirm;
    private View resultDetailView;
    private ImageView landImageSample;
    public boolean isnun = false;
    /**
     * Tracks the letter case the keyboard currently shows; changeKey flips it together with the
     * key labels and codes.
     */
    public boolean isupper = false;
    private PlateKeyboard plateKeyboardAll;
    private PlateKeyboardView keyboardView;

    /**
     * Layout params of resultView, fetched once per reOriente and changed in place before each
     * setLayoutParams call. It is null when the activity has no result view, so every use is
     * guarded by a resultView null check.
     */
    private ViewGroup.LayoutParams resultViewLayoutParams;

    public PlateKeyboardUtil(Activity activityContext) {
        mActivityContext = activityContext;
        // The Handler is bound to the looper of the constructing thread, so the measuring task
        // that showKeyboard posts runs later on that same thread.
        mHander = new Handler();

        Window mWindow = mActivityContext.getWindow();
        mDecorView = mWindow.getDecorView();
        mContentView = mWindow.findViewById(Window.ID_ANDROID_CONTENT);
        mCustomSoftInputWindowContentView = null;
        // The width fills the screen; the height starts as wrap-content and showKeyboard may
        // switch it to match-parent.
        mCustomSoftInputWindow = new PopupWindow(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Every dismissal, including the ones from onlyHideKeyboard and from the re-show in
        // showKeyboard, returns the result view to full size and undoes the shrink done in compact
        // mode.
        mCustomSoftInputWindow
                .setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        if (DeviceLog.MYLOG_SWITCH) {
                            DeviceLog.d("PlateKeyboardUtil", String
                                    .format( " mCustomSoftInputWindow OnDismissListener"));
                        }
                        if (resultView != null) {
                            resultViewLayoutParams.width = LayoutParams.MATCH_PARENT;
                            resultViewLayoutParams.height = LayoutParams.MATCH_PARENT;
                            resultView.setLayoutParams(resultViewLayoutParams);
                        }
                    }
                });
        // Must run here: it builds the popup content and sets the view fields that showKeyboard
        // and the key listener read.
        reOriente();

    }

    /**
     * Only onKey acts; the other callbacks are required by the interface and do nothing.
     */
    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Each edit happens at its field's own cursor. The popup field is touched only when
            // the full-screen input view is visible; otherwise inputEditable stays null and only
            // the original field changes.
            Editable editable = originalEditText.getText();
            int start = originalEditText.getSelectionStart();
            Editable inputEditable = null;
            int inputStart = 0;
            
            if (inputView.getVisibility() == View.VISIBLE) {
                inputEditable = inputEditText.getText();
                inputStart = inputEditText.getSelectionStart();
            }

            // The cancel key closes the popup through hideKeyboard, which in full-screen mode also
            // copies the popup field back.
            if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideKeyboard();
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // Deletes the character before the cursor, e.g. "AB1" with the cursor at 3 becomes
                // "AB"; nothing happens at position 0 or on empty text.
                if (editable != null && editable.length() > 0 && start > 0) {
                    editable.delete(start - 1, start);
                }
                
                if (inputEditable != null && inputEditable.length() > 0 && inputStart > 0) {
                    inputEditable.delete(inputStart - 1, inputStart);
                }
            } else if (primaryCode > 500) {
                try {
                    editable.insert(start, codeToChinese(String
                            .valueOf(primaryCode)));
                    
                    if (inputEditable != null) {
                        inputEditable.insert(inputStart, codeToChinese(String
                                .valueOf(primaryCode)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Remaining codes are used as the character value itself, e.g. 65 inserts "A".
                editable.insert(start, Character.toString((char) primaryCode));
                
                if (inputEditable != null) {
                    inputEditable.insert(inputStart, Character.toString((char) primaryCode));
                }
            }
        }
    };

    /**
     * Flips isupper and converts every letter key label, shifting its first code by 32, the ASCII
     * distance between the two cases, e.g. 'A' 65 becomes 'a' 97. Only the key objects change;
     * nothing here redraws the keyboard view.
     */
    private void changeKey() {
        List<Key> keylist = plateKeyboardAll.getKeys();
        if (isupper) {// 大写切换小写
            isupper = false;
            for (Key key : keylist) {
                if (key.label != null && isword(key.label.toString())) {
                    key.label = key.label.toString().toLowerCase();
                    key.codes[0] = key.codes[0] + 32;
                }
            }
        } else {// 小写切换大写
            isupper = true;
            for (Key key : keylist) {
                if (key.label != null && isword(key.label.toString())) {
                    key.label = key.label.toString().toUpperCase();
                    key.codes[0] = key.codes[0] - 32;
                }
            }
        }
    }

    /**
     * Does nothing while the popup is already showing.
     */
    public void showKeyboard() {

        if (!mCustomSoftInputWindow.isShowing()) {
            // Mirrors the activity's sample image into the popup and hides the popup copy when the
            // activity image is empty. If the activity has no such view, the popup image is left
            // as it was.
            ImageView imageSample = (ImageView) mActivityContext
                    .findViewById(R.id.image_sample);
            if (imageSample != null) {
                if (imageSample.getDrawable() != null) {
                    landImageSample.setVisibility(View.VISIBLE);
                    landImageSample.setImageDrawable(imageSample.getDrawable());
                } else {
                    landImageSample.setVisibility(View.GONE);
                    landImageSample.setImageDrawable(null);
                }
            }
            
            // Seeds the popup field with the original text. Both cursors go after the last char,
            // for example 3 for "ABC", or to 0 when the text is empty.
            inputEditText.setText(originalEditText.getEditableText().toString());
            int editCursorIndex = originalEditText.getEditableText().length();
            originalEditText.setSelection(editCursorIndex);
            inputEditText.setSelection(editCursorIndex);

            Display display = mActivityContext.getWindowManager()
                    .getDefaultDisplay();

            float xscale = mActivityContext.getResources().getDisplayMetrics().density;
            // Screen height in pixels, used below to decide whether the keys fit under the result
            // details.
            int screenHeight = display.getHeight();
            mCustomSoftInputWindow.showAtLocation(mDecorView, Gravity.BOTTOM, 0, 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mCustomSoftInputWindow.update();
            }

            // Heights are read in a posted task because the popup's views may not be measured yet
            // when showAtLocation returns.
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    int softInputViewHeight = keyboardView.getMeasuredHeight();
                    if (DeviceLog.MYLOG_SWITCH) {
                        DeviceLog.d("PlateKeyboardUtil", String
                                .format( " mCustomSoftInputWindowContentView height %d,resultDetailView.getHeight() %d+inputMethodViewHeight %d< screenHeight %d", mCustomSoftInputWindowContentView
                                        .getMeasuredHeight(), resultDetailView
                                        .getHeight(), softInputViewHeight,
                                        screenHeight));
                    }

                    // Compact mode is chosen when the details and the keyboard fit together, e.g.
                    // details 800 and keys 600 on a 1920 screen: 1400 < 1920, so the popup wraps
                    // the keys and the input field is hidden. The result view is then sized to
                    // 1920 minus the input method view height. A null resultDetailView always
                    // takes the full-screen branch.
                    if (resultDetailView != null
                            && (resultDetailView.getHeight() + softInputViewHeight) < screenHeight) {
                        mCustomSoftInputWindow.setHeight(LayoutParams.WRAP_CONTENT);

                        inputView.setVisibility(View.GONE);
                        softInputViewHeight = inputMethodView
                                .getMeasuredHeight();

                        if (resultView != null) {
                            resultViewLayoutParams.width = LayoutParams.MATCH_PARENT;
                            resultViewLayoutParams.height = screenHeight
                                    - softInputViewHeight;
                            resultView.setLayoutParams(resultViewLayoutParams);
                        }

                    } else {
                        if (DeviceLog.MYLOG_SWITCH) {
                            DeviceLog.d("PlateKeyboardUtil", String
                                    .format( " CustomSoftInputWindow resize keyboardView.getMeasuredHeight=%d, inputMethodView.getMeasuredHeight=%d", keyboardView
                                            .getMeasuredHeight(), inputMethodView
                                            .getMeasuredHeight()));
                        }

                        // Full-screen mode: the input method view and the popup both fill the
                        // screen, and the popup's own input field is shown, so typed text appears
                        // in the popup.
                        ViewGroup.LayoutParams inputMethodViewLayoutParams = inputMethodView.getLayoutParams();
                        inputMethodViewLayoutParams.height = LayoutParams.MATCH_PARENT;
                        inputMethodView.setLayoutParams(inputMethodViewLayoutParams);

                        inputView.setVisibility(View.VISIBLE);

                        mCustomSoftInputWindow.setHeight(LayoutParams.MATCH_PARENT);
                        
                        // From API 24 the new height is applied by dismissing and re-showing the
                        // popup. That dismissal fires the dismiss listener, which sets the result
                        // view to full size, the same size set just below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mCustomSoftInputWindow.dismiss();
                            mCustomSoftInputWindow.showAtLocation(mDecorView, Gravity.BOTTOM, 0, 0);
                        } else {
                            mCustomSoftInputWindow.update();
                        }
                        
                        if (resultView != null) {
                            resultViewLayoutParams.width = LayoutParams.MATCH_PARENT;
                            resultViewLayoutParams.height = LayoutParams.MATCH_PARENT;
                            resultView.setLayoutParams(resultViewLayoutParams);
                        }
                    }
                }
            });
        }
    }

    /**
     * Closes the popup and restores the result view. In full-screen mode it also writes the popup
     * field's text back over the original field. The visibility test relies on the state left by
     * the last showKeyboard, because dismissal does not hide inputView.
     */
    public void hideKeyboard() {
        if (mCustomSoftInputWindow.isShowing()) {
            mCustomSoftInputWindow.dismiss();
        }


        if (resultView != null) {
            resultViewLayoutParams.width = LayoutParams.MATCH_PARENT;
            resultViewLayoutParams.height = LayoutParams.MATCH_PARENT;
            resultView.setLayoutParams(resultViewLayoutParams);
        }

        if (inputView != null && inputView.getVisibility() == View.VISIBLE) {
            originalEditText.setText(inputEditText.getEditableText().toString());
        }
    }

    /**
     * Closes the popup without copying any text back; the dismiss listener still restores the
     * result view.
     */
    public void onlyHideKeyboard() {
        if (mCustomSoftInputWindow.isShowing()) {
            mCustomSoftInputWindow.dismiss();
        }
    }

    /**
     * True when the lowercased label occurs in the alphabet string, so any single letter in either
     * case matches and digits do not.
     */
    private boolean isword(String str) {
        String wordstr = "abcdefghijklmnopqrstuvwxyz";
        if (wordstr.indexOf(str.toLowerCase()) > -1) {
            return true;
        }
        return false;
    }

    /**
     * 根据国标码生成中文字符 GB2312 to 文字
     *
     * @param str 16进制字符串
     * @return 生成的文字
     * @throws Exception
     */
    public static String gb2312TOWord(String str) throws Exception {
        String result = "";
        // Each pair of hex digits becomes one byte, high digit first, e.g. "b0a1" gives 0xb0 and
        // 0xa1. An odd trailing digit is dropped by the integer halving, an empty string returns
        // "" without decoding, and a non-hex digit makes parseByte throw.
        byte[] bs = new byte[str.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            byte b1 = Byte.parseByte(str.substring(i * 2, i * 2 + 1), 16);
            byte b2 = Byte.parseByte(str.substring(i * 2 + 1, i * 2 + 2), 16);
            bs[i] = (byte) ((b1 << 4) | b2);
        }
        if (bs.length > 0) {
            result = new String(bs, "gbk");
        }
        return result;
    }

    /**
     * Builds a two-byte GB2312 sequence from a decimal area/position code: each half plus 0xa0
     * forms one byte. For example, "1601" gives 16+0xa0=0xb0 and 1+0xa0=0xa1. The second half runs
     * to the end of the string, so the code is read as one group. A decoding failure is printed
     * and adds nothing.
     */
    public String codeToChinese(String code) {
        String Chinese = "";
        int i = 0;
        while (i < code.length()) {
            byte[] bt = new byte[2];

            String code_b1 = code.substring(i, i + 2);
            int code_1 = Integer.parseInt(code_b1);
            bt[0] = (byte) (code_1 + 0xa0);

            String code_b2 = code.substring(i + 2, code.length());
            int code_2 = Integer.parseInt(code_b2);
            bt[1] = (byte) (code_2 + 0xa0);

            i += 4;
            String en = "";

            try {
                en = new String(bt, "GB2312");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Chinese += en;
        }

        return Chinese;
    }

    /**
     * Wired to the popup's confirm button in reOriente, so confirming acts like the cancel key.
     */
    @Override
    public void onClick(View v) {
        hideKeyboard();

    }

    /**
     * When registered as a dialog's cancel listener, it returns the result view to full size on
     * cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (resultView != null) {
            resultViewLayoutParams.width = LayoutParams.MATCH_PARENT;
            resultViewLayoutParams.height = LayoutParams.MATCH_PARENT;
            resultView.setLayoutParams(resultViewLayoutParams);
        }
    }

    /**
     * Binds to the activity's current views and builds a fresh popup content, keyboard and key
     * listener wiring, replacing any earlier ones. The popup keeps its dismiss listener but gets
     * the new content and a wrap-content height.
     */
    public void reOriente() {
        originalEditText = (EditText) mActivityContext
                .findViewById(R.id.tv_result_content);
        resultDetailView = mActivityContext
                .findViewById(R.id.result_detail_view);
        resultView = (RelativeLayout) mActivityContext.findViewById(R.id.result_view);
        // Cleared first so that a missing result view leaves no params from an earlier call.
        resultViewLayoutParams = null;
        if (resultView != null) {
            resultViewLayoutParams = resultView.getLayoutParams();
        }

        if (mCustomSoftInputWindowContentView != null) {
            mCustomSoftInputWindowContentView = null;
        }

        mCustomSoftInputWindowContentView = LayoutInflater.from(
                mActivityContext).inflate(R.layout.vin_plate_input, null);
        inputMethodView = mCustomSoftInputWindowContentView.findViewById(R.id.input_method_view);
        inputView = mCustomSoftInputWindowContentView.findViewById(R.id.input_view);
        landImageSample = (ImageView) mCustomSoftInputWindowContentView.findViewById(R.id.land_image_sample);
        inputEditText = (EditText) mCustomSoftInputWindowContentView.findViewById(R.id.tv_input_content);
        btnInputConfirm = mCustomSoftInputWindowContentView.findViewById(R.id.btn_input_confirm);
        if (btnInputConfirm != null) {
            btnInputConfirm.setOnClickListener(this);
        }

        keyboardView = (PlateKeyboardView) mCustomSoftInputWindowContentView
                .findViewById(R.id.plate_keyboard_view);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(listener);

        if (plateKeyboardAll != null) {
            plateKeyboardAll = null;
        }
        // A fresh keyboard loaded from the XML layout discards any key changes made on the
        // previous one.
        plateKeyboardAll = new PlateKeyboard(mActivityContext, R.xml.vin_plate_keyboard);
        keyboardView.setKeyboard(plateKeyboardAll);

        mCustomSoftInputWindow.setContentView(mCustomSoftInputWindowContentView);
        mCustomSoftInputWindow.setWidth(LayoutParams.MATCH_PARENT);
        mCustomSoftInputWindow.setHeight(LayoutParams.WRAP_CONTENT);
    }
}
