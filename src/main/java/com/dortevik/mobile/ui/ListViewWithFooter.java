/*
 * A ListView that asks for more data when the user scrolls to its end. A footer row holds a
 * progress indicator that appears when loading starts. The loader's own dataUpdated call hides it
 * again. Loading starts only when a PullUpListener is set, it says an update is needed, and the
 * list holds more than loadCount items.
 */
package com.dortevik.mobile.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.mobile.R;

public class ListViewWithFooter extends ListView implements AbsListView.OnScrollListener {

    public interface PullUpListener {

        boolean isNeedToUpdate();

        void updateData();
    }

    private static final int DEFAULT_LOAD_COUNT = 10;
    private PullUpListener mListener;
    private MaterialProgressBar mFooterProgress;
    /**
     * Minimum total item count before loading more is allowed. It comes from the loadCount XML
     * attribute or setLoadCount, with a default of 10.
     */
    private int mLoadCount = DEFAULT_LOAD_COUNT;

    public ListViewWithFooter(Context context) {
        super(context);
        init(context, null);
    }

    public ListViewWithFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ListViewWithFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ListViewWithFooter, 0, 0);
            try {
                // The TypedArray is recycled in finally so it is released even if reading the
                // attribute throws.
                mLoadCount = typedArray.getInteger(R.styleable.ListViewWithFooter_loadCount, DEFAULT_LOAD_COUNT);
            } finally {
                typedArray.recycle();
            }
        }
        View footerView = inflate(getContext(), R.layout.layout_progress_list_item, null);
        mFooterProgress = (MaterialProgressBar) footerView.findViewById(R.id.list_item_progress);
        mFooterProgress.setVisibility(GONE);
        // The footer is added as a row that cannot be selected, with its progress hidden until a
        // load starts.
        addFooterView(footerView, null, false);
        setOnScrollListener(this);
    }

    /**
     * Left empty; only onScroll is used.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mListener == null) {
            ASLog.e("Null listener");
        } else if (mListener.isNeedToUpdate() && visibleItemCount > 0 && totalItemCount > mLoadCount) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if (lastInScreen == totalItemCount) {
                mListener.updateData();
                mFooterProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setPullUpListener(PullUpListener listener) {
        mListener = listener;
    }

    public void setLoadCount(int loadCount) {
        mLoadCount = loadCount;
    }

    /**
     * The loader calls this when new data arrives, hiding the footer progress shown in onScroll.
     */
    public void dataUpdated() {
        mFooterProgress.setVisibility(GONE);
    }
}
