/*
 * Shows one of three bundled HTML pages (help, about or legal) in a WebView, chosen by the URL the
 * intent carries in EXTRA_LOCAL_URL. The constructor fills mTitles with one title resource per
 * page URL, and showPage uses it to title the screen and remember that title for onStart, which
 * reports it to the analytics logger. The about page is read from the assets, gets its build
 * placeholders replaced by the installed package's version name and code, and is then loaded as
 * data; every other page is loaded by URL as is.
 */
package com.dortevik.mobile.ui.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity for displaying Web pages.
 */
public class PreferencesMoreActivity extends BaseActivity
{
    public static final String URL_HELP  = "file:///android_asset/help.html";
    public static final String URL_ABOUT = "file:///android_asset/about.html";
    public static final String URL_LEGAL = "file:///android_asset/legal.html";

    /**
     * Intent extra key whose value should be one of the URL_ constants above, since the same
     * string is used as the key into mTitles.
     */
    public static final String EXTRA_LOCAL_URL = "local_url";

    /**
     * Placeholders in about.html. replaceAll reads them as regular expressions, and '%' has no
     * special meaning there, so they match literally.
     */
    private static final String BUILD_VER_TOKEN = "%BUILD_VERSION%";
    private static final String BUILD_NUM_TOKEN = "%BUILD_NUMBER%";

    /**
     * Maps each page URL to its title string resource; filled once in the constructor.
     */
    private final Map<String, Integer> mTitles = new HashMap<>();

    private WebView mWebView;

    /**
     * Set by showPage during onCreate and read in onStart, which the lifecycle runs after
     * onCreate, to name the screen for analytics.
     */
    private int mCurrentTitleResource;


    public PreferencesMoreActivity()
    {
        mTitles.put(URL_HELP, R.string.preferences_help);
        mTitles.put(URL_ABOUT, R.string.preferences_about);
        mTitles.put(URL_LEGAL, R.string.preferences_legal);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_more);

        final Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        mWebView = (WebView) findViewById(R.id.webview);
        
        final ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        final String url = getIntent().getStringExtra(EXTRA_LOCAL_URL);
        showPage(url);
    }

    /**
     * The about page goes through showAboutScreen for placeholder substitution, and any other
     * non-empty URL is loaded directly. The title is looked up in mTitles whichever branch runs.
     */
    private void showPage(final String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            if (url.equals(URL_ABOUT))
            {
                showAboutScreen(url);
            }
            else
            {
                mWebView.loadUrl(url);
            }
        }
        
        mCurrentTitleResource = mTitles.get(url);
        setTitle(mCurrentTitleResource);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen(getString(mCurrentTitleResource));
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
    private void showAboutScreen(final String url)
    {
        String data = null;
        try
        {
            // For URL_ABOUT the last path segment is "about.html", which is the file's path
            // relative to the assets root that getAssets().open expects.
            final InputStream is = getAssets().open(Uri.parse(url).getLastPathSegment());
            final byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Decodes with the platform's default charset, which is the FindBugs warning the
            // method annotation suppresses.
            data = new String(buffer);
            // Example: "Version %BUILD_VERSION% (%BUILD_NUMBER%)" with versionName "2.1" and
            // versionCode 57 becomes "Version 2.1 (57)".
            data = data.replaceAll(BUILD_VER_TOKEN, pInfo.versionName).replaceAll(BUILD_NUM_TOKEN, String.valueOf(pInfo.versionCode));
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // data stays null if the asset read or the package lookup threw; the page is then loaded
        // by URL with its placeholders left in place.
        if (data != null)
        {
            // Using the about page's own URL as the base lets relative links and resources in the
            // page resolve against the assets folder.
            mWebView.loadDataWithBaseURL(URL_ABOUT, data, "text/html", "UTF-8", null);
        }
        else
        {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        if (menuItem.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
