/*
 * Declares call log access: missed call counts, lookups by caller or callee number with optional
 * sorting, cached and async fetches, and removal by id or model. Two log sources, mobile and home,
 * are told apart by CallLogType, whose string form is the wire value "mobile" or "telo".
 */
package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.models.CallLogItemModel;

import java.util.ArrayList;

/**
 * CallLogs manager interface
 *
 * @see CallLogItemModel
 */
public interface ICallLogsManager {
    /**
     * Fields the sorting overloads can order by.
     */
    enum SortBy {
        TIME,
        DURATION,
        CALLER,
        CALLEE
    }

    enum SortDirection {
        ASC,
        DESC
    }

    /**
     * Maps between the enum and its string form; toString and fromValue are inverses for the two
     * known values.
     */
    enum CallLogType {
        MOBILE, HOME;

        /**
         * HOME yields "telo" and MOBILE yields "mobile". The default branch only keeps the switch
         * total.
         */
        public String toString() {
            String callLogType;
            switch (this) {
                case HOME:
                    callLogType = "telo";
                    break;
                case MOBILE:
                default:
                    callLogType = "mobile";
                    break;
            }
            return callLogType;
        }

        /**
         * Any unknown string falls back to MOBILE, so fromValue("home") gives MOBILE because only
         * "telo" maps to HOME. A null argument throws NullPointerException, as switching on a null
         * String does in Java.
         */
        public static CallLogType fromValue(String sCallLogType) {
            CallLogType logType;
            switch (sCallLogType) {
                case "telo":
                    logType = HOME;
                    break;
                case "mobile":
                default:
                    logType = MOBILE;
                    break;
            }
            return logType;
        }

    }

    /**
     * Paired with setMissedCalls and resetMissedCallsCount below.
     */
    int getMissedCallsCount();

    void clearAllCalls();

    ArrayList<CallLogItemModel> getCallsByCallerNum(String callerNum);

    ArrayList<CallLogItemModel> getCallsByCalleeNum(String calleeNum);

    /**
     * Sorted overload of the caller lookup; the two-argument-free version above takes only the
     * number.
     */
    ArrayList<CallLogItemModel> getCallsByCallerNum(String number, SortBy sortBy, SortDirection sort);

    ArrayList<CallLogItemModel> getCallsByCalleeNum(String number, SortBy sortBy, SortDirection sort);

    /**
     * Synchronous read that takes the same source and callType pair as getCallsAsync.
     */
    ArrayList<CallLogItemModel> getCallLogsFromCache(CallLogType callLogType, String callType);

    /**
     * The fromWebOnly flag and callType ("all", "missed"...) choose where from and which logs are
     * fetched; results are not returned here.
     */
    void getCallsAsync(CallLogType callLogType, String callType, boolean fromWebOnly);

    /**
     * Adds sort field and direction to the plain async fetch; like it, it returns nothing.
     */
    void getCallsAsync(SortBy sortBy, SortDirection sort, CallLogType callLogType, String callType, boolean fromWebOnly);

    /**
     * Removes the stored call logs with the given ids; the model only names their type.
     */
    void removeModelsByIDs(ArrayList<Integer> idsList, CallLogItemModel template);

    void removeCallByID(int ID);

    void resetMissedCallsCount();

    void removeCall(CallLogItemModel model);

    void setMissedCalls(int missedCalls);

}
