/*
 * Polls the call manager once a second, on a background Timer thread, for statistics on one
 * SipCallSession and keeps the latest usable result. start() schedules the polling once; stop()
 * cancels it and then saves the last stored statistics string to the preference manager under
 * KEY_LAST_CALL_STATISTICS. A cancelled Timer cannot schedule again, so an instance can run only
 * one start/stop cycle.
 */
package com.dortevik.mobile.utilities;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.mobile.sip.api.SipCallSession;

import java.util.Timer;
import java.util.TimerTask;

public class RTPStatTimer {

    public static final String KEY_LAST_CALL_STATISTICS = "rtp_call_stats";
    
    private static final long RTP_TIMER_PERIOD = 1000L;

    private SipCallSession mCallSession;
    private Timer mTimer;
    private RTPStatTask mStatTask;
    private volatile String mCallLatestStat;
    private boolean isStarted;

    public RTPStatTimer(SipCallSession sipCallSession) {
        mCallSession = sipCallSession;
        mTimer = new Timer();
        mStatTask = new RTPStatTask();
    }

    public void start() {
        if (!isStarted) {
            OomaLog.d("RTPStatTimer started");
            // The first tick runs immediately, then one follows every RTP_TIMER_PERIOD ms;
            // isStarted keeps the same TimerTask from being scheduled twice, which Timer rejects.
            mTimer.schedule(mStatTask, 0L, RTP_TIMER_PERIOD);
            isStarted = true;
        }
    }

    public void stop() {
        if (isStarted) {
            OomaLog.d("RTPStatTimer stopped");
            isStarted = false;
            mTimer.cancel();

            IPreferenceManager prefManager = (IPreferenceManager) ServiceManager.getInstance()
                    .getManager("preference");
            // This stores null if no tick has recorded a value yet.
            prefManager.putString(KEY_LAST_CALL_STATISTICS, mCallLatestStat);
        }
    }

    private class RTPStatTask extends TimerTask {
        public RTPStatTask() {
        }

        @Override
        public void run() {
            OomaLog.d("RTPStatTimer tick.");
            ICallManager callManager = (ICallManager) ServiceManager.getInstance().getManager("call");

            String callStats = callManager.getSessionStatistics(mCallSession);
            // Null results and results containing "terminated" are skipped, so the saved value
            // stays the last one taken from the live call.
            if (callStats != null && !callStats.contains("terminated")) {
                // Written from the timer thread and read in stop() on the caller's thread, hence
                // volatile.
                mCallLatestStat = callStats;
            }
        }
    }

}
