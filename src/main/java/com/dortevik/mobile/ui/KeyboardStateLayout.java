/*
 * A layout that guesses whether the soft keyboard is shown by comparing the window height with the
 * height it is offered. The smallest nonzero gap seen so far is kept as a baseline for the space
 * the layout never gets. On every measure the listener hears whether the current gap is larger
 * than that baseline.
 */
package com.dortevik.mobile.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class KeyboardStateLayout extends RelativeLayout {

    public interface OnKeyboardStateListener {

        void onKeyboardStateChanged(boolean shown);
    }

    private Point mWindowSize;
    /**
     * Starts at Integer.MAX_VALUE so the first nonzero gap becomes the baseline; it can only
     * shrink after that.
     */
    private int mMinNonLayoutSpace = Integer.MAX_VALUE;
    private OnKeyboardStateListener mListener;

    public KeyboardStateLayout(Context context) {
        super(context);
        init();
    }

    public KeyboardStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyboardStateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mWindowSize = new Point();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        final WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getSize(mWindowSize);
        final int currentNonLayoutSpace = mWindowSize.y - proposedheight;

        // A zero gap is never used as the baseline. Example: display 1920 and proposed 1794 give a
        // gap of 126, which becomes the baseline. A later proposed height of 1000 gives a gap of
        // 920, which is above 126, so the keyboard is reported as shown.
        if (currentNonLayoutSpace != 0 && currentNonLayoutSpace < mMinNonLayoutSpace) {
            mMinNonLayoutSpace = currentNonLayoutSpace;
        }

        // Called on every measure pass, so the listener may hear the same state many times.
        if (mListener != null) {
            mListener.onKeyboardStateChanged(currentNonLayoutSpace > mMinNonLayoutSpace);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnKeyboardStateListener(OnKeyboardStateListener listener) {
        mListener = listener;
    }
}
