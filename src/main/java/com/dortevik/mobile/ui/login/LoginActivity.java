/*
 * Plays the logo and brand image animations and then, after the splash_time_out resource delay,
 * posts a runnable that shows the login fragment in the container and animates the scroll view in.
 * The handler, views and fragment helpers are inherited from AbsLoginActivity.
 */
package com.dortevik.mobile.ui.login;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.fragments.LoginFragmentFactory;

public class LoginActivity extends AbsLoginActivity {

    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // The brand image animation is stopped before the login fields appear.
            mBrandImage.clearAnimation();

            showFragmentContainer();
            showFragment(LoginFragmentFactory.LOGIN_TAG, R.id.container);

            Animation animation = AnimationUtils.loadAnimation(LoginActivity.this,
                    R.anim.login_fields_animation);
            mScrollView.startAnimation(animation);
        }
    };

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Removing the pending runnable keeps it from showing a fragment and starting
            // animations after the activity is destroyed.
            mHandler.removeCallbacks(mAnimationRunnable);
        }
        super.onDestroy();
    }

    @Override
    protected void showAnimation() {
        Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_animation);
        mLogo.startAnimation(logoAnimation);

        Animation flowerAnimation = AnimationUtils.loadAnimation(this, R.anim.flower_animation);
        mBrandImage.startAnimation(flowerAnimation);

        int splashTimeOut = getResources().getInteger(R.integer.splash_time_out);
        // The runnable runs once, after the configured delay, on the inherited handler.
        mHandler.postDelayed(mAnimationRunnable, splashTimeOut);
    }

    @Override
    protected void changeViewsVisibility(boolean isShow) {
        // Version text and logo are shown or hidden together, and GONE frees their layout space.
        mVersion.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mLogo.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
