/*
 * Common accessor through which each arc animation exposes its configured ValueAnimator.
 */
package com.dortevik.mobile.ui.fab.animations;

import android.animation.ValueAnimator;

interface ArcAnimation {

    ValueAnimator getAnimator();
}
