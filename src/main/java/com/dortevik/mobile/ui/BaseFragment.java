/*
 * A fragment base class that lets subclasses set the host activity's action bar title.
 */
package com.dortevik.mobile.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseFragment extends Fragment {

    /**
     * Does nothing if the fragment is detached or the host has no support action bar; the host
     * must be an AppCompatActivity.
     */
    protected void setTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

}
