/*
 * Shows a searchable contacts list whose behaviour depends on the CONTACT_MODE passed in its
 * arguments. The mode sets the title, and in HOME mode it also sets up the host's floating
 * add-contact button and records an analytics screen. Contacts are requested asynchronously from
 * the contacts manager. The lists arrive through notification observers, registered in
 * onCreateView and removed in onDestroyView, and onNotificationReceived hands each list to the
 * adapter. Search text updates mCurFilter and requests a filtered list. The host activity must
 * implement OnContactClickListener, and in HOME mode it must also implement
 * FloatingActionButtonHolder.
 */
package com.dortevik.mobile.ui.contacts;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseFragment;
import com.dortevik.mobile.ui.FloatingActionButtonHolder;
import com.dortevik.mobile.ui.KeyboardStateLayout;
import com.dortevik.mobile.utilities.OomaLog;
import com.dortevik.mobile.utilities.SystemUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        INotificationManager.NotificationObserver, KeyboardStateLayout.OnKeyboardStateListener {

    /**
     * CONTACT_EXTRA carries the selected ContactModel in the activities' intents.
     * CONTACT_BUNDLE_ARGS carries the CONTACT_MODE read in onCreate.
     */
    public final static String CONTACT_EXTRA = "contact_extra";
    public final static String CONTACT_CALLLOGS = "contact_call_logs";
    public final static String CONTACT_BUNDLE_ARGS = "contact_bundle_args";

    /**
     * This is the instance-state key under which a non-null search filter is saved and restored.
     */
    private static final String SEARCH_QUERY = "search_query";

    /**
     * SelectContactsActivity opens the fragment in FAVOURITES mode and UploadContactsActivity
     * opens it in PROFILE mode. Only HOME adds the analytics call and the floating button.
     */
    public enum CONTACT_MODE {
        HOME,
        FAVOURITES,
        PROFILE
    }

    public interface OnContactClickListener {
        void onContactClick(ContactModel contactModel);
    }

    protected ContactsAdapter mAdapter;

    /**
     * Starts empty and is replaced by each list accepted in onNotificationReceived, which may be
     * null.
     */
    protected ArrayList<ContactModel> mContacts;

    protected OnContactClickListener mOnContactClickListener;

    protected ListView mContactsList;

    /**
     * Null whenever the search box is empty, because onQueryTextChange turns empty text into null.
     * A null or empty value means the unfiltered list may be shown.
     */
    private String mCurFilter;
    /**
     * Set only from the arguments. onStart switches on it, so the fragment must be created with a
     * CONTACT_BUNDLE_ARGS entry.
     */
    private CONTACT_MODE mCurrScreen;
    private TextView mEmptyView;
    protected SearchView mSearchView;

    protected KeyboardStateLayout mRootView;

    /**
     * Asks ContactUtils to start adding a new contact, passing null as the contact. If that
     * returns false, a toast reports that no contacts app is available.
     */
    private final View.OnClickListener mFABClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ContactUtils.addToContacts(getActivity(), null)) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.error_no_contacts_app, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCurrScreen = (CONTACT_MODE) bundle.getSerializable(CONTACT_BUNDLE_ARGS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String title = "";
        // Each mode picks a different title string. The floating button is configured only for
        // HOME.
        switch (mCurrScreen) {
            case FAVOURITES:
                title = getString(R.string.favorites_add_contact);
                break;
            case HOME:
                ((ILoggerManager) ServiceManager.getInstance().getManager("logger"))
                        .trackAnalyticsScreen("Call Contacts");
                title = getString(R.string.contacts);
                initFAB();
                break;
            case PROFILE:
                title = getString(R.string.upload_contacts);
                break;
        }
        setTitle(title);
        // While the fragment is started, the window resizes for the keyboard so that the list
        // stays reachable. onStop switches back to ADJUST_PAN.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onKeyboardStateChanged(boolean isShown) {
        // Hides the floating button while the keyboard is up. If the activity is gone or does not
        // hold a button, this does nothing.
        Activity activity = getActivity();
        if (activity != null && activity instanceof FloatingActionButtonHolder) {
            FloatingActionButtonHolder holder = (FloatingActionButtonHolder) activity;
            FloatingActionButton fab = holder.getFloatingActionButton();
            fab.setVisibility(isShown ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Uses the search view's window token to dismiss a keyboard left open by the search box.
        SystemUtils.hideKeyboard(mSearchView.getWindowToken(), getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Restores a filter saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            mCurFilter = savedInstanceState.getString(SEARCH_QUERY);
        }

        // The full list is fetched only when there is no filter. With a saved filter,
        // attachSearchViewToMenu replays the query into the SearchView, and the resulting text
        // change requests the filtered list instead.
        if (TextUtils.isEmpty(mCurFilter)) {
            IContactsManager mgr = (IContactsManager) ServiceManager.getInstance().
                    getManager("contacts");
            mgr.getContactsAsync();
        }
        // This cast throws if the host activity does not implement OnContactClickListener.
        mOnContactClickListener = (OnContactClickListener) activity;
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null filter is not written, so after recreation mCurFilter stays null and the full
        // list is loaded.
        if (mCurFilter != null) {
            outState.putString(SEARCH_QUERY, mCurFilter);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root layout reports keyboard visibility to onKeyboardStateChanged.
        mRootView = (KeyboardStateLayout) inflater.inflate(R.layout.fragment_contact,
                container, false);
        mRootView.setOnKeyboardStateListener(this);
        setHasOptionsMenu(true);

        // The adapter starts with an empty list and is filled only when a contacts notification
        // arrives.
        mContacts = new ArrayList<>();
        mAdapter = new ContactsAdapter(getActivity(), mContacts);

        mContactsList = (ListView) mRootView.findViewById(R.id.contacts_list_view);
        mEmptyView = (TextView) mRootView.findViewById(android.R.id.empty);
        setupContactsListView();
        // The SearchView is built in code and placed in the options menu later, in
        // attachSearchViewToMenu.
        mSearchView = new SearchView(getActivity());
        setupSearchView(mSearchView);
        // Registering here is paired with unregistering in onDestroyView, so each created view has
        // exactly one set of observers.
        registerObservers();

        return mRootView;
    }

    private void registerObservers() {
        INotificationManager notificationMgr = (INotificationManager) ServiceManager.getInstance().
                getManager("notification");

        notificationMgr.registerObserver(INotificationManager.NotificationType.CONTACT_GET_LIST, this);
        notificationMgr.registerObserver(INotificationManager.NotificationType.CONTACT_GET_LIST_FILTERED, this);
        notificationMgr.registerObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
    }
    
    private void unregisterObservers() {
        INotificationManager notificationMgr = (INotificationManager) ServiceManager.getInstance().
                getManager("notification");

        notificationMgr.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_LIST, this);
        notificationMgr.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_LIST_FILTERED, this);
        notificationMgr.unregisterObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterObservers();
    }
    
    @Override
    public boolean onNotificationReceived(int id, Bundle data) {
        // A filtered result is always applied. An unfiltered result is applied only while no
        // filter is active. So if the user has typed "an" and a full list arrives late, that list
        // is ignored and the filtered list stays on screen.
        if ((id == INotificationManager.NotificationType.CONTACT_GET_LIST && TextUtils.isEmpty(mCurFilter)) ||
                (id == INotificationManager.NotificationType.CONTACT_GET_LIST_FILTERED)) {
            mContacts = data.getParcelableArrayList("data");
            // The empty view is shown for both a null list and an empty list, and the adapter
            // receives the list as it arrived.
            mEmptyView.setVisibility(mContacts == null || mContacts.isEmpty() ? View.VISIBLE : View.GONE);
            mAdapter.setData(mContacts);
        } else if (id == INotificationManager.NotificationType.CONTACT_UPDATED) {
            // When a contact changes, the current query is run again, possibly with a null filter,
            // so the list reflects the change.
            searchContactsByFilter(mCurFilter);
        }
        return false;
    }

    /**
     * Both the activity and the window are checked because onStart and onStop can run when either
     * is unavailable.
     */
    private void setSoftInputMode(int mode) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(mode);
            }
        }
    }

    private void initFAB() {
        // These casts assume the host implements FloatingActionButtonHolder and that the button
        // sits in a CoordinatorLayout.
        FloatingActionButtonHolder activity = (FloatingActionButtonHolder) getActivity();
        FloatingActionButton fab = activity.getFloatingActionButton();
        fab.setImageResource(R.drawable.ic_person_add_white_24dp);
        ColorStateList csl = ColorStateList.valueOf(ContextCompat.getColor(getActivity(),R.color.fab_color));
        fab.setBackgroundTintList(csl);
        fab.setOnClickListener(mFABClickListener);
        int fabMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        // Pins the button to the bottom end corner, with the fab_margin dimension on all four
        // sides.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(fabMargin, fabMargin, fabMargin, fabMargin);
        fab.setLayoutParams(params);
        fab.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(menuToInflate(), menu);
        attachSearchViewToMenu(menu, mSearchView);
    }

    /**
     * Uses the menu's search_view item if the menu has one, and otherwise adds an item titled with
     * the platform's search label. In both cases the view is always shown as the item's action
     * view.
     */
    protected void attachSearchViewToMenu(Menu menu, SearchView searchView) {
        if (mSearchView != null) {
            MenuItem item = menu.findItem(R.id.search_view);
            if (item == null) {
                item = menu.add(getString(android.R.string.search_go));
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setActionView(searchView);
            // Expands the search view and re-submits a restored filter, so that the filtered list
            // is requested again after recreation.
            if (!TextUtils.isEmpty(mCurFilter)) {
                mSearchView.setIconified(false);
                mSearchView.setQuery(mCurFilter, true);
            }
        }
    }

    /**
     * Subclasses can return a different menu resource. The search view is then attached to
     * whatever that menu provides.
     */
    protected int menuToInflate() {
        return R.menu.menu_contact;
    }

    protected void setupSearchView(SearchView searchView) {
        // Fills in the current filter without submitting it. The listener is attached only at the
        // end, so this does not start a search.
        searchView.setQuery(mCurFilter, false);
        searchView.setQueryHint(getString(R.string.search_hint));
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey_text));
        searchAutoComplete.setTextColor(Color.WHITE);
        // Sets the cursor drawable by writing TextView's private mCursorDrawableRes field through
        // reflection. If the field is missing or cannot be accessed, the error is logged and the
        // default cursor remains.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete, R.drawable.shape_search_cursor);
        } catch (Exception e) {
            OomaLog.e("Can't set custom cursor color for SearchView");
        }
        searchView.setOnQueryTextListener(this);
    }

    /**
     * Sets the expanded or collapsed state and submits mCurFilter again, which re-runs the search
     * through onQueryTextChange.
     */
    protected void setCurPropertiesToSeacrhView(boolean iconified) {
        mSearchView.setIconified(iconified);
        mSearchView.setQuery(mCurFilter, true);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null, so the isEmpty checks and the null check in onSaveInstanceState
        // treat a cleared box the same way.
        mCurFilter = TextUtils.isEmpty(newText) ? null : newText;
        searchContactsByFilter(mCurFilter);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is consumed with no action, because filtering already runs on every text
        // change.
        return true;
    }

    /**
     * The request returns before any results. The list on screen changes only when
     * onNotificationReceived accepts the result.
     */
    protected void searchContactsByFilter(String filter) {
        IContactsManager mgr = (IContactsManager) ServiceManager.getInstance()
                .getManager("contacts");
        mgr.getContactsAsync(filter, false, true);
    }

    private void setupContactsListView() {
        mContactsList.setAdapter(mAdapter);
        mContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's ContactModel is handed to the host activity, which decides what
                // to do with it.
                mOnContactClickListener.onContactClick(mAdapter.getItem(position));
            }
        });
        mContactsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a non-empty list hides the keyboard. Returning false lets the list
                // still scroll and handle item clicks.
                ListView listView = (ListView) v;
                if (listView.getCount() > 0) {
                    SystemUtils.hideKeyboard(v.getWindowToken(), v.getContext());
                }
                return false;
            }
        });
    }
}
