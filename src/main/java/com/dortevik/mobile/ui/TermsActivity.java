/*
 * Walks the user through the terms pages needed to switch the current account to a requested
 * calling mode, then saves that mode. onCreate reads the mode from the intent and finishes at once
 * with RESULT_OK if the account already uses it. Otherwise fillTermsList builds parallel lists of
 * page URLs and title resources, and showNextTerms moves mCurrentPosition forward through them,
 * one page per Accept. Accepting the last page calls saveCallMode, and the outcome comes back
 * through onNotificationReceived, which first fetches call-forwarding preferences for premier
 * accounts before finishing. Observers are registered in onCreate and removed in onDestroy.
 */
package com.dortevik.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IAccountPreferencesManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display Terms And Conditions in webview.
 */
public class TermsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public constant to describe Key-Value pair to startActivty.
     * Int value must be a valid CallMode other than DISABLED. Otherwise
     * IllegalArgumentException will be thrown. @see {@link #onCreate(android.os.Bundle)}
     */
    public static final String EXTRA_TERMS = "terms";

    /**
     * Bundle key to save and restore current terms to be shown.
     */
    private static final String CURRENT_POSITION = "current_position";

    /**
     * Invalid position constant.
     */
    private static final int INVALID_POSITION = -1;

    /**
     * Calling mode requested through EXTRA_TERMS; it decides which pages are listed and is the
     * value saved after the last Accept.
     */
    private AccountModel.CallMode mCallMode;

    private WebView mWebView;

    private Button mAcceptView;

    private Button mDeclineView;

    /**
     * Index into both mTermsList and mTitles of the page on screen; it stays at INVALID_POSITION
     * until the first page is shown.
     */
    private int mCurrentPosition = INVALID_POSITION;

    /**
     * Asset URLs of the pages to accept, in display order; filled by fillTermsList.
     */
    private List<String> mTermsList;

    /**
     * String resources for the action bar title and analytics, each at the same index as its page
     * in mTermsList.
     */
    private List<Integer> mTitles;

    /**
     * Progress dialog shown while the calling mode is being saved; null until saveCallMode runs.
     */
    private MaterialDialogFragment mProgressDialog;

    /**
     * Set from the account's premier flag; when true, a successful terms update is followed by a
     * call-forwarding fetch, and the activity finishes only once that fetch answers.
     */
    private boolean mIsNeedGetCallForwarding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mCallMode = getCallModeFromIntent(intent);

        IAccountManager accountManager =
                (IAccountManager) ServiceManager.getInstance().getManager("account");

        AccountModel account = accountManager.getCurrentAccount();

        // Asking for the mode the account already has needs no acceptance, so the activity ends
        // with RESULT_OK before any layout is set.
        boolean needAccept = account.getCallingMode() != mCallMode;
        if (!needAccept) {
            //If no need to show terms, just finish.
            onTermsUpdateSuccess();
        } else {
            setContentView(R.layout.activity_terms);
            Toolbar toolbar = (Toolbar) findViewById(R.id.terms_toolbar);
            setSupportActionBar(toolbar);
            // Enable "Up" navigation if the action bar is present
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
            mIsNeedGetCallForwarding = accountManager.getCurrentAccount().isPremier();
            // Built before any page is shown, because showNextTerms and the click handlers index
            // these lists.
            fillTermsList(mCallMode);
            mWebView = (WebView) findViewById(R.id.terms_web_view);
            mAcceptView = (Button) findViewById(R.id.terms_accept_view);
            mDeclineView = (Button) findViewById(R.id.terms_decline_view);
            mAcceptView.setOnClickListener(this);
            mDeclineView.setOnClickListener(this);

            // Registered before any save can start, so the notifications that answer saveCallMode
            // reach this activity.
            registerObservers();
            if (savedInstanceState != null) {
                // Saved value is the page that was on screen; stepping back one lets
                // showNextTerms() advance onto that same page instead of skipping it. With nothing
                // saved, or no page shown (an empty list), it stays at INVALID_POSITION so the first
                // call shows page 0.
                mCurrentPosition = Math.max(savedInstanceState.getInt(CURRENT_POSITION) - 1, INVALID_POSITION);
            }
            showNextTerms();
        }
    }

    /**
     * Reports the current page to analytics again when the activity comes back to the foreground;
     * the bounds check skips this while no page is shown, for example with an empty list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mCurrentPosition >= 0 && mTitles != null && mCurrentPosition < mTitles.size()) {
            AnalyticsHelper.trackTnCScreenByTitle(mTitles.get(mCurrentPosition));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow behaves like Back; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == mAcceptView) {
            onAcceptButtonClicked();
        } else if (v == mDeclineView) {
            onDeclineButtonClicked();
        }
    }

    /**
     * Stores the index of the page on screen; onCreate turns it back into that same page on
     * restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }

    private void registerObservers() {
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance()
                        .getManager("notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_TERMS_UPD_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACC_TERMS_UPD_CONNECTION_ERROR, this);

        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR, this);
    }

    private void unregisterObservers() {
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance()
                        .getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_TERMS_UPD_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACC_TERMS_UPD_CONNECTION_ERROR, this);

        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR, this);
    }

    @Override
    public boolean onNotificationReceived(int what, Bundle data) {
        boolean result = false;
        if (what == INotificationManager.NotificationType.ACC_TERMS_UPD_SUCCESS) {
            if (mIsNeedGetCallForwarding) {
                getCallForwardingPreferences();
            } else {
                onTermsUpdateSuccess();
            }
        } else if (what == INotificationManager.NotificationType.ACC_TERMS_UPD_ERROR
                || what == INotificationManager.NotificationType.ACC_TERMS_UPD_CONNECTION_ERROR
                || what == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_IO_ERROR
                || what == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_ERROR) {
            onTermsUpdateError(what);
        } else if (what == INotificationManager.NotificationType.ACCOUNT_PREFERENCES_CALL_FORWARDING_RECEIVED) {
            onTermsUpdateSuccess();
        } else {
            result = super.onNotificationReceived(what, data);
        }
        return result;
    }

    /**
     * Shared exit on success, used by onCreate when no acceptance is needed and by the
     * notifications; the progress dialog is dismissed before the activity finishes.
     */
    private void onTermsUpdateSuccess() {
        dismissProgressDialog();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The result arrives as one of the ACCOUNT_PREFERENCES_CALL_FORWARDING notifications
     * registered in registerObservers.
     */
    private void getCallForwardingPreferences() {
        IAccountPreferencesManager accountPreferencesManager =
                (IAccountPreferencesManager) ServiceManager.getInstance()
                        .getManager("account_prefs");
        accountPreferencesManager.getAllCallForwardingPreferencesAsync();
    }
    /**
     * Running pending transactions first makes a dialog whose show was only just queued count as
     * added, so it can be dismissed; dismissAllowingStateLoss lets this run even after the
     * activity state has been saved.
     */
    private void dismissProgressDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.executePendingTransactions();
            if (mProgressDialog != null && mProgressDialog.isAdded()) {
                mProgressDialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Only ACC_TERMS_UPD_ERROR shows a dialog; the call-forwarding failures, like the connection
     * failure, just dismiss the progress dialog and turn the buttons back on.
     */
    private void onTermsUpdateError(int notificationType) {
        dismissProgressDialog();
        // do not show additional error dialog if failure
        // is caused by connection I/O error.
        if (notificationType == INotificationManager.NotificationType.ACC_TERMS_UPD_ERROR) {
            String title = null;
            String message = getString(R.string.terms_failed_to_accept);
            String okBtnText = getString(R.string.ok);
            MaterialDialogFragment termsErrorDialog =
                    MaterialDialogFragment.createDialog(title, message, okBtnText, null, null);
            termsErrorDialog.show(getSupportFragmentManager());
        }
        // allow user to retry
        mAcceptView.setEnabled(true);
        mDeclineView.setEnabled(true);
    }

    /**
     * Turns the EXTRA_TERMS integer into a CallMode; a null intent or a missing extra yields
     * DISABLED, and DISABLED is rejected with IllegalArgumentException, so onCreate never goes on
     * without a usable mode.
     */
    private static AccountModel.CallMode getCallModeFromIntent(Intent intent) {
        AccountModel.CallMode callMode = AccountModel.CallMode.DISABLED;
        if (intent != null) {
            int callModeInt = intent.getIntExtra(TermsActivity.EXTRA_TERMS, AccountModel.CallMode.DISABLED.getValue());
            callMode = AccountModel.CallMode.fromInteger(callModeInt);
        }
        if (callMode == AccountModel.CallMode.DISABLED) {
            throw new IllegalArgumentException(
                    "You should pass valid CallMode value as EXTRA_TERMS intent parameter.");
        }

        return callMode;
    }

    /**
     * Adds the inbound, outbound and 911 pages when the requested mode covers them and the account
     * has not accepted them yet, or when calling is currently DISABLED, which asks for every
     * covered page again. For example, requesting INBOUND_AND_OUTBOUND on an account whose calling
     * mode is OUTBOUND, with inbound accepted but outbound and 911 not, yields the outbound page
     * at index 0 and the 911 page at index 1.
     */
    private void fillTermsList(AccountModel.CallMode callMode) {
        mTermsList = new ArrayList<>();
        mTitles = new ArrayList<>();
        IAccountManager accountManager =
                (IAccountManager) ServiceManager.getInstance()
                        .getManager("account");
        AccountModel account = accountManager.getCurrentAccount();
        boolean isCallingDisabled =
                account.getCallingMode() == AccountModel.CallMode.DISABLED;
        if ((!account.isInboundAccepted() || isCallingDisabled)
                && (callMode == AccountModel.CallMode.INBOUND
                || callMode == AccountModel.CallMode.INBOUND_AND_OUTBOUND)) {
            mTermsList.add("file:///android_asset/ooma_inbound_tos.html");
            mTitles.add(R.string.terms_inbound_title);
        }
        if ((!account.isOutboundAccepted() || isCallingDisabled)
                && (callMode == AccountModel.CallMode.OUTBOUND
                || callMode == AccountModel.CallMode.INBOUND_AND_OUTBOUND)) {
            mTermsList.add("file:///android_asset/ooma_outbound_tos.html");
            mTitles.add(R.string.terms_outbound_title);
        }
        if ((!account.is911Accepted() || isCallingDisabled)
                && (callMode == AccountModel.CallMode.OUTBOUND
                || callMode == AccountModel.CallMode.INBOUND_AND_OUTBOUND)) {
            mTermsList.add("file:///android_asset/ooma_911_disclaimer.html");
            mTitles.add(R.string.terms_911_title);
        }
    }

    private void showNextTerms() {
        // With the last page already shown, or an empty list still at INVALID_POSITION, there is
        // no page to move to and the screen is left unchanged.
        if (mCurrentPosition + 1 == mTermsList.size()) {
            return;
        }

        mCurrentPosition++;
        int screenTitleRes = mTitles.get(mCurrentPosition);
        mWebView.loadUrl(mTermsList.get(mCurrentPosition));

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(screenTitleRes);
        }
        AnalyticsHelper.trackTnCScreenByTitle(screenTitleRes);
    }

    private void onAcceptButtonClicked() {
        // Reports acceptance of the page on screen; the guard skips this when no page was shown.
        if (mTitles.size() > 0 && mCurrentPosition >= 0) {
            AnalyticsHelper.trackTnCByScreenAcceptanceTitle(mTitles.get(mCurrentPosition), true);
        }
        // Accept on the last page, or on an empty list, saves the mode; on any other page it moves
        // to the next one. Both buttons are disabled so a second tap cannot start another save;
        // onTermsUpdateError turns them back on.
        if (mCurrentPosition + 1 == mTermsList.size()) {
            mAcceptView.setEnabled(false);
            mDeclineView.setEnabled(false);
            saveCallMode(mCallMode);
        } else {
            showNextTerms();
        }
    }

    private void onDeclineButtonClicked() {
        // Declining any page ends the flow with RESULT_CANCELED without saving anything.
        if (mTitles.size() > 0 && mCurrentPosition >= 0) {
            AnalyticsHelper.trackTnCByScreenAcceptanceTitle(mTitles.get(mCurrentPosition), false);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    /**
     * Starts the calling-mode update, whose result comes back as an ACC_TERMS_UPD notification,
     * and shows the progress dialog that dismissProgressDialog later closes.
     */
    private void saveCallMode(AccountModel.CallMode callMode) {
        IAccountManager accountManager =
                (IAccountManager) ServiceManager.getInstance()
                        .getManager("account");
        accountManager.updateCallingMode(callMode);
        mProgressDialog = MaterialDialogFragment.createProgressDialog(this,
                getString(R.string.saving_calling_mode), getString(R.string.dlg_msg_please_wait));
        mProgressDialog.show(getSupportFragmentManager());
    }

}
