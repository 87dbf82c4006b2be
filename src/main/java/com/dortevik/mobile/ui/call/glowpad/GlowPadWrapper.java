/*
 * Builds two tinted buttons in code inside this frame and forwards their clicks to whichever
 * listener was last set. startPing and stopPing share one scale animation on the answer button.
 * The animator is created on the first startPing and reused afterwards. stopPing cancels it if it
 * exists and then resets the scale, so it can be called before any ping or repeatedly.
 */
package com.dortevik.mobile.ui.call.glowpad;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Answer and decline controls of the incoming call screen: a red "Decline" button on the left and
 * a green "Answer" button on the right, reported to an AnswerListener. While pinging, the answer
 * button pulses.
 */
public class GlowPadWrapper extends FrameLayout {

    public interface AnswerListener {
        void onAnswer();

        void onDecline();
    }

    /**
     * Peak scale of the pulse: the answer button grows to 115% of its size and back.
     */
    private static final float PING_SCALE = 1.15f;
    /**
     * Milliseconds for one direction of the pulse; with REVERSE repeat mode a full grow-and-shrink
     * cycle takes 1200 ms.
     */
    private static final int PING_DURATION = 600;

    private final Button mAnswerButton;
    private final Button mDeclineButton;
    /**
     * May be null, either before setAnswerListener is called or when null is passed in; clicks are
     * then ignored.
     */
    private AnswerListener mAnswerListener;
    /**
     * Null until the first startPing, which is why stopPing checks it.
     */
    private ObjectAnimator mPingAnimator;

    public GlowPadWrapper(Context context) {
        this(context, null);
    }

    public GlowPadWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlowPadWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The buttons are added in this order, so if the frame is too narrow and they overlap, the
        // answer button is drawn on top.
        mDeclineButton = createButton(context, "Decline", Color.rgb(0xD3, 0x2F, 0x2F),
                Gravity.START | Gravity.CENTER_VERTICAL);
        mDeclineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnswerListener != null) {
                    mAnswerListener.onDecline();
                }
            }
        });

        mAnswerButton = createButton(context, "Answer", Color.rgb(0x38, 0x8E, 0x3C),
                Gravity.END | Gravity.CENTER_VERTICAL);
        mAnswerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnswerListener != null) {
                    mAnswerListener.onAnswer();
                }
            }
        });
    }

    /**
     * Adds the button to this frame as a side effect, sized to its content and placed by the given
     * gravity. A single-colour tint list colours the background the same in every pressed or
     * enabled state.
     */
    private Button createButton(Context context, String text, int color, int gravity) {
        Button button = new AppCompatButton(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
        addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    public void setAnswerListener(AnswerListener listener) {
        mAnswerListener = listener;
    }

    /**
     * Starts pulsing the answer button, until stopPing().
     */
    public void startPing() {
        if (mPingAnimator == null) {
            mPingAnimator = ObjectAnimator.ofPropertyValuesHolder(mAnswerButton,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, PING_SCALE),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, PING_SCALE));
            mPingAnimator.setDuration(PING_DURATION);
            mPingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mPingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }
        mPingAnimator.start();
    }

    public void stopPing() {
        if (mPingAnimator != null) {
            // Cancelling leaves the button at whatever scale the pulse had reached, so the scale
            // is set back to 1 by hand below.
            mPingAnimator.cancel();
        }
        mAnswerButton.setScaleX(1f);
        mAnswerButton.setScaleY(1f);
    }
}
