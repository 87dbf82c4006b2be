/*
 * Shows the voicemail list of one folder at a time, with a folder spinner in the host toolbar,
 * swipe-to-refresh, pull-up paging and a multi-select action mode for delete, move and mark.
 * Nearly every request to the voicemail manager is fire-and-forget: results and failures come back
 * as notifications to onNotificationReceived, which routes them to the private on* handlers that
 * fill the adapters and reset the refresh state. The usual sequence is that onStart asks for
 * cached folders and messages, and a cached result then starts a server fetch. A server result
 * then requests folders, and the folder result fills the spinner. mIsLoadInProgress is shared by
 * refresh, paging and these handlers so that only one list load runs at a time.
 */
package com.dortevik.mobile.ui.voicemails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;
import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseFragment;
import com.dortevik.mobile.ui.ListViewWithFooter;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.SwipeStateRefreshLayout;
import com.dortevik.mobile.ui.ToolbarHolder;
import com.dortevik.mobile.utilities.OomaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own pull-up, refresh, item-click, long-click and notification listener, so every
 * callback below reads and writes the same view and load-state fields.
 */
public class VoicemailsFragment extends BaseFragment implements ListViewWithFooter.PullUpListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        INotificationManager.NotificationObserver {

    /**
     * Argument key; when true, onStart loads cached INBOX messages instead of calling
     * getCachedMessagesAsync().
     */
    public static final String VIEW_INBOX_FOLDER = "viewInboxFolder";

    private VoicemailsAdapter mAdapter;
    private ListViewWithFooter mListView;
    private SwipeStateRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyView;
    /**
     * Non-null only while the multi-select action mode is open: it is set in onCreateActionMode
     * and cleared in onDestroyActionMode. Taps check rows while it is set and open the player when
     * it is not.
     */
    private ActionMode mActionMode;
    /**
     * Set by getVoicemailsFromServer and updateData, and cleared by every list result or error
     * handler and by a folder switch. While set, refreshes are ignored and isNeedToUpdate reports
     * false.
     */
    private boolean mIsLoadInProgress;

    /**
     * Null between onStop and the next onStart; onFoldersGet skips spinner updates while it is
     * null.
     */
    private View mSpinnerContainer;
    private VmFoldersSpinnerAdapter mFoldersSpinnerAdapter;

