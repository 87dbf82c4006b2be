package com.dortevik.mobile.ui.fab;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dortevik.mobile.R;

/**
 * This is a material design implementation of an arc progress view
 * Once instantiated, call show() to display and stop to hide
 */
public final class ProgressView extends ProgressBar {

    /**
     * Delay in milliseconds between show() and the arc becoming visible.
     */
    private static final int SHOW_SCALE_ANIM_DELAY = 150;

    private static final int HIDDEN = 0;
    /**
     * Drawable alpha runs from 0 to 255, so 205 draws the arc at about 80% opacity.
     */
    private static final int VISIBLE = 205;

    private ProgressArcDrawable mArcDrawable;
    private boolean isShowing;

    public ProgressView(Context context, int arcColor, int arcWidth, boolean shouldEnableDirectionToggle) {
        super(context);
        init(arcColor, arcWidth, shouldEnableDirectionToggle);
    }

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        int circularColor = ContextCompat.getColor(context, R.color.accent);
        int progressWidth = getResources().getDimensionPixelSize(R.dimen.fab_progress_stroke);
        // Views built from XML always get the accent colour and no direction toggle.
        boolean shouldEnableDirectionToggle = false;
        init(circularColor, progressWidth, shouldEnableDirectionToggle);
    }

    private void init(int arcColor, int arcWidth, boolean shouldEnableDirectionToggle) {

        mArcDrawable = new ProgressArcDrawable(arcWidth, arcColor, shouldEnableDirectionToggle);
        // The arc starts fully transparent and stays hidden until show() runs.
        mArcDrawable.setAlpha(HIDDEN);
        setIndeterminateDrawable(mArcDrawable);
    }

    public void show() {
        // Repeated show() calls are ignored until stop() clears the flag.
        if (!isShowing) {
            isShowing = true;

            // after a delay display the drawable and start the spin animation
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stop() within the delay has hidden the arc already.
                    if (!isShowing) {
                        return;
                    }
                    mArcDrawable.reset();
                    // stop() fades the whole view to alpha 0, so the view must be made opaque
                    // again before the arc can be seen.
                    setAlpha(1f);
                    mArcDrawable.setAlpha(VISIBLE);
                }
            }, SHOW_SCALE_ANIM_DELAY);
        }
    }

    public void stop() {
        if (isShowing) {
            isShowing = false;

            // stop the spin animation now
            mArcDrawable.stop();

            // hide drawable
            mArcDrawable.setAlpha(HIDDEN);

            // now hide the view
            ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).setDuration(100).start();
        }
    }
}
