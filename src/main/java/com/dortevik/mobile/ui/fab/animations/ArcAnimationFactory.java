package com.dortevik.mobile.ui.fab.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;

/**
 * Public entry to the package-private arc animations, for drawables outside this package.
 */
public final class ArcAnimationFactory {

    private ArcAnimationFactory() {
    }

    /**
     * Endless turn of the whole arc, 0 to 360 degrees.
     */
    public static ValueAnimator createRotateAnimator(ValueAnimator.AnimatorUpdateListener updateListener) {
        return new RotateArcAnimation(updateListener).getAnimator();
    }

    /**
     * Sweep angle growing from 20 to 300 degrees.
     */
    public static ValueAnimator createGrowAnimator(ValueAnimator.AnimatorUpdateListener updateListener,
                                                   Animator.AnimatorListener listener) {
        return new GrowArcAnimation(updateListener, listener).getAnimator();
    }

    /**
     * Sweep angle shrinking from 300 to 20 degrees.
     */
    public static ValueAnimator createShrinkAnimator(ValueAnimator.AnimatorUpdateListener updateListener,
                                                     Animator.AnimatorListener listener) {
        return new ShrinkArcAnimation(updateListener, listener).getAnimator();
    }
}
