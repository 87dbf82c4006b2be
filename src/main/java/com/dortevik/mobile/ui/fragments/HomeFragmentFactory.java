/*
 * Maps a home-screen tag to one of seven fragments: favorites, contacts, recents, keypad,
 * voicemails, profile or preferences. The manager's existing fragment for the tag is reused first,
 * and only when none exists is a fresh instance made by comparing the tag against each constant in
 * turn.
 */
package com.dortevik.mobile.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dortevik.mobile.ui.calllog.RecentFragment;
import com.dortevik.mobile.ui.contacts.ContactsFragment;
import com.dortevik.mobile.ui.favorites.FavoritesFragment;
import com.dortevik.mobile.ui.keypad.KeypadFragment;
import com.dortevik.mobile.ui.profile.ProfileFragment;
import com.dortevik.mobile.ui.settings.OomaPreferencesFragment;
import com.dortevik.mobile.ui.voicemails.VoicemailsFragment;

public class HomeFragmentFactory extends AbstractFragmentFactory {

	public static final String FAVORITES_TAG = FavoritesFragment.class.getSimpleName();
	/**
	 * Same string as ContactsFragmentFactory.CONTACTS_TAG, since both come from ContactsFragment's
	 * simple name, so with one shared manager either factory finds the same fragment under it.
	 */
	public static final String CONTACTS_TAG = ContactsFragment.class.getSimpleName();
	public static final String RECENTS_TAG = RecentFragment.class.getSimpleName();
	public static final String KEYPAD_TAG = KeypadFragment.class.getSimpleName();
	public static final String VOICEMAIL_TAG = VoicemailsFragment.class.getSimpleName();
	public static final String PROFILE_TAG = ProfileFragment.class.getSimpleName();
	public static final String PREFERENCES_TAG = OomaPreferencesFragment.class.getSimpleName();

	@Override
	public Fragment getFragment(FragmentManager fragmentManager, String tag) {
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		
		if (fragment == null) {
			if (FAVORITES_TAG.equals(tag)) {
				fragment = new FavoritesFragment();
			} else if (CONTACTS_TAG.equals(tag)) {
				fragment = new ContactsFragment();
			} else if (RECENTS_TAG.equals(tag)) {
				fragment = new RecentFragment();
			} else if (KEYPAD_TAG.equals(tag)) {
				fragment = new KeypadFragment();
			} else if (VOICEMAIL_TAG.equals(tag)) {
				fragment = new VoicemailsFragment();
			} else if (PROFILE_TAG.equals(tag)) {
				fragment = new ProfileFragment();
			} else if (PREFERENCES_TAG.equals(tag)) {
				fragment = new OomaPreferencesFragment();
			}
		}

		// Null when the tag matches no constant and the manager has no fragment with it.
		return fragment;
	}
}
