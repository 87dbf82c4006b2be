/*
 * In-call dialpad: each key press adds its digit to the on-screen digits and, while a call session
 * is active, sends it as DTMF and plays dialing feedback. The typed digits survive fragment
 * recreation through the saved instance state, and the feedback player is resumed and paused along
 * with the fragment.
 */
package com.dortevik.mobile.ui.call;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.ui.dialpad.DialpadView;
import com.dortevik.mobile.utilities.DialingFeedback;

public class DialpadFragment extends Fragment implements DialpadView.OnDialKeyListener {
    private static final String EXTRA_DIALED_DIGITS = "dialed_digits";

    private TextView mDialedDigits;
    private DialingFeedback mDialFeedback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_dialpad, container, false);
        mDialFeedback = new DialingFeedback(getActivity(), true);
        mDialedDigits = (TextView) v.findViewById(R.id.dialed_digits);
        DialpadView dialPad = (DialpadView) v.findViewById(R.id.dialPad);
        dialPad.setOnDialKeyListener(this);
        // Restores the digits saved by onSaveInstanceState; an empty saved value leaves the
        // layout's own text.
        if (savedInstanceState != null) {
            String digits = savedInstanceState.getString(EXTRA_DIALED_DIGITS);
            if (!TextUtils.isEmpty(digits)) {
                mDialedDigits.setText(digits);
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mDialFeedback.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDialFeedback.pause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_DIALED_DIGITS, mDialedDigits.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * KeyEvent.getNumber maps the key code to its digit, so KEYCODE_5 appends '5'. The digit is
     * shown even when no session is active, but DTMF and feedback need one.
     */
    @Override
    public void onTrigger(int keyCode, int dialTone) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        String digits = mDialedDigits.getText().toString() + event.getNumber();
        mDialedDigits.setText(digits);
        ICallManager callManager =
                (ICallManager) ServiceManager.getInstance().getManager("call");
        SipCallSession session = callManager.getActiveSession();
        if (session != null) {
            callManager.sendDtmf(session, keyCode);
            mDialFeedback.giveFeedback(dialTone);
        }
    }
}
