/*
 * Lets the user pick one contact and returns it to the calling activity as a result. It hosts the
 * contacts fragment in FAVOURITES mode in the container. A row tap arrives in onContactClick,
 * which sets the result and closes this screen.
 */
package com.dortevik.mobile.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseActivity;
import com.dortevik.mobile.ui.fragments.AbstractFragmentFactory;
import com.dortevik.mobile.ui.fragments.ContactsFragmentFactory;

public class SelectContactsActivity extends BaseActivity implements ContactsFragment.OnContactClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_contact);
        /* Set toolbar instead of ActionBar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.contact_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The mode must be in the arguments, because the fragment reads it in onCreate and
        // switches on it in onStart.
        Bundle bundle = new Bundle();
        bundle.putSerializable(ContactsFragment.CONTACT_BUNDLE_ARGS, ContactsFragment.CONTACT_MODE.FAVOURITES);
        showFragment(ContactsFragmentFactory.CONTACTS_TAG, bundle, R.id.container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key, and the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactClick(ContactModel contactModel) {
        Intent returnIntent = new Intent();
        // A non-null contact is returned under CONTACT_EXTRA with RESULT_OK. A null contact gives
        // RESULT_CANCELED. In both cases the activity finishes.
        if (contactModel != null) {
            returnIntent.putExtra(ContactsFragment.CONTACT_EXTRA, contactModel);
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    @Override
    protected AbstractFragmentFactory getFragmentFactory() {
        return new ContactsFragmentFactory();
    }
}
