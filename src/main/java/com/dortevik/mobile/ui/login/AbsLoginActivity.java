/*
 * Drives the login screen: on start it goes straight to the home screen for a logged-in account
 * whose calling mode is enabled, and otherwise chooses between a launch animation, the login form
 * or the calling-mode fragment, then prepares the account, logger and configuration. A login click
 * builds a fresh account with the chosen servers, asks the login manager to log in and shows a
 * progress dialog. The result arrives later as a WEB_LOGIN notification to onNotificationReceived,
 * which dismisses the dialog and branches on the auth code. Failed attempts are counted in
 * preferences with a timestamp, so repeated failures within ten minutes bring up a help dialog
 * instead of the usual error. Subclasses supply the launch animation and how the screen's views
 * hide or show.
 */
package com.dortevik.mobile.ui.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IConfigurationManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ConfigurationModel;
import com.dortevik.android.asl.models.LoginResult;
import com.dortevik.mobile.R;
import com.dortevik.mobile.analytics.AnalyticsHelper;
import com.dortevik.mobile.exceptions.FakeTestException;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;
import com.dortevik.mobile.ui.BaseActivity;
import com.dortevik.mobile.ui.KeyboardStateLayout;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.fragments.AbstractFragmentFactory;
import com.dortevik.mobile.ui.fragments.LoginFragmentFactory;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.ui.settings.HelpActivity;
import com.dortevik.mobile.utilities.HockeyAppHelper;
import com.dortevik.mobile.utilities.NotificationUtils;
import com.dortevik.mobile.utilities.SystemUtils;

import net.hockeyapp.android.UpdateManager;

