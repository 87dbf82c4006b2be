/*
 * Supplies the settings sub-screens for voicemail, privacy, call forwarding and the black list by
 * tag, returning the fragment manager's copy when one exists and a new instance otherwise.
 */
package com.dortevik.mobile.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dortevik.mobile.ui.settings.BlackListPreferencesFragment;
import com.dortevik.mobile.ui.settings.CallForwardPreferencesFragment;
import com.dortevik.mobile.ui.settings.PrivacyPreferencesFragment;
import com.dortevik.mobile.ui.settings.VoicemailPreferencesFragment;

public class PreferencesFragmentFactory extends AbstractFragmentFactory {

	/**
	 * This is the simple name of VoicemailPreferencesFragment, so it differs from
	 * HomeFragmentFactory.VOICEMAIL_TAG, which comes from VoicemailsFragment.
	 */
	public static final String VOICEMAIL_TAG = VoicemailPreferencesFragment.class.getSimpleName();
	public static final String PRIVACY_TAG = PrivacyPreferencesFragment.class.getSimpleName();
	public static final String CALL_FORWARD_TAG = CallForwardPreferencesFragment.class.getSimpleName();
	public static final String BLACK_LIST_TAG = BlackListPreferencesFragment.class.getSimpleName();

	@Override
	public Fragment getFragment(FragmentManager fragmentManager, String tag) {
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			if (VOICEMAIL_TAG.equals(tag)) {
				fragment = new VoicemailPreferencesFragment();
			} else if (PRIVACY_TAG.equals(tag)) {
				fragment = new PrivacyPreferencesFragment();
			} else if (CALL_FORWARD_TAG.equals(tag)) {
				fragment = new CallForwardPreferencesFragment();
			} else if (BLACK_LIST_TAG.equals(tag)) {
				fragment = new BlackListPreferencesFragment();
			}
		}

		// Any other tag returns null if the manager has no fragment under it.
		return fragment;
	}
}
