package com.dortevik.mobile.ui.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dortevik.mobile.R;

/**
 * Frame wrapping a floating action button declared inside it in XML, with a spinning progress arc
 * drawn round the button between show() and hide().
 */
public class FABProgress extends FrameLayout {

    private ProgressView mProgressView;

    public FABProgress(Context context) {
        super(context);
    }

    public FABProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FABProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The button is centred with one arc width of margin on every side, so the arc, drawn
        // inside this frame's bounds, circles the button without covering it.
        int arcWidth = getResources().getDimensionPixelSize(R.dimen.fab_progress_stroke);
        View fab = getChildAt(0);
        LayoutParams fabParams = (LayoutParams) fab.getLayoutParams();
        fabParams.gravity = Gravity.CENTER;
        fabParams.setMargins(arcWidth, arcWidth, arcWidth, arcWidth);
        fab.setLayoutParams(fabParams);

        mProgressView = new ProgressView(getContext());
        addView(mProgressView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void show() {
        mProgressView.show();
    }

    public void hide() {
        mProgressView.stop();
    }
}
