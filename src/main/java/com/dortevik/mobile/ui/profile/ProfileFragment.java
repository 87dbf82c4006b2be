/*
 * Preference screen that shows the account's login and offers change-password, contact-upload and
 * logout entries. Change password opens a dialog with three fields that PasswordTextWatcher
 * subclasses validate live; isValidFields checks them again on confirm. A valid confirm sends the
 * new password to the account manager, and the outcome arrives as an ACC_PWD_UPD_* notification,
 * which this fragment observes from preference creation until destruction. Only one dialog is
 * tracked at a time in mCurrentDialog, and each show method dismisses the previous one first.
 */
package com.dortevik.mobile.ui.profile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.android.asl.utils.PasswordUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BasePreferenceFragment;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.contacts.UploadContactsActivity;
import com.dortevik.mobile.utilities.OomaLog;
import com.dortevik.mobile.utilities.SystemUtils;

public class ProfileFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener,
        MaterialDialogFragment.OnClickDialogListener, INotificationManager.NotificationObserver {

    private static final String USERNAME_KEY = "pref_username";
    private static final String CHANGE_PSW_KEY = "pref_change_password";
    private static final String CHANGE_PSW_DIALOG_TAG = "change_psw_dialog";
    private static final String LOGOUT_DIALOG_TAG = "logout_dialog";
    private static final String UPLOAD_CONTACTS_KEY = "pref_upload_contacts";
    private static final String LOGOUT_KEY = "pref_logout";
    /**
     * Accepts one or more letters, digits, whitespace characters and a fixed set of punctuation.
     * It is used with matches(), so every character of an inserted chunk must belong to the set.
     */
    private static final String PATTERN_PASSWORD = "[A-Za-z0-9~`!@#$%\\\\^&*()_+=|{}\\[\\]:;\"<>,.?/\\s'-]+";

    /**
     * Snapshot of the current account taken once in onCreatePreferences; both the live check and
     * isValidFields compare the typed current password with its getPassword().
     */
    private AccountModel mAccountModel;
    /**
     * Holds the dialog this fragment is showing, so it can be dismissed before another one is
     * shown or when the fragment detaches.
     */
    private MaterialDialogFragment mCurrentDialog;
    /**
     * These views belong to the latest change-password dialog and are replaced each time
     * createChangePswDialogView runs.
     */
    private TextInputLayout mCurrentPswInputLayout;
    private EditText mCurrentPswEditText;
    private TextInputLayout mNewPswInputLayout;
    private EditText mNewPswEditText;
    private TextInputLayout mConfirmPswInputLayout;
    private EditText mConfirmPswEditText;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_profile);
        ServiceManager serviceManager = ServiceManager.getInstance();
        INotificationManager notificationManager = (INotificationManager)
                serviceManager.getManager("notification");

        // Registered here and removed only in onDestroy, so the registration spans the fragment's
        // whole lifetime rather than just the time it is visible.
        notificationManager.registerObserver
                (INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.
                ACC_PWD_UPD_ERROR, this);
        notificationManager.registerObserver(INotificationManager.
                        NotificationType.ACC_PWD_UPD_CONNECTION_ERROR,
                this);

        mAccountModel = getAccountModel();

        Preference usernamePref = findPreference(USERNAME_KEY);
        // Shows the login, formatted by ContactUtils, as the username summary.
        usernamePref.setSummary(ContactUtils.formatNumber(mAccountModel.getLogin()));
        findPreference(CHANGE_PSW_KEY).setOnPreferenceClickListener(this);
        findPreference(UPLOAD_CONTACTS_KEY).setOnPreferenceClickListener(this);
        findPreference(LOGOUT_KEY).setOnPreferenceClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.profile);
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().
                getManager("logger");
        loggerManager.trackAnalyticsScreen("Account");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses any dialog tied to this fragment when it leaves the activity;
        // dismissCurrentDialog copes with state that has already been saved.
        dismissCurrentDialog();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (CHANGE_PSW_KEY.equals(key)) {
            showChangePasswordDialog();
        } else if (UPLOAD_CONTACTS_KEY.equals(key)) {
            startActivity(new Intent(getActivity(), UploadContactsActivity.class));
        }
        else if (LOGOUT_KEY.equals(key)) {
            showLogoutDialog();
        }
        // Returns true for every key, so the click counts as handled even for keys with no branch.
        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the same three types registered in onCreatePreferences.
        INotificationManager notificationManager = (INotificationManager) ServiceManager.
                getInstance().getManager("notification");
        notificationManager.unregisterObserver
                (INotificationManager.NotificationType.ACC_PWD_UPD_SUCCESS, this);
        notificationManager.unregisterObserver(
                INotificationManager.NotificationType.ACC_PWD_UPD_ERROR,
                this);
        notificationManager.unregisterObserver(INotificationManager.
                        NotificationType.ACC_PWD_UPD_CONNECTION_ERROR,
                this);
        super.onDestroy();
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle extras) {
        // Success shows the success dialog, and both error types go to onPasswordUpdateError.
        if (notificationType == INotificationManager.
                NotificationType.ACC_PWD_UPD_SUCCESS) {
            onPasswordUpdateSuccess();
        } else if (notificationType == INotificationManager.
                NotificationType.ACC_PWD_UPD_ERROR || notificationType ==
                INotificationManager.NotificationType.ACC_PWD_UPD_CONNECTION_ERROR) {
            onPasswordUpdateError(notificationType);
        }
        return false;
    }


    private void onPasswordUpdateSuccess() {
        showPasswordChangedDialog();
    }

    private void onPasswordUpdateError(int notificationType) {
        // Only ACC_PWD_UPD_ERROR shows the failure dialog; a connection error reaches this method
        // but shows nothing.
        if (notificationType == INotificationManager.
                NotificationType.ACC_PWD_UPD_ERROR) {
            showPasswordChangedFailedDialog();
        }
    }

    private void showChangePasswordDialog() {
        dismissCurrentDialog();
        // Builds a dialog with a title, a custom view and confirm and cancel buttons, with this
        // fragment as listener. The tag lets onDialogPositiveClick tell this dialog apart from the
        // logout dialog.
        mCurrentDialog = MaterialDialogFragment.createDialog(
                getString(R.string.password), null,
                getString(R.string.confirm), getString(R.string.cancel),
                createChangePswDialogView(),
                this);
        mCurrentDialog.show(getActivity().getSupportFragmentManager(),
                CHANGE_PSW_DIALOG_TAG);
    }

    private void showLogoutDialog() {
        dismissCurrentDialog();
        // Message-only dialog whose tag makes a positive click run performLogout.
        mCurrentDialog = MaterialDialogFragment.createDialog(null,
                getString(R.string.logout_dialog_message), getString(R.string.logout),
                getString(R.string.cancel), this);
        mCurrentDialog.show(getActivity().getSupportFragmentManager(), LOGOUT_DIALOG_TAG);
    }

    private void showPasswordChangedDialog() {
        dismissCurrentDialog();
        // Non-cancelable result dialog with only an OK button. It is shown without a tag, unlike
        // the two dialogs handled in onDialogPositiveClick.
        mCurrentDialog = MaterialDialogFragment.createDialog
                (getString(R.string.change_psw),
                getString(R.string.password_change_success),
                        getString(R.string.ok), null, null);
        mCurrentDialog.setCancelable(false);
        mCurrentDialog.show(getActivity().getSupportFragmentManager());
    }

    private void showPasswordChangedFailedDialog() {
        dismissCurrentDialog();
        mCurrentDialog = MaterialDialogFragment.createDialog
                (getString(R.string.change_psw),
                getString(R.string.password_change_error),
                        getString(R.string.ok), null, null);
        mCurrentDialog.setCancelable(false);
        mCurrentDialog.show(getActivity().getSupportFragmentManager());
    }

    private void dismissCurrentDialog() {
        try {
            // The isAdded guard skips dialogs never shown or already removed.
            // dismissAllowingStateLoss lets this run after the activity has saved its state, and
            // any IllegalStateException is logged instead of thrown.
            if (mCurrentDialog != null && mCurrentDialog.isAdded()) {
                mCurrentDialog.dismissAllowingStateLoss();
            }
        } catch (IllegalStateException ex) {
        	OomaLog.e("ProfileFragment: Unable to dismiss the dialog: " + ex.getMessage());
        }
    }

    private View createChangePswDialogView() {
        AppCompatActivity context = (AppCompatActivity) getActivity();
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates against a throwaway LinearLayout with attachToRoot false, so the XML layout
        // params are resolved without attaching the view; the view is then passed into the dialog.
        final ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.dialog_change_password,
                new LinearLayout(context), false);

        // All three password fields share this one filter array. Each insertion is checked as a
        // whole: if any character falls outside PATTERN_PASSWORD, the entire chunk is dropped and
        // a toast shown. For example, pasting "ab€" inserts nothing, while "ab!" is kept.
        InputFilter[] filters = {new InputFilter() {
            // The toast is created once per filter, so repeated rejections reuse the same toast
            // object.
            private final Toast mToast = Toast.makeText(getActivity(),
                    R.string.password_unsupported_symbol_toast, Toast.LENGTH_SHORT);
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source is a deletion, and returning an empty string lets the deletion
                // go through.
                if (TextUtils.isEmpty(source)) {
                    return "";
                }

                String symbol = source.toString();
                if (!symbol.matches(PATTERN_PASSWORD)) {
                    mToast.show();
                    return "";
                } else {
                    return source;
                }
            }
        }};

        mCurrentPswInputLayout = (TextInputLayout) scrollView.findViewById(R.id.currentPassword);
        mCurrentPswInputLayout.setTypeface(Typeface.SANS_SERIF);
        mCurrentPswInputLayout.setErrorEnabled(true);

        mCurrentPswEditText = (EditText) scrollView.findViewById(R.id.currPswEditText);
        // Scrolls the ScrollView so the focused field's layout sits at the top, keeping that field
        // in view.
        mCurrentPswEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                   scrollView.scrollTo(0, mCurrentPswInputLayout.getTop());
                }
            }
        });
        mCurrentPswEditText.setFilters(filters);
        // Attaches the live watcher for the current-password field; the new and confirm fields get
        // their watchers below in the same way.
        checkCurrentPassword();

        mNewPswInputLayout = (TextInputLayout) scrollView.findViewById(R.id.newPassword);
        mNewPswInputLayout.setTypeface(Typeface.SANS_SERIF);
        mNewPswInputLayout.setErrorEnabled(true);

        mNewPswEditText = (EditText) scrollView.findViewById(R.id.newPswEditText);
        mNewPswEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.scrollTo(0, mNewPswInputLayout.getTop());
                }
            }
        });
        mNewPswEditText.setFilters(filters);
        checkNewPassword();

        mConfirmPswInputLayout = (TextInputLayout) scrollView.findViewById(R.id.confirmPassword);
        mConfirmPswInputLayout.setTypeface(Typeface.SANS_SERIF);
        mConfirmPswInputLayout.setErrorEnabled(true);

        mConfirmPswEditText = (EditText) scrollView.findViewById(R.id.confirmPswEditText);
        mConfirmPswEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.scrollTo(0, mConfirmPswInputLayout.getTop());
                }
            }
        });
        mConfirmPswEditText.setFilters(filters);
        // The confirm watcher reads the new-password field, and the new-password watcher sets the
        // confirm layout's error. Both depend on fields that are all assigned by the time this
        // view is returned.
        checkConfirmPassword();

        return scrollView;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        final String tag = dialog.getTag();
        // Tells the dialogs apart by tag. On change password, an invalid form leaves the dialog
        // open, with focus moved by isValidFields to the first bad field. Only a valid form
        // dismisses the dialog, hides the keyboard and sends the request.
        switch (tag) {
            case CHANGE_PSW_DIALOG_TAG:
                if (isValidFields()) {
                    dialog.dismiss();
                    SystemUtils.hideKeyboard(mCurrentPswInputLayout.getWindowToken(), getActivity());
                    changePassword();
                }
                break;
            case LOGOUT_DIALOG_TAG:
                dialog.dismiss();
                performLogout();
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        //do nothing
    }

    private void performLogout() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        ILoginManager loginManager = (ILoginManager) serviceManager.
                getManager("login");
        // Logs out before the analytics event is recorded.
        loginManager.logout();

        ILoggerManager loggerManager = (ILoggerManager)
                serviceManager.getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.
                Builder().
                withCategory("Preferences").
                withAction("Account Logout").
                create());
    }

    private void changePassword() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        IAccountManager accountManager = (IAccountManager) serviceManager.
                getManager("account");
        // Sends only the new password; the outcome comes back as an ACC_PWD_UPD_* notification,
        // not as a return value. The attempt event is logged whatever the outcome.
        accountManager.updatePassword(mNewPswEditText.getText().toString());
        ILoggerManager loggerManager = (ILoggerManager)
                serviceManager.getManager("logger");
        loggerManager.trackAnalyticsEvent(new Event.
                Builder().
                withCategory("Preferences").
                withAction("Change Password Attempt").
                create());

    }

    /**
     * Checks the three fields in order, stops at the first failure and moves focus to that field.
     * The current password must be non-empty and equal the stored one. The new one must be
     * non-empty, pass both PasswordUtils checks and have at least 8 characters. The confirm field
     * must be non-empty and equal the new one. For example, a new password of "abc" fails this
     * step, so focus goes to the new field and the confirm field is never checked.
     */
    private boolean isValidFields() {
        boolean valid = false;
        String currPsw = mCurrentPswEditText.getText().toString();
        String currentPassword = mAccountModel.getPassword();
        if (!TextUtils.isEmpty(currPsw) && currPsw.equals(currentPassword)) {
            String newPsw = mNewPswEditText.getText().toString();
            if (!TextUtils.isEmpty(newPsw)
                    && PasswordUtils.isContainingNonAlphabetic(newPsw)
                    && PasswordUtils.isContainingAlphabetic(newPsw)
                    && newPsw.length() >= 8) {
                String confirmPsw = mConfirmPswEditText.getText().toString();
                if (!TextUtils.isEmpty(confirmPsw) && confirmPsw.equals(newPsw)) {
                    valid = true;
                } else {
                    mConfirmPswEditText.requestFocus();
                }
            } else {
                mNewPswEditText.requestFocus();
            }
        } else {
            mCurrentPswEditText.requestFocus();
        }
        return valid;
    }


    private AccountModel getAccountModel() {
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().
                getManager("account");
        return accountManager.getCurrentAccount();
    }

    private void checkCurrentPassword() {
        mCurrentPswEditText.addTextChangedListener(new PasswordTextWatcher(mCurrentPswInputLayout) {

            @Override
            public boolean checkPass(String pass) {
                // Sets the current-password message and accepts only text equal to the stored
                // password; the base class has already handled empty text before this runs.
                mError = R.string.password_current_error;
                String currentPassword = mAccountModel.getPassword();
                return TextUtils.isEmpty(pass) || pass.equals(currentPassword);
            }
        });
    }

    private void checkNewPassword() {
        mNewPswEditText.addTextChangedListener(new PasswordTextWatcher(mNewPswInputLayout) {

            @Override
            public boolean checkPass(String pass) {
                // Re-checks the confirm field on each change to the new password, so editing here
                // sets or clears the mismatch error there; an empty confirm field has its error
                // cleared.
                String confirmStr = mConfirmPswEditText.getText().toString();
                String confirmErr = null;
                boolean correct = false;
                if (!TextUtils.isEmpty(confirmStr)
                        && !pass.equals(confirmStr)) {
                    confirmErr = getString(R.string.password_confirm_error);
                }
                mConfirmPswInputLayout.setError(confirmErr);
                // The first failing test picks mError, in this order: fewer than 8 characters,
                // then the non-alphabetic check, then the alphabetic check. For example, "abc"
                // reports password_short_error even if the other checks would also fail.
                if (pass.length() < 8) {
                    mError = R.string.password_short_error;
                } else if (!PasswordUtils.isContainingNonAlphabetic(pass)) {
                    mError = R.string.password_no_number_error;
                } else if (!PasswordUtils.isContainingAlphabetic(pass)) {
                    mError = R.string.password_no_letter_error;
                } else {
                    correct = true;
                }
                return correct;
            }
        });
    }

    private void checkConfirmPassword() {
        mConfirmPswEditText.addTextChangedListener(new PasswordTextWatcher(mConfirmPswInputLayout) {

            @Override
            public boolean checkPass(String pass) {
                // Compares with the new-password field as it stands now; the error resource is
                // reset on every call.
                String newPass = mNewPswEditText.getText().toString();
                mError = R.string.password_confirm_error;
                return pass.equals(newPass);
            }
        });
    }

}
