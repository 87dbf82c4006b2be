package com.dortevik.mobile.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.dortevik.mobile.ui.fab.animations.ArcAnimationFactory;

/**
 * Indeterminate progress arc: the arc turns endlessly while its sweep grows and shrinks in turn.
 * Without the direction toggle the tail catches up with the head on each shrink, so the arc
 * crawls round; with it the head falls back to the tail, so the arc swings back and forth.
 */
public class ProgressArcDrawable extends Drawable implements Animatable {

    private final Paint mPaint;
    private final RectF mArcBounds = new RectF();
    private final boolean mDirectionToggle;

    private final ValueAnimator mRotateAnimator;
    private final ValueAnimator mGrowAnimator;
    private final ValueAnimator mShrinkAnimator;

    /**
     * Angle of the rotate animation, in degrees.
     */
    private float mRotation;
    /**
     * Start angle carried over from earlier shrinks, in degrees.
     */
    private float mOffset;
    private float mSweep;
    /**
     * Sweep at the moment the current shrink began.
     */
    private float mShrinkFrom;
    private boolean mGrowing;
    private boolean mRunning;

    public ProgressArcDrawable(int arcWidth, int arcColor, boolean directionToggle) {
        mDirectionToggle = directionToggle;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(arcWidth);
        mPaint.setColor(arcColor);

        mRotateAnimator = ArcAnimationFactory.createRotateAnimator(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRotation = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        // One turn lasts as long as a grow and a shrink together, so every new turn starts the
        // next grow.
        mRotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // A shrink still running by a frame is finished first, so its tail is kept.
                if (mShrinkAnimator.isRunning()) {
                    mShrinkAnimator.end();
                }
                mGrowing = true;
                mGrowAnimator.start();
            }
        });

        ValueAnimator.AnimatorUpdateListener sweepListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSweep = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        };

        mGrowAnimator = ArcAnimationFactory.createGrowAnimator(sweepListener, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling in stop() also ends the animator; only a natural end moves on.
                if (mRunning) {
                    mGrowing = false;
                    mShrinkFrom = mSweep;
                    mShrinkAnimator.start();
                }
            }
        });

        mShrinkAnimator = ArcAnimationFactory.createShrinkAnimator(sweepListener, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mRunning && !mDirectionToggle) {
                    // The tail moved forward during the shrink; keep it there.
                    mOffset = (mOffset + mShrinkFrom - mSweep) % 360;
                    mShrinkFrom = mSweep;
                }
            }
        });
    }

    /**
     * Starts the spin again from its initial state.
     */
    public void reset() {
        stop();
        start();
    }

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mRotation = 0;
        mOffset = 0;
        mGrowing = true;
        mRotateAnimator.start();
        mGrowAnimator.start();
    }

    @Override
    public void stop() {
        mRunning = false;
        mRotateAnimator.cancel();
        mGrowAnimator.cancel();
        mShrinkAnimator.cancel();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float inset = mPaint.getStrokeWidth() / 2f;
        mArcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
    }

    @Override
    public void draw(Canvas canvas) {
        float startAngle = mRotation + mOffset;
        if (!mGrowing && !mDirectionToggle) {
            startAngle += mShrinkFrom - mSweep;
        }
        canvas.drawArc(mArcBounds, startAngle, mSweep, false, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
