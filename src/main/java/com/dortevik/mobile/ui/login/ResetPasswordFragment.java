/*
 * Collects a login phone number and an email address for a password reset, enables the send button
 * only when both fields are non-empty, and hands both values to the login manager. The result
 * comes back later through the notification manager. The fragment listens for the three reset
 * notification types only while resumed, and it shows a non-cancelable dialog on success or on a
 * reset error. Cancel is passed to the hosting activity, which must implement
 * OnResetFragmentListener or attaching fails.
 */
package com.dortevik.mobile.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.ILoginManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.utilities.PhoneNumberFormattingTextWatcher;
import com.dortevik.mobile.utilities.SystemUtils;

public class ResetPasswordFragment extends Fragment
		implements View.OnClickListener, INotificationManager.NotificationObserver {

    private EditText mLoginField;
    private EditText mEmailField;
    private Button mSendBtn;
    private OnResetFragmentListener mListener;

    /**
     * Runs the base watcher's handling first, then re-evaluates the send button against both
     * fields, so an edit in either field keeps the button state current.
     */
    private final PhoneNumberFormattingTextWatcher mOnLoginChangeListener
            = new PhoneNumberFormattingTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            mSendBtn.setEnabled(isLoginValid() && isEmailValid());
        }
    };

    /**
     * Only afterTextChanged matters here; it applies the same both-fields-non-empty rule as the
     * login watcher.
     */
    private final TextWatcher mOnEmailChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //do nothing
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            mSendBtn.setEnabled(isLoginValid() && isEmailValid());
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The watchers are final fields, so each time the view is recreated the same watcher
        // instances are attached to the new EditTexts.
        View view = inflater.inflate(R.layout.fragment_reset, container, false);
        mLoginField = (EditText) view.findViewById(R.id.reset_login_field);
        mLoginField.addTextChangedListener(mOnLoginChangeListener);

        mEmailField = (EditText) view.findViewById(R.id.reset_email_field);
        mEmailField.addTextChangedListener(mOnEmailChangeListener);

        Button cancelBtn = (Button) view.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(this);

        mSendBtn = (Button) view.findViewById(R.id.send);
        mSendBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen is reported to analytics on every start, so returning to this fragment is
        // counted again.
        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().
                getManager("logger");
        loggerManager.trackAnalyticsScreen("Reset Password");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps this observer registered only while
        // the fragment is resumed.
        INotificationManager notificationManager = (INotificationManager) ServiceManager.
                getInstance().getManager("notification");

        notificationManager.registerObserver(INotificationManager.NotificationType.PWD_RESET_SUCCESS,
                this);

        notificationManager.registerObserver(INotificationManager.NotificationType.PWD_RESET_ERROR,
                this);

        notificationManager.registerObserver
                (INotificationManager.NotificationType.PWD_RESET_CONNECTION_ERROR, this);
    }

    @Override
    public void onPause() {
        // Must remove the same three types registered in onResume, so the observer is not left
        // registered after the fragment pauses.
        INotificationManager notificationManager = (INotificationManager) ServiceManager.
                getInstance().getManager("notification");

        notificationManager.unregisterObserver(
                INotificationManager.NotificationType.PWD_RESET_SUCCESS, this);

        notificationManager.unregisterObserver(
                INotificationManager.NotificationType.PWD_RESET_ERROR, this);

        notificationManager.unregisterObserver(INotificationManager.
                NotificationType.PWD_RESET_CONNECTION_ERROR, this);
        super.onPause();
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle extras) {
        // Success shows the confirmation dialog, and both error types go to onPasswordResetError,
        // which decides whether to show anything; any other type is ignored.
        if (notificationType == INotificationManager.NotificationType.PWD_RESET_SUCCESS) {
            onPasswordResetSuccess();
        } else if (notificationType == INotificationManager.NotificationType.PWD_RESET_ERROR ||
                notificationType ==
                        INotificationManager.NotificationType.PWD_RESET_CONNECTION_ERROR) {
            onPasswordResetError(notificationType);
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host to the listener; a host that does not implement it turns the
        // ClassCastException into an IllegalStateException at attach time, before any cancel click
        // can happen.
        try {
            mListener = (OnResetFragmentListener) context;
        } catch (ClassCastException ex) {
            throw new IllegalStateException
                    ("Activity should implements OnResetFragmentListener interface", ex);
        }
    }

    private void onPasswordResetSuccess() {
        showPasswordResetDialog(getString(R.string.reset_dialog_message));
    }

    private void onPasswordResetError(int notificaionType) {
        // Only PWD_RESET_ERROR produces a dialog; PWD_RESET_CONNECTION_ERROR reaches this method
        // but shows nothing.
        if (notificaionType == INotificationManager.NotificationType.PWD_RESET_ERROR) {
            showPasswordResetDialog(getString(R.string.reset_dialog_message_error));
        }
    }

    /**
     * Valid here means only non-empty; the email's format is not checked.
     */
    private boolean isEmailValid() {
        String email = mEmailField.getText().toString();
        return !(TextUtils.isEmpty(email));
    }

    private boolean isLoginValid() {
        String login = mLoginField.getText().toString();
        return !(TextUtils.isEmpty(login));
    }

    @Override
    public void onClick(View v) {
    	// Hides the keyboard on any click before dispatching on the view id; ids other than cancel
    	// and send do nothing more.
    	SystemUtils.hideKeyboard(v.getWindowToken(), getActivity());

        switch (v.getId()) {
            case R.id.cancel:
                onCancelPressed(v);
                break;
            case R.id.send:
                onSendPressed();
                break;
            default:
                break;
        }
    }

    private void onCancelPressed(View v) {
        mListener.onResetFragmentCanceled();
    }

    private void onSendPressed() {
        String phoneNumber = mLoginField.getText().toString();
        String email = mEmailField.getText().toString();
        // Strips the separators left by formatting, so "(555) 123-4567" becomes "5551234567"; the
        // email is sent exactly as typed.
        String plainPhoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
        ILoginManager loginManager = (ILoginManager) ServiceManager.getInstance().
                getManager("login");
        // Returns no result here; the outcome arrives later as a PWD_RESET_* notification handled
        // in onNotificationReceived.
        loginManager.resetPassword(plainPhoneNumber, email);
    }

    private void showPasswordResetDialog(String message) {
        // Builds a dialog with a message and an OK button; because it is non-cancelable, the back
        // key and outside taps do not dismiss it.
        MaterialDialogFragment fragment = MaterialDialogFragment.createDialog
                (message, getString(R.string.ok), null);
        fragment.setCancelable(false);
        fragment.show(getActivity().getSupportFragmentManager());
    }

    /**
     * Implemented by the hosting activity and called when cancel is tapped.
     */
    public interface OnResetFragmentListener {
        void onResetFragmentCanceled();
    }
}
