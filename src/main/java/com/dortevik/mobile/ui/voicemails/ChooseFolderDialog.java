/*
 * Shows a dialog that lists voicemail folders as move targets and reports the picked folder's name
 * to a listener. Creating the dialog registers this fragment for folder-list notifications and
 * asks the voicemail manager to fetch the folders asynchronously. When that notification arrives,
 * the list without the folder currently shown becomes the list view's adapter. Tapping a row
 * passes the folder name to the listener, and tearing down the view unregisters the observer. The
 * listener has to be set before the dialog starts, or onStart closes it.
 */
package com.dortevik.mobile.ui.voicemails;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;
import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.utilities.SystemUtils;

import java.util.ArrayList;

public class ChooseFolderDialog extends DialogFragment implements INotificationManager.NotificationObserver {

    /**
     * Argument key whose string replaces the default title whenever the fragment has an arguments
     * bundle.
     */
    public static final String EXTRA_TITLE = "title";
    private static final int INBOX_POSITION = 0;

    /**
     * Used unchanged only when getArguments returns null.
     */
    private String title = "Move to";
    /**
     * Receives the chosen folder name and is set only through setmResultListener, so it must be
     * assigned before onStart runs.
     */
    private OnFolderChosenListener mResultListener;
    /**
     * Assigned in onCreateDialog, and the notification callback later gives it an adapter, so the
     * callback relies on the dialog having been created first.
     */
    private ListView mListView;

    @Override
    public boolean onNotificationReceived(int type, Bundle data) {
        // Other notification types are ignored, and the folder list arrives as a parcelable list
        // under the key "data".
        if (type == INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS) {
            ArrayList<FolderModel> list = data.getParcelableArrayList("data");
            // Copied so that removing the current folder changes only this list and not the one
            // received in the bundle.
            ArrayList<FolderModel> chooseFolderList = new ArrayList<>(list);
            IVoicemailManager vmManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            String currentFolder = vmManager.getCurrentFolder();
            // The folder currently shown is not offered as a move target
            for (FolderModel folder : chooseFolderList) {
                // Only the first folder whose name matches is removed, and the break stops the
                // for-each right after the removal, before its iterator would throw a
                // ConcurrentModificationException.
                if (folder.getName().equals(currentFolder)) {
                    chooseFolderList.remove(folder);
                    break;
                }
            }
            Activity activity = getActivity();
            // The fragment may be detached by the time the asynchronous result comes in, and in
            // that case the list is left as it was.
            if (activity != null) {
                ChooserAdapter chooserAdapter = new ChooserAdapter(activity, chooseFolderList);
                mListView.setAdapter(chooserAdapter);
            }
        }
        return false;
    }

    public void setmResultListener(OnFolderChosenListener resultListener) {
        mResultListener = resultListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Inflated against a throwaway FrameLayout so its layout params resolve without attaching
        // it, and the AlertDialog takes the view through setView.
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_vm_folders,
                new FrameLayout(activity), false);

        mListView = (ListView) view.findViewById(R.id.vm_folders_list);
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        // Registered before the fetch is requested, so an observer is in place when the
        // folder-list notification is posted.
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS, this);

        IVoicemailManager vmManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        vmManager.getFoldersAsync();

        // The android.R.id.empty view is shown until an adapter with at least one folder is set.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter, so the position matches the filtered list
                // rather than the list received in the notification.
                if (mResultListener != null) {
                    mResultListener.OnFolderChosen(((FolderModel) parent.getAdapter().getItem(position)).getName());
                }
            }
        });

        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString(EXTRA_TITLE);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                })
                .setView(view).create();
        // Copies the window's current attributes and overrides only the width with a dimension
        // resource before applying them back.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = getResources().getDimensionPixelSize(R.dimen.choose_folder_dialog_width);

        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fragment the framework recreates has no listener because it is set only through the
        // setter, so the dialog closes instead of showing choices whose selection would go
        // nowhere.
        if (mResultListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the same notification type registered in onCreateDialog, so the manager no
        // longer calls into a view that is gone.
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS, this);
        super.onDestroyView();
    }

    /**
     * Renders each folder as one TextView with a left icon: the inbox icon when the name is
     * exactly "INBOX", and the generic folder icon otherwise.
     */
    private class ChooserAdapter extends ArrayAdapter<FolderModel> {
        private final Drawable mInboxIcon;
        private final Drawable mFolderIcon;


        public ChooserAdapter(Context context, ArrayList<FolderModel> folders) {
            super(context, R.layout.layout_dialog_folders_item, R.id.folder_name, folders);
            // Both icons are tinted once per adapter and reused for every row.
            mInboxIcon = SystemUtils.getColorizedDrawable(context, R.drawable.ic_move_to_inbox_white_24dp, R.color.gray_icon);
            mFolderIcon = SystemUtils.getColorizedDrawable(context, R.drawable.ic_folder_white_24dp, R.color.gray_icon);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout's root must be a TextView, and a recycled row is reused directly.
            TextView view = (TextView) convertView;
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = (TextView) inflater.inflate(R.layout.layout_dialog_folders_item, parent, false);
            }
            String folderName = getItem(position).getName();
            view.setText(folderName);
            Drawable left = folderName.equals("INBOX") ? mInboxIcon : mFolderIcon;
            view.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            return view;
        }
    }

    public interface OnFolderChosenListener {
        void OnFolderChosen(String folderName);
    }
}
