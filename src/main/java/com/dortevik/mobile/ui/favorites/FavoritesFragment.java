/*
 * Shows the user's favorite contacts in a three-column grid and lets the user call or e-mail one,
 * add one through a contact picker, or delete a selection with undo. Managers are looked up by
 * name from ServiceManager. The fragment fires async requests on the contacts manager and gets the
 * results back through onNotificationReceived, which is registered in onCreateView and
 * unregistered in onDestroyView. A tap on an item requests the full contact, and the reply opens a
 * dialog listing its numbers; a long press starts an action mode in which taps toggle selection
 * instead. A delete clones the selection into mDeletedContacts so the snackbar's undo can add
 * those contacts back.
 */
package com.dortevik.mobile.ui.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.utils.SystemUtils;
import com.dortevik.mobile.OomaMobileApp;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseFragment;
import com.dortevik.mobile.ui.FloatingActionButtonHolder;
import com.dortevik.mobile.ui.MaterialDialogFragment;
import com.dortevik.mobile.ui.contacts.SelectContactsActivity;
import com.dortevik.mobile.ui.home.HomeActivity;
import com.dortevik.mobile.utilities.CallHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FavoritesFragment extends BaseFragment implements FavoritesAdapter.OnItemClickListener,
        INotificationManager.NotificationObserver {
    /**
     * Tags every getContactAsync call so that onNotificationReceived ignores CONTACT_GET_BY_ID_KEY
     * replies meant for other requesters.
     */
    private static final String GET_CONTACT_REQUEST_ID = FavoritesFragment.class.getSimpleName();

    private static final int GRID_COLUMNS = 3;

    /**
     * Request code for the contact picker, checked again in onActivityResult.
     */
    private static final int PICK_CONTACT = 1;

    /**
     * Passed straight to Snackbar.make as the undo snackbar's duration.
     */
    private static final int SNACK_BAR_DURATION = 5000;

    private FavoritesAdapter mAdapter;
    /**
     * Created empty in onCreate so the adapter built in onCreateView starts with a non-null list;
     * updateFavorites later replaces the reference wholesale.
     */
    private ArrayList<ContactModel> mContacts;
    private FrameLayout mRootView;
    /**
     * Non-null only while the selection action mode is open: set in onCreateActionMode and cleared
     * in onDestroyActionMode. Whether it is null decides if a tap opens a contact or toggles its
     * selection.
     */
    private ActionMode mActionMode;
    /**
     * Snapshot of the last deletion. It outlives the action mode so the snackbar's undo can re-add
     * it, and each new delete overwrites it.
     */
    private Set<ContactModel> mDeletedContacts;
    private MaterialDialogFragment mNumbersDialog;
    private Snackbar mSnackBar;

    /**
     * Set just before the picker is launched. onStart then skips one favorites reload and clears
     * the flag. After a successful pick the list is refreshed by the add-favorite success
     * notification instead.
     */
    private boolean mIsPickContact;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContacts = new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped when coming back from the contact picker; any change from the pick arrives later
        // as a notification-driven reload.
        if (!mIsPickContact) {
            retrieveFavContactsFromContactManager();
        }
        mIsPickContact = false;

        ((ILoggerManager) ServiceManager.getInstance().getManager("logger")).trackAnalyticsScreen("Call Favorites");

        setTitle(getString(R.string.favorites));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the undo snackbar once the fragment stops. mDeletedContacts keeps its snapshot,
        // but nothing else offers an undo.
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The floating action button belongs to the host activity, so this fragment resets its
        // tint, icon, click listener and placement here. initFAB casts the activity to
        // FloatingActionButtonHolder, so a host that does not implement it throws a
        // ClassCastException.
        initFAB(getActivity());
    }

    private void initFAB(Context context) {
        FloatingActionButton floatingAB = ((FloatingActionButtonHolder) context).getFloatingActionButton();
        floatingAB.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fab_color)));
        floatingAB.setImageResource(R.drawable.ic_star_white_24dp);
        floatingAB.setOnClickListener(mFABClickListener);
        // Set layout params
        int margin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        // Cast assumes the button's parent is a CoordinatorLayout; any other parent gives layout
        // params of another type and this cast fails.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingAB.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(margin, margin, margin, margin);
        floatingAB.setLayoutParams(params);
        // Show
        floatingAB.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (FrameLayout) inflater.inflate(R.layout.fragment_favorites, container, false);

        // The adapter starts with the fragment's current list; later results reach it through
        // setData in updateFavorites.
        mAdapter = new FavoritesAdapter(getActivity(), mContacts, this);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), GRID_COLUMNS);
        RecyclerView grid = (RecyclerView) mRootView.findViewById(R.id.fav_grid);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(mAdapter);

        // Register for contact notifications
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
                .getManager("notification");
        // One registration per view lifetime. onDestroyView unregisters exactly these six types,
        // so the two lists must be kept in step or callbacks would reach a fragment without a
        // view.
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_ADD_FAVORITE_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_ERROR, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_GET_FAVORITES, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_DELETE_FAVORITE_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_GET_BY_ID_KEY, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
                .getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_ADD_FAVORITE_SUCCESS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_ERROR, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_FAVORITES, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_DELETE_FAVORITE_SUCCESS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_BY_ID_KEY, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the numbers dialog when the fragment pauses, so a choice cannot be made after the
        // user leaves.
        if (mNumbersDialog != null)
            mNumbersDialog.dismiss();
    }

    /**
     * Fire-and-forget request; the list comes back as a CONTACT_GET_FAVORITES notification and is
     * applied by updateFavorites.
     */
    private void retrieveFavContactsFromContactManager() {
        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance()
                .getManager("contacts");
        contactsManager.getFavoritesListAsync();
    }

    @Override
    public void onItemClick(ContactModel contact, int position) {
        // In action mode a tap only toggles selection. Otherwise the full contact is requested,
        // and the reply reaches getNumbers through CONTACT_GET_BY_ID_KEY.
        if (mActionMode != null) {
            selectContact(contact, position);
        } else {
            IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance()
                    .getManager("contacts");
            contactsManager.getContactAsync(GET_CONTACT_REQUEST_ID, contact.getContactId(), contact.getLookupKey());
        }
    }

    @Override
    public void onItemLongClick(ContactModel contact, int position) {
        // selectContact below depends on onCreateActionMode having already set mActionMode; if it
        // is still null, the long-pressed item is not selected.
        if (mActionMode == null) {
            getActivity().startActionMode(mActionModeCallback);
        }
        selectContact(contact, position);
    }

    private void selectContact(ContactModel contact, int position) {
        if (mActionMode != null) {
            // Toggles the item and redraws only its cell. The title shows the running count, so a
            // second selected item sets it to "2".
            mAdapter.setItemSelected(contact, !mAdapter.isItemSelected(contact));
            mAdapter.notifyItemChanged(position);
            mActionMode.setTitle(Integer.toString(mAdapter.getSelectedCount()));
        }
    }

    private void showUndoSnackBar() {
        // Nothing is shown when nothing was deleted, for example when delete is pressed with an
        // empty selection.
        if (mDeletedContacts != null && mDeletedContacts.size() > 0) {
            int deletedCount = mDeletedContacts.size();
            // The count picks the plural form and also fills the format argument, so three
            // deletions give the plural text containing 3.
            String deletedItems = getResources().getQuantityString(R.plurals.deleted_items,
                    deletedCount, deletedCount);
            mSnackBar = Snackbar.make(mRootView, deletedItems, SNACK_BAR_DURATION);
            mSnackBar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoRemovingContacts();
                }
            });
            mSnackBar.show();
        }
    }

    @Override
    public boolean onNotificationReceived(int notificationType, final Bundle bundle) {
        // Add and delete successes trigger a full reload rather than a local edit of mContacts.
        // Deletions and undo re-adds therefore show up once the contacts manager confirms them.
        if (notificationType == INotificationManager.NotificationType.CONTACT_ADD_FAVORITE_SUCCESS
                || notificationType == INotificationManager.NotificationType.CONTACT_DELETE_FAVORITE_SUCCESS) {
            retrieveFavContactsFromContactManager();
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_GET_FAVORITES) {
            updateFavorites(bundle);
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_GET_BY_ID_KEY) {
            // Replies to other callers' getContactAsync requests carry a different id and are
            // dropped here.
            final String requestId = bundle.getString("request_id");
            if (GET_CONTACT_REQUEST_ID.equals(requestId)) {
                getNumbers(bundle);
            }
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_UPDATED) {
            Activity activity = getActivity();
            if (activity != null) {
                // A contact update closes the selection mode only while the app is in the
                // background; the cast assumes the host is a HomeActivity.
                if (((OomaMobileApp) activity.getApplication()).isAppInBackground()) {
                    ((HomeActivity) activity).finishActionMode();
                }
            }
        }

        // Every notification type handled here returns false.
        return false;
    }

    private void updateFavorites(Bundle bundle) {
        // The adapter gets the new list reference; the old list is not merged or kept.
        mContacts = bundle.getParcelableArrayList("data");

        mAdapter.setData(mContacts);
    }

    private void getNumbers(Bundle bundle) {
        // With no contact in the reply, no dialog is shown.
        final ContactModel contact = bundle.getParcelable("data");
        if (contact != null) {
            final ArrayList<NumberModel> numbers = contact.getNumbers();

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                // Inflated against mRootView only for layout params; the dialog, not the root
                // view, hosts it.
                View numbersView = LayoutInflater.from(activity).inflate(R.layout.layout_numbers_list, mRootView, false);

                mNumbersDialog = MaterialDialogFragment.createDialog(getString(R.string.choose_number), null, null,
                        getString(R.string.cancel), numbersView, null);

                ListView list = (ListView) numbersView.findViewById(R.id.fav_number_list);
                list.setAdapter(new FavoriteDialogAdapter(activity, numbers));
                list.setClickable(true);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog is closed first, whatever type the chosen entry has; entries
                        // of other types do nothing further.
                        mNumbersDialog.dismiss();

                        // The position indexes numbers directly because the dialog adapter was
                        // built on that same list.
                        final NumberModel item = numbers.get(position);
                        final String number = item.getNumber();
                        // Type 1 is an e-mail address, type 0 a phone number
                        if (item.getType() == 1) {
                            final Intent mailClient = new Intent(Intent.ACTION_SENDTO);
                            mailClient.setData(Uri.parse("mailto:" + number));
                            Activity activity = getActivity();
                            // A toast is shown when no mail activity could be started.
                            if (!SystemUtils.startExternalActivity(activity, mailClient)) {
                                Toast.makeText(activity, R.string.no_email_apps_message, Toast.LENGTH_SHORT).show();
                            }
                        } else if (item.getType() == 0) {
                            CallHelper.makeCall((AppCompatActivity) getActivity(), item.getNumber());

                            final ILoggerManager loggerManager = (ILoggerManager) ServiceManager.getInstance().getManager("logger");
                            loggerManager.trackAnalyticsEvent(new Event.Builder()
                                    .withCategory("Outgoing Call Attempt")
                                    .withAction("Call Favorite Attempt")
                                    .create());
                        }
                    }
                });
                mNumbersDialog.show(activity.getSupportFragmentManager());
            }
        }
    }

    private void removeContact() {
        // Cloned so that removeSelection below, and later onDestroyActionMode, cannot empty the
        // undo snapshot. The cast assumes the adapter returns a HashSet.
        mDeletedContacts = (HashSet<ContactModel>) mAdapter.getSelectedItems().clone();
        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance()
                .getManager("contacts");
        int selectedCount = mDeletedContacts.size();
        if (selectedCount > 0) {
            for (ContactModel contact : mDeletedContacts) {
                contactsManager.deleteContactFromFavoritesAsync(contact);
            }
            // One async delete is sent per contact. The grid itself is refreshed by the
            // delete-success notifications, not here.
            mAdapter.removeSelection();
            // The title now shows 0; the caller finishes the mode right after.
            mActionMode.setTitle(Integer.toString(mAdapter.getSelectedCount()));
        }
    }

    /**
     * Re-adds each deleted contact asynchronously. Each success notification triggers another
     * favorites reload.
     */
    private void undoRemovingContacts() {
        if (mDeletedContacts != null && mDeletedContacts.size() > 0) {
            for (ContactModel contact : mDeletedContacts) {
                addFavoriteToContactManager(contact);
            }
        }
    }

    private final View.OnClickListener mFABClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent selectContact = new Intent(getActivity(), SelectContactsActivity.class);
            mIsPickContact = true;
            // Started from the fragment so the result comes back to this fragment's
            // onActivityResult under PICK_CONTACT.
            startActivityForResult(selectContact, PICK_CONTACT);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the contact stored under "contact_extra"; a result without it adds
                // nothing.
                ContactModel contact = data.getParcelableExtra("contact_extra");
                if (contact != null) {
                    addFavoriteToContactManager(contact);
                }
            } else {
                // A cancelled pick also clears the flag that onStart uses to skip the reload.
                mIsPickContact = false;
            }
        }
    }

    private void addFavoriteToContactManager(ContactModel contact) {
        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance()
                .getManager("contacts");
        contactsManager.addContactToFavoritesAsync(contact);
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored here so taps switch to selection mode and so removeContact can update the
            // title.
            mActionMode = mode;
            initDeleteBtn(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false: the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Order matters here. removeContact must snapshot the selection before
            // showUndoSnackBar reads it, and both must run before finish. finish triggers
            // onDestroyActionMode, which clears the selection and nulls mActionMode, and
            // removeContact uses both.
            if (item.getItemId() == R.id.action_delete) {
                removeContact();
                showUndoSnackBar();
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears every selection and redraws the whole grid. Nulling mActionMode makes taps
            // open contacts again.
            mAdapter.removeSelection();
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        private void initDeleteBtn(Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.menu_favorites, menu);
        }
    };
}
