/*
 * Shows one preference screen inside this activity, chosen by the tag the launching intent carries
 * in EXTRA_FRAGMENT_TAG. onCreate installs the toolbar as the action bar with an up arrow and
 * looks up the swipe-refresh layout. It then asks the base activity to show the tagged fragment in
 * the details container, and getFragmentFactory hands the base class a PreferencesFragmentFactory.
 * Hosted fragments reach the toolbar and the refresh spinner through the ToolbarHolder and
 * SwipeHolder methods, which delegate to the views found in onCreate.
 */
package com.dortevik.mobile.ui.settings;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseActivity;
import com.dortevik.mobile.ui.SwipeHolder;
import com.dortevik.mobile.ui.SwipeStateRefreshLayout;
import com.dortevik.mobile.ui.ToolbarHolder;
import com.dortevik.mobile.ui.fragments.AbstractFragmentFactory;
import com.dortevik.mobile.ui.fragments.PreferencesFragmentFactory;

public class PreferencesDetailsActivity extends BaseActivity implements ToolbarHolder,
        SwipeHolder
{
    /**
     * Intent extra key whose value is the tag of the preference fragment to show; a missing or
     * empty value leaves the details container empty.
     */
    public static final String EXTRA_FRAGMENT_TAG = "preferences_fragment";

    private SwipeStateRefreshLayout mSwipeRefresh;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences_details);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        final ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Looked up in onCreate so the SwipeHolder methods below, which only delegate to this
        // layout, have a view to act on when a hosted fragment calls them.
        mSwipeRefresh = (SwipeStateRefreshLayout) findViewById(R.id.refresh);

        final String fragmentTag = getIntent().getStringExtra(EXTRA_FRAGMENT_TAG);
        updateFragment(fragmentTag);
    }

    @Override
    protected AbstractFragmentFactory getFragmentFactory()
    {
        return new PreferencesFragmentFactory();
    }


    /**
     * A null or empty tag shows nothing; otherwise the base class places the fragment for that tag
     * in the details container.
     */
    private void updateFragment(final String fragmentTag)
    {
        if (!TextUtils.isEmpty(fragmentTag))
        {
            showFragment(fragmentTag, R.id.preferences_details_container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow behaves like the Back key; the item is still passed to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Toolbar getToolbar()
    {
        return mToolbar;
    }

    @Override
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener)
    {
        mSwipeRefresh.setOnRefreshListener(refreshListener);
    }

    @Override
    public void setRefreshing(boolean refreshing)
    {
        mSwipeRefresh.setRefreshing(refreshing);
    }
}
