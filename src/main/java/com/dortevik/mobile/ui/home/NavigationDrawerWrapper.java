/*
 * Wires the activity's drawer layout and navigation view together: a toolbar button opens or
 * closes the start drawer, the recents and voicemail items show missed-call and voicemail badges,
 * and a static lookup maps drawer item ids to fragment tags. The host activity forwards syncState,
 * configuration changes and option items to the drawer toggle, and the wrapper listens to drawer
 * events to hide the keyboard and end HomeActivity's action mode. Both counts are kept so the
 * toolbar icon can switch to a notification variant when either one is positive.
 */
package com.dortevik.mobile.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.fragments.HomeFragmentFactory;
import com.dortevik.mobile.utilities.SystemUtils;

public class NavigationDrawerWrapper implements DrawerLayout.DrawerListener {

    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final NavigationView mNavView;
    private final ActionBarDrawerToggle mDrawerToggle;
    /**
     * Last counts passed in; updateMenuIcon reads both to choose the toolbar icon.
     */
    private int mMissedCallsCounter;
    private int mVoicemailCounter;

    private final static int CONTACTS_TAB_ID = R.id.contacts;
    private final static int FAVORITES_TAB_ID = R.id.favorites;
    private final static int KEYPAD_TAB_ID = R.id.keypad;
    private final static int PROFILE_TAB_ID = R.id.profile;
    private final static int PREFERENCES_TAB_ID = R.id.preferences;
    private final static int RECENTS_TAB_ID = R.id.recents;
    private final static int VOICEMAIL_TAB_ID = R.id.voicemail;
    /**
     * Slide offset (0.0 closed, 1.0 fully open) above which the host's action mode is ended.
     */
    private final static double OPENED_PERCENTS_10 = 0.1;

    public NavigationDrawerWrapper(Activity activity, Toolbar toolbar, NavigationView.OnNavigationItemSelectedListener listener) {
        mActivity = activity;
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mNavView = (NavigationView) activity.findViewById(R.id.navigation);
        mNavView.setNavigationItemSelectedListener(listener);

        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, toolbar,
                R.string.open, R.string.close);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        // With the drawer indicator off, the toggle shows the custom icon, and taps go to the
        // navigation listener below, which opens or closes the start drawer itself.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        mDrawerLayout.setDrawerListener(this);
        mDrawerToggle.syncState();

        // The header is inflated against the drawer layout without being attached to it, then
        // added to the navigation view.
        mNavView.addHeaderView(getHeaderView(activity));
    }

    public void syncState() {
        mDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerOpened(View view) {
        // Hides the soft keyboard from whichever view has focus once the drawer is fully open.
        View currentFocus = mActivity.getCurrentFocus();
        if (currentFocus != null) {
            SystemUtils.hideKeyboard(currentFocus.getWindowToken(), mActivity);
        }
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
        // Fires on every slide event past 10% open, for example at an offset of 0.25; repeated
        // calls are harmless because finishActionMode does nothing once the mode is cleared.
        if (slideOffset > OPENED_PERCENTS_10 && mActivity instanceof HomeActivity) {
            ((HomeActivity) mActivity).finishActionMode();
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        // Do nothing as by default
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Do nothing as by default
    }

    public void setSelectionById(int itemId) {
        mNavView.setCheckedItem(itemId);
    }

    public void setMissedCallsCount(int missedCallsCount) {
        // The count is stored before setCounter runs, so updateMenuIcon sees the new value.
        mMissedCallsCounter = missedCallsCount;
        MenuItem item = mNavView.getMenu().findItem(RECENTS_TAB_ID);
        setCounter(item, missedCallsCount);
    }

    public void setVoicemailsCount(int count) {
        mVoicemailCounter = count;
        final MenuItem item = mNavView.getMenu().findItem(VOICEMAIL_TAB_ID);
        setCounter(item, count);
    }

    /**
     * The badge is the counter TextView inside the item's action view. A count of zero or less
     * makes it INVISIBLE, so it keeps its space; for example -1 hides it and 3 shows "3". The
     * toolbar icon is then recomputed from both counts.
     */
    private void setCounter(MenuItem item, int count) {

        TextView counter = (TextView) item.getActionView().findViewById(R.id.counter);
        if (count <= 0) {
            counter.setVisibility(View.INVISIBLE);
        } else {
            counter.setVisibility(View.VISIBLE);
            counter.setText(String.valueOf(count));
        }
        updateMenuIcon();
    }

    private View getHeaderView(Context context) {
        View headerView = LayoutInflater.from(context).inflate(R.layout.layout_nav_header, mDrawerLayout, false);
        // On developer nodes, a long press on the header logo opens CallStatisticsActivity.
        if (SystemUtils.isDeveloperNode()) {
            ImageView logo = (ImageView) headerView.findViewById(R.id.navigation_header_logo);
            logo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    context.startActivity(new Intent(context, CallStatisticsActivity.class));
                    return true;
                }
            });
        }
        return headerView;
    }

    private void updateMenuIcon() {
        // The plain menu icon is used only when both counts are zero or less; for example, missed
        // calls 0 and voicemails 2 select the notification layer.
        mDrawerToggle.setHomeAsUpIndicator(mMissedCallsCounter <= 0 && mVoicemailCounter <= 0 ? R.drawable.ic_menu_white_24dp : R.drawable.layer_menu_notification);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /*
     * Static methods
     */

    public static String getFragmentTagById(int id) {
        String fragmentTag;
        switch (id) {
            case FAVORITES_TAB_ID:
                fragmentTag = HomeFragmentFactory.FAVORITES_TAG;
                break;

            case CONTACTS_TAB_ID:
                fragmentTag = HomeFragmentFactory.CONTACTS_TAG;
                break;

            case RECENTS_TAB_ID:
                fragmentTag = HomeFragmentFactory.RECENTS_TAG;
                break;

            case KEYPAD_TAB_ID:
                fragmentTag = HomeFragmentFactory.KEYPAD_TAG;
                break;

            case VOICEMAIL_TAB_ID:
                fragmentTag = HomeFragmentFactory.VOICEMAIL_TAG;
                break;

            case PROFILE_TAB_ID:
                fragmentTag = HomeFragmentFactory.PROFILE_TAG;
                break;

            case PREFERENCES_TAB_ID:
                fragmentTag = HomeFragmentFactory.PREFERENCES_TAG;
                break;

            default:
                fragmentTag = "emptyTag";
                break;
        }
        return fragmentTag;
    }
}
