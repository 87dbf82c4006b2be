/*
 * Declares the contract for an in-process notification hub in which callers post a Bundle under an
 * integer notification id and observers subscribe per id. NotificationType hands out those ids
 * from one static counter, in the order the constants are declared, so each id's value depends on
 * its position in the list. An observer is registered with registerObserver for a given id, and
 * postNotification supplies that id with a Bundle. The boolean results of the three hub methods
 * and of the observer callback are left to the implementation.
 */
package com.dortevik.android.asl.managers.interfaces;

import android.os.Bundle;

public interface INotificationManager {

    /**
     * Callback contract for subscribers; the same observer instance can be registered under
     * several ids, which is why the id is passed back on each call.
     */
    interface NotificationObserver {
        /**
         * Gets the id that was posted together with the Bundle given to postNotification; what the
         * boolean return signals is defined by the implementing hub, not here.
         */
        boolean onNotificationReceived(int id, Bundle data);
    }

    /**
     * This class contains all supported notification types
     *
     */
    public static abstract class NotificationType {
        /**
         * Bundle key under which a notification's payload is carried, such as the result lists
         * described by the voicemail manager's asynchronous methods.
         */
        public static final String EXTRA_DATA = "data";
        /**
         * Bundle key for a request identifier, letting an observer match a notification to the
         * call that caused it when several are pending.
         */
        public static final String REQUEST_ID = "request_id";

        /**
         * Sequence counter feeding every id below; it must stay declared above the constants,
         * because static initializers run in textual order and a read of it by simple name before
         * its declaration would not compile.
         */
        private static int globalNotificationId = 0;

        /**
         * Each post-increment returns the current count and then bumps it, so this gets 0,
         * CONFIGURATION_UPDATED gets 1 and SIP_REGISTERED gets 2. Because the initializers are not
         * constant expressions, none of these ids can be used as a switch case label; compare them
         * with if/else instead.
         */
        public static final int ACCOUNT_UPDATED = globalNotificationId++;
        public static final int CONFIGURATION_UPDATED = globalNotificationId++;
        public static final int SIP_REGISTERED = globalNotificationId++;
        public static final int INCOMING_CALL = globalNotificationId++;
        /**
         * Ids are only unique because every one comes from the same counter; giving a new entry a
         * literal value instead could collide with an existing id.
         */
        public static final int INCOMING_VOICEMAIL = globalNotificationId++;
        public static final int MISSED_CALL = globalNotificationId++;
        public static final int WEB_LOGIN = globalNotificationId++;
        public static final int CONTACT_GET_LIST = globalNotificationId++;
        public static final int CONTACT_GET_LIST_FILTERED = globalNotificationId++;
        public static final int CONTACT_GET_BY_NUMBER = globalNotificationId++;
        public static final int CONTACT_GET_BY_ID_KEY = globalNotificationId++;
        public static final int CONTACT_GET_FAVORITES = globalNotificationId++;
        public static final int CONTACT_ADD_FAVORITE_SUCCESS = globalNotificationId++;
        public static final int CONTACT_DELETE_FAVORITE_SUCCESS = globalNotificationId++;
        public static final int CONTACT_UPDATED = globalNotificationId++;
        public static final int CONTACT_ERROR = globalNotificationId++;
        public static final int ACC_PWD_UPD_SUCCESS = globalNotificationId++;
        public static final int ACC_PWD_UPD_ERROR = globalNotificationId++;
        public static final int ACC_PWD_UPD_CONNECTION_ERROR = globalNotificationId++;
        /**
         * Inserting or reordering a line anywhere shifts the value of every later id by one, so
         * any raw number stored or compared outside this class would stop matching.
         */
        public static final int CONTACT_UPLOADED = globalNotificationId++;
        public static final int ACC_TERMS_UPD_SUCCESS = globalNotificationId++;
        public static final int ACC_TERMS_UPD_ERROR = globalNotificationId++;
        public static final int ACC_TERMS_UPD_CONNECTION_ERROR = globalNotificationId++;
        public static final int ACC_LVL_UPD_SUCCESS = globalNotificationId++;
        public static final int ACC_LVL_UPD_ERROR = globalNotificationId++;
        public static final int ACC_LVL_UPD_CONNECTION_ERROR = globalNotificationId++;

        /**
         * The 26 entries above took 0 to 25, so this group starts at 26 and ends with
         * CALL_LOGS_NETWORK_ERROR at 28.
         */
        public static final int CALL_LOGS_GET_MOBILE = globalNotificationId++;
        public static final int CALL_LOGS_GET_HOME = globalNotificationId++;
        public static final int CALL_LOGS_NETWORK_ERROR = globalNotificationId++;

