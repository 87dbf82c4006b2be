package com.dortevik.mobile.ui;

import android.support.v7.widget.Toolbar;

/**
 * Interface represents contract between Activity & Fragments for
 * getting a toolbar.
 */
public interface ToolbarHolder {
    /**
     * Retrieve Activity's Toolbar from Fragment.
     *
     * @return - Toolbar
     */
    public Toolbar getToolbar();
}
