/*
 * Shows the contact-details screen for an entry opened from the call log, reusing
 * ContactDetailsActivity and adding the list of calls, a bold title above that list, and its own
 * analytics names. The call list arrives as JSON in the intent extra "contact_call_logs". It is
 * parsed into a fresh CallLogDetailAdapter every time updateContactInfo runs, before the parent's
 * update. Between onCreate and onDestroy the activity observes CONTACT_GET_BY_NUMBER
 * notifications, and the first contact in such a result becomes mContact and triggers a refresh.
 */
package com.dortevik.mobile.ui.calllog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.contacts.ContactDetailsActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CallLogDetailsActivity extends ContactDetailsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        // Registration is paired with the unregister in onDestroy, so the manager stops calling
        // this activity once it is destroyed.
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_GET_BY_NUMBER, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_BY_NUMBER, this);
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle bundle) {
        // The result stays false for CONTACT_GET_BY_NUMBER even when it is handled; for other
        // types, the parent's return value is passed through.
        boolean result = false;

        if (notificationType == INotificationManager.NotificationType.CONTACT_GET_BY_NUMBER) {
            ArrayList<ContactModel> contacts = bundle.getParcelableArrayList("data");
            // A missing or empty list leaves the current contact unchanged, and when several
            // contacts match, only the first is used.
            if (contacts != null && !contacts.isEmpty()) {
                mContact = contacts.get(0);
                updateContactInfo();
            }
        }
        else {
            result = super.onNotificationReceived(notificationType, bundle);
        }

        return result;
    }

    @Override
    protected void updateContactInfo() {
        // init call log's adapter, list of logs will be displayed in view
        String callLogsStr = getIntent().getStringExtra("contact_call_logs");
        // Without the extra, mAdapter is not replaced and keeps its current value.
        if (callLogsStr != null) {
            // The anonymous TypeToken subclass captures the generic list type, so Gson builds
            // CallLogItemModel elements instead of untyped maps.
            Type listType = new TypeToken<List<CallLogItemModel>>(){}.getType();
            List<CallLogItemModel> callLog = new Gson().fromJson(callLogsStr, listType);
            mAdapter = new CallLogDetailAdapter(this, callLog);
        }

        // The parent's update runs after the adapter is assigned, so it sees the newly parsed call
        // list.
        super.updateContactInfo();
    }

    @Override
    protected void trackAnalyticsScreen() {
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Call Log Detail");
    }

    @Override
    protected void trackAnalyticsOutgoingCallEvent() {
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        Event event = new Event.Builder()
                .withCategory("Outgoing Call Attempt")
                .withAction("Call from Log Attempt")
                .create();
        loggerManager.trackAnalyticsEvent(event);
    }

    @Override
    protected ViewGroup createHeader(ArrayList<NumberModel> numbers) {
        ViewGroup contactHeaderView = super.createHeader(numbers);
        // The title is appended last, so it follows everything the parent put in the header.
        contactHeaderView.addView(createCallListTitle());

        return contactHeaderView;
    }

    private View createCallListTitle() {
        TextView callList = new TextView(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        callList.setLayoutParams(textParams);
        final int margin = getResources().getDimensionPixelSize(R.dimen.details_contact_margin);
        // Margins are set on the params object already attached to the view, so they still apply;
        // for a 16 px margin this gives left 16, top 32, right 0 and bottom 16.
        textParams.setMargins(margin, margin * 2, 0, margin);
        callList.setTypeface(null, Typeface.BOLD);
        callList.setText(R.string.contact_details_call_list);
        // The size is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
        // second time as sp.
        callList.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details_contact_item_text_size));

        return callList;
    }
}
