/*
 * Moves a floating action button up along with a snackbar in a CoordinatorLayout, but only while
 * the button is not visible.
 */
package com.dortevik.mobile.ui.home;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class FloatingActionButtonBehavior extends FloatingActionButton.Behavior {
	public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
		if (dependency instanceof Snackbar.SnackbarLayout && child.getVisibility() != View.VISIBLE) {
			// Clamped at zero: a snackbar 120 pixels high at translation 0 gives -120, lifting the
			// button, and slid fully down at 120 it gives 0.
			float translationY = Math.min(0, (dependency.getTranslationY() - dependency.getHeight()));
			child.setTranslationY(translationY);
			return true;
		}
		return super.onDependentViewChanged(parent, child, dependency);
	}
}
