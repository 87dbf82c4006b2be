/*
 * Wraps an AlertDialog in a support DialogFragment whose title, message and button labels travel
 * in the arguments Bundle, while listeners and the custom view live only in fields. The
 * createDialog factories fill the Bundle, attach the view and listener and return the fragment.
 * The AlertDialog is built by updateDialog once an activity is attached, which in practice happens
 * when onCreateDialog re-reads the arguments. Because fields are lost on recreation, a restored
 * instance that had a listener or view closes itself in onStart.
 */
package com.dortevik.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.mobile.R;
import com.dortevik.mobile.utilities.OomaLog;

public class MaterialDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String EXTRA_TITLE_ARG = "dialog_title";
    public static final String EXTRA_MESSAGE_ARG = "dialog_message";
    public static final String EXTRA_POSITIVE_BTN_ARG = "dialog_pos_btn";
    public static final String EXTRA_NEGATIVE_BTN_ARG = "dialog_neg_btn";

    /**
     * These saved-state flags are stored in place of the listener and view objects, so after
     * recreation they are all that remains of them.
     */
    public static final String KEY_HAS_LISTENER = "has_listener";
    public static final String KEY_HAS_CUSTOM_VIEW = "has_custom_view";

    /**
     * Built lazily by updateDialog and then reused, so a later setView or setArguments changes the
     * same dialog.
     */
    private AlertDialog mDialog;
    private String mTitle;
    private String mMessage;
    private String mPositiveBtn;
    private String mNegativeBtn;
    /**
     * True only on a restored instance whose earlier incarnation had a click listener or custom
     * view, since those fields are null after recreation.
     */
    private boolean mIsNeedDismiss;
    private OnClickDialogListener mClickListener;
    private OnDialogDismissListener mDismissListener;
    private View mCustomView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIsNeedDismiss = savedInstanceState.getBoolean(KEY_HAS_LISTENER)
                    || savedInstanceState.getBoolean(KEY_HAS_CUSTOM_VIEW);
        }

        // The call made from setArguments in createDialog normally runs before attachment, when
        // getActivity() is null and nothing is built, so this is where the dialog is usually
        // created. It needs arguments to be present, or mDialog stays null for setFixedWidth.
        initFields(getArguments());
        setFixedWidth();
        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_HAS_LISTENER, mClickListener != null);
        outState.putBoolean(KEY_HAS_CUSTOM_VIEW, mCustomView != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        initFields(args);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mIsNeedDismiss) {
            try {
                // Any IllegalStateException from the dismissal is logged rather than propagated.
                dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                OomaLog.e("MaterialDialogFragment: Unable to dismiss the dialog: " + e.getMessage());
            }
        }
    }

    public void show(FragmentManager manager) {
        show(manager, MaterialDialogFragment.class.getSimpleName());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A commit after the activity has saved its state throws IllegalStateException; it is
        // logged and the dialog is simply not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            OomaLog.e("Please check Activity state before showing the fragment: " + e.getMessage());
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Callers get -1 for a failed show, otherwise the commit id.
        int result = -1;
        try {
            result = super.show(transaction, tag);
        } catch (IllegalStateException e) {
            OomaLog.e("Please check Activity state before showing the fragment: " + e.getMessage());
        }
        return result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(this);
        }
    }

    /**
     * A cancel from back press or an outside tap is reported through the same dismiss listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(this);
        }
    }

    public void setOnClickListener(OnClickDialogListener listener) {
        mClickListener = listener;
    }

    public void setOnDismissListener(OnDialogDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Applied at once if the AlertDialog exists; otherwise it is picked up when onCreateDialog
     * runs updateDialog.
     */
    public void setView(View view) {
        mCustomView = view;
        updateDialog();
    }

    private void setFixedWidth() {
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first means only the width changes.
        lp.copyFrom(mDialog.getWindow().getAttributes());
        lp.width = getResources().getDimensionPixelSize(R.dimen.choose_folder_dialog_width);
        mDialog.getWindow().setAttributes(lp);
    }

    private void initFields(Bundle args) {
        if (args != null) {
            mTitle = args.getString(EXTRA_TITLE_ARG);
            mMessage = args.getString(EXTRA_MESSAGE_ARG);
            mPositiveBtn = args.getString(EXTRA_POSITIVE_BTN_ARG);
            mNegativeBtn = args.getString(EXTRA_NEGATIVE_BTN_ARG);
            updateDialog();
        }
    }

    private void updateDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            if (mDialog == null) {
                mDialog = new AlertDialog.Builder(activity).create();
            }

            // Empty strings are skipped like nulls, so an empty button label adds no button.
            if (!TextUtils.isEmpty(mTitle)) {
                mDialog.setTitle(mTitle);
            }

            if (!TextUtils.isEmpty(mMessage)) {
                mDialog.setMessage(mMessage);
            }

            if (!TextUtils.isEmpty(mPositiveBtn)) {
                mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveBtn, this);

                if (mClickListener != null) {
                    // Replacing the positive button's handler at show time bypasses the
                    // AlertDialog handler that calls onClick and then dismisses, so the dialog
                    // stays open and the listener decides when to close it. This is only installed
                    // if a listener is already set when this runs.
                    mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            final Button positiveBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mClickListener.onDialogPositiveClick(MaterialDialogFragment.this);
                                }
                            });
                        }
                    });
                }
            }

            if (!TextUtils.isEmpty(mNegativeBtn)) {
                mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeBtn, this);
            }

            if (mCustomView != null) {
                mDialog.setView(mCustomView);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        // Only the negative and positive buttons are handled.
        switch (id) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (mClickListener != null) {
                    mClickListener.onDialogNegativeClick(this);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (mClickListener != null) {
                    mClickListener.onDialogPositiveClick(this);
                }
                break;
        }
    }

    public static MaterialDialogFragment createDialog(String title, String message,
                                                      String positiveBtn, String negativeBtn, View view, OnClickDialogListener listener) {
        MaterialDialogFragment dialog = new MaterialDialogFragment();
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString(EXTRA_TITLE_ARG, title);
        dialogArgs.putString(EXTRA_MESSAGE_ARG, message);
        dialogArgs.putString(EXTRA_POSITIVE_BTN_ARG, positiveBtn);
        dialogArgs.putString(EXTRA_NEGATIVE_BTN_ARG, negativeBtn);
        // Called before setView and setOnClickListener and normally before attachment, so the real
        // dialog is built later in onCreateDialog with all three in place.
        dialog.setArguments(dialogArgs);
        dialog.setView(view);
        dialog.setOnClickListener(listener);
        return dialog;
    }

    public static MaterialDialogFragment createDialog(String title, String message,
                                                      String positiveBtn, String negativeBtn, OnClickDialogListener listener) {
        return createDialog(title, message, positiveBtn, negativeBtn, null, listener);
    }

    public static MaterialDialogFragment createDialog(String message, String positiveBtn, String negativeBtn) {
        return createDialog(null, message, positiveBtn, negativeBtn, null, null);
    }

    public static MaterialDialogFragment createProgressDialog(Context context, String title, String message) {
        // The throwaway LinearLayout lets the inflater resolve the root's layout parameters
        // without attaching the view.
        View progressView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, new LinearLayout(context), false);
        TextView titleTv = (TextView) progressView.findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        TextView messageTv = (TextView) progressView.findViewById(R.id.message);
        if (!TextUtils.isEmpty(message)) {
            messageTv.setText(message);
        } else {
            messageTv.setVisibility(View.GONE);
        }

        // With no title, message or buttons, only the inflated view shows. Since it is not
        // cancelable, back press and outside taps do nothing and the caller must dismiss it.
        MaterialDialogFragment dialog = createDialog(null, null, null, null,
                progressView, null);
        dialog.setCancelable(false);
        return dialog;
    }

    public static MaterialDialogFragment createSingleChoiceDialog(
            Context context, String title, String[] elements, final OnItemDialogClickListener listener) {
        final ListView listView = new ListView(context);
        // The list is the only content. The final dialog reference lets the item handler pass this
        // fragment and the tapped position to the listener. Nothing here closes the dialog on a
        // tap.
        final MaterialDialogFragment dialog = createDialog(title, null, null, null, listView, null);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.select_dialog_item, elements));
        if (listener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    listener.onDialogItemClicked(dialog, position);
                }
            });
        }
        dialog.setCancelable(false);

        return dialog;
    }

    public interface OnClickDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);

        public void onDialogNegativeClick(DialogFragment dialog);
    }

    public interface OnItemDialogClickListener {
        public void onDialogItemClicked(DialogFragment dialog, int position);
    }

    public interface OnDialogDismissListener {
        public void onDismiss(DialogFragment dialog);
    }
}
