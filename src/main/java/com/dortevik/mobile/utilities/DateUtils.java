/*
 * Formats dates and times for display through one lazily created instance, whose SimpleDateFormat
 * objects are static and fixed to US English. initWithContext must run first. It stores the
 * context, rebuilds the time-based patterns from the device's 12- or 24-hour setting, then applies
 * the default time zone to every formatter and to the instance calendar. formatToYesterdayOrOther
 * reads that context for its Today and Yesterday strings and picks a formatter by how many days
 * back the date lies.
 */
package com.dortevik.mobile.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.dortevik.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static final int DAYS_IN_WEEK = 7;
    /**
     * Reused by getDay, so getDay reads the day of month in the zone last set by updateTimeZone.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    /**
     * release clears this, so the next getInstance builds a new instance whose context stays unset
     * until initWithContext runs again.
     */
    private static DateUtils sInstance;
    private static final SimpleDateFormat sDayFormatVmList = new SimpleDateFormat("EEEE", Locale.US);
    private static final SimpleDateFormat sDateFormatVmList = new SimpleDateFormat("MMM dd, yy", Locale.US);
    private static final String TIME_12_FORMAT = "h:mm a";
    private static final String TIME_24_FORMAT = "HH:mm";
    private static SimpleDateFormat sDateFormatVmPlay = new SimpleDateFormat("h:mm aa, EEEE, \nMMMM dd, yyyy ", Locale.US);
    private static SimpleDateFormat sDateContactHistoryFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy, h:mm a", Locale.US);
    private static SimpleDateFormat sTimeFormat = new SimpleDateFormat(TIME_12_FORMAT,Locale.US);
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
    private static SimpleDateFormat sDateFormatForUploadContacts = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.US);

    private Context mContext;

    public static DateUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DateUtils();
        }
        return sInstance;
    }

    public int getDay(Date date) {
        mCalendar.setTime(date);
        return mCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public SimpleDateFormat getTimeFormat() {
        return sTimeFormat;
    }

    public SimpleDateFormat getDateFormat() {
        return sDateFormat;
    }

    public void initWithContext(Context applicationContext) {
        mContext = applicationContext;
        init();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void release() {
        sInstance = null;
    }

    /**
     * updateTimeZone runs second so that the three formatters just rebuilt by updateTimeFormat
     * also get the current zone.
     */
    private void init() {
        updateTimeFormat();
        updateTimeZone();
    }

    public void updateTimeFormat() {
        // Without a context the clock setting can't be read, so the existing patterns stay in
        // place.
        if (mContext == null) {
            OomaLog.e("DateUtils service is not initialized!");
            return;
        }
        String timeFormat;
        String dateFormat;
        String dateContactHistoryFormat;
        boolean is24HourFormat = DateFormat.is24HourFormat(mContext);
        if (is24HourFormat) {
            timeFormat = TIME_24_FORMAT;
        } else {
            timeFormat = TIME_12_FORMAT;
        }

        // With the 24-hour setting this gives a 24-hour time, the weekday, a line break, then the
        // full month name, day and year.
        dateFormat = timeFormat + ", EEEE, \nMMMM dd, yyyy ";
        dateContactHistoryFormat = "EEEE, MMMM d, yyyy, " + timeFormat;

        // Only these three formatters follow the clock setting; the day, list-date, long-date and
        // upload formatters keep fixed patterns.
        sTimeFormat = new SimpleDateFormat(timeFormat, Locale.US);
        sDateFormatVmPlay = new SimpleDateFormat(dateFormat, Locale.US);
        sDateContactHistoryFormat = new SimpleDateFormat(dateContactHistoryFormat, Locale.US);
    }

    public void updateTimeZone() {
        TimeZone timezone = TimeZone.getDefault();
        sTimeFormat.setTimeZone(timezone);
        sDateFormat.setTimeZone(timezone);
        sDayFormatVmList.setTimeZone(timezone);
        sDateFormatVmList.setTimeZone(timezone);
        sDateFormatVmPlay.setTimeZone(timezone);
        sDateContactHistoryFormat.setTimeZone(timezone);
        sDateFormatForUploadContacts.setTimeZone(timezone);
        mCalendar.setTimeZone(timezone);
    }

    public SimpleDateFormat getDayFormatVmList() {
        return sDayFormatVmList;
    }

    public SimpleDateFormat getDateFormatVmList() {
        return sDateFormatVmList;
    }

    /**
     * The method to be used for both vm & calllog
     * <p/>
     * Returns formatted string for provided date.
     * If current day - returns translated "Today" string for call logs, otherwise time in format from {@link #getTimeFormat()}
     * If yesterday ("Yesterday")- returns translated "Yesterday" string.
     * If fewer than 7 days ago in the same year - returns the day of the week name in format from {@link #getDayFormatVmList()}
     * Otherwise returns date in format from {@link #getDateFormat()} for call logs or {@link #getDateFormatVmList()}
     */
    public String formatToYesterdayOrOther(long date, boolean isCallLogs) {
        // Both calendars use the default zone and are compared by year and day of year. So a
        // December 31 date seen on January 1 fails the year check and shows as a full date, not
        // Yesterday.
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTimeInMillis(date);
        Calendar calendarCurrDate = Calendar.getInstance();
        final int year = calendarCurrDate.get(Calendar.YEAR);
        final int day = calendarCurrDate.get(Calendar.DAY_OF_YEAR);
        final int yearVm = calendarDate.get(Calendar.YEAR);
        final int dayVm = calendarDate.get(Calendar.DAY_OF_YEAR);
        if (year == yearVm) {
            if (day == dayVm) {
                // Call logs show the Today string, while voicemail lists show the time of day.
                return isCallLogs? mContext.getResources().getString(R.string.common_today) : getInstance().getTimeFormat().format(date);
            }
            if ((day - 1) == dayVm) {
                return mContext.getResources().getString(R.string.common_yesterday);
            }
            // Example: today is day 100 and the date is day 95, giving 5, which is below
            // DAYS_IN_WEEK, so the weekday name is shown. Day 93 gives 7 and falls through to the
            // full date. A later day in the same year gives a negative difference and also shows
            // the weekday.
            if ((day - dayVm) < DateUtils.DAYS_IN_WEEK) {
                return getInstance().getDayFormatVmList().format(date);
            }
        }
        // Call logs use the full month-name pattern with a four-digit year; voicemail lists use
        // the short month and a two-digit year.
        return isCallLogs ? getInstance().getDateFormat().format(date) : getDateFormatVmList().format(date);
    }

    /** Formats the date as for voicemails (not call logs). */
    public String formatToYesterdayOrOther(long date) {
        return formatToYesterdayOrOther(date, false);
    }

    public SimpleDateFormat getDateFormatVmPlay() {
        return sDateFormatVmPlay;
    }

    public SimpleDateFormat getDateContactHistoryFormat() {
        return sDateContactHistoryFormat;
    }

    public SimpleDateFormat getDateUploadContactsFormat() {
        return sDateFormatForUploadContacts;
    }
}
