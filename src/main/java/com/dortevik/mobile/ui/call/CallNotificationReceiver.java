/*
 * Handles call-related broadcasts: showing or hiding the ongoing call notification, ending the
 * active call from the notification's button, and counting a missed call when a busy reply was
 * sent. For the show action, showNotification reads the active SIP session and the contact passed
 * in the intent, picks a title from the call state and a display name, and posts the notification.
 * The contact photo is loaded with Picasso into mBitmapTarget, whose callbacks store the bitmap
 * and post the notification again. mContact, mContext and mImageBitmap are shared between these
 * callbacks and showNotification.
 */
package com.dortevik.mobile.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.ui.CircleTransform;
import com.dortevik.mobile.utilities.NotificationUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class CallNotificationReceiver extends BroadcastReceiver {

    private static final int INVALID_ID = -1;
    private ContactModel mContact;
    private Bitmap mImageBitmap;
    private Context mContext;
    private CircleTransform mCircleTransform;

    /**
     * Picasso target for the contact photo: onPrepareLoad posts the notification with the default
     * account icon, and onBitmapLoaded posts it again with the circle-cropped image. Setting
     * mImageBitmap before calling showNotification keeps that call from starting another load.
     */
    private final Target mBitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mImageBitmap = bitmap;
            showNotification();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            mImageBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_account_circle);
            showNotification();
        }
    };

    /**
     * Actions other than the four handled here are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mCircleTransform = new CircleTransform();

        String action = intent.getAction();
        switch (action) {
            case "com.dortevik.mobile.CALL_NOTIFICATION_SHOW":
                mContact = intent.getParcelableExtra("extra_contact");
                showNotification();
                break;
            case "com.dortevik.mobile.CALL_NOTIFICATION_HIDE":
                NotificationUtils.hideCallNotification(context);
                break;
            // Ends the active call from the notification: a session that isIncomingCall accepts is
            // declined, and any other is hung up; with no active session nothing happens.
            case "com.dortevik.mobile.CALL_NOTIFICATION_END_BTN":
                ICallManager callManager =
                        (ICallManager) ServiceManager.getInstance().getManager("call");
                SipCallSession session = callManager.getActiveSession();
                if (session != null) {
                    if (isIncomingCall(session)) {
                        callManager.decline(session);
                    } else {
                        callManager.hangUp(session);
                    }
                }
                break;
            // Raises the stored missed-call count by one and shows the missed-calls notification
            // with the new total and the call_info extra; for example, a stored count of 2 is
            // saved and shown as 3.
            case "com.dortevik.mobile.sip.service.CALL_BUSY_SENT":
                ICallLogsManager mgr =
                        (ICallLogsManager) ServiceManager.getInstance().getManager("calllogs");
                int count = mgr.getMissedCallsCount();
                ++count;
                mgr.setMissedCalls(count);

                String info = intent.getStringExtra("call_info");

                NotificationUtils.showMissedCallsNotification(context.getApplicationContext(), count, info);
                break;
        }
    }

    /**
     * True for call state 2, or for state 3 when the session itself is incoming; these are the
     * cases in which the End button declines instead of hanging up.
     */
    private boolean isIncomingCall(SipCallSession session) {
        int state = session.getCallState();
        return (state == 2) ||
                ((state == 3) && session.isIncoming());
    }

    private void showNotification() {
        ServiceManager manager = ServiceManager.getInstance();
        ICallManager callManager = (ICallManager) manager.getManager("call");
        SipCallSession activeSession = callManager.getActiveSession();
        if (activeSession == null) {
            return;
        }
        // The photo is requested only while no bitmap is held, so a notification posted from the
        // Target callbacks does not start another load.
        if (mImageBitmap == null) {
            String lookupKey = mContact.getLookupKey();
            Uri uri = null;
            if (!TextUtils.isEmpty(lookupKey)) {
                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
            }
            Picasso.with(mContext.getApplicationContext())
                    .load(uri)
                    .transform(mCircleTransform)
                    .into(mBitmapTarget);
        }

        int state = activeSession.getCallState();
        int title = INVALID_ID;
        // States without a case keep INVALID_ID, and the notification is then posted with an empty
        // title.
        switch (state) {
            case 1:
            case 4:
                title = R.string.call_screen_connecting_title;
                break;
            case 3:
                title = activeSession.isIncoming() ? R.string.call_screen_inc_title : R.string.call_screen_connecting_title;
                break;
            case 5:
                title = R.string.call_screen_connected_title;
                break;
            case 0:
            case 6:
                title = R.string.call_screen_end_call_title;
                break;
            case 2:
                title = R.string.call_screen_inc_title;
                break;
        }

        // Without a contact name the first number is shown, as "Anonymous" when the contacts
        // manager reports it as anonymous and formatted otherwise; with no numbers the name stays
        // as it was.
        String name = mContact.getName();
        if (TextUtils.isEmpty(name)) {
            ArrayList<NumberModel> numbers = mContact.getNumbers();
            if (!numbers.isEmpty()) {
                String number = numbers.get(0).getNumber();
                IContactsManager contactsManager =
                        (IContactsManager) manager.getManager("contacts");
                if (contactsManager.isAnonymousNumber(number)) {
                    name = "Anonymous";
                } else {
                    name = ContactUtils.formatNumber(number);
                }
            }
        }

        // The final argument is true only in state 5, the same state that gets the connected
        // title.
        NotificationUtils.showCallNotification(mContext,
                name,
                title == INVALID_ID ? "" : mContext.getString(title),
                mImageBitmap,
                activeSession.getConnectStart(),
                state == 5);
    }
}
