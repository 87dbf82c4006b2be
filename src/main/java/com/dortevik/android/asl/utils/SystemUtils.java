/*
 * Static device and phone-number helpers: airplane mode and connectivity checks, device model
 * tests, launching an external activity only when some app can handle it, a UTC timestamp string,
 * and North American number normalisation. getFullNumber and cutNumberIfNeeded each pick one slot
 * from getFormattedNumbers, which strips separators and derives the bare ten-digit, 1-prefixed and
 * +1-prefixed forms.
 */
package com.dortevik.android.asl.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SystemUtils {

    public static final int COUNTRY_NUMBER_LENGTH = 11;
    public static final int COUNTRY_NUMBER_WITH_PLUS_LENGTH = 12;
    public static final String US_COUNTRY_CODE = "1";

    @SuppressLint("NewApi")
    public static final int AREA_NUMBER_LENGTH = 10;

    public static boolean isAirplaneModeEnabled(ContentResolver cr) {
        int airplaneModeState;

        // Before API 17 the airplane setting lives in Settings.System, from 17 on in
        // Settings.Global. A missing setting reads as -1, which counts as enabled because only 0
        // means off.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneModeState = Settings.System.getInt(cr,
                    Settings.System.AIRPLANE_MODE_ON, -1);
        } else {
            airplaneModeState = Settings.Global.getInt(cr,
                    Settings.Global.AIRPLANE_MODE_ON, -1);
        }

        return airplaneModeState != 0;
    }

    /**
     * Indicates whether network connectivity exists and it is possible to establish connections and pass data.
     * @param context
     * @return If there is an active network connection, true is returned. Otherwise, false is returned.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns full number in format 1NNNNNNNNNN
     * @param phoneNumber
     * @return
     */
    public static String getFullNumber(String phoneNumber) {
        // Slot 1 is the 1-prefixed form, or empty when the number fits none of the lengths;
        // 555-123-4567 gives 15551234567.
        String[] phoneNumbers = getFormattedNumbers(phoneNumber);
        return phoneNumbers[1];
    }

    /**
     * Returns cut number in format NNNNNNNNNN
     * @param phoneNumber
     * @return
     */
    public static String cutNumberIfNeeded(String phoneNumber) {
        // Slot 0 is the stripped number without country code, so +15551234567 gives 5551234567;
        // numbers of other lengths come back stripped but otherwise unchanged.
        String[] phoneNumbers = getFormattedNumbers(phoneNumber);
        return phoneNumbers[0];
    }

    public static String[] getFormattedNumbers(String number) {
        String[] formatedPhones = new String[3];
        String phoneWithCountryCode = "";
        String phoneWithCountryCodeAndPlus = "";
        String strippedNumber = PhoneNumberUtils.stripSeparators(number);
        int lenNumber = strippedNumber.length();

        // Ten digits are taken as a national number; eleven must start with 1 and twelve with +1,
        // otherwise slots 1 and 2 stay empty strings.
        if (lenNumber == AREA_NUMBER_LENGTH) {
            phoneWithCountryCode = US_COUNTRY_CODE + strippedNumber;
            phoneWithCountryCodeAndPlus = "+" + phoneWithCountryCode;
        } else if (lenNumber == COUNTRY_NUMBER_LENGTH && strippedNumber.startsWith(US_COUNTRY_CODE)) {
            phoneWithCountryCode = strippedNumber;
            phoneWithCountryCodeAndPlus = "+" + phoneWithCountryCode;
            strippedNumber = strippedNumber.substring(1);
        } else if (lenNumber == COUNTRY_NUMBER_WITH_PLUS_LENGTH && strippedNumber.startsWith("+"+US_COUNTRY_CODE)) {
            phoneWithCountryCode = strippedNumber.substring(1);
            phoneWithCountryCodeAndPlus = strippedNumber;
            strippedNumber = strippedNumber.substring(2);
        }

        formatedPhones[0] = strippedNumber;
        formatedPhones[1] = phoneWithCountryCode;
        formatedPhones[2] = phoneWithCountryCodeAndPlus;
        return formatedPhones;
    }

    public static boolean isLgG3(){
        return Build.DEVICE.equalsIgnoreCase("g3") && Build.BRAND.equalsIgnoreCase("lge");
    }

    /**
     * This API starts an activity for the given intent if one can handle it
     * @param context
     * @param intent
     * @return true for a successful result
     */
    public static boolean startExternalActivity(Context context, Intent intent) {
        boolean result;
        // resolveActivity returns null when no installed activity matches the intent, so
        // startActivity is only reached when some activity matches.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isSamsungKitKat() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static String getCurrentUTCtime(){
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; its zone is set to UTC before the current time is formatted.
        final SimpleDateFormat callLogDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   // Like 2014-04-09 16:11:53
        // Current date in UTC
        callLogDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return callLogDateFormat.format(new Date());
    }
}
