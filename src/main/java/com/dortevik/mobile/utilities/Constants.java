package com.dortevik.mobile.utilities;

/**
 * App-wide string constants; the private constructor blocks instances.
 */
public class Constants {

    /* Event message to close navigation drawer from fragment */
    public static final String CLOSE_NAVIGATION_DRAWER = "close_navigation_drawer";

    private Constants() {
    }

    /**
     * Keys for stored preferences.
     */
    public class Preferences {

        /* Specifies whether to ask user if user has installed Ooma Ring app. */
        public static final String CHECK_RING_APP_KEY = "check_ring_app";

        /* Phone number for dial action */
        public static final String DIAL_ACTION_NUMBER_KEY = "dial_action";
    }
}