    /**
     * Both menu items stay null until their menus are inflated, so every use checks for null
     * first.
     */
    private MenuItem mActionMark;
    private MenuItem mClearTrash;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemails, container, false);
        // Without this, onCreateOptionsMenu is never called and the clear-trash item never exists.
        setHasOptionsMenu(true);
        mSwipeRefreshLayout = view.findViewById(R.id.vm_list_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mEmptyView = view.findViewById(android.R.id.empty);
        mListView = view.findViewById(R.id.vm_list);

        // Starts empty; rows arrive only through the notification handlers.
        mAdapter = new VoicemailsAdapter(getActivity(), new ArrayList<>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mListView.setPullUpListener(this);
        mListView.setLoadCount(10);

        // Registration happens here and is undone only in onDestroy, so notifications can still
        // arrive between onStop and onDestroy.
        registerObservers();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.voicemail));
        // Runs on every start; onStop removes the spinner again, so each start/stop cycle leaves
        // one spinner in the toolbar.
        initToolbar(getActivity());

        IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        // The return value is not used; the folder list arrives later as
        // VOICEMAIL_GET_CACHED_FOLDERS and is handled by onFoldersGet.
        voicemailManager.getCachedFoldersAsync();

        Bundle bundle = getArguments();
        // A missing argument bundle falls back to the manager's default cached messages.
        if (bundle != null && bundle.getBoolean(VIEW_INBOX_FOLDER, false))
            voicemailManager.getCachedMessagesInFolderAsync("INBOX");
        else
            voicemailManager.getCachedMessagesAsync();

        ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Voicemail List");
    }

    /**
     * Subscribes to every type that onNotificationReceived handles. A type added here must also be
     * added to unregisterObservers, otherwise the observer stays registered after onDestroy.
     */
    private void registerObservers(){
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_CACHED_FOLDERS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_FOLDERS_NETWORK_ERROR, this);

        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_CACHED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT, this);

        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NETWORK_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_IO_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_NETWORK_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_IO_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_MARK_AS_NEW_OR_HEARD, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_MARK_AS_HEARD_NETWORK_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_DELETE, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_DELETE_NETWORK_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_MOVE, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_MOVE_NETWORK_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH_NETWORK_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.NETWORK_CONNECTED, this);
    }

    /**
     * Mirrors registerObservers type for type; keep the two lists identical.
     */
    private void unregisterObservers(){
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_CACHED_FOLDERS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_FOLDERS_NETWORK_ERROR, this);

        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_CACHED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT, this);

        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NETWORK_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_IO_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_NETWORK_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_IO_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_MARK_AS_NEW_OR_HEARD, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_MARK_AS_HEARD_NETWORK_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_DELETE, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_DELETE_NETWORK_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_MOVE, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_MOVE_NETWORK_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH_NETWORK_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.NETWORK_CONNECTED, this);
    }

    private Toolbar mToolbar;
    /**
     * The host activity must implement ToolbarHolder, or the cast throws ClassCastException. The
     * spinner starts hidden with an empty adapter and only becomes visible once onFoldersGet
     * receives a non-empty folder list.
     */
    private void initToolbar(Context context) {
        mToolbar = ((ToolbarHolder) context).getToolbar();

        mSpinnerContainer = LayoutInflater.from(context).inflate(R.layout.layout_toolbar_spinner, mToolbar, false);
        final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mToolbar.addView(mSpinnerContainer, lp);
        mSpinnerContainer.setVisibility(View.GONE);
        mFoldersSpinnerAdapter = new VmFoldersSpinnerAdapter(getActivity(), new ArrayList<>());

        Spinner spinner = mSpinnerContainer.findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(mFoldersSpinnerAdapter);

        // One object serves as both touch and selection listener, so it can tell a selection the
        // user made from one made by setSelection in onFoldersGet.
        SpinnerInteractionListener listener = new SpinnerInteractionListener();
        spinner.setOnTouchListener(listener);
        spinner.setOnItemSelectedListener(listener);
    }

    /**
     * userSelect is set by a touch and consumed by the next selection. Only a selection that
     * follows a touch clears the list and loads another folder.
     */
    private class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            // Returning false leaves the touch to the spinner, so the dropdown still opens
            // normally.
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A selection with no touch before it (the programmatic setSelection in onFoldersGet)
            // is ignored here.
            if (userSelect) {
                mEmptyView.setVisibility(View.GONE);

                // Ends any refresh that is showing and drops the in-progress flag, so the new
                // folder's load is not blocked by a request that belonged to the old folder.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                mIsLoadInProgress = false;
                mListView.dataUpdated();
                // Empties the list at once so rows from the previous folder are not shown while
                // the new folder loads.
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();

                FolderModel folder = mFoldersSpinnerAdapter.getItem(position);
                String currFolder = folder.getName();

                IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
                // The reply comes back as VOICEMAIL_GET_CACHED and is shown only if its folder
                // name equals the manager's current folder.
                voicemailManager.getCachedMessagesInFolderAsync(currFolder);
                // Reset so later programmatic selections are ignored until the next touch.
                userSelect = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the view stops the next onStart from adding a second spinner. Setting the field
        // to null makes onFoldersGet skip while the fragment is stopped.
        mToolbar.removeView(mSpinnerContainer);
        mSpinnerContainer = null;
    }

    @Override
    public void onDestroy() {
        // Unsubscribes before the superclass teardown so no notification reaches this fragment
        // after it is destroyed.
        unregisterObservers();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_voicemails_trash, menu);
        // The list may already be loaded when the menu is built, so visibility is worked out right
        // away instead of waiting for the next result.
        mClearTrash = menu.findItem(R.id.clear_trash);
        setClearTrashVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Asks for confirmation first; only the positive button empties the trash. The outcome
        // arrives as VOICEMAIL_EMPTY_TRASH or its network error notification.
        if (item.getItemId() == R.id.clear_trash) {
            MaterialDialogFragment.OnClickDialogListener onClickDialogListener = new MaterialDialogFragment.OnClickDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    dialog.dismiss();
                    IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
                    voicemailManager.emptyTrashAsync();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) { }
            };

            MaterialDialogFragment materialDialogFragment = MaterialDialogFragment.createDialog(
                    getString(R.string.vm_clear_trash),
                    getString(R.string.vm_clear_trash_message),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    onClickDialogListener);
            materialDialogFragment.show(getActivity().getSupportFragmentManager());
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called by swipe-to-refresh and reused internally after mark, move, delete, empty-trash and
     * some cached or folder results.
     */
    @Override
    public void onRefresh() {
        getVoicemailsFromServer();
    }

    /**
     * Ignored while a load is in progress. For example, a second pull before the first result
     * arrives does nothing. The flag and the spinner set here are cleared by
     * onVoicemailsGetFromWeb or by one of the two get-error handlers.
     */
    private void getVoicemailsFromServer() {
        if(!mIsLoadInProgress) {
            mEmptyView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(true);
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            voicemailManager.getNewVoicemailsAsync();
            mIsLoadInProgress = true;
        }
    }

    @Override
    public void updateData() {
        mIsLoadInProgress = true;
        IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        voicemailManager.loadNextVoicemailsAsync();
    }

    @Override
    public boolean isNeedToUpdate() {
        boolean needToUpdate = false;

        if (mIsLoadInProgress) {
            OomaLog.d("load in progress");
        } else {
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            if (!voicemailManager.isCurrentFolderFullLoaded()) {
                needToUpdate = true;
            }
        }
        return needToUpdate;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In multi-choice mode the ListView toggles the row's checked state itself; setItemChecked
        // then refreshes the count title and the mark button.
        if (mActionMode != null) {
            setItemChecked();
        } else {
            VoicemailModel voicemailToPlay = mAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), VoicemailPlayerActivity.class);
            // The model is passed to the player as a Parcelable extra under the key
            // voicemail_data.
            intent.putExtra("voicemail_data", voicemailToPlay);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The first long press opens the action mode; later long presses only refresh the title
        // and mark button.
        if (mActionMode == null) {
            // Clears old checks before switching to multiple choice, so only the pressed row
            // starts out checked.
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setItemChecked(position, true);
            // setItemChecked below acts only once mActionMode is set, which onCreateActionMode
            // does.
            getActivity().startActionMode(mActionModeCallback);
        }
        setItemChecked();
        // Returning true consumes the long press, so it is not also handled as a tap.
        return true;
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mActionMode = actionMode;
            initActionBtns(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_delete :
                    // Runs before finish(), because onDestroyActionMode clears the checked
                    // positions that getCheckedMessages reads.
                    moveToTrash();
                    actionMode.finish();
                    break;
                case R.id.action_move_to_folder:
                    // The mode stays open here; it is finished by the folder dialog's listener
                    // once a folder is chosen.
                    showChooseFolderDialog();
                    break;
                case R.id.action_mark:
                    // The direction is taken from the current checks, so it must be worked out
                    // before finish() clears them.
                    markAsNew(isMarkAsNew());
                    actionMode.finish();
                    break;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Returns the list to plain tap mode and redraws it so check highlights disappear.
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        // Move and mark are always shown. Delete is shown unless the manager's current folder is
        // exactly "Trash", in which case it is removed from the menu. The mark item is kept in
        // mActionMark so setItemChecked can change its title and icon.
        private void initActionBtns(Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.menu_voicemails, menu);

            MenuItem moveTo = menu.findItem(R.id.action_move_to_folder);
            moveTo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");

            MenuItem delete = menu.findItem(R.id.action_delete);
            if(!voicemailManager.getCurrentFolder().equals("Trash")){
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }else{
                menu.removeItem(R.id.action_delete);
            }

            mActionMark = menu.findItem(R.id.action_mark);
            mActionMark.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    };

    /**
     * Does nothing outside action mode. The title shows the checked count, for example "3". The
     * mark button follows isMarkAsNew: with two rows checked and one of them new, it shows "mark
     * as heard" with the drafts icon.
     */
    private void setItemChecked(){
        if(mActionMode != null) {
            if (mActionMark != null) {
                boolean isMarkAsNew = isMarkAsNew();
                mActionMark.setTitle(isMarkAsNew ? R.string.action_mark_as_new : R.string.action_mark_as_heard);
                mActionMark.setIcon(isMarkAsNew ? R.drawable.ic_markunread_white_24dp : R.drawable.ic_drafts_white_24dp);
            }
            mAdapter.notifyDataSetChanged();
            mActionMode.setTitle(Integer.toString(mListView.getCheckedItemCount()));
        }
    }

    /**
     * Sends nothing when no row is checked. The result arrives as VOICEMAIL_MOVE, which triggers a
     * refresh.
     */
    private void moveToFolder(String newFolderName){
        ArrayList<VoicemailModel> checkedMessages = getCheckedMessages();
        if(checkedMessages.size() > 0){
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            voicemailManager.moveVoicemailsAsync(checkedMessages, newFolderName);
        }
    }

    /**
     * Sends the checked rows to deleteVoicemailsAsync; nothing is sent when the selection is
     * empty.
     */
    private void moveToTrash(){
        ArrayList<VoicemailModel> checkedMessages = getCheckedMessages();
        if(checkedMessages.size() > 0){
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            voicemailManager.deleteVoicemailsAsync(checkedMessages);
        }
    }

    /**
     * True only when no checked message is new. Checked {heard, heard} gives true (mark as new),
     * checked {heard, new} gives false (mark as heard). An empty selection gives true.
     */
    private boolean isMarkAsNew(){
        boolean isMarkAsNew = true;
        List<VoicemailModel> checkedMessages = getCheckedMessages();
        for(VoicemailModel message : checkedMessages){
            if(message.getIsNew()){
                isMarkAsNew = false;
                break;
            }
        }

        return isMarkAsNew;
    }

    /**
     * isMarkAsNew is passed through unchanged: true asks for new, false asks for heard.
     */
    private void markAsNew(boolean isMarkAsNew){
        ArrayList<VoicemailModel> checkedMessages = getCheckedMessages();
        if(checkedMessages.size() > 0){
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            voicemailManager.markAsNewAsync(checkedMessages, isMarkAsNew);
        }
    }

    /**
     * The listener moves the checked rows, dismisses the dialog and ends the action mode. If the
     * dialog is closed another way, the mode and its checks stay as they were.
     */
    private void showChooseFolderDialog() {
        final ChooseFolderDialog chooseFolderFragment = new ChooseFolderDialog();
        Bundle folderArgs = new Bundle();
        folderArgs.putString("title", getString(R.string.vm_move_to_title));
        chooseFolderFragment.setArguments(folderArgs);
        chooseFolderFragment.setmResultListener(new ChooseFolderDialog.OnFolderChosenListener() {
            @Override
            public void OnFolderChosen(String folderName) {
                moveToFolder(folderName);
                chooseFolderFragment.dismiss();
                if (mActionMode != null)
                    mActionMode.finish();
            }
        });

        chooseFolderFragment.show(getActivity().getSupportFragmentManager(), ChooseFolderDialog.class.getSimpleName());
    }

    /**
     * Routes each notification type to its handler. The three list-data types carry a folder name
     * and are dropped unless it matches the manager's current folder, so a late reply for a folder
     * the user has left cannot replace the visible list. Every branch returns false.
     */
    @Override
    public boolean onNotificationReceived(int notificationType, Bundle bundle) {

        if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_CACHED) {
            String folderName = bundle.getString("extra_data_folder_name");
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            if (voicemailManager.getCurrentFolder().equals(folderName)) {
                ArrayList<VoicemailModel> vmList = bundle.getParcelableArrayList("data");
                onVoicemailsGetCached(vmList);
            }

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET) {
            String folderName = bundle.getString("extra_data_folder_name");
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            if (voicemailManager.getCurrentFolder().equals(folderName)) {
                ArrayList<VoicemailModel> vmList = bundle.getParcelableArrayList("data");
                onVoicemailsGetFromWeb(vmList);
            }

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_NEXT) {
            String folderName = bundle.getString("extra_data_folder_name");
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            if (voicemailManager.getCurrentFolder().equals(folderName)) {
                ArrayList<VoicemailModel> vmList = bundle.getParcelableArrayList("data");
                onVoicemailsGetNext(vmList);
            }

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH) {
            onVoicemailsEmptyTrash();

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_NETWORK_ERROR) {
            String errorMessage = bundle.getString("data");
            onVoicemailsGetNextNetworkError(errorMessage);

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_NEXT_IO_ERROR) {
            onVoicemailsGetNextIOError();

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_NETWORK_ERROR) {
            String errorMessage = bundle.getString("data");
            onVoicemailsGetNetworkError(errorMessage);

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_IO_ERROR) {
            onVoicemailsGetIOError();

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS
                || notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_CACHED_FOLDERS) {
            ArrayList<FolderModel> foldersList = bundle.getParcelableArrayList("data");
            // When the folder payload sets extra_need_refresh, a server refresh starts before the
            // spinner is updated.
            boolean needRefresh = bundle.getBoolean("extra_need_refresh", false);
            if (needRefresh)
                onRefresh();
            onFoldersGet(foldersList);

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_FOLDERS_NETWORK_ERROR) {
            String errorMessage = bundle.getString("data");
            onVoicemailsFoldersNetworkError(errorMessage);

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_MARK_AS_NEW_OR_HEARD
                || notificationType == INotificationManager.NotificationType.VOICEMAIL_MOVE
                || notificationType == INotificationManager.NotificationType.VOICEMAIL_DELETE) {
            // A successful mark, move or delete reloads the list from the server. The in-progress
            // guard drops the reload if a load is already running.
            onRefresh();

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_MARK_AS_HEARD_NETWORK_ERROR) {
            onMarkNetworkError();

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_DELETE_NETWORK_ERROR) {
            onDeleteNetworkError();

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_MOVE_NETWORK_ERROR) {
            onMoveNetworkError();

        } else if (notificationType == INotificationManager.NotificationType.VOICEMAIL_EMPTY_TRASH_NETWORK_ERROR) {
            onEmptyTrashNetworkError();

        } else if (notificationType == INotificationManager.NotificationType.NETWORK_CONNECTED) {
            // A restored connection starts a server refresh, subject to the same in-progress
            // guard.
            getVoicemailsFromServer();
        }
        return false;
    }

    private void onEmptyTrashNetworkError() {
        showErrorDialog(getString(R.string.vm_failed_to_empty_trash));
    }

    private void onMoveNetworkError() {
        showErrorDialog(getString(R.string.vm_failed_to_move_messages));
    }

    private void onDeleteNetworkError() {
        showErrorDialog(getString(R.string.vm_failed_to_delete_messages));
    }

    private void onMarkNetworkError() {
        showErrorDialog(getString(R.string.vm_failed_to_change_read_status));
    }

    private void onVoicemailsFoldersNetworkError(String errorMessage) {
        showErrorDialog(errorMessage);
    }

    /**
     * Skipped when the spinner has been removed by onStop. An empty list hides the spinner. The
     * entry whose name equals the current folder is then selected; since no touch came first,
     * SpinnerInteractionListener ignores that selection and no reload starts.
     */
    private void onFoldersGet(ArrayList<FolderModel> foldersList) {
        if (mSpinnerContainer != null) {
            mSpinnerContainer.setVisibility(foldersList.isEmpty() ? View.GONE : View.VISIBLE);
            mFoldersSpinnerAdapter.clear();
            mFoldersSpinnerAdapter.updateItems(foldersList);

            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            Spinner spinner = mSpinnerContainer.findViewById(R.id.toolbar_spinner);
            for (FolderModel folder : foldersList) {
                if (folder.getName().equals(voicemailManager.getCurrentFolder())) {
                    // indexOf returns the first equal element, which at this point is the folder
                    // just found, so the index is never -1.
                    spinner.setSelection(foldersList.indexOf(folder));
                    break;
                }
            }
        }
    }

    /**
     * Like the network-error case but with no dialog. The empty view is shown only if the adapter
     * has no rows, so cached rows stay visible after a failure.
     */
    private void onVoicemailsGetIOError() {
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsLoadInProgress = false;
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the refresh, frees the guard and shows the server's message. The empty-view rule
     * matches the IO-error case.
     */
    private void onVoicemailsGetNetworkError(String errorMessage) {
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        mIsLoadInProgress = false;
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        showErrorDialog(errorMessage);
    }

    /**
     * A failed page leaves the existing rows in place and only frees the guard and tells the list
     * view the load has ended.
     */
    private void onVoicemailsGetNextIOError() {
        mIsLoadInProgress = false;
        mListView.dataUpdated();
    }

    private void onVoicemailsGetNextNetworkError(String errorMessage) {
        mIsLoadInProgress = false;
        mListView.dataUpdated();
        showErrorDialog(errorMessage);
    }

    /**
     * Unlike the cached and web handlers, this one does not call clear(), so the page is passed to
     * updateItems on top of the rows already shown.
     */
    private void onVoicemailsGetNext(ArrayList<VoicemailModel> vmList) {
        mAdapter.updateItems(vmList);
        mIsLoadInProgress = false;
        mListView.dataUpdated();
    }

    /**
     * Reloads the list and hides the clear-trash item straight away instead of waiting for the
     * reload.
     */
    private void onVoicemailsEmptyTrash() {
        onRefresh();
        if (mClearTrash != null) {
            mClearTrash.setVisible(false);
        }
    }

    /**
     * An empty cache goes through onRefresh, which shows the spinner and sets the guard. A
     * non-empty cache calls getNewVoicemailsAsync directly, without the spinner and without
     * setting the guard, so the cached rows are shown while new messages are fetched. The adapter
     * is then replaced with the cached list either way.
     */
    private void onVoicemailsGetCached(ArrayList<VoicemailModel> vmList) {
        if (vmList.isEmpty()) {
            onRefresh();
        } else {
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            voicemailManager.getNewVoicemailsAsync();
        }
        mAdapter.clear();
        mAdapter.updateItems(vmList);
        setClearTrashVisibility();
    }

    private void onVoicemailsGetFromWeb(ArrayList<VoicemailModel> vmList) {
        // A null list and an empty list both show the empty view.
        mEmptyView.setVisibility(vmList== null || vmList.isEmpty() ? View.VISIBLE : View.GONE);

        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsLoadInProgress = false;

        mAdapter.clear();
        mAdapter.updateItems(vmList);

        IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
        // Each server list result also refreshes the folder list; its VOICEMAIL_GET_FOLDERS reply
        // updates the spinner through onFoldersGet.
        voicemailManager.getFoldersAsync();

        setClearTrashVisibility();
    }

    /**
     * Visible only when the current folder is "Trash" and the list has at least one row. Writing
     * "Trash".equals(...) means a null current folder simply hides the item.
     */
    private void setClearTrashVisibility(){
        if (mClearTrash != null) {
            IVoicemailManager voicemailManager = (IVoicemailManager) ServiceManager.getInstance().getManager("voicemail");
            mClearTrash.setVisible("Trash".equals(voicemailManager.getCurrentFolder()) && mAdapter.getCount() > 0);
        }
    }

    private void showErrorDialog(String message) {
        // A single OK button with a null listener.
        MaterialDialogFragment errorDialog = MaterialDialogFragment.createDialog(message, getString(R.string.ok), null);
        errorDialog.show(getActivity().getSupportFragmentManager());
    }

    /**
     * getCheckedItemPositions can keep unchecked positions with the value false, so each value is
     * tested. Positions at or beyond the adapter's size are skipped. For example, entries {0:true,
     * 3:false, 5:true} with 4 rows return only row 0.
     */
    private ArrayList<VoicemailModel> getCheckedMessages(){
        ArrayList<VoicemailModel> checkedMessages = new ArrayList<>();
        SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
        if (checkedItems != null && checkedItems.size() != 0) {
            int checkedItemsCount = checkedItems.size();
            for (int i = 0; i < checkedItemsCount; i++) {
                int position = checkedItems.keyAt(i);
                if (position < mAdapter.getCount() && checkedItems.valueAt(i)) {
                    checkedMessages.add(mAdapter.getItem(position));
                }
            }
        }

        return checkedMessages;
    }
}
