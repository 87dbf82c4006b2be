/*
 * Incoming-call screen: a glow-pad control, which pings while the fragment exists, lets the user
 * answer or decline, and the caller's contact photo is shown from its lookup key. The answer and
 * decline callbacks cast getActivity() to CallActivity, so they only work when CallActivity hosts
 * the fragment. They hand the choice to it and then log an analytics event. The activity can also
 * call onPhotoChange to replace the photo after creation.
 */
package com.dortevik.mobile.ui.call;

import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.call.glowpad.GlowPadWrapper;
import com.squareup.picasso.Picasso;

public class IncomingCallFragment extends Fragment implements CallActivity.UpdatableFragment, GlowPadWrapper.AnswerListener {

    private ImageView mCallPhoto;
    private String mLookupKey;
    private GlowPadWrapper mGlowpad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call_incoming, container, false);
        mGlowpad = (GlowPadWrapper) v.findViewById(R.id.glow_pad_view);
        mGlowpad.setAnswerListener(this);
        mGlowpad.startPing();

        // The contact comes from the "extra_contact" argument; without it, or without a lookup
        // key, no photo is requested and the view keeps its layout image.
        Bundle args = getArguments();
        if (args != null) {
            ContactModel contact = args.getParcelable("extra_contact");
            if (contact != null) {
                mLookupKey = contact.getLookupKey();
            }
        }
        mCallPhoto = (ImageView) v.findViewById(R.id.incoming_call_photo);
        if (mLookupKey != null) {
            onPhotoChange(mLookupKey);
        }
        return v;
    }

    /**
     * Remembers the key and loads the photo from the contacts lookup URI, showing the no-image
     * placeholder until the photo arrives.
     */
    @Override
    public void onPhotoChange(String lookupKey) {
        mLookupKey = lookupKey;
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Picasso.with(getActivity().getApplicationContext())
                .load(uri)
                .placeholder(R.drawable.ic_no_image)
                .into(mCallPhoto);
    }

    /**
     * Stops the ping before the fragment is destroyed; clearing the field keeps a second stop from
     * running.
     */
    @Override
    public void onDestroy() {
        if (mGlowpad != null) {
            mGlowpad.stopPing();
            mGlowpad = null;
        }
        super.onDestroy();
    }

    /**
     * Answering passes true to CallActivity.onAnswerCall, then logs the accept event.
     */
    @Override
    public void onAnswer() {
        ((CallActivity) getActivity()).onAnswerCall(true);

        ILoggerManager loggerManager =
                (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(
                new Event.Builder().withCategory(
                        "Incoming Call")
                        .withAction("Incoming Call User Accepted")
                        .create());
    }

    /**
     * Declining passes false to the same method, then logs the reject event.
     */
    @Override
    public void onDecline() {
        ((CallActivity) getActivity()).onAnswerCall(false);

        ILoggerManager loggerManager =
                (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(
                new Event.Builder().withCategory(
                        "Incoming Call")
                        .withAction("Incoming Call User Rejected")
                        .create());
    }
}
