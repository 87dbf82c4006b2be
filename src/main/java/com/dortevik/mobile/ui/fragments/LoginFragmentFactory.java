package com.dortevik.mobile.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dortevik.mobile.ui.login.CallingModeFragment;
import com.dortevik.mobile.ui.login.LoginFragment;
import com.dortevik.mobile.ui.login.ResetPasswordFragment;

public class LoginFragmentFactory extends AbstractFragmentFactory {

	public static final String LOGIN_TAG = LoginFragment.class.getSimpleName();
	public static final String CALLING_MODE_TAG = CallingModeFragment.class.getSimpleName();
	public static final String RESET_PASSWORD_TAG = ResetPasswordFragment.class.getSimpleName();

	@Override
	public Fragment getFragment(FragmentManager fragmentManager, String tag) {
		// A fragment restored by the manager takes priority over creating a new login,
		// calling-mode or reset-password screen.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			if (LOGIN_TAG.equals(tag)) {
				fragment = new LoginFragment();
			} else if (CALLING_MODE_TAG.equals(tag)) {
				fragment = new CallingModeFragment();
			} else if (RESET_PASSWORD_TAG.equals(tag)) {
				fragment = new ResetPasswordFragment();
			}
		}

		// Null for any other tag when nothing is found.
		return fragment;
	}
}
