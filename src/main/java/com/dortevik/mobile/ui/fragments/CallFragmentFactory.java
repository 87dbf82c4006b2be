/*
 * Resolves a call-screen tag to a fragment, reusing one the manager already holds under that tag
 * and otherwise creating an incoming-call, outgoing-call or dialpad fragment.
 */
package com.dortevik.mobile.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dortevik.mobile.ui.call.DialpadFragment;
import com.dortevik.mobile.ui.call.IncomingCallFragment;
import com.dortevik.mobile.ui.call.OutgoingCallFragment;

public class CallFragmentFactory extends AbstractFragmentFactory {

	/**
	 * Each tag is the simple name of the fragment class it creates.
	 */
	public static final String INCOMING_TAG = IncomingCallFragment.class.getSimpleName();
	public static final String OUTGOING_TAG = OutgoingCallFragment.class.getSimpleName();
	public static final String DIALPAD_TAG = DialpadFragment.class.getSimpleName();

	@Override
	public Fragment getFragment(FragmentManager fragmentManager, String tag) {
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			if (INCOMING_TAG.equals(tag)) {
				fragment = new IncomingCallFragment();
			} else if (OUTGOING_TAG.equals(tag)) {
				fragment = new OutgoingCallFragment();
			} else if (DIALPAD_TAG.equals(tag)) {
				fragment = new DialpadFragment();
			}
		}
		
		// A tag matching none of the three constants gives null when the manager has nothing under
		// it.
		return fragment;
	}

}
