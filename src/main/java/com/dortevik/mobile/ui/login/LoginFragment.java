/*
 * Collects a phone-number login and password, checks their lengths locally and hands valid
 * credentials to LoginActivity. When the activity is created, MigrationHelper may import an
 * existing account; this fragment shows progress while that runs and prefills both fields from the
 * imported account. Editing the login field always clears the password through the formatting text
 * watcher. WEB_LOGIN notifications, observed only while the view exists, clear one or both fields
 * according to the web auth status code.
 */
package com.dortevik.mobile.ui.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.LoginResult;
import com.dortevik.android.asl.utils.SystemUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.analytics.AnalyticsHelper;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.utilities.MigrationHelper;
import com.dortevik.mobile.utilities.PhoneNumberFormattingTextWatcher;

public class LoginFragment extends Fragment implements View.OnClickListener,
        MigrationHelper.MigrationListener, INotificationManager.NotificationObserver {

    /**
     * Compared for exact equality with the web auth message of a 603 result; any other text leaves
     * both fields untouched.
     */
    public static final String WEBAPI_OFFICE_ERROR_MSG = "Please download the Ooma Office mobile app to login to your account.";
    /**
     * Passwords shorter than 8 characters are rejected before login.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private EditText mPasswordField;
    private EditText mLoginField;
    private MaterialDialogFragment mMigrationDialog;

    private final PhoneNumberFormattingTextWatcher mOnTextChangeListener =
            new PhoneNumberFormattingTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    // Every change to the login text, including programmatic setText calls,
                    // empties the password, so a password is never kept for a different login.
                    mPasswordField.setText("");
                }
            };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login, container,
                false);
        mPasswordField = (EditText) view.findViewById(R.id.password_field);
        // Resetting the typeface keeps the default font, which the password transformation would
        // otherwise change.
        mPasswordField.setTypeface(Typeface.DEFAULT);
        mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        mLoginField = (EditText) view.findViewById(R.id.login_field);
        mLoginField.addTextChangedListener(mOnTextChangeListener);

        IPreferenceManager preferenceManager =
                (IPreferenceManager) ServiceManager.getInstance().getManager("preference");
        // Falls back to an empty string when no login has been stored, so the isEmpty check below
        // is valid and the field is left blank.
        String lastActiveAccount = preferenceManager.getString("last_active_account_login", "");
        lastActiveAccount = SystemUtils.cutNumberIfNeeded(lastActiveAccount);
        if (!lastActiveAccount.isEmpty()) {
            mLoginField.setText(lastActiveAccount);
        }

        Button logInButton = (Button) view.findViewById(R.id.login_button);
        logInButton.setOnClickListener(this);
        view.findViewById(R.id.reset_password_button).setOnClickListener(this);
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager("notification");
        // Registered with the view and unregistered in onDestroyView, so results are only handled
        // while the fields exist.
        notificationManager.registerObserver(INotificationManager.NotificationType.WEB_LOGIN, this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ILoggerManager) ServiceManager.getInstance().getManager("logger"))
                .trackAnalyticsScreen("Login");

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Migration starts once the activity exists, because the dialogs shown by the listener
        // callbacks need getActivity().
        new MigrationHelper(getActivity()).startMigration(this);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for any clicked view before the id is checked.
        com.dortevik.mobile.utilities.SystemUtils.hideKeyboard(v.getWindowToken(), getActivity());
        if (v.getId() == R.id.login_button) {
            onLoginButtonClicked();
        } else if (v.getId() == R.id.reset_password_button) {
            ((LoginActivity) getActivity()).showResetPassword();
        }
    }

    @Override
    public void onMigrationStarted() {
        mMigrationDialog = MaterialDialogFragment.createProgressDialog(getActivity(), null,
                getString(R.string.login_dlg_msg_migration_in_progress));
        mMigrationDialog.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onMigrationCompleted(AccountModel importedAccount) {
        // The progress dialog is dismissed only if it was shown and is still attached; state-loss
        // dismissal tolerates completion after the state has been saved.
        if (mMigrationDialog != null && mMigrationDialog.isAdded()) {
            mMigrationDialog.dismissAllowingStateLoss();
        }
        if (importedAccount != null) {
            showMigrationSuccessfullDialog();
            // The login must be set before the password, because setting the login fires the text
            // watcher, which clears the password.
            mLoginField.setText(importedAccount.getLogin());
            mPasswordField.setText(importedAccount.getPassword());
        }
    }

    private void onLoginButtonClicked() {
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance()
                .getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.Builder()
                .withCategory("User Login")
                .withAction("Login Attempt")
                .create());
        String login = mLoginField.getText().toString();
        String password = mPasswordField.getText().toString();
        // Separators are stripped before the length check, so a formatted entry such as (555)
        // 123-4567 becomes 5551234567 and passes with 10 digits.
        String loginWithoutMask = PhoneNumberUtils.stripSeparators(login);

        String errorMessage = "Invalid Credentials";
        // Numbers shorter than 10 digits are rejected first, so a short number is reported even
        // when the password is also too short; both checks log the same analytics message.
        if (loginWithoutMask.length() < 10) {
            MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(
                    getString(R.string.login_dlg_title_login_failed),
                    getString(R.string.login_dlg_short_number),
                    getString(R.string.ok), null, null);
            dialog.show(getFragmentManager());
            AnalyticsHelper.trackLoginError(errorMessage);
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(
                    getString(R.string.login_dlg_title_login_failed),
                    getString(R.string.login_dlg_short_password),
                    getString(R.string.ok), null, null);
            dialog.show(getFragmentManager());
            AnalyticsHelper.trackLoginError(errorMessage);
        } else {
            // The hosting activity must be a LoginActivity, since the cast fails otherwise; it
            // receives the stripped login rather than the formatted text.
            LoginActivity activity = (LoginActivity) getActivity();
            activity.onLoginButtonClicked(loginWithoutMask, password);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLoginField.removeTextChangedListener(mOnTextChangeListener);

        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.WEB_LOGIN, this);
    }

    private void showMigrationSuccessfullDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            MaterialDialogFragment dialog = MaterialDialogFragment.createDialog(
                    getString(R.string.login_dlg_title_migration_completed),
                    getString(R.string.login_dlg_msg_migration_completed),
                    getString(R.string.ok),
                    null,
                    new MaterialDialogFragment.OnClickDialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            dialog.dismiss();
                            // Accepting the success dialog reruns the same validation and login
                            // path with the imported credentials.
                            onLoginButtonClicked();
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) {

                        }
                    });
            dialog.show(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle params) {
        if (notificationType == INotificationManager.NotificationType.WEB_LOGIN) {
            // A missing result is ignored, so a notification without extra data changes nothing.
            LoginResult result = params.getParcelable("NOTIFICATION_EXTRA_DATA");
            if (result != null) {
                int statusCode = result.getWebAuthCode();
                switch (statusCode) {
                    // A 401 clears only the password and keeps the login for another attempt.
                    case LoginResult.AUTH_CODE_UNAUTHORIZED:
                        resetFields(false);
                        break;
                    // A 603 clears the fields only when its message matches
                    // WEBAPI_OFFICE_ERROR_MSG.
                    case LoginResult.AUTH_CODE_OTHER_ERROR:
                        onLoginOtherError(result);
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private void onLoginOtherError(LoginResult result) {
        if (result.getWebAuthMessage().equals(WEBAPI_OFFICE_ERROR_MSG)) {
            resetFields(true);
        }
    }

    private void resetFields(boolean resetBoth) {
        Activity activity = getActivity();
        // Nothing changes while the fragment is detached from its activity.
        if (activity != null) {
            mPasswordField.setText("");
            if (resetBoth) {
                // Clearing the login also clears the password again through the text watcher;
                // focus is then removed from both fields.
                mLoginField.setText("");
                mPasswordField.clearFocus();
                mLoginField.clearFocus();
            }
        }
    }
}
