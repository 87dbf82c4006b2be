package com.dortevik.mobile.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dortevik.mobile.ui.login.CallingModeFragment;
import com.dortevik.mobile.ui.login.LoginFragment;

public class LoginFragmentFactory extends AbstractFragmentFactory {

	public static final String LOGIN_TAG = LoginFragment.class.getSimpleName();
	public static final String CALLING_MODE_TAG = CallingModeFragment.class.getSimpleName();

	@Override
	public Fragment getFragment(FragmentManager fragmentManager, String tag) {
		// A fragment restored by the manager takes priority over creating a new login or
		// calling-mode screen.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			if (LOGIN_TAG.equals(tag)) {
				fragment = new LoginFragment();
			} else if (CALLING_MODE_TAG.equals(tag)) {
				fragment = new CallingModeFragment();
			}
		}

		// Null for any tag other than LOGIN_TAG or CALLING_MODE_TAG when nothing is found.
		return fragment;
	}
}
