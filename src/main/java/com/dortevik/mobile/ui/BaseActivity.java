/*
 * A base activity that other screens extend, giving them shared fragment switching and app-wide
 * reactions to notifications. Fragments come from a factory that subclasses supply, and the tag of
 * the fragment on screen is tracked through replacements, back-stack changes and saved state, so
 * the same fragment is not shown twice in a row. In onCreate the activity subscribes to connection
 * errors, call events, logout, contact updates and config updates, and onDestroy unsubscribes.
 * Each event leads to a connection-error dialog, an active-call choice dialog, a new-app prompt,
 * an image cache clear or a return to login. Each dialog is held in a field so that only one of
 * each kind is on screen at a time.
 */
package com.dortevik.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.ConfigInfo;
import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.R;
import com.dortevik.mobile.sip.api.SipCallSession;
import com.dortevik.mobile.sip.service.SipService;
import com.dortevik.mobile.ui.fragments.AbstractFragmentFactory;
import com.dortevik.mobile.ui.login.AbsLoginActivity;
import com.dortevik.mobile.ui.login.LoginActivity;
import com.dortevik.mobile.utilities.SystemUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        INotificationManager.NotificationObserver {

    /**
     * Tag of the fragment believed to be on screen; "emptyTag" means none is tracked. It is
     * compared in showFragment and reset from the back stack in onBackStackChanged.
     */
    protected String mCurrentFragmentTag = "emptyTag";
    private static final String CURRENT_FRAGMENT = "current_fragment";
    private AbstractFragmentFactory mFragmentFactory;
    private FragmentManager mFragmentManager;
    /**
     * The connection-error dialog now showing; the dismiss listener sets it back to null.
     */
    private MaterialDialogFragment mCurrentDialog;

    private static final int ACTIVE_CALL_TO_APP_POS = 0;
    private static final int ACTIVE_CALL_TO_CALL_POS = 1;
    private MaterialDialogFragment mActiveCallDialog;
    /**
     * Call id of the session the active-call dialog was opened for, so a disconnect only closes
     * the dialog for that same call. It is set to -1 after that dialog is closed.
     */
    private int mActiveCallSessionId;
    private MaterialDialogFragment mNewAppDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentFactory = getFragmentFactory();
        mFragmentManager = getSupportFragmentManager();
        // Lets onBackStackChanged keep mCurrentFragmentTag in step when the user pops fragments.
        mFragmentManager.addOnBackStackChangedListener(this);
        if (savedInstanceState != null) {
            // Restores the tag written in onSaveInstanceState, so a recreated activity still skips
            // re-showing the fragment it already holds.
            mCurrentFragmentTag = savedInstanceState.getString(CURRENT_FRAGMENT);
            // Picasso's image cache is cleared whenever the activity is recreated from saved
            // state.
            PicassoTools.clearCache(Picasso.with(getApplicationContext()));
        }
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
                "notification");
        // These eight subscriptions must match the eight unsubscriptions in onDestroy one for one,
        // or the manager keeps a reference to a destroyed activity.
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR,
                this);
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR,
                this);
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR,
                this);
        notificationManager.registerObserver(INotificationManager.NotificationType.ACTIVE_SESSION_IN_PROGRESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CALL_DISCONNECTED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.LOGOUT, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONFIG_RECEIVED, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager(
                "notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR,
                this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR,
                this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR,
                this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.ACTIVE_SESSION_IN_PROGRESS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CALL_DISCONNECTED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.LOGOUT, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONFIG_RECEIVED, this);
    }

    /**
     * Sends each subscribed type to its handler. It returns true for connection errors, an active
     * session and config updates, and false for a call disconnect, a contact update, logout and
     * any other type.
     */
    @Override
    public boolean onNotificationReceived(int notificationType, Bundle bundle) {
        boolean result = false;
        if (notificationType == INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR
                || notificationType == INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR
                || notificationType == INotificationManager.NotificationType.WEB_REQUEST_UNABLE_CONNECTION_ERROR) {
            result = true;
            onWebRequestConnectionError(notificationType);
        } else if (notificationType == INotificationManager.NotificationType.ACTIVE_SESSION_IN_PROGRESS) {
            result = true;
            // The session is read from the bundle under "data"; the disconnect and config branches
            // read the same key.
            SipCallSession currentCallSession = bundle.getParcelable("data");
            onActiveCallInProgress(currentCallSession);
        } else if (notificationType == INotificationManager.NotificationType.CALL_DISCONNECTED) {
            SipCallSession disconnectedSession = bundle.getParcelable("data");
            onActiveCallDisconnected(disconnectedSession);
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_UPDATED) {
            PicassoTools.clearCache(Picasso.with(getApplicationContext()));
        } else if (notificationType == INotificationManager.NotificationType.LOGOUT) {
            onLogoutEventReceived();
        } else if (notificationType == INotificationManager.NotificationType.CONFIG_RECEIVED) {
            result = true;
            ConfigInfo configInfo = bundle.getParcelable("data");
            onConfigReceived(configInfo);
        }
        return result;
    }

    /**
     * Shows the new-app prompt only when all of these hold: a config is present, a user is logged
     * in, this is not a terms or login screen, the config has both a non-empty app URL and a
     * non-empty alert message, and the call manager reports no active call.
     */
    private void onConfigReceived(final ConfigInfo configInfo) {
        ServiceManager serviceManager = ServiceManager.getInstance();
        ILoginManager loginManager = (ILoginManager) serviceManager.getManager("login");

        if (configInfo != null && loginManager.isLoggedIn() && !(this instanceof TermsActivity) && !(this
                instanceof AbsLoginActivity)) {
            final String newAppUrl = configInfo.getAppUrl();
            final String dialogMessage = configInfo.getAlertMessage();
            if (!TextUtils.isEmpty(newAppUrl) && !TextUtils.isEmpty(dialogMessage)) {
                ICallManager callManager = (ICallManager) serviceManager.getManager("call");
                if (!callManager.isActiveOomaCall()) {
                    showNewAppDialog(newAppUrl, dialogMessage);
                }
            }
        }
    }

    private void showNewAppDialog(final String newAppUrl, final String dialogMessage) {
        // A new prompt is skipped while one is still attached, so repeated config updates do not
        // stack dialogs.
        if (mNewAppDialog == null || !mNewAppDialog.isAdded()) {
            MaterialDialogFragment.OnClickDialogListener listener = new MaterialDialogFragment.OnClickDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    // The positive button opens the given app URL and then dismisses; the negative
                    // button's handler does nothing.
                    SystemUtils.showAppByUrl(BaseActivity.this, newAppUrl);
                    dialog.dismiss();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                }
            };
            // Records when the prompt was shown as epoch milliseconds; the UTC time zone does not
            // change the getTimeInMillis value.
            Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            IPreferenceManager preferenceManager = (IPreferenceManager) ServiceManager.getInstance().getManager("preference");
            preferenceManager.putLong("key_new_app_dialog_view_time", currentTime.getTimeInMillis());
            mNewAppDialog = MaterialDialogFragment.createDialog(null, dialogMessage,
                    getString(R.string.get_it_now), getString(R.string.later), listener);
            // Not cancelable, so back or an outside tap does not close it; only the buttons act on
            // it.
            mNewAppDialog.setCancelable(false);
            mNewAppDialog.show(getSupportFragmentManager());
        }
    }

    /**
     * The default returns null, and with a null factory every showFragment call does nothing; a
     * subclass returns its own factory to enable switching.
     */
    protected AbstractFragmentFactory getFragmentFactory() {
        return null;
    }

    protected void showFragment(String fragmentTag, int containerId) {
        showFragment(fragmentTag, null, containerId, false);
    }

    protected void showFragment(String fragmentTag, int containerId, boolean backStack) {
        showFragment(fragmentTag, null, containerId, backStack);
    }

    protected void showFragment(String fragmentTag, Bundle fragmentBundle, int containerId) {
        showFragment(fragmentTag, fragmentBundle, containerId, false);
    }

    /**
     * Replaces the contents of containerId with the factory's fragment for fragmentTag. It does
     * nothing if there is no factory, if the activity is finishing, or if the tag equals the
     * current one. An empty or null tag always passes that check. Example: with current tag
     * "home", showFragment("home", …) is a no-op, while "settings" replaces the fragment and makes
     * "settings" current.
     */
    protected void showFragment(String fragmentTag, Bundle fragmentBundle, int containerId, boolean backStack) {
        if (mFragmentFactory != null && !isFinishing() && (TextUtils.isEmpty(fragmentTag) || !fragmentTag.equals(mCurrentFragmentTag))) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = mFragmentFactory.getFragment(fm, fragmentTag);
            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (backStack) {
                    // The back-stack entry is named with the fragment tag, which
                    // onBackStackChanged reads back as the current tag.
                    ft.addToBackStack(fragmentTag);
                }

                // Arguments go only to a fragment that is not yet added; for one already added the
                // bundle is ignored.
                if (fragmentBundle != null && !fragment.isAdded()) {
                    fragment.setArguments(fragmentBundle);
                }

                ft.replace(containerId, fragment, fragmentTag);
                // Allows the commit even after state has been saved, where a plain commit would
                // throw; such a transaction can be lost if the activity is later restored.
                ft.commitAllowingStateLoss();
                mCurrentFragmentTag = fragmentTag;
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // The top entry's name becomes the current tag. Example: entries "a","b" give count 2, so
        // entry 1 gives "b". An empty stack resets the tag to "emptyTag", even when a fragment
        // added without the back stack is still showing.
        int backCount = mFragmentManager.getBackStackEntryCount();
        if (backCount > 0) {
            mCurrentFragmentTag = mFragmentManager.getBackStackEntryAt(backCount - 1).getName();
        } else {
            mCurrentFragmentTag = "emptyTag";
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(CURRENT_FRAGMENT, mCurrentFragmentTag);
        super.onSaveInstanceState(outState);
    }

    /**
     * Changes margins only when the view's layout params support margins, and does nothing
     * otherwise; requestLayout makes the new margins take effect.
     */
    protected void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Airplane mode and no network each get their own message plus a settings button. Any other
     * connection error keeps the generic "unable to connect" message with no settings button.
     */
    private void onWebRequestConnectionError(int notificationType) {
        String errorMessage = getString(R.string.error_dlg_unable_to_connect_to_server);
        boolean withSettings = false;
        if (notificationType == INotificationManager.NotificationType.WEB_REQUEST_AIRPLANE_CONNECTION_ERROR) {
            errorMessage = getString(R.string.error_dlg_msg_airplaine_mode);
            withSettings = true;
        } else if (notificationType == INotificationManager.NotificationType.WEB_REQUEST_NO_NETWORK_CONNECTION_ERROR) {
            errorMessage = getString(R.string.error_dlg_msg_no_network);
            withSettings = true;
        }
        showNoNetworkDialog(errorMessage, withSettings);
    }

    protected void showNoNetworkDialog(String message, final boolean withSettings) {
        // Only one connection-error dialog is shown at a time; further errors are dropped until
        // the dismiss listener clears mCurrentDialog.
        if (mCurrentDialog == null || !mCurrentDialog.isAdded()) {
            // A null label is passed when there is no settings option; the negative handler below
            // then only dismisses.
            String settingsText = withSettings ? getString(R.string.settings) : null;
            MaterialDialogFragment.OnClickDialogListener listener = new MaterialDialogFragment.OnClickDialogListener() {

                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                    if (withSettings) {
                        // Opens the system settings screen with request code 0.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                    }
                    dialog.dismiss();
                }
            };
            mCurrentDialog = MaterialDialogFragment.createDialog(getString(R.string.error_dlg_title_connection_error), message,
                    getString(R.string.ok), settingsText, listener);
            mCurrentDialog.setOnDismissListener(new MaterialDialogFragment.OnDialogDismissListener() {
                @Override
                public void onDismiss(DialogFragment dialog) {
                    mCurrentDialog = null;
                }
            });
            mCurrentDialog.show(getSupportFragmentManager());
        }
    }

    private void onActiveCallInProgress(final SipCallSession currentCallSession) {

        // While a choice dialog is attached, later in-progress events neither open another dialog
        // nor update the stored call id.
        if (mActiveCallDialog == null || !mActiveCallDialog.isAdded()) {
            mActiveCallSessionId = currentCallSession.getCallId();
            String[] menuItems = getResources().getStringArray(R.array.active_call_dlg_values);
            mActiveCallDialog = MaterialDialogFragment.createSingleChoiceDialog(this, null, menuItems,
                    new MaterialDialogFragment.OnItemDialogClickListener() {

                        @Override
                        public void onDialogItemClicked(DialogFragment dialog, int position) {
                            // Only the item at position 1 opens the call screen for this session.
                            // Every choice dismisses the dialog, allowing state loss so it works
                            // after state has been saved.
                            if (position == ACTIVE_CALL_TO_CALL_POS) {
                                Intent callHandlerIntent = SipService.buildCallUiIntent(BaseActivity.this, currentCallSession);
                                startActivity(callHandlerIntent);
                            }
                            dialog.dismissAllowingStateLoss();
                        }
                    });
            mActiveCallDialog.show(getSupportFragmentManager());
        }
    }

    private void onActiveCallDisconnected(SipCallSession disconnectedSession) {
        int disconnectedSessionId = disconnectedSession.getCallId();
        // Closes the dialog only if it is showing and belongs to the call that ended; disconnects
        // of other calls leave it open.
        if (mActiveCallDialog != null && mActiveCallDialog.isAdded() && disconnectedSessionId == mActiveCallSessionId) {
            mActiveCallDialog.dismissAllowingStateLoss();
            mActiveCallSessionId = -1;
        }
    }

    private void onLogoutEventReceived() {
        // Finishes this activity and the ones below it in the task that share its affinity before
        // going to login.
        ActivityCompat.finishAffinity(this);
        Intent intent = new Intent(this, LoginActivity.class);
        // The new-task and clear-task flags start login as the root of a fresh task, with
        // "is_launch" set to false.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("is_launch", false);
        // Login is started only while the application reports it is in the foreground; in the
        // background the activities are still finished.
        if (!((OomaMobileApp) getApplication()).isAppInBackground()) {
            startActivity(intent);
        }
    }
}
