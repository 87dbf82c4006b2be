/*
 * Stand-in for net.hockeyapp.android.CrashManagerListener of the crash-report library, which
 * cannot be had here; it holds only the members the app overrides.
 */
package net.hockeyapp.android;

/**
 * Supplies the details CrashManager writes into a crash report; subclasses override what they
 * know.
 */
public abstract class CrashManagerListener {

    /**
     * User the report is filed under; none by default.
     */
    public String getUserID() {
        return null;
    }

    /**
     * Contact written in the report; none by default.
     */
    public String getContact() {
        return null;
    }

    /**
     * Whether the Android version, manufacturer and model go into the report; not by default.
     */
    public boolean includeDeviceData() {
        return false;
    }
}
