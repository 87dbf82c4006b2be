/*
 * Lets the user select contacts from the inherited contacts list and upload them, with selection
 * driven by an action mode. A long press or the select-all item switches the list to multiple
 * choice and starts the mode. Taps then toggle rows in the adapter's selected set, and the mode
 * title shows the selected count. The upload action shows a progress dialog and passes a list
 * built from that set to the contacts manager's async upload. The result comes back as a
 * CONTACT_UPLOADED notification, which dismisses the dialog, finishes the mode and shows a
 * snackbar.
 */
package com.dortevik.mobile.ui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.utilities.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class UploadContactsFragment extends ContactsFragment implements
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Progress dialog built in onCreateView; uploadContacts checks isAdded on it, so a second
     * upload cannot start while it is showing.
     */
    MaterialDialogFragment mDialogUploading;

    private ActionMode mActionMode;
    private SearchView mSearchViewActionMode;
    /**
     * mActionMode is set in onCreateActionMode and cleared in onDestroyActionMode, and most
     * handlers below branch on whether it is null.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mActionMode = actionMode;
            mSearchViewActionMode = new SearchView(getActivity());
            setupSearchView(mSearchViewActionMode);
            // The mode gets its own search view, which takes over the fragment search view's
            // iconified state so the search stays open or closed across the switch.
            mSearchViewActionMode.setIconified(mSearchView.isIconified());
            initActionModeMenu(menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_select_all:
                    selectAllContacts();
                    break;

                case R.id.action_upload:
                    ILoggerManager logger = (ILoggerManager) ServiceManager
                            .getInstance().getManager("logger");

                    Event event = new Event.Builder()
                            .withCategory("Preferences")
                            .withAction("Contacts Uploaded Submit")
                            .create();

                    // The event is tracked on every press, but the upload only starts when at
                    // least one contact is selected.
                    logger.trackAnalyticsEvent(event);

                    int size = mAdapter.getSelectedContacts().size();
                    if (size > 0) {
                        uploadContacts();
                    }
                    break;

            }

            // Any item click is reported as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Leaving the mode by back or after an upload resets the list to no-choice mode and
            // empties the adapter's selection, so nothing stays selected afterwards.
            mContactsList.clearChoices();
            mContactsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
            mAdapter.removeAllSelectedContacts();
            // Hands the mode search view's iconified state back to the fragment's own search view.
            setCurPropertiesToSeacrhView(mSearchViewActionMode.isIconified());
        }
    };

    /**
     * Pairs with unregisterObservers in onDestroy; the fragment then receives upload results
     * through onNotificationReceived.
     */
    public void registerObservers() {
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager("notification");

        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_UPLOADED, this);
    }

    private void unregisterObservers() {
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager("notification");

        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_UPLOADED, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mContactsList.setOnItemLongClickListener(this);
        mContactsList.setOnItemClickListener(this);

        mDialogUploading = MaterialDialogFragment.createProgressDialog(getActivity(),
               getString(R.string.uploading_dialog_title), getString(R.string.uploading_message));

        // Registered after the dialog exists, because handling an upload result dismisses that
        // dialog.
        registerObservers();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }

    /**
     * Always returns false, so other observers still get the same notification.
     */
    @Override
    public boolean onNotificationReceived(int notificationType, Bundle data) {
        if (notificationType == INotificationManager.NotificationType.CONTACT_UPDATED) {
            super.onNotificationReceived(notificationType, data);
            Activity activity = getActivity();
            // The activity is null-checked because the fragment may be detached; an open selection
            // is closed when the app is in the background and contacts change.
            if (activity != null && ((OomaMobileApp) activity.getApplication()).isAppInBackground()
                    && mActionMode != null) {
                mActionMode.finish();
            }
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_UPLOADED) {
            // The uploaded count is read from the "data" key of the notification bundle.
            int uploadedContactsSize = data.getInt("data");
            handleUploadResult(uploadedContactsSize);
        } else {
            super.onNotificationReceived(notificationType, data);
        }
        return false;// handle by other components
    }

    private void handleUploadResult(int contactsUploadedSize) {
        // The selected count is read before the mode is finished, because finishing runs
        // onDestroyActionMode, which empties the selection and would make this 0.
        int contactsToUploadSize = mAdapter.getSelectedContacts().size();

        if (mDialogUploading != null && mDialogUploading.isAdded()) {
            // The result can arrive after the activity has saved its state;
            // dismissAllowingStateLoss avoids the exception a plain dismiss would throw then.
            mDialogUploading.dismissAllowingStateLoss();
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
        showSnackBar(contactsUploadedSize, contactsToUploadSize);

        mContactsList.clearChoices();
        mAdapter.notifyDataSetChanged();
    }

    private void uploadContacts() {
        if (!mDialogUploading.isAdded()) {
            mDialogUploading.show(getActivity().getSupportFragmentManager());
            HashSet<ContactModel> contacts = mAdapter.getSelectedContacts();
            IContactsManager manager = (IContactsManager) ServiceManager
                    .getInstance().getManager("contacts");
            ArrayList<ContactModel> contactsToUpload = new ArrayList<>();
            // The selected HashSet is copied into an ArrayList, the type uploadContactsAsync
            // takes.
            for (ContactModel contact: contacts) {
                contactsToUpload.add(contact);
            }
            manager.uploadContactsAsync(contactsToUpload);
        }
    }

    private void initActionModeMenu(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.menu_upload_contacts_action_mode, menu);
        MenuItem selectAll = menu.findItem(R.id.action_select_all);
        // Both action items are always shown in the bar, next to the mode's search view.
        selectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.findItem(R.id.action_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        attachSearchViewToMenu(menu, mSearchViewActionMode);
    }

    @Override
    protected int menuToInflate() {
        return R.menu.menu_upload_contacts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_select_all:
                // An empty list does nothing, and the item is still passed on to the superclass.
                if (mAdapter.getCount() > 0) {
                    selectAllContacts();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void selectAllContacts() {
        // The mode is started first so that notifyDataChanged at the end finds mActionMode set and
        // updates the title.
        if (mActionMode == null) {
            getActivity().startActionMode(mActionModeCallback);
        }
        mContactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Acts as a toggle. With five rows, two selected and currentContactsAreSelected false, the
        // set is cleared and all five rows are checked, giving the title "5". If
        // currentContactsAreSelected is true, every row is unchecked and the title becomes "0".
        boolean isItemChecked = !mAdapter.currentContactsAreSelected();
        int count = mContactsList.getCount();
        mAdapter.getSelectedContacts().clear();

        for (int i = 0; i < count; i++) {
            mContactsList.setItemChecked(i, isItemChecked);
            changeSelectedContacts(i, isItemChecked);
        }
        notifyDataChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a long press outside the mode selects the pressed row and starts the mode.
        // Returning true consumes the event, so no item click follows it.
        if (mActionMode == null) {
            mContactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            changeSelectedContacts(position, true);
            mContactsList.setItemChecked(position, true);

            getActivity().startActionMode(mActionModeCallback);
        }
        notifyDataChanged();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Outside the mode a tap opens the contact; inside it, the tap flips that row's state in
        // the adapter's selected set.
        if (mActionMode == null) {

            mOnContactClickListener.onContactClick(mAdapter.getItem(position));
        } else {
            boolean isChecked = mAdapter.contactIsChecked(position);
            changeSelectedContacts(position, !isChecked);
        }

        notifyDataChanged();
    }

    private void changeSelectedContacts(int position, boolean isItemSelected) {
        if (isItemSelected) {
            mAdapter.addSelectedContacts(position);
        } else {
            mAdapter.removeSelectedContacts(position);
        }
    }

    /**
     * Does nothing outside the mode; inside it, the title is the selected count, for example "3".
     */
    private void notifyDataChanged() {
        if (mActionMode != null) {
            mAdapter.notifyDataSetChanged();
            mActionMode.setTitle(Integer.toString(mAdapter.getSelectedContacts().size()));
        }
    }

    /**
     * The plural form is chosen by the uploaded count. When all were uploaded, for example 4 of 4,
     * the text gives that count and the current time. Otherwise, for example 3 of 4, it gives both
     * numbers and the time.
     */
    private void showSnackBar(int uploadedContactsSize, int toUploadContactsSize) {
        String currentDateAndTime = DateUtils.getInstance().getDateUploadContactsFormat().format(new Date());
        String snackBarText;

        if (uploadedContactsSize == toUploadContactsSize) {
            snackBarText = getResources().
                    getQuantityString(R.plurals.uploaded_contacts_with_date,
                            uploadedContactsSize,
                            uploadedContactsSize,
                            currentDateAndTime);
        } else {
            snackBarText = getResources().
                    getQuantityString(R.plurals.uploaded_contacts_with_total_size_and_date,
                            uploadedContactsSize,
                            uploadedContactsSize,
                            toUploadContactsSize,
                            currentDateAndTime);
        }

        Snackbar snackBar = Snackbar.make(mRootView, snackBarText, Snackbar.LENGTH_LONG);
        snackBar.show();
    }
}
