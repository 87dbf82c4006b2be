/*
 * Builds a one-shot animator that eases a float from 20 up to 300 over one second, the reverse of
 * the shrink range; every frame's value goes to the update listener and lifecycle events go to the
 * animator listener.
 */
package com.dortevik.mobile.ui.fab.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class GrowArcAnimation implements ArcAnimation {

    private final ValueAnimator mGrowAnim;

    GrowArcAnimation(ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener listener) {

        mGrowAnim = ValueAnimator.ofFloat(20, 300);
        mGrowAnim.setInterpolator(new DecelerateInterpolator());
        mGrowAnim.setDuration(1000);
        mGrowAnim.addUpdateListener(updateListener);
        mGrowAnim.addListener(listener);
    }

    @Override
    public ValueAnimator getAnimator() {
        return mGrowAnim;
    }

}
