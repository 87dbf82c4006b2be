/*
 * A preference-screen base class for fragments hosted in PreferencesDetailsActivity. It gives them
 * a title helper and a helper that syncs a checkbox or list preference's value and summary. It
 * also sets up one shared reload path, getPreferences, that both a network-connected notification
 * and a swipe-to-refresh trigger. Subclasses call registerObservers and unregisterObservers in
 * pairs, and setOnRefreshListner to hook the host's refresh gesture to this fragment.
 */
package com.dortevik.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.settings.PreferencesDetailsActivity;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Reloads when a network-connected notification arrives and always returns false.
     */
    protected INotificationManager.NotificationObserver mNotificationObserver = new INotificationManager.NotificationObserver() {
        @Override
        public boolean onNotificationReceived(int notificationType, Bundle bundle) {
            if (notificationType == INotificationManager.NotificationType.NETWORK_CONNECTED) {
                getPreferences();
            }

            return false;
        }
    };

    protected SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getPreferences();
        }
    };

    protected void setTitle(int resId) {
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(resId);
            }
        }
    }

    /**
     * newValue must be a Boolean for a checkbox and a String for a list, or the cast fails. A
     * checkbox shows enabled or disabled text, and a list shows the entry label for its new value.
     * Other preference types are left unchanged.
     */
    protected void setSummary(Preference preference, Object newValue) {
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            checkBoxPreference.setChecked((Boolean) newValue);
            checkBoxPreference.setSummary(((Boolean) newValue) ? R.string.common_enabled : R.string.common_disabled);
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue((String) newValue);
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * The observer is kept in a field so that unregisterObservers removes the same instance that
     * was added here.
     */
    protected void registerObservers() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
                "notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.NETWORK_CONNECTED, mNotificationObserver);
    }

    protected void unregisterObservers() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
                "notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.NETWORK_CONNECTED, mNotificationObserver);
    }

    /**
     * The host must be a PreferencesDetailsActivity, or the cast throws; a detached fragment is
     * skipped.
     */
    protected void setOnRefreshListner() {
        PreferencesDetailsActivity activity = (PreferencesDetailsActivity) getActivity();
        if (activity != null) {
            activity.setOnRefreshListener(mOnRefreshListener);
        }
    }

    /**
     * This version only turns on the host's refresh indicator.
     */
    protected void getPreferences() {
        PreferencesDetailsActivity activity = (PreferencesDetailsActivity) getActivity();
        if (activity != null) {
            activity.setRefreshing(true);
        }
    }
}
