package com.dortevik.mobile.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout that remembers a refreshing state requested before its first measure pass
 * (for example from onCreateView) and applies it once it has a size, so the spinner shows.
 */
public class SwipeStateRefreshLayout extends SwipeRefreshLayout {

    private boolean mMeasured;
    private boolean mPreMeasureRefreshing;

    public SwipeStateRefreshLayout(Context context) {
        super(context);
    }

    public SwipeStateRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!mMeasured) {
            mMeasured = true;
            super.setRefreshing(mPreMeasureRefreshing);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (mMeasured) {
            super.setRefreshing(refreshing);
        } else {
            mPreMeasureRefreshing = refreshing;
        }
    }

    @Override
    public boolean isRefreshing() {
        return mMeasured ? super.isRefreshing() : mPreMeasureRefreshing;
    }
}
