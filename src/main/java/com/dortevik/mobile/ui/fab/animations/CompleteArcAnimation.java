/*
 * Builds a one-shot animator that eases a float from 300 down to 20 over two seconds, sending
 * every frame's value to the update listener and start and end events to the animator listener;
 * only code in this package can construct it, and callers start it through getAnimator().
 */
package com.dortevik.mobile.ui.fab.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class CompleteArcAnimation implements ArcAnimation {

    private final ValueAnimator completeAnim;

    CompleteArcAnimation(ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener listener) {

        completeAnim = ValueAnimator.ofFloat(300, 20);
        completeAnim.setInterpolator(new DecelerateInterpolator());
        completeAnim.setDuration(2000);
        completeAnim.addUpdateListener(updateListener);
        completeAnim.addListener(listener);
    }

    @Override
    public ValueAnimator getAnimator() {
        return completeAnim;
    }

}