        /**
         * Voicemail operation ids run from 29 here to VOICEMAIL_EMPTY_TRASH at 38.
         */
        public static final int VOICEMAIL_GET_FOLDERS = globalNotificationId++;
        public static final int VOICEMAIL_GET_CACHED_FOLDERS = globalNotificationId++;
        public static final int VOICEMAIL_GET = globalNotificationId++;
        public static final int VOICEMAIL_GET_NEXT = globalNotificationId++;
        public static final int VOICEMAIL_GET_DOWNLOAD_URL = globalNotificationId++;
        public static final int VOICEMAIL_GET_CACHED = globalNotificationId++;
        public static final int VOICEMAIL_DELETE = globalNotificationId++;
        public static final int VOICEMAIL_MOVE = globalNotificationId++;
        public static final int VOICEMAIL_MARK_AS_NEW_OR_HEARD = globalNotificationId++;
        public static final int VOICEMAIL_EMPTY_TRASH = globalNotificationId++;

        /**
         * Voicemail failure ids continue at 39 through VOICEMAIL_EMPTY_TRASH_NETWORK_ERROR at 48;
         * they are separate ids from the success ids above, so an observer wanting both outcomes
         * must register for each.
         */
        public static final int VOICEMAIL_GET_NETWORK_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_GET_IO_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_GET_NEXT_NETWORK_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_GET_NEXT_IO_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_FOLDERS_NETWORK_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_GET_DOWNLOAD_URL_NETWORK_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_MARK_AS_HEARD_NETWORK_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_DELETE_NETWORK_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_MOVE_NETWORK_ERROR = globalNotificationId++;
        public static final int VOICEMAIL_EMPTY_TRASH_NETWORK_ERROR = globalNotificationId++;

        /**
         * Password reset ids take 49 to 51.
         */
        public static final int PWD_RESET_SUCCESS = globalNotificationId++;
        public static final int PWD_RESET_ERROR = globalNotificationId++;
        public static final int PWD_RESET_CONNECTION_ERROR = globalNotificationId++;

        /**
         * The remaining block starts at 52; its 42 entries run without gaps up to the last one.
         */
        public static final int WEB_REQUEST_UNABLE_CONNECTION_ERROR = globalNotificationId++;
        public static final int WEB_REQUEST_AIRPLANE_CONNECTION_ERROR = globalNotificationId++;
        public static final int WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR = globalNotificationId++;
        public static final int LOGOUT = globalNotificationId++;
        public static final int SIP_IS_NOT_AVAILABLE = globalNotificationId++;
        public static final int CALL_STATE_CHANGED = globalNotificationId++;
        public static final int CALL_DISCONNECTED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_VOICEMAIL_RECEIVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_BLACKLISTS_RECEIVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_PRIVACY_RECEIVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_SYSTEM_RECEIVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_SYSTEM_SAVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_VOICEMAIL_SAVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_BLACKLISTS_SAVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_PRIVACY_SAVED = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_VOICEMAIL_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_BLACKLISTS_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_PRIVACY_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_SYSTEM_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_VOICEMAIL_SAVE_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_BLACKLISTS_SAVE_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_CALL_FORWARDING_SAVE_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_PRIVACY_SAVE_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_SYSTEM_SAVE_ERROR = globalNotificationId++;
        /**
         * The blank lines between groups are only visual; numbering carries straight on, so this
         * entry's value is simply its position in the overall list.
         */
        public static final int ACTIVE_SESSION_IN_PROGRESS = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_PRIVACY_GET_NUMBERS = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_PRIVACY_IO_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_VOICEMAIL_IO_ERROR = globalNotificationId++;
        public static final int ACCOUNT_PREFERENCES_BLACKLISTS_IO_ERROR = globalNotificationId++;
        public static final int GSM_CALL_ARRIVED = globalNotificationId++;
        public static final int GSM_CALL_ENDED = globalNotificationId++;
        public static final int GSM_CALL_ACCEPTED = globalNotificationId++;
        public static final int OOMA_CALL_STARTED = globalNotificationId++;
        public static final int FORCE_PASSWORD_RESET = globalNotificationId++;
        public static final int SYNC_COUNTERS_UPDATED = globalNotificationId++;
        public static final int NETWORK_CONNECTED = globalNotificationId++;
        public static final int NETWORK_CONNECTION_LOST = globalNotificationId++;
        /**
         * Last id handed out, 93; the counter is left at 94, which equals the total number of ids,
         * 94.
         */
        public static final int CONFIG_RECEIVED = globalNotificationId++;

        /**
         * The private constructor together with the abstract modifier prevents instances, so the
         * class serves only as a namespace for the ids and the two Bundle keys.
         */
        private NotificationType() {
        };
    }

    /**
     * Post notification with data.
     *
     * @param notificationType
     * @param data
     * @return result of executing
     */
    public boolean postNotification(int notificationType, Bundle data);

    /**
     * Register notification receiver
     *
     * @param notificationType
     * @param observer
     * @return result of operation
     */

    public boolean registerObserver(int notificationType, NotificationObserver observer);

    /**
     * Unregister notification receiver
     *
     * @param notificationType
     * @param observer
     * @return result of operation
     */
    public boolean unregisterObserver(int notificationType, NotificationObserver observer);

}
