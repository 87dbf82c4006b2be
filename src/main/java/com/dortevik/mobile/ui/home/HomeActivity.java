/*
 * Hosts the home screen: a navigation drawer whose selected item decides which fragment fills the
 * container, plus a tab strip, a toolbar and a floating action button that fragments reach through
 * the holder interfaces. onCreate starts the logger, sync and call managers and registers for
 * voicemail-folder and sync-counter notifications, which onDestroy unregisters. It then picks the
 * drawer item from saved state or from the launching intent. onNewIntent and
 * onNavigationItemSelected repeat the same select-then-show sequence, and mCurrentDrawerItemId is
 * the shared state that onResume and onSaveInstanceState read. Drawer badges follow incoming
 * notifications, and the related system notifications are cancelled when the recents or voicemail
 * screen is shown.
 */
package com.dortevik.mobile.ui.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.ICallManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.managers.interfaces.ISyncManager;
import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.R;
import com.dortevik.mobile.sip.utils.PreferencesProviderWrapper;
import com.dortevik.mobile.ui.BaseActivity;
import com.dortevik.mobile.ui.FloatingActionButtonHolder;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.TabsHandler;
import com.dortevik.mobile.ui.ToolbarHolder;
import com.dortevik.mobile.ui.contacts.ContactDetailsActivity;
import com.dortevik.mobile.ui.contacts.ContactsFragment;
import com.dortevik.mobile.ui.fragments.AbstractFragmentFactory;
import com.dortevik.mobile.ui.fragments.HomeFragmentFactory;
import com.dortevik.mobile.utilities.HockeyAppHelper;
import com.dortevik.mobile.utilities.NotificationUtils;
import com.dortevik.mobile.utilities.SystemUtils;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, TabsHandler, FloatingActionButtonHolder, ToolbarHolder, ContactsFragment.OnContactClickListener {

    /*
     * Extra fields
     */
    private static final int INVALID_ID = -1;
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentDrawerItemId so that onCreate can
     * restore it.
     */
    private static final String CURRENT_DRAWER_ID = "currentDrawerPosition";
    /**
     * Intent action that makes initCurrentDrawerId pick the voicemail item and makes
     * createFragmentArgsById ask for the inbox folder.
     */
    public static final String VIEW_VOICEMAILS_ACTION = "com.dortevik.mobile.VIEW_VOICEMAILS";
    /**
     * Intent action that makes initCurrentDrawerId pick the recents item.
     */
    public static final String VIEW_CALL_LOGS_ACTION = "com.dortevik.mobile.VIEW_CALL_LOGS";

    /*
     * Fields
     */
    private boolean mIsDestroyed;
    /**
     * Menu item id of the drawer entry being shown. It stays INVALID_ID until initCurrentDrawerId
     * or a restore sets it, and it is not saved while it is still INVALID_ID.
     */
    private int mCurrentDrawerItemId = INVALID_ID;
    private TabLayout mTabLayout;
    private FloatingActionButton mFAB;
    private Toolbar mToolbar;
    private NavigationDrawerWrapper mDrawerWrapper;
    /**
     * Last action mode started through startActionMode, kept so that finishActionMode can end it
     * when the drawer slides open or the default list is chosen.
     */
    private ActionMode mActionMode;

    /*
     * Override
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new PreferencesProviderWrapper(this).setPreferenceBooleanValue("has_been_quit", false);

        HockeyAppHelper.registerCrashManager(this);
        setContentView(R.layout.activity_main);

        boolean isDevNode = SystemUtils.isDeveloperNode();

        ServiceManager serviceManager = ServiceManager.getInstance();
        ILoggerManager loggerManager = (ILoggerManager) serviceManager.getManager("logger");
        // The logger starts in developer-node mode when SystemUtils reports one; onBackPressed
        // stops it when the activity is left.
        loggerManager.startLogger(isDevNode);

        ISyncManager syncManager = (ISyncManager) serviceManager.getManager("sync");
        syncManager.start();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Runs after setContentView and setSupportActionBar because the wrapper looks up the
        // drawer layout and navigation view in this layout and installs this activity as the item
        // listener.
        mDrawerWrapper = new NavigationDrawerWrapper(this, mToolbar, this);

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mFAB = (FloatingActionButton) findViewById(R.id.fab);

        INotificationManager notificationManager = (INotificationManager) serviceManager.getManager("notification");
        // The observers are registered before the folder request is issued, so its result can
        // arrive through onNotificationReceived.
        notificationManager.registerObserver(INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.SYNC_COUNTERS_UPDATED, this);
        IVoicemailManager voicemailManager = (IVoicemailManager) serviceManager.getManager("voicemail");
        voicemailManager.getFoldersAsync();

        ICallManager callManager = (ICallManager) serviceManager.getManager("call");
        callManager.start();

        Intent intent = getIntent();
        // On recreation the saved id is reused and the ring-app dialog is not shown again; on a
        // fresh start the id comes from preferences and the intent.
        if (savedInstanceState != null) {
            // The saved id is restored only when it was written; a missing key reads as 0, which
            // maps to "emptyTag" in getFragmentTagById.
            mCurrentDrawerItemId = savedInstanceState.getInt(CURRENT_DRAWER_ID);
        } else {
            checkRingApp();
            initCurrentDrawerId(intent);
        }
        // The drawer check mark, the fragment arguments and the fragment shown are all derived
        // from the same id, so they stay in step.
        mDrawerWrapper.setSelectionById(mCurrentDrawerItemId);

        Bundle args = createFragmentArgsById(mCurrentDrawerItemId, intent);

        showFragmentById(mCurrentDrawerItemId, args);

        IPreferenceManager preferenceManager = (IPreferenceManager) serviceManager.getManager("preference");
        // One-shot flag: it is cleared before the call state is checked, so the config fetch is
        // skipped for good if a call is active or the app is in the background at this moment.
        boolean needToGetConfig = preferenceManager.getBoolean("key_new_app_dialog_need_to_check", false);
        if (needToGetConfig) {
            preferenceManager.putBoolean("key_new_app_dialog_need_to_check", false);
            boolean isActiveCall = callManager.isActiveOomaCall();
            if (!isActiveCall && !((OomaMobileApp) getApplication()).isAppInBackground()) {
                syncManager.getConfigAsync();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats the fresh-start path of onCreate, except that the drawer is closed first when
        // the intent sets the close_navigation_drawer extra.
        super.onNewIntent(intent);
        checkRingApp();
        closeNavigationDrawer(intent);
        initCurrentDrawerId(intent);
        mDrawerWrapper.setSelectionById(mCurrentDrawerItemId);
        Bundle args = createFragmentArgsById(mCurrentDrawerItemId, intent);
        showFragmentById(mCurrentDrawerItemId, args);
    }

    private void closeNavigationDrawer(Intent intent) {
        boolean isClose = intent.getBooleanExtra("close_navigation_drawer", false);
        if (isClose) {
            mDrawerWrapper.closeDrawer();
        }

    }

    /**
     * The check_ring_app flag is cleared whether or not SystemUtils returns a dialog, so the check
     * runs once per set flag; the analytics screen is tracked only when a dialog is actually
     * shown.
     */
    private void checkRingApp() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        IPreferenceManager preferenceManager = (IPreferenceManager) serviceManager.getManager("preference");
        boolean check = preferenceManager.getBoolean("check_ring_app", false);
        if (check) {
            MaterialDialogFragment dialog = SystemUtils.getRingAppDialog(this);
            if (dialog != null) {
                dialog.show(getSupportFragmentManager());
                ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
                loggerManager.trackAnalyticsScreen("Enable Multi-Ring");
            }
            preferenceManager.putBoolean("check_ring_app", false);
        }
    }

    /**
     * Checks in priority order: a non-empty dial_action preference selects the keypad, then the
     * voicemail action, then the call-logs action. Otherwise, only when no item is chosen yet or
     * the action is the dialer action, it selects favorites if that list is non-empty and contacts
     * if not. Any other case keeps the current id, so an onNewIntent with an unrelated action
     * leaves, for example, voicemail selected.
     */
    private void initCurrentDrawerId(Intent intent) {
        ServiceManager serviceManager = ServiceManager.getInstance();
        IPreferenceManager preferenceManager = (IPreferenceManager) serviceManager.getManager("preference");
        String intentAction = intent.getAction();
        if (!TextUtils.isEmpty(preferenceManager.getString("dial_action", ""))) {
            mCurrentDrawerItemId = R.id.keypad;
        } else if (HomeActivity.VIEW_VOICEMAILS_ACTION.equals(intentAction)) {
            mCurrentDrawerItemId = R.id.voicemail;
        } else if (HomeActivity.VIEW_CALL_LOGS_ACTION.equals(intentAction)) {
            mCurrentDrawerItemId = R.id.recents;
        } else if (mCurrentDrawerItemId == INVALID_ID || "com.dortevik.mobile.sip.phone.action.DIALER".equals(intentAction)) {
            // Ends any open action mode before switching to the default list.
            finishActionMode();
            IContactsManager manager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
            final ArrayList<ContactModel> favourites = manager.getFavoritesList();
            if (favourites.size() > 0) {
                mCurrentDrawerItemId = R.id.favorites;
            } else {
                mCurrentDrawerItemId = R.id.contacts;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so isDestroyed reports true from the start of teardown.
        mIsDestroyed = true;
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.SYNC_COUNTERS_UPDATED, this);
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On recents or voicemail, resuming cancels that screen's notification. On any other
        // screen, the missed-call badge is re-read from the call logs manager.
        if (mCurrentDrawerItemId == R.id.recents) {
            clearMissedCallsCounter();
        } else if (mCurrentDrawerItemId == R.id.voicemail) {
            clearUnreadVoicemailsCounter();
        } else {
            ICallLogsManager callLogsManager = (ICallLogsManager) ServiceManager.getInstance().getManager("calllogs");
            mDrawerWrapper.setMissedCallsCount(callLogsManager.getMissedCallsCount());
        }

    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle bundle) {
        boolean result = false;
        // The voicemail count is the INBOX folder's new-message count; with no folder named INBOX
        // the count stays 0, which hides the badge. Both handled types return false, and only
        // other types reach the base class.
        if (notificationType == INotificationManager.NotificationType.VOICEMAIL_GET_FOLDERS) {
            int vmCount = 0;
            final ArrayList<FolderModel> foldersList = bundle.getParcelableArrayList("data");
            for (FolderModel folder : foldersList) {
                if (folder.getName().equals("INBOX")) {
                    vmCount = folder.getNewMessages();
                    break;
                }
            }
            mDrawerWrapper.setVoicemailsCount(vmCount);
        } else if (notificationType == INotificationManager.NotificationType.SYNC_COUNTERS_UPDATED) {
            // A missing key reads as -1, which setCounter treats like zero and hides the badge.
            int unreadVmCount = bundle.getInt("cur_vm_count", -1);
            int missedCallsCount = bundle.getInt("calls_count", -1);
            mDrawerWrapper.setVoicemailsCount(unreadVmCount);
            mDrawerWrapper.setMissedCallsCount(missedCallsCount);
        } else {
            result = super.onNotificationReceived(notificationType, bundle);
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerWrapper.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerWrapper.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerWrapper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // INVALID_ID is never written, so a later restore falls back to the default noted in
        // onCreate.
        if (mCurrentDrawerItemId != INVALID_ID) {
            outState.putInt(CURRENT_DRAWER_ID, mCurrentDrawerItemId);
        }
        super.onSaveInstanceState(outState);
    }

    /*
     * Fragment's manipulations
     */

    private Bundle createFragmentArgsById(int menuItemId, Intent intent) {
        final Bundle bundle;
        String tag = NavigationDrawerWrapper.getFragmentTagById(menuItemId);
        if (HomeFragmentFactory.CONTACTS_TAG.equals(tag)) {
            bundle = new Bundle();
            bundle.putSerializable("contact_bundle_args", ContactsFragment.CONTACT_MODE.HOME);
        } else if (HomeFragmentFactory.VOICEMAIL_TAG.equals(tag) && intent != null && VIEW_VOICEMAILS_ACTION.equals(intent.getAction())) {
            bundle = new Bundle();
            bundle.putBoolean("viewInboxFolder", true);
        } else {
            bundle = null;
        }
        return bundle;
    }

    private void showFragmentById(int menuItemId, Bundle bundle) {
        String tag = NavigationDrawerWrapper.getFragmentTagById(menuItemId);
        showFragment(tag, bundle, R.id.container, false);

        // The FAB is hidden for every screen except favorites, keypad and contacts; this method
        // never calls show, so those three keep whatever FAB state they had.
        if (!HomeFragmentFactory.FAVORITES_TAG.equals(tag)
                && !HomeFragmentFactory.KEYPAD_TAG.equals(tag)
                && !HomeFragmentFactory.CONTACTS_TAG.equals(tag)) {
            mFAB.hide();
        }

        // The tab strip is visible only for recents; setViewPager binds a pager to it.
        mTabLayout.setVisibility(HomeFragmentFactory.RECENTS_TAG.equals(tag) ? View.VISIBLE : View.GONE);

        // Showing recents also resets the missed-call count, and showing voicemail cancels the
        // voicemail notification.
        if (HomeFragmentFactory.RECENTS_TAG.equals(tag)) {
            clearMissedCallsCounter();
        } else if (HomeFragmentFactory.VOICEMAIL_TAG.equals(tag)) {
            clearUnreadVoicemailsCounter();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only when the drawer is closed does it leave the
        // activity and stop the logger started in onCreate.
        if (mDrawerWrapper.isDrawerOpen()) {
            mDrawerWrapper.closeDrawer();
        } else {
            super.onBackPressed();
            ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
            loggerManager.stopLogger();
        }
    }

    /*
     * TabsHandler interface
     */

    @Override
    public void setViewPager(ViewPager pager) {
        mTabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as created without adding any items.
        return true;
    }

    /*
     * FloatingActionButtonHolder interface
     */

    @Override
    public FloatingActionButton getFloatingActionButton() {
        return mFAB;
    }

    /*
     * ToolbarHolder interface
     */

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /*
     * ContactsFragment.OnContactClickListener interface
     */

    @Override
    public void onContactClick(ContactModel model) {
        // Opens contact details, passing the clicked model in the contact_extra extra.
        Intent intent = new Intent(HomeActivity.this, ContactDetailsActivity.class);
        intent.putExtra("contact_extra", model);
        startActivity(intent);
    }

    @Override
    protected AbstractFragmentFactory getFragmentFactory() {
        // Supplies a new HomeFragmentFactory each time it is asked.
        return new HomeFragmentFactory();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The id is stored before the fragment is shown, so onResume and onSaveInstanceState see
        // the new screen. The null intent means no inbox argument is set.
        mDrawerWrapper.closeDrawer();
        mCurrentDrawerItemId = item.getItemId();
        Bundle args = createFragmentArgsById(mCurrentDrawerItemId, null);
        showFragmentById(mCurrentDrawerItemId, args);
        return true;
    }

    @Nullable
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Keeps the returned mode, which may be null, for finishActionMode.
        mActionMode = super.startActionMode(callback);
        return mActionMode;
    }

    /**
     * Does nothing when no mode is held; the reference is cleared after finishing, so a repeated
     * call is a no-op.
     */
    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Resets the stored missed-call count and cancels the missed-calls notification.
     */
    private void clearMissedCallsCounter() {
        ICallLogsManager callLogsManager = (ICallLogsManager) ServiceManager.getInstance().getManager("calllogs");
        callLogsManager.resetMissedCallsCount();
        NotificationUtils.cancelMissedCallsNotification(getApplicationContext());
    }

    /**
     * Cancels the unread-voicemail notification without changing any stored count.
     */
    private void clearUnreadVoicemailsCounter() {
        NotificationUtils.cancelUnreadVoicemailsNotification(getApplicationContext());
    }
}
