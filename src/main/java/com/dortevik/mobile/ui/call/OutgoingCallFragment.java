/*
 * Shows the photo of the contact being called on the outgoing-call screen. onCreateView inflates
 * the layout, reads a ContactModel stored under "extra_contact" in the fragment arguments, and, if
 * that contact has a lookup key, loads its photo through onPhotoChange. onPhotoChange is also the
 * UpdatableFragment entry point for swapping the photo later, and it keeps the latest key in
 * mLookupKey.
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

import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.squareup.picasso.Picasso;

public class OutgoingCallFragment extends Fragment implements CallActivity.UpdatableFragment {

    private ImageView mCallPhoto;

    private String mLookupKey;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View v = inflater.inflate(R.layout.fragment_call_outgoing, container, false);

        Bundle bundle = getArguments();
    	if (bundle != null) {
            ContactModel contact = bundle.getParcelable("extra_contact");
            if (contact != null) {
                mLookupKey = contact.getLookupKey();
            }
        }

        // Get the caller's image from a contact lookup and display it.
        mCallPhoto = (ImageView) v.findViewById(R.id.outgoing_call_photo);
        // The photo is loaded only when the arguments gave a key; otherwise the ImageView keeps
        // its layout content until onPhotoChange is called.
        if (mLookupKey != null) {
            onPhotoChange(mLookupKey);
        }

        return v;
	}

    /**
     * Loads the caller's image for the given lookup key into the mCallPhoto ImageView
     */
    @Override
    public void onPhotoChange(String lookupKey) {
        mLookupKey = lookupKey;
        // The contact lookup URI built from the key lets Picasso fetch that contact's photo, and
        // the placeholder shows while it loads. This needs mCallPhoto to be set by onCreateView
        // and getActivity() to be non-null, so call it only while the fragment is attached.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Picasso.with(getActivity().getApplicationContext()).load(uri).placeholder(R.drawable.ic_no_image).into(mCallPhoto);
    }
}
