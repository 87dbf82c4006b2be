/*
 * Base for factories that map a string tag to a fragment, given a fragment manager.
 */
package com.dortevik.mobile.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class AbstractFragmentFactory {

	public static final String EMPTY_TAG = "emptyTag";

	public abstract Fragment getFragment(FragmentManager fragmentManager, String tag);
}
