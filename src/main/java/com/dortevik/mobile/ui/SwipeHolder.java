package com.dortevik.mobile.ui;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * The simple interface for uniform managing of swiping actions in different tabs
 */
public interface SwipeHolder {
    void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener);
    void setRefreshing(boolean status);

}
