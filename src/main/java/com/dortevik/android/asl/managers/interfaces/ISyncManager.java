package com.dortevik.android.asl.managers.interfaces;

/**
 * Background sync of account data; results are broadcast with ACTION_SYNC and the extras below.
 */
public interface ISyncManager {

    /**
     * Intent action for the sync broadcast; receivers filter on this exact string.
     */
    String ACTION_SYNC = "com.dortevik.mobile.SYNC_ACTION";
    String EXTRA_CONTACT_NAME = "contact_name";
    String EXTRA_MISSED_CALLS_COUNT = "calls_count";
    String EXTRA_UNREAD_VM_COUNT = "vm_count";
    /**
     * Unread voicemail count for the current update, kept apart from the total in
     * EXTRA_UNREAD_VM_COUNT.
     */
    String EXTRA_UNREAD_VM_COUNT_CURRENT = "cur_vm_count";

    /**
     * Start manager
     */
    void start();

    /**
     * Getting config asynchronously
     */

    void getConfigAsync();

    /**
     * Runs sync process with FORCE sync process
     */
    void forceResync();

}
