package com.dortevik.mobile.ui.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseActivity;

/**
 * Help screen: hosts HelpPreferencesFragment under a toolbar. It needs no logged-in account to open,
 * so the login screen can show it too.
 */
public class HelpActivity extends BaseActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_details);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // The hosted fragment never refreshes, so pull-to-refresh is switched off.
        findViewById(R.id.refresh).setEnabled(false);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_details_container, new HelpPreferencesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
