/*
 * Returns the contacts or upload-contacts fragment for a tag, taking an existing one from the
 * fragment manager before building a new instance.
 */
package com.dortevik.mobile.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dortevik.mobile.ui.contacts.ContactsFragment;
import com.dortevik.mobile.ui.contacts.UploadContactsFragment;

public class ContactsFragmentFactory extends AbstractFragmentFactory {

	public static final String CONTACTS_TAG = ContactsFragment.class.getSimpleName();
	public static final String UPLOAD_CONTACTS_TAG = UploadContactsFragment.class.getSimpleName();

	@Override
	public Fragment getFragment(FragmentManager fragmentManager, String tag) {
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			if (CONTACTS_TAG.equals(tag)) {
				fragment = new ContactsFragment();
			} else if (UPLOAD_CONTACTS_TAG.equals(tag)) {
				fragment = new UploadContactsFragment();
			}
		}

		// Unknown tags yield null unless the manager already holds a fragment under them.
		return fragment;
	}
}
