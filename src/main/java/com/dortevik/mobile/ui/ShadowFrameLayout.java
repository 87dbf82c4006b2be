/*
 * Keeps a fixed-height shadow strip drawn over the top of a FrameLayout's content by listening to
 * its own hierarchy and calling bringToFront on the strip whenever a child is added.
 */
package com.dortevik.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dortevik.mobile.R;

public class ShadowFrameLayout extends FrameLayout implements ViewGroup.OnHierarchyChangeListener {
    private final View mShadow;

    public ShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The shadow view takes none of the layout's XML attributes, so no id is shared.
        mShadow = new View(context);

        int height = getResources().getDimensionPixelSize(R.dimen.shadow_height);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.TOP;
        mShadow.setLayoutParams(params);
        mShadow.setBackgroundResource(R.drawable.shape_shadow);

        // Registered before addView, so the shadow's own addition also runs the callback. Any
        // later setOnHierarchyChangeListener call replaces this listener and stops the reordering.
        setOnHierarchyChangeListener(this);
        addView(mShadow);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (mShadow != null) {
            mShadow.bringToFront();
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }
}
