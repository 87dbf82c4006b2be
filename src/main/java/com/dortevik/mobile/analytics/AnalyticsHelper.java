/*
 * Static helpers that build analytics events, or screen names, and send them through the logger
 * manager. Each method fetches that manager from ServiceManager on every call, so ServiceManager
 * must already be initialized. Most login-related events share the "User Login" category and
 * differ in action and label. The terms methods map string resource IDs to names, falling back to
 * "Unknown". getCallTypeByNumber classifies a number string by its length and prefix only.
 */
package com.dortevik.mobile.analytics;

import android.text.TextUtils;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;

/**
 * The helper class for creating or sending the specific Analytics Event.
 */
public class AnalyticsHelper {

    /**
     * Lengths used by getCallTypeByNumber: 7 and 10 count as domestic by length alone, 11 only
     * with a leading "1", and 12 only with a leading "+1".
     */
    private static final int NUMBER_WO_REGION_LENGTH = 7;
    private static final int LOCAL_NUMBER_LENGTH = 10;
    private static final int FULL_NUMBER_LENGTH = 11;
    private static final int FULL_NUMBER_LENGTH_PLUS = 12;


    /**
     * Track a Login Action that was performed .
     */
    public static void trackLoginAction(boolean isSuccessful, String error) {
        // A label is added only for a non-empty error, so a null or empty error sends the event
        // without one.
        Event.Builder loginActionBuilder = new Event.Builder();

        loginActionBuilder.withCategory("User Login");
        loginActionBuilder.withAction(isSuccessful ? "Login Successful" : "Login Failure");

        if (!TextUtils.isEmpty(error)) {
            loginActionBuilder.withLabel(error);
        }

        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(loginActionBuilder.create());
    }

    /**
     * Track a Login Error Action that was performed Screen
     */
    public static void trackLoginError(String error) {
        // Sends the failure event first, then records a separate "Login Error" screen view.
        trackLoginAction(false, error);
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Login Error");
    }

    /**
     * Track the Screens with Accept or Reject Actions before performing Login Action
     */
    public static void trackTnCByScreenAcceptanceTitle(int titleStringId, boolean isAccepted) {
        String label = isAccepted ? "Accepted" : "Rejected";
        String action = "Unknown";

        // Resource IDs not listed here keep the action "Unknown", and the accepted or rejected
        // label is still sent.
        switch (titleStringId) {
            case R.string.terms_911_title:
                action = "911 Disclaimer Response";
                break;
            case R.string.terms_inbound_title:
                action = "Inbound Terms of Service Response";
                break;
            case R.string.terms_outbound_title:
                action = "Outbound Terms of Service Response";
                break;
        }

        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.Builder()
                .withCategory("User Login")
                .withAction(action)
                .withLabel(label)
                .create());
    }

    /**
     * Track the Screens before performing Login Action
     */
    public static void trackTnCScreenByTitle(int titleStringId) {
        String screenName = "Unknown";
        // Unlisted IDs are recorded as the screen "Unknown".
        switch (titleStringId) {
            case R.string.terms_911_title:
                screenName = "911 Disclaimer";
                break;
            case R.string.terms_inbound_title:
                screenName = "Inbound Terms of Service";
                break;
            case R.string.terms_outbound_title:
                screenName = "Outbound Terms of Service";
                break;
        }

        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen(screenName);
    }

    /**
     * Check for Domestic/International Phone Number type
     */
    public static String getCallTypeByNumber(String phoneNumber) {
        // Returned for a null or empty number and for any number that matches none of the checks
        // below.
        String phoneType = "Invalid";

        if (!TextUtils.isEmpty(phoneNumber)) {
            int phoneNumberLength = phoneNumber.length();

            // The length checks come before the prefix checks, so a 10-character "+441234567"
            // counts as Domestic; "011" is only tested when no length rule matched, so a
            // 13-character "0114412345678" counts as International.
            if (phoneNumberLength == NUMBER_WO_REGION_LENGTH || phoneNumberLength == LOCAL_NUMBER_LENGTH) {
                phoneType = "Domestic";
            } else if (phoneNumberLength == FULL_NUMBER_LENGTH && phoneNumber.startsWith("1")) {
                phoneType = "Domestic";
            } else if (phoneNumberLength == FULL_NUMBER_LENGTH_PLUS && phoneNumber.startsWith("+1")) {
                phoneType = "Domestic";
            } else if (phoneNumber.matches("\\+[2-9][0-9]+")) {
                phoneType = "International";
            } else if (phoneNumber.startsWith("011")) {
                phoneType = "International";
            }
        }
        return phoneType;
    }

    /**
     * Track the custom analytics event for call mode enum.
     */
    public static void trackCallModeByEnum(AccountModel.CallMode callMode) {
        // DISABLED, or any mode not listed, leaves the label empty, and the event is still sent.
        String label = "";

        switch (callMode) {
            case OUTBOUND:
                label = "Outbound Only";
                break;
            case INBOUND:
                label = "Inbound Only";
                break;
            case INBOUND_AND_OUTBOUND:
                label = "Inbound and Outbound";
                break;
        }

        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.Builder().withCategory("User Login")
                .withAction("Calling Mode Response")
                .withLabel(label)
                .create());
    }

    /**
     * Track the Accept/Reject button click for Enable Multiring Action
     */
    public static void trackEnableMultiRingAction(boolean isAccepted) {
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.Builder()
                .withCategory("User Login")
                .withAction("Enable Multi-Ring Action")
                .withLabel(isAccepted ? "Yes" : "No")
                .create());
    }

    /**
     * Track the Click Actions for Multiple login option dialog
     */
    public static void trackMultipleLoginFailure(boolean choice) {
        // A true choice means the user chose Help, and false means Close.
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.Builder()
                .withCategory("User Login")
                .withAction("Multiple Login Failure")
                .withLabel(choice ? "User Chose Help" : "User Chose Close")
                .create());
    }
}
