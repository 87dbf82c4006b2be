/*
 * Forwards headset hook presses from media-button broadcasts to a UAStateReceiver set through the
 * static setService, which every instance of this receiver shares; until one is set, each
 * broadcast is ignored.
 */
package com.dortevik.mobile.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dortevik.mobile.sip.pjsip.UAStateReceiver;
import com.dortevik.mobile.sip.utils.Log;

public class HeadsetButtonReceiver extends BroadcastReceiver {

    private static final String THIS_FILE = "HeadsetButtonReceiver";
    private static UAStateReceiver uaReceiver = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(THIS_FILE, "onReceive");
        if (uaReceiver != null) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    Log.d(THIS_FILE, "Key : " + event.getKeyCode());
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                            // Only key-down events are forwarded, so one press is handled once;
                            // the ordered broadcast is aborted only when the handler reports it
                            // used the press.
                            if (uaReceiver.handleHeadsetButton()) {
                                abortBroadcast();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passing null stops forwarding.
     */
    public static void setService(UAStateReceiver aUAReceiver) {
        uaReceiver = aUAReceiver;
    }
}
