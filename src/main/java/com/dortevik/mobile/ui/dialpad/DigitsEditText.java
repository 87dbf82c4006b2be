package com.dortevik.mobile.ui.dialpad;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Field for the dialled digits. It keeps its cursor and text editing but never raises the soft
 * keyboard, since digits come from the dial pad.
 */
public class DigitsEditText extends EditText {

    public DigitsEditText(Context context) {
        super(context);
        init();
    }

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Before Lollipop a touch shows the keyboard, so it is hidden again right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        return handled;
    }
}
