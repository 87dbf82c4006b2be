package com.dortevik.mobile.ui;

import android.support.v4.view.ViewPager;

/**
 * The simple interface for Activities that get a ViewPager for working with tabs
 */
public interface TabsHandler {
    void setViewPager(ViewPager pager);
}
