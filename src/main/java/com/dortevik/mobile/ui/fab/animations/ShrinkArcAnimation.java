/*
 * Builds a one-shot animator that eases a float from 300 down to 20 over one second, the same
 * range as the complete animation at half its duration, reporting each value and lifecycle events
 * to the given listeners.
 */
package com.dortevik.mobile.ui.fab.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class ShrinkArcAnimation implements ArcAnimation {

    private final ValueAnimator mShrinkAnim;

    ShrinkArcAnimation(ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener listener) {

        mShrinkAnim = ValueAnimator.ofFloat(300, 20);
        mShrinkAnim.setInterpolator(new DecelerateInterpolator());
        mShrinkAnim.setDuration(1000);
        mShrinkAnim.addUpdateListener(updateListener);
        mShrinkAnim.addListener(listener);
    }

    @Override
    public ValueAnimator getAnimator() {
        return mShrinkAnim;
    }

}
