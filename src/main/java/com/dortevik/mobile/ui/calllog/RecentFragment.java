/*
 * Shows the call log as a swipeable pager with one tab per call-log type: "Mobile" first, then
 * "Home". Each page is a CallLogsFragment whose arguments carry the type's text and turn its
 * options menu off. The adapter adds the pages to the activity's fragment manager, not to this
 * fragment's child manager, so onDestroyView removes them explicitly through releaseFragments.
 * After the pager is built, it is handed to the host activity when that activity implements
 * TabsHandler.
 */
package com.dortevik.mobile.ui.calllog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseFragment;
import com.dortevik.mobile.ui.TabsHandler;
import com.dortevik.mobile.ui.home.HomeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends BaseFragment {

    private ViewPagerAdapter mAdapter;
    private ViewPager mViewPager;

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, not just the first, so the title and the analytics screen
        // record are repeated each time the fragment comes back to the started state.
        setTitle(getString(R.string.recents));
        ((ILoggerManager) ServiceManager.getInstance().getManager("logger")).trackAnalyticsScreen("Call Log");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated with attachToRoot false because the framework attaches the returned
        // view to the container itself.
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_layout, container, false);
        mViewPager = (ViewPager) layout.findViewById(R.id.viewpager);

        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, not in onCreateView, because it needs the attached
        // activity's fragment manager and the mViewPager that onCreateView has just looked up.
        setupViewPager();

        FragmentActivity activity = getActivity();
        // An activity that does not implement TabsHandler gets no reference to the pager, and the
        // pager still works on its own.
        if (activity instanceof TabsHandler) {
            ((TabsHandler)activity).setViewPager(mViewPager);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cast assumes the host is a HomeActivity. Removal is skipped when the activity is
        // null or already destroyed.
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null && !activity.isDestroyed()) {
            mAdapter.releaseFragments();
        }
    }

    private void setupViewPager() {
        FragmentActivity activity = getActivity();
        // Using the activity's manager means the page fragments outlive this fragment's view
        // unless releaseFragments removes them.
        mAdapter = new ViewPagerAdapter(activity.getSupportFragmentManager(), activity);
        mViewPager.setAdapter(mAdapter);
    }

    static class ViewPagerAdapter extends FragmentPagerAdapter {

        private static final int MOBILE = 0;
        private static final int HOME = 1;

        /**
         * Every fragment returned by instantiateItem is recorded here so releaseFragments can
         * remove them later. The references are weak, so the list does not keep the fragments
         * alive.
         */
        private List<WeakReference<CallLogsFragment>> mFragmentsList = new ArrayList<>();
        private FragmentManager mFragmentManager;
        private final Context mContext;
        /**
         * Maps pager position to call-log type. Its entries set both the tab order and the page
         * count, which getCount takes from its size.
         */
        private final SparseArray<ICallLogsManager.CallLogType> mCallLogTypes;

        public ViewPagerAdapter(FragmentManager fm, Context ctx) {
            super(fm);

            mFragmentManager = fm;
            mContext = ctx;

            mCallLogTypes = new SparseArray<>();
            mCallLogTypes.append(MOBILE, ICallLogsManager.CallLogType.MOBILE);
            mCallLogTypes.append(HOME, ICallLogsManager.CallLogType.HOME);
        }

        /**
         * Removes every recorded page fragment from the fragment manager in one transaction, then
         * forgets them. An empty list does nothing, and no transaction is started.
         */
        public void releaseFragments() {
            if (!mFragmentsList.isEmpty()) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                for (WeakReference<CallLogsFragment> fragment : mFragmentsList) {
                    if (fragment != null) {
                        ft.remove(fragment.get());
                    }
                }
                // This may run in onDestroyView after the activity has saved its state. A plain
                // commit() would throw IllegalStateException at that point, which
                // commitAllowingStateLoss avoids.
                ft.commitAllowingStateLoss();
                // The list is cleared so a later release does not try to remove the same fragments
                // again.
                mFragmentsList.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already in the manager under this page's tag, or
            // calls getItem and adds the new one. Either way the result is recorded here.
            CallLogsFragment fragment = (CallLogsFragment) super.instantiateItem(container, position);
            mFragmentsList.add(new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            CallLogsFragment itemFragment = new CallLogsFragment();

            Bundle args = new Bundle();
            // For example, position 1 looks up HOME in mCallLogTypes, and the page receives that
            // type's toString() text under "call_log_type".
            args.putString("call_log_type", mCallLogTypes.get(position).toString());
            args.putBoolean("has_options_menu", false);
            itemFragment.setArguments(args);

            return itemFragment;
        }

        @Override
        public int getCount() {
            return mCallLogTypes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabText(position);
        }

        public String getTabText(int position) {
            // The switch covers only the MOBILE and HOME positions.
            int resourceId = -1;

            switch (position) {
                case MOBILE:
                    resourceId = R.string.call_history_tab_mobile;
                    break;
                case HOME:
                    resourceId = R.string.call_history_tab_home;
                    break;
            }

            return mContext.getString(resourceId);
        }
    }
}