public abstract class AbsLoginActivity extends BaseActivity
        implements KeyboardStateLayout.OnKeyboardStateListener, FragmentManager.OnBackStackChangedListener,
        ResetPasswordFragment.OnResetFragmentListener, INotificationManager.NotificationObserver {

    /**
     * Intent extra, read with a default of true; when false, onCreate skips the launch animation
     * and shows the fragment container directly.
     */
    public static final String IS_LAUNCH = "is_launch";
    /**
     * Intent extra; when true, the auto-logout dialog is not shown again, because the user came
     * from the logout notification.
     */
    public static final String FROM_LOGOUT_NOTIF = "from_logout_notification";
    /**
     * Bundle key under which mLoginInProgress survives recreation, so a login still running is not
     * disturbed by replacing the current account.
     */
    private static final String LOGIN_IN_PROGRESS = "login_in_progress";

    protected static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    /**
     * Preference keys for the failed-login counter and the start time of its counting window.
     * needShowHelp and updateHelpCounter read and write them together.
     */
    protected static final String LOGIN_FAILED_COUNT = "login_failed_count";
    protected static final String LOGIN_FAILED_DATE = "login_failed_date";
    /**
     * Counting window in milliseconds: 10 * 60000 = 600000.
     */
    protected static final int TIMES_TO_COUNT = 10 * 60000; // 10 minutes
    /**
     * Number of failures inside the window that triggers the help dialog. The check compares the
     * stored count against COUNT_TO_HELP - 1 = 3, so the 4th failure shows help.
     */
    protected static final int COUNT_TO_HELP = 4;

    protected FragmentManager mFragmentManager;

    /**
     * True from a login click until the WEB_LOGIN notification arrives. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private boolean mLoginInProgress;

    protected KeyboardStateLayout mRootView;
    protected ImageView mLogo;
    protected TextView mVersion;
    protected ScrollView mScrollView;
    protected ImageView mBrandImage;

    /**
     * Servers picked in the developer chooser. setupAccountWithServers falls back to the
     * production values when either one is empty.
     */
    protected String mChoosenSipServer;
    protected String mChoosenWebServer;

    protected Handler mHandler;

    /**
     * Progress dialog shown by onLoginButtonClicked. It stays null until the first login attempt,
     * hence the null check before dismissing.
     */
    protected MaterialDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dial action is processed before the early return below, so a dial number is still
        // stored when the user goes straight to the home screen.
        Intent intent = getIntent();
        processDialAction(intent);

        ServiceManager serviceManager = ServiceManager.getInstance();
        ILoginManager loginManager = (ILoginManager) serviceManager.getManager("login");

        boolean isLoggedIn = loginManager.isLoggedIn();

        // A logged-in account with any calling mode other than DISABLED leaves for the home screen
        // right away. Layout, logger and observers are never set up in that case, and
        // needToCompareUa is false.
        if (isLoggedIn) {
            IAccountManager accountManager = (IAccountManager) serviceManager.getManager(
                    "account");
            AccountModel account = accountManager.getCurrentAccount();

            if (account.getCallingMode() != AccountModel.CallMode.DISABLED) {
                launchHomeActivity(false);
                return;
            }
        }

        // Everything from here runs only when the screen will actually be displayed.
        HockeyAppHelper.registerCrashManager(this);

        // Initialize Logger
        boolean isDev = SystemUtils.isDeveloperNode();
        ILoggerManager loggerManager = (ILoggerManager) serviceManager.getManager(
                "logger");
        loggerManager.startLogger(isDev);

        setContentView(R.layout.activity_login);

        initViews();
        showAppVersion();

        mHandler = new Handler();

        // Fresh start only; after recreation the fragment shown earlier is restored instead of
        // running the launch flow again.
        if (savedInstanceState == null) {
            IPreferenceManager preferencesManager = (IPreferenceManager) ServiceManager
                    .getInstance().getManager("preference");

            boolean isAutoLogout = preferencesManager.getBoolean(
                    "is_auto_logout", false);
            boolean fromNotif = intent.getBooleanExtra(FROM_LOGOUT_NOTIF, false);
            boolean isLaunch = intent.getBooleanExtra(IS_LAUNCH, true);

            // The auto-logout flag is consumed here, so the dialog appears at most once per
            // logout. Its notification is also removed.
            if (isAutoLogout) {
                preferencesManager.removeKey("is_auto_logout");
                NotificationUtils.hideAutoLogoutNotification(this);

                if (!fromNotif) {
                    MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(
                            getString(R.string.login_dlg_auto_logout_title),
                            getString(R.string.login_dlg_auto_logout_message), getString(R.string.ok),
                            null, null);
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager());
                }
            }

            // Chooses the first screen. The animation plays only on a fresh launch (the extra is
            // absent or true) with no user logged in and no auto-logout. Otherwise the container
            // is shown at once, with the calling-mode fragment for a logged-in account (whose
            // calling mode must be DISABLED to get here) or the login form otherwise.
            if (isLoggedIn || !isLaunch || isAutoLogout) {
                showFragmentContainer();

                if (isLoggedIn) {
                    showCallingMode();
                } else {
                    showFragment(LoginFragmentFactory.LOGIN_TAG, R.id.container);
                }
            } else {
                showAnimation();
            }
        } else {
            restoreFragment();
        }

        mFragmentManager = getSupportFragmentManager();
        // This is registered after the first fragment is shown, so the listener only sees later
        // back-stack changes.
        mFragmentManager.addOnBackStackChangedListener(this);

        INotificationManager notificationManager =
                (INotificationManager) serviceManager.getManager("notification");
        // Login results are delivered through this observer; it is removed again in onDestroy.
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_LOGIN, this);

        if (!isLoggedIn) {
            // Restored from the bundle; a fresh start always begins with no login in progress.
            mLoginInProgress = savedInstanceState != null && savedInstanceState.getBoolean(LOGIN_IN_PROGRESS, false);
            // Skipped while a login is running, because setupAccountWithServers replaces the
            // current account with a new, empty AccountModel.
            if (!mLoginInProgress) {
                // we need to select the server to connect
                setupAccountWithServers();
            }

            initializeHockeyAppData();

            PreferencesProviderWrapper preferenceWrapper = new PreferencesProviderWrapper(this);
            // The flag is written through a separate preference wrapper, not the preference
            // manager used elsewhere in this class.
            preferenceWrapper.setPreferenceBooleanValue("has_been_quit", true);
        }

        // This runs on every start that reaches this point, whether or not a user is logged in.
        setupConfiguration();
    }

    /**
     * The view ids are fixed here; subclasses can override this to look up extra views, and should
     * call through to keep these fields set.
     */
    protected void initViews() {
        mRootView = (KeyboardStateLayout) findViewById(R.id.login_root);
        mRootView.setOnKeyboardStateListener(this);

        mLogo = (ImageView) findViewById(R.id.login_logo);
        mVersion = (TextView) findViewById(R.id.login_version);
        mScrollView = (ScrollView) findViewById(R.id.login_scroll_view);
        mBrandImage = (ImageView) findViewById(R.id.brand_image);
    }

    /**
     * Called only on a fresh launch with no logged-in user. The implementation is responsible for
     * eventually showing the fragment container and the login form.
     */
    protected abstract void showAnimation();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        processDialAction(intent);
    }

    private void processDialAction(Intent intent) {
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a relaunch from the recents list, which
        // carries the old intent again.
        boolean isStartedFromRecents = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        IPreferenceManager preferenceManager = (IPreferenceManager) ServiceManager.getInstance()
                .getManager("preference");

        // A relaunch from recents clears the stored number, so an old dial request is not acted on
        // twice.
        if (isStartedFromRecents) {
            preferenceManager.putString("dial_action", "");
        } else {
            String numberToCall = getDialNumberFromAction(intent);
            // With no number, the stored value is left as it was rather than cleared.
            if (TextUtils.isEmpty(numberToCall)) {
                return;
            }

            preferenceManager.putString("dial_action", numberToCall);
        }
    }

    /**
     * Returns an empty string unless the intent is a dial, call, view or privileged-call action
     * that carries a data URI. Actions are compared ignoring case, and the number itself comes
     * from PhoneNumberUtils.
     */
    private String getDialNumberFromAction(Intent intent) {
        String numberToCall = "";

        if (intent != null) {
            String intentAction = intent.getAction();

            if (!TextUtils.isEmpty(intentAction) &&
                    (intentAction.equalsIgnoreCase(Intent.ACTION_DIAL) ||
                            intentAction.equalsIgnoreCase(Intent.ACTION_CALL) ||
                            intentAction.equalsIgnoreCase(Intent.ACTION_VIEW) ||
                            intentAction.equalsIgnoreCase(ACTION_CALL_PRIVILEGED))) {

                if (intent.getData() != null) {
                    numberToCall = PhoneNumberUtils.getNumberFromIntent(intent, this);
                }
            }
        }

        return numberToCall;
    }

    @Override
    public void onResetFragmentCanceled() {
        // Closing the reset-password screen pops the back-stack entry that showResetPassword
        // added.
        mFragmentManager.popBackStack();
    }

    private void showAppVersion() {
        mVersion.setText(SystemUtils.getVersionCode(this));
    }

    @Override
    public void onBackPressed() {
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance()
                .getManager("logger");
        // Stops the logger started in onCreate before the default back handling finishes the
        // activity.
        loggerManager.stopLogger();

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This is written before super so the flag is in the bundle along with the base class
        // state.
        outState.putBoolean(LOGIN_IN_PROGRESS, mLoginInProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        INotificationManager notificationManager = (INotificationManager) ServiceManager
                .getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_LOGIN, this);

        // Pairs with HockeyAppHelper.registerUpdateManager in initializeHockeyAppData.
        UpdateManager.unregister();

        super.onDestroy();
    }

    // //////////////////////////////////
    // OnKeyboardStateListener methods
    // //////////////////////////////////

    @Override
    public void onKeyboardStateChanged(boolean isShown) {
        // Only the login form and the placeholder tag react to the keyboard. For example, with the
        // login form showing, a keyboard appearing calls changeViewsVisibility(false) and its
        // closing calls it with true. The calling-mode screen keeps its views hidden regardless of
        // the keyboard.
        if (LoginFragmentFactory.LOGIN_TAG.equals(mCurrentFragmentTag) || "emptyTag".equals(mCurrentFragmentTag)) {
            changeViewsVisibility(!isShown);
        }
    }

    /**
     * Subclasses hide the surrounding views with false and restore them with true. This is used
     * for the keyboard and for the calling-mode screen.
     */
    protected abstract void changeViewsVisibility(boolean isVisible);

    private void addListenerOnOomaLogo() {
        // This long press is attached only on developer builds, from initializeHockeyAppData. It
        // returns true so the event counts as handled.
        mLogo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showServerChooser();

                return true;
            }
        });
    }

    // /////////////////////////////////////////
    // Login button pressed/successful methods
    // /////////////////////////////////////////

    public void onLoginButtonClicked(String username, String password) {
        // Builds the account from the chosen or production servers before login starts, so the
        // login manager works against the servers the user picked.
        setupAccountWithServers();

        mLoginInProgress = true;

        ServiceManager manager = ServiceManager.getInstance();
        ILoginManager loginManager = (ILoginManager) manager.getManager("login");
        // The login call does not return a result here. The outcome arrives as a WEB_LOGIN
        // notification handled in onNotificationReceived.
        loginManager.login(username, password);

        mProgressDialog = MaterialDialogFragment.createProgressDialog(this,
                getString(R.string.login_dlg_title),
                getString(R.string.dlg_msg_please_wait));
        mProgressDialog.show(mFragmentManager);
    }

    public void showCallingMode() {
        // The calling-mode screen has no use for the surrounding views, so they are hidden
        // alongside it.
        showFragment(LoginFragmentFactory.CALLING_MODE_TAG, R.id.container);
        changeViewsVisibility(false);
    }

    public void showResetPassword() {
        // The extra true argument puts this on the back stack, which onResetFragmentCanceled pops.
        showFragment(LoginFragmentFactory.RESET_PASSWORD_TAG, R.id.container, true);
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle extra) {
        boolean consumed = false;

        if (notificationType == INotificationManager.NotificationType.WEB_LOGIN) {
            // Any WEB_LOGIN notification ends the attempt, even one without a LoginResult.
            mLoginInProgress = false;

            if (mProgressDialog != null) {
                // This allows state loss so the dismissal still goes through if the notification
                // arrives after the activity saved its state.
                mProgressDialog.dismissAllowingStateLoss();
            }

            LoginResult result = extra.getParcelable("NOTIFICATION_EXTRA_DATA");
            if (result != null) {

                int code = result.getWebAuthCode();

                // The help check runs before the code switch. On the 4th counted failure inside
                // the window, only the help dialog appears, and no error dialog or error analytics
                // for that code.
                if (needShowHelp(code)) {
                    showHelpDialog();
                    return consumed;
                }

                switch (code) {
                    case LoginResult.AUTH_CODE_OK:
                        // A success clears both the counter and the window start. With a stored
                        // time of 0, the next failure always opens a new window with count 1.
                        updateHelpCounter(0, 0);

                        onLoginSuccess();
                        break;

                    case LoginResult.AUTH_CODE_UNAUTHORIZED:
                        onLoginUnauthorized();
                        break;

                    case LoginResult.AUTH_CODE_MAINTENANCE:
                        onLoginMaintenance(result.getWebAuthMessage());
                        break;

                    case LoginResult.AUTH_CODE_NO_CONNECTION:
                        onLoginNoConnectionError();
                        break;

                    case LoginResult.AUTH_CODE_NOT_PRIMARY:
                        onLoginPrimaryFailure();
                        break;

                    case LoginResult.AUTH_CODE_FAILED_TO_ENABLE:
                        onLoginAccountEnableFailure();
                        break;

                    case LoginResult.AUTH_CODE_OTHER_ERROR:
                        onLoginOtherError(result.getWebAuthMessage());
                        break;

                    default:
                        break;
                }
            }
        } else if (notificationType == INotificationManager.NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR
                && getCountToHelp() == COUNT_TO_HELP - 1) {
            return consumed;
        } else {
            consumed = super.onNotificationReceived(notificationType, extra);
        }

        return consumed;
    }

    private void onLoginSuccess() {
        AnalyticsHelper.trackLoginAction(true, "Primary");

        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance()
                .getManager("account");
        AccountModel account = accountManager.getCurrentAccount();

        // After login, a DISABLED calling mode keeps the user here on the calling-mode screen; any
        // other mode goes home with needToCompareUa set to true.
        if (account.getCallingMode() == AccountModel.CallMode.DISABLED) {
            showCallingMode();
        } else {
            launchHomeActivity(true);
        }
    }

    private void onLoginPrimaryFailure() {
        String dlgTitle = getString(R.string.login_dlg_title_login_failed);
        String dlgMessage = getString(R.string.login_dlg_not_primary_number);
        String positiveText = getString(R.string.ok);

        MaterialDialogFragment dlg = MaterialDialogFragment.createDialog(dlgTitle, dlgMessage,
                positiveText, null, null);
        dlg.show(getSupportFragmentManager());

        AnalyticsHelper.trackLoginError("Non-Primary Number");
    }

    private void onLoginAccountEnableFailure() {
        String dlgTitle = getString(R.string.login_dlg_title_login_failed);
        String dlgMessage = getString(R.string.login_dlg_failed_to_enable);
        String positiveText = getString(R.string.ok);

        MaterialDialogFragment dlg = MaterialDialogFragment.createDialog(dlgTitle, dlgMessage,
                positiveText, null, null);
        dlg.show(getSupportFragmentManager());

        AnalyticsHelper.trackLoginError("Failed to Enable Account");
    }

    private void onLoginMaintenance(String message) {
        String dlgTitle = getString(R.string.login_dlg_title_login_failed);
        String positiveText = getString(R.string.ok);

        MaterialDialogFragment dlg = MaterialDialogFragment.createDialog(dlgTitle, message,
                positiveText, null, null);
        dlg.show(getSupportFragmentManager());

        AnalyticsHelper.trackLoginError("Maintenance");
    }

    protected void showFragmentContainer() {
        mBrandImage.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    private void onLoginUnauthorized() {
        String dlgTitle = getString(R.string.login_dlg_title_login_failed);
        String dlgMessage = getString(R.string.login_dlg_unauthorized);
        String positiveText = getString(R.string.ok);

        MaterialDialogFragment dlg = MaterialDialogFragment.createDialog(dlgTitle, dlgMessage,
                positiveText, null, null);
        dlg.show(getSupportFragmentManager());

        AnalyticsHelper.trackLoginError("Invalid Credentials");
    }

    private void onLoginNoConnectionError() {
        // A network error only records analytics; no dialog is shown from this class.
        AnalyticsHelper.trackLoginError("Network Error");
    }

    private void showHelpDialog() {
        final MaterialDialogFragment.OnClickDialogListener listener = new MaterialDialogFragment.OnClickDialogListener() {

            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                Intent helpIntent = new Intent(AbsLoginActivity.this, HelpActivity.class);
                startActivity(helpIntent);
                // The help screen is started first and the dialog is dismissed afterwards.
                // Dismissing allows state loss because the activity may already be stopping.
                dialog.dismissAllowingStateLoss();

                AnalyticsHelper.trackMultipleLoginFailure(true);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                AnalyticsHelper.trackMultipleLoginFailure(false);
            }
        };

        MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(
                getString(R.string.login_dlg_title_login_failed),
                getString(R.string.login_dlg_help), getString(R.string.help),
                getString(R.string.close), listener);
        // Not cancelable, so the dialog closes only through one of its two buttons, and each
        // button records the user's choice.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager());

        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance()
                .getManager("logger");
        loggerManager.trackAnalyticsScreen("Login Error");
    }

    private boolean needShowHelp(int responseCode) {
        boolean needHelp = false;

        // successful logins and connection errors are not counted as failures
        boolean processResponse = responseCode != LoginResult.AUTH_CODE_OK && responseCode != LoginResult.AUTH_CODE_NO_CONNECTION;
        if (!processResponse) {
            return needHelp;
        }

        IPreferenceManager preferencesManager = (IPreferenceManager) ServiceManager.getInstance()
                .getManager("preference");

        // get count of failed logins and last failed login time
        int countToHelp = preferencesManager.getInteger(LOGIN_FAILED_COUNT, 0);
        long lastDate = preferencesManager.getLong(LOGIN_FAILED_DATE, 0);

        // get current time
        long currentDate = System.currentTimeMillis();

        // The window is measured from the time stored when it opened, not from the latest failure.
        // Increments keep lastDate, so failures spread over more than 10 minutes start a new
        // count. An initial lastDate of 0 always counts as expired.
        if (currentDate > lastDate + TIMES_TO_COUNT) {
            // last failure was more than 10 minutes ago, reset failed login
            // counter
            updateHelpCounter(currentDate, 1);
        } else if (countToHelp == COUNT_TO_HELP - 1) {
            // user tried to login 4 times in the last 10 minutes
            needHelp = true;
            // After help is shown, the counter restarts at 0 and the window at now, so further
            // failures within 10 minutes count 1, 2, 3 again before the next help dialog.
            updateHelpCounter(currentDate, 0);
        } else {
            // user failed to login but still has more tries available
            countToHelp++;
            updateHelpCounter(lastDate, countToHelp);
        }

        return needHelp;
    }

    /**
     * This reads the same stored counter that needShowHelp maintains, without changing it.
     */
    private int getCountToHelp() {
        IPreferenceManager preferencesManager = (IPreferenceManager) ServiceManager.getInstance()
                .getManager("preference");
        return preferencesManager.getInteger(LOGIN_FAILED_COUNT, 0);
    }

    private void updateHelpCounter(long date, int count) {
        IPreferenceManager preferencesManager = (IPreferenceManager) ServiceManager.getInstance()
                .getManager("preference");
        // The two values are written inside one batch, so readers see the count and the time
        // change together.
        preferencesManager.startBatchMode();

        preferencesManager.putLong(LOGIN_FAILED_DATE, date);
        preferencesManager.putInteger(LOGIN_FAILED_COUNT, count);

        preferencesManager.endBatchMode();
    }

    private void onLoginOtherError(String message) {
        MaterialDialogFragment.OnClickDialogListener listener = null;
        String dlgMessage = message;
        String negativeText = null;

        final String OFFICE_ACCOUNT_ERROR = "Please download the Ooma Office mobile app to login to your account.";

        // The message from the server is matched against one fixed text. On a match, the dialog
        // shows a localized message instead, adds a Cancel button, and its positive button opens
        // another app by package name. Any other message is shown as received, with only an OK
        // button and no listener.
        if (message.equals(OFFICE_ACCOUNT_ERROR)) {
            listener = new MaterialDialogFragment.OnClickDialogListener() {

                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    String OOMA_OFFICE_PACKAGE_NAME = "com.dortevik.office2";
                    SystemUtils.showAppByPackageName(AbsLoginActivity.this, OOMA_OFFICE_PACKAGE_NAME);
                    dialog.dismiss();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                }
            };

            // update the message to show
            dlgMessage = getString(R.string.login_dlg_office_account_was_used);
            negativeText = getString(R.string.cancel);
        }

        MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(
                getString(R.string.login_dlg_title_login_failed), dlgMessage,
                getString(R.string.ok), negativeText, listener);

        dialog.show(getSupportFragmentManager());

        // The analytics label is null here, unlike the other error paths, which each pass a fixed
        // label.
        AnalyticsHelper.trackLoginError(null);
    }

    // ///////////////////////////////
    // Other methods
    // ///////////////////////////////

    private void restoreFragment() {
        // The base class restores mCurrentFragmentTag. The placeholder tag gets the login form.
        // The calling-mode tag only needs its surrounding views hidden again, since the fragment
        // is restored.
        showFragmentContainer();

        if ("emptyTag".equals(mCurrentFragmentTag)) {
            showFragment(LoginFragmentFactory.LOGIN_TAG, R.id.container);
        } else if (LoginFragmentFactory.CALLING_MODE_TAG.equals(mCurrentFragmentTag)) {
            changeViewsVisibility(false);
        } else if (LoginFragmentFactory.LOGIN_TAG.equals(mCurrentFragmentTag)) {
            ServiceManager serviceManager = ServiceManager.getInstance();
            ILoginManager loginManager = (ILoginManager) serviceManager.getManager("login");
            IAccountManager accountManager = (IAccountManager) serviceManager.getManager("account");

            boolean isLoggedIn = loginManager.isLoggedIn();
            AccountModel account = accountManager.getCurrentAccount();

            // A restored login form for a user who is already logged in with calling mode DISABLED
            // is replaced by the calling-mode screen.
            if (isLoggedIn && account.getCallingMode() == AccountModel.CallMode.DISABLED) {
                showCallingMode();
            }
        }
    }

    /**
     * On a developer build, long click on main logo will show this dialog
     * in order to specify which server it should be used
     */
    private void showServerChooser() {
        // The three arrays are read in parallel: the item picked at index i sets the web and SIP
        // servers from index i of their arrays. They must therefore have the same length and
        // order.
        final String[] serversEntries = getResources().getStringArray(R.array.list_server_entries);
        final String[] sipServers = getResources().getStringArray(R.array.list_sip_server_values);
        final String[] webServers = getResources().getStringArray(R.array.list_web_server_values);

        int currentIndex = 0;
        boolean foundIt = false;
        String currentSipHost = mChoosenSipServer;

        // This finds the index of the current SIP host so it shows as preselected. For example, a
        // host found third gives index 2.
        for (String host : sipServers) {
            if (host.equals(currentSipHost)) {
                foundIt = true;
                break;
            }

            currentIndex++;
        }

        // With no match (including a null current host), -1 leaves every item unselected.
        if (!foundIt) {
            currentIndex = -1;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login_choose_server)
                .setSingleChoiceItems(serversEntries, currentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mChoosenWebServer = webServers[which];
                        // The choice only updates the fields. The servers take effect when
                        // setupAccountWithServers next runs, which happens at the next login
                        // click.
                        mChoosenSipServer = sipServers[which];

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.login_emulate_crash, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The thrown exception is not caught here, so it escapes the click handler
                        // and ends the app. That is the crash-emulation action the button is
                        // labelled with.
                        throw new FakeTestException();
                    }
                })
                .create();

        dialog.show();
    }

    private void initializeHockeyAppData() {
        SystemUtils.getVersionNode();

        HockeyAppHelper.registerUpdateManager(this);

        // The server chooser is only reachable on developer builds.
        if (SystemUtils.isDeveloperNode()) {
            addListenerOnOomaLogo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the terms screen's request code is handled. Accepting it with RESULT_OK goes home
        // with needToCompareUa true; any other result stays on this screen.
        if (requestCode == CallingModeFragment.TERMS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                launchHomeActivity(true);
            }
        }
    }

    @Override
    protected AbstractFragmentFactory getFragmentFactory() {
        // A new factory instance is returned on each call. The base class uses it to build
        // fragments from the tags passed to showFragment.
        return new LoginFragmentFactory();
    }

    private void setupAccountWithServers() {
        // If either server is empty, both are replaced together, so a developer choice is never
        // mixed with a production value.
        if (TextUtils.isEmpty(mChoosenWebServer) || TextUtils.isEmpty(mChoosenSipServer)) {
            mChoosenSipServer = getString(R.string.service_production_sip_domain);
            mChoosenWebServer = getString(R.string.service_production_web_url);
        }

        ServiceManager serviceManager = ServiceManager.getInstance();
        IAccountManager accountManager =
                (IAccountManager) serviceManager.getManager("account");

        AccountModel newAccount = new AccountModel();
        newAccount.setOomaUrl(mChoosenWebServer);
        newAccount.setHost(mChoosenSipServer);

        IPreferenceManager preferenceManager =
                (IPreferenceManager) serviceManager.getManager("preference");
        // The web URL is also stored under its own preference key, in addition to being set on the
        // account.
        preferenceManager.putString("key_default_api_url", mChoosenWebServer);

        // This replaces whatever account was current with one that only has the two server values
        // set.
        accountManager.setCurrentAccount(newAccount);
    }

    private void launchHomeActivity(boolean needToCompareUa) {
        IPreferenceManager preferenceManager =
                (IPreferenceManager) ServiceManager.getInstance().getManager("preference");
        // The flag is read on the home screen. It is true after a fresh login or accepting terms,
        // and false when the user was already logged in at startup.
        preferenceManager.putBoolean("key_new_app_dialog_need_to_check", needToCompareUa);

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // finish removes the login screen, so pressing back from the home screen does not return
        // here.
        finish();
    }

    private void setupConfiguration() {
        IConfigurationManager configurationManager = (IConfigurationManager) ServiceManager
                .getInstance().getManager("configuration");
        // This reads the configuration, sets the user agent and writes it back, leaving the other
        // configuration values as they were read.
        ConfigurationModel currentConfiguration = configurationManager.getConfiguration();
        currentConfiguration.setUserAgent(SystemUtils.getUserAgent(this));
        configurationManager.updateConfiguration(currentConfiguration);
    }
}
