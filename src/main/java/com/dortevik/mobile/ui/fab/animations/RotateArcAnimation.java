/*
 * Builds an animator that runs a float linearly from 0 to 360 every two seconds and restarts at 0
 * indefinitely, feeding each value to the update listener.
 */
package com.dortevik.mobile.ui.fab.animations;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

final class RotateArcAnimation implements ArcAnimation {

    private final ValueAnimator mRotateAnim;

    RotateArcAnimation(ValueAnimator.AnimatorUpdateListener updateListener) {

        mRotateAnim = ValueAnimator.ofFloat(0, 360);
        mRotateAnim.setInterpolator(new LinearInterpolator());
        mRotateAnim.setDuration(2000);
        mRotateAnim.addUpdateListener(updateListener);
        // With infinite repeats the animator never ends on its own, so it takes no end listener
        // and must be cancelled or ended by whoever started it.
        mRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        mRotateAnim.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override
    public ValueAnimator getAnimator() {
        return mRotateAnim;
    }

}
