/*
 * Shows one contact: name, optional organization, a circular photo, and a header row for each
 * phone number or e-mail address. Tapping a row places a call or opens a mail app. The contact
 * arrives as an intent extra and is shown at once. It is then fetched again through the contacts
 * manager, and the result comes back as a notification and redraws the screen. Favorite state is
 * never read directly; it is inferred from the favorites list, which is requested each time the
 * menu is built, and from add and delete success notifications. A contact without a valid lookup
 * key gets an "add to contacts" action instead of the favorite and edit actions.
 */
package com.dortevik.mobile.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.android.asl.utils.SystemUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseActivity;
import com.dortevik.mobile.ui.CircleTransform;
import com.dortevik.mobile.ui.calllog.CallLogDetailAdapter;
import com.dortevik.mobile.utilities.CallHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ContactDetailsActivity extends BaseActivity implements INotificationManager.NotificationObserver {

    /**
     * This tag is sent with the fetch request, so a fetch result is applied only when its request
     * id matches. Replies to other requesters are ignored.
     */
    private static final String GET_CONTACT_REQUEST_ID = ContactDetailsActivity.class.getSimpleName();
    private static final String COLON = ":";

    private TextView mContactName;
    private TextView mOrganization;
    private ImageView mContactImage;
    private LinearLayout mHeaderView;
    private ListView mNumberList;

    protected ContactModel mContact;
    protected CallLogDetailAdapter mAdapter;

    private MenuItem mFavorite;
    /**
     * This is false until a favorites list or a success notification says otherwise. It decides
     * which icon is shown and whether the favorite action adds or deletes.
     */
    private boolean mIsFavorite = false;
    /**
     * This is true when the current contact has no usable lookup key. initMenuButtons reads it to
     * choose between "add to contacts" and the favorite and edit actions.
     */
    private boolean mIsNeedToAddContact = false;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_detail);
        mContext = this;

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        initViews();
        // Observers are registered before the first request is sent, so its reply cannot arrive
        // unobserved. onDestroy removes the same six registrations.
        registerObservers();

        mContact = getIntent().getParcelableExtra("contact_extra");
        // The data passed in is shown first so the screen is filled at once. requestContactInfo
        // then asks for fresh data, which replaces it when CONTACT_GET_BY_ID_KEY arrives.
        updateContactInfo();
        requestContactInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackAnalyticsScreen();
    }

    private void initViews() {
        mContactName = (TextView) findViewById(R.id.name);
        mOrganization = (TextView) findViewById(R.id.organization);
        mContactImage = (ImageView) findViewById(R.id.image);
        mNumberList = (ListView) findViewById(R.id.contact_number_list);
    }

    private void registerObservers() {
        INotificationManager notificationManager =
                (INotificationManager) ServiceManager.getInstance().getManager("notification");
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_GET_BY_ID_KEY, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_ADD_FAVORITE_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_DELETE_FAVORITE_SUCCESS, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_GET_FAVORITES, this);
        notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_ERROR, this);
    }

    private void unregisterObservers() {
        INotificationManager notificationManager =
                (INotificationManager)ServiceManager.getInstance().getManager("notification");
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_BY_ID_KEY, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_ADD_FAVORITE_SUCCESS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_DELETE_FAVORITE_SUCCESS, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_FAVORITES, this);
        notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_ERROR, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_details, menu);
        initMenuButtons(menu);

        IContactsManager contactsManager =
                (IContactsManager) ServiceManager.getInstance().getManager("contacts");
        // Each menu build requests the favorites list again. Because updateContactInfo calls
        // invalidateOptionsMenu, every contact refresh also refreshes the favorite star through
        // the CONTACT_GET_FAVORITES reply.
        contactsManager.getFavoritesListAsync();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // With no contact, any menu selection, including Up, closes the screen instead.
        if (null != mContact) {
            int id = menuItem.getItemId();
            switch (id) {
                case android.R.id.home:
                    onBackPressed();
                    break;
                case R.id.contact_details_add_to_contact:
                    ArrayList<NumberModel> contactPhones = mContact.getNumbers();
                    // Only the first number is offered to the contacts app. An absent or empty
                    // number list makes this action do nothing.
                    if (!(null == contactPhones) && !contactPhones.isEmpty()) {
                        if (!ContactUtils.addToContacts(this, contactPhones.get(0).getNumber())) {
                            Toast.makeText(getApplicationContext(), R.string.error_no_contacts_app, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.contact_details_fav:
                    // The icon flips before the request finishes, while mIsFavorite changes only
                    // on the success notification. For example, when mIsFavorite is false, the
                    // filled star appears, the add request is sent, and
                    // CONTACT_ADD_FAVORITE_SUCCESS later sets the flag to true.
                    mFavorite.setIcon((mIsFavorite) ? R.drawable.ic_star_border_white_24dp : R.drawable.ic_star_white_24dp);
                    IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
                    if (mIsFavorite) {
                        contactsManager.deleteContactFromFavoritesAsync(mContact);
                    } else {
                        contactsManager.addContactToFavoritesAsync(mContact);
                    }
                    break;
                case R.id.contact_details_edit:
                    if (!ContactUtils.editContact(this, mContact.getContactId(), mContact.getLookupKey())) {
                        Toast.makeText(getApplicationContext(), R.string.error_no_contacts_app, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else {
            finish();
        }

        // The superclass is still called after the item is handled here.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the displayed info is refreshed here; no new fetch request is made for the new
        // contact. Its favorite flag comes again from the favorites list the new menu asks for.
        mContact = intent.getParcelableExtra("contact_extra");
        mIsFavorite = false;
        updateContactInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is a second guard after onCreate and onNewIntent, so the screen never stays open
        // with no contact.
        if (mContact == null) {
            finish();
        }
    }

    /**
     * Redraws every part of the screen from mContact. It runs on create, on a new intent and when
     * a fetch result arrives, so each step must cope with being repeated.
     */
    protected void updateContactInfo() {
        if (null == mContact) {
            finish();
            return;
        }

        mContactName.setText(mContact.getName());
        String org = mContact.getOrganization();
        if (!TextUtils.isEmpty(org)) {
            mOrganization.setText(org);
            mOrganization.setVisibility(View.VISIBLE);
        } else {
            mOrganization.setVisibility(View.GONE);
        }

        // An invalid key is treated like a missing one. It is passed as null to the photo loader
        // and turns the screen into add-to-contacts mode.
        String lookupKey = ContactUtils.isValidLookUpKey(mContact.getLookupKey()) ? mContact.getLookupKey() : null;
        updatePhoto(lookupKey);

        ArrayList<NumberModel> contactPhones = mContact.getNumbers();
        // A contact with no numbers hides the whole list, header included, rather than showing an
        // empty one.
        if (null != contactPhones && !contactPhones.isEmpty()) {
            mNumberList.setVisibility(View.VISIBLE);
            initHeaderView(contactPhones);
        } else {
            mNumberList.setVisibility(View.GONE);
        }

        mIsNeedToAddContact = TextUtils.isEmpty(lookupKey);
        // Rebuilding the menu reapplies mIsNeedToAddContact and, through onCreateOptionsMenu, asks
        // for the favorites list again.
        invalidateOptionsMenu();
    }

    private void requestContactInfo() {
        if (null == mContact) {
            finish();
            return;
        }

        String lookupKey = mContact.getLookupKey();
        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");

        // With a lookup key, the contact is fetched by id and key, and the result is tagged with
        // GET_CONTACT_REQUEST_ID. Without one, it is looked up by its first number, so the contact
        // must then have at least one number.
        if (!TextUtils.isEmpty(lookupKey)) {
            contactsManager.getContactAsync(GET_CONTACT_REQUEST_ID, mContact.getContactId(), lookupKey);
        } else {
            contactsManager.getContactsByNumberAsync(mContact.getNumbers().get(0).getNumber(), true);
        }
    }

    private void updatePhoto(String lookupKey) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Picasso.with(mContext.getApplicationContext()).
                load(lookupUri)
                .placeholder(R.drawable.ic_account_circle)
                .transform(new CircleTransform())
                .into(mContactImage);
    }

    @Override
    public boolean onNotificationReceived(int notificationType, Bundle bundle) {
        boolean result = false;
        if (notificationType == INotificationManager.NotificationType.CONTACT_UPDATED) {
            result = super.onNotificationReceived(notificationType, bundle);
            // A change elsewhere triggers a new fetch rather than a direct redraw, and the menu is
            // rebuilt so the favorite state is fetched again.
            requestContactInfo();
            invalidateOptionsMenu();
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_GET_BY_ID_KEY) {
            String requestId = bundle.getString("request_id");
            if (GET_CONTACT_REQUEST_ID.equals(requestId)) {
                // The fetched contact fully replaces mContact, so its numbers, name and lookup key
                // drive the redraw that follows.
                mContact = bundle.getParcelable("data");
                updateContactInfo();
            }
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_GET_FAVORITES) {
            ArrayList<ContactModel> contactModelsList = bundle.getParcelableArrayList("data");
            updateFavoriteInfo(contactModelsList);
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_ADD_FAVORITE_SUCCESS) {
            // These two notifications only set the flag. The icon was already changed when the
            // action was tapped.
            mIsFavorite = true;
        } else if (notificationType == INotificationManager.NotificationType.CONTACT_DELETE_FAVORITE_SUCCESS) {
            mIsFavorite = false;
        } else {
            result = super.onNotificationReceived(notificationType, bundle);
        }

        return result;
    }

    protected void trackAnalyticsScreen() {
        ILoggerManager loggerManager = (ILoggerManager)ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsScreen("Call Contact Detail");
    }

    protected void trackAnalyticsOutgoingCallEvent() {
        ILoggerManager loggerManager = (ILoggerManager)ServiceManager.getInstance().getManager("logger");
        loggerManager.trackAnalyticsEvent(
                new Event.Builder().withCategory("Outgoing Call Attempt").withAction("Call Contact Attempt").create());
    }

    /**
     * Any previous header is detached first, so repeated redraws replace the number rows instead
     * of stacking another header above them.
     */
    protected ViewGroup createHeader(ArrayList<NumberModel> numbers) {
        if (mNumberList.getHeaderViewsCount() != 0) {
            if (null != mHeaderView) {
                mNumberList.removeHeaderView(mHeaderView);
            }
        }

            mHeaderView = new LinearLayout(this);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            mHeaderView.setLayoutParams(params);
            mHeaderView.setOrientation(LinearLayout.VERTICAL);
            createViewFromNumber(numbers);

        return mHeaderView;
    }

    private void initHeaderView(ArrayList<NumberModel> numbers) {
        ViewGroup header = createHeader(numbers);
        // The header is not selectable, so the ListView gives it no selection highlight; only the
        // click listeners on its rows react. Older Android versions require headers to be added
        // before setAdapter, which is the order used here.
        mNumberList.addHeaderView(header, null, false);
        mNumberList.setAdapter(mAdapter);
    }

    private void createViewFromNumber(final ArrayList<NumberModel> numbers) {
        final int size = numbers.size();

        // Each entry gets its own row view. A number that formats to "Restricted" is shown but
        // gets no click action.
        for(int i = 0; i < size; i++) {
            final NumberModel number;
            View v = getLayoutInflater().inflate(R.layout.layout_contact_phone_item, mHeaderView, false);
            TextView type = (TextView) v.findViewById(R.id.contact_phone_type);
            TextView phoneNumber = (TextView) v.findViewById(R.id.contact_phone_number);

            number = numbers.get(i);
            String phoneType = number.getLabel();
            if (TextUtils.isEmpty(phoneType)) {
                type.setVisibility(View.GONE);
            } else {
                // A label such as "Mobile" is shown as "Mobile:". A row with an empty label hides
                // the label view.
                phoneType = phoneType + COLON;
                type.setText(phoneType);
            }

            final int padding = getResources().getDimensionPixelSize(R.dimen.details_contact_margin);
            // Only the left and top padding are set, which spaces the rows apart from each other
            // and from the left edge.
            v.setPadding(padding, padding, 0, 0);

            String formattedNumber = ContactUtils.formatNumber(number.getNumber());
            phoneNumber.setText(formattedNumber);
            if (!"Restricted".equals(formattedNumber)) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // type 0 is a phone number, type 1 is an e-mail address
                        switch (number.getType()){
                            case 0:
                                // The raw number is dialed, not the formatted text shown in the
                                // row.
                                CallHelper.makeCall(ContactDetailsActivity.this, number.getNumber());
                                trackAnalyticsOutgoingCallEvent();
                                break;
                            case 1:
                                Intent mailClient = new Intent(Intent.ACTION_SENDTO);
                                mailClient.setData(Uri.parse("mailto:" + number.getNumber()));
                                // If no installed app can handle the mailto intent, a short toast
                                // is shown instead.
                                if (!SystemUtils.startExternalActivity(ContactDetailsActivity.this, mailClient)) {
                                    Toast.makeText(ContactDetailsActivity.this, R.string.no_email_apps_message, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
            }

            mHeaderView.addView(v);
        }
    }

    private void updateFavoriteInfo(ArrayList<ContactModel> contactModelsList) {
        // A missing list or contact leaves both the flag and the icon as they are.
        if (null == contactModelsList || null == mContact) {
            return;
        }

        // Matches favorites by lookup key and only ever sets mIsFavorite to true; clearing it
        // happens only through the delete-success notification and a new contact in onNewIntent.
        for (ContactModel existContact : contactModelsList) {
            if (existContact.getLookupKey().equals(mContact.getLookupKey())) {
                mIsFavorite = true;
                break;
            }
        }

        if (mFavorite != null) {
            // The icon may not exist yet if this reply comes before the menu is built. The star is
            // then set the next time the menu is created and another list arrives.
            mFavorite.setIcon((mIsFavorite) ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);
        }
    }

    private void initMenuButtons(Menu menu) {
        mFavorite = menu.findItem(R.id.contact_details_fav);
        // Favorite and edit show only for a contact with a valid lookup key, and "add to contacts"
        // shows only for one without.
        mFavorite.setVisible(!mIsNeedToAddContact);

        MenuItem edit = menu.findItem(R.id.contact_details_edit);
        edit.setVisible(!mIsNeedToAddContact);

        MenuItem addPerson = menu.findItem(R.id.contact_details_add_to_contact);
        addPerson.setVisible(mIsNeedToAddContact);

        if (null != mContact) {
            ArrayList<NumberModel> phoneNumbers = mContact.getNumbers();
            if (null != phoneNumbers && !phoneNumbers.isEmpty()) {
                NumberModel numberModel = phoneNumbers.get(0);

                // A name equal to the lookup key, or a first number of "Restricted", hides both
                // the favorite and "add to contacts" actions. Edit keeps the visibility set above.
                if (mContact.getName().equals(mContact.getLookupKey()) ||
                        "Restricted".equals(numberModel.getNumber())) {
                    mFavorite.setVisible(false);
                    addPerson.setVisible(false);
                }
            }
        }
    }
}
