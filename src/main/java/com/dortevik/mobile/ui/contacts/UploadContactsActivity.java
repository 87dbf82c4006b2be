/*
 * Hosts the contacts fragment in PROFILE mode, under the upload-contacts tag, behind a toolbar
 * with an up arrow. Unlike the selection screen, a tapped contact opens ContactDetailsActivity and
 * this screen stays open underneath. An analytics screen is recorded each time the activity
 * starts.
 */
package com.dortevik.mobile.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseActivity;
import com.dortevik.mobile.ui.fragments.AbstractFragmentFactory;
import com.dortevik.mobile.ui.fragments.ContactsFragmentFactory;

public class UploadContactsActivity extends BaseActivity implements ContactsFragment.OnContactClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_contacts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.upload_contact_toolbar);
        setSupportActionBar(toolbar);
        /* Show the up button in the action bar */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // PROFILE mode gives the fragment its upload-contacts title and leaves out the floating
        // button.
        Bundle bundle = new Bundle();
        bundle.putSerializable(ContactsFragment.CONTACT_BUNDLE_ARGS, ContactsFragment.CONTACT_MODE.PROFILE);
        showFragment(ContactsFragmentFactory.UPLOAD_CONTACTS_TAG, bundle, R.id.container);
    }

    @Override
    protected AbstractFragmentFactory getFragmentFactory() {
        return new ContactsFragmentFactory();
    }

    @Override
    protected  void onStart() {
        // Because this runs in onStart, the screen is tracked again whenever the activity returns
        // to the foreground.
        super.onStart();
        ((ILoggerManager) ServiceManager.getInstance().getManager("logger"))
                .trackAnalyticsScreen("Preferences Upload Contacts");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactClick(ContactModel contactModel) {
        // Passes the tapped contact under CONTACT_EXTRA to the details screen without finishing
        // this activity.
        Intent intent = new Intent(this, ContactDetailsActivity.class);
        intent.putExtra(ContactsFragment.CONTACT_EXTRA, contactModel);
        startActivity(intent);
    }
}
