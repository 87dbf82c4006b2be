/*
 * Base TextWatcher that shows or clears an error on a TextInputLayout after each edit. Subclasses
 * supply checkPass, and they may set mError inside it to choose which message is shown. Empty text
 * always counts as correct and clears the error without calling checkPass.
 */
package com.dortevik.mobile.ui.profile;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.dortevik.mobile.R;

abstract class PasswordTextWatcher implements TextWatcher {
    private final TextInputLayout mInput;
    /**
     * String resource id shown on failure. It is package-private so subclasses can change it, and
     * it is read only after checkPass returns, so a value set inside checkPass takes effect for
     * that same edit.
     */
    int mError;
    private Context mContext;

    public PasswordTextWatcher(TextInputLayout input) {
        mContext = input.getContext();
        this.mInput = input;
        mError = R.string.password_confirm_error;
    }

    public abstract boolean checkPass(String pass);

    public void afterTextChanged(Editable s) {
        boolean correct;
        String pass = s.toString();
        if (TextUtils.isEmpty(pass)) {
            correct = true;
        } else {
            correct = checkPass(pass);
        }
        if (correct) {
            mInput.setError(null);
        } else {
            // Sets the error only when the text differs from the current one, which avoids
            // re-applying the same message on every keystroke.
            CharSequence c = mInput.getError();
            String previousError = c == null ? null : c.toString();
            String errorString = mContext.getString(mError);
            if (!errorString.equals(previousError)) {
                mInput.setError(errorString);
            }
        }
        mInput.invalidate();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
