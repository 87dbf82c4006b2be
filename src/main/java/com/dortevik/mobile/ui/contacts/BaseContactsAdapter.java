/*
 * A list adapter for contacts that also tracks a set of selected contacts. A selected row gets a
 * highlight background and a check icon in place of the photo. An unselected row loads the contact
 * photo through Picasso from the contacts lookup URI, cropped to a circle with a placeholder icon.
 * The selection lives apart from the list, so it survives setData. Subclasses can change the row
 * layout through layoutToInflate and preprocess the list through init.
 */
package com.dortevik.mobile.ui.contacts;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;

public class BaseContactsAdapter extends BaseAdapter {
    private final Context mContext;
    private List<ContactModel> mContacts;
    private final CircleTransform mCircleTransform;
    /**
     * Selection is kept as model objects rather than positions. isItemSelected matches them by
     * lookup key, while contactIsChecked and currentContactsAreSelected rely on the set's own
     * equality.
     */
    private HashSet<ContactModel> mSelectedContacts = new HashSet<>();

    public BaseContactsAdapter(Context context, List<ContactModel> contacts) {
        mContext = context;
        mCircleTransform = new CircleTransform();
        init(contacts);
    }

    /**
     * Both the constructor and setData route through this hook, so a subclass override sees every
     * list the adapter is given.
     */
    protected void init(List<ContactModel> contacts) {
        mContacts = contacts;
    }

    /**
     * Only the list is replaced; mSelectedContacts is left untouched, so earlier selections still
     * show when the same contacts reappear.
     */
    public void setData(List<ContactModel> contacts) {
        init(contacts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the adapter can be attached before data arrives.
        return mContacts != null ? mContacts.size() : 0;
    }

    @Override
    public ContactModel getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mContacts.get(position).getContactId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The row view is inflated and its child views are looked up only when no recycled view is
        // passed in. Recycled rows reuse the ViewHolder stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layoutToInflate(), parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.contact_name);
            holder.sortKey =  (TextView) convertView.findViewById(R.id.contact_sort_key);
            holder.number = (TextView) convertView.findViewById(R.id.contact_number);
            holder.image = (ImageView) convertView.findViewById(R.id.contact_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactModel contact = getItem(position);
        holder.name.setText(contact.getName());

        if (isItemSelected(getItem(position))) {
            convertView.setBackgroundResource(R.color.selected_list_item);
            // A recycled row may still have a photo load pending for its previous contact.
            // Cancelling it stops that load from replacing the check icon when it finishes.
            Picasso.with(mContext).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.grid_check_circle);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
            // The row is rebuilt from scratch in both branches, background included, because the
            // view may be recycled from a row in the other state.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getLookupKey());
            Picasso.with(mContext)
                    .load(lookupUri)
                    .placeholder(R.drawable.ic_account_circle)
                    .transform(mCircleTransform)
                    .into(holder.image);
        }

        return convertView;
    }

    protected class ViewHolder {
        TextView name;
        TextView number;
        ImageView image;
        TextView sortKey;
    }

    /**
     * This scans the whole selection set and compares lookup keys, so a contact matches even when
     * it is a different object from the one selected.
     */
    private boolean isItemSelected(ContactModel contact) {
        for (ContactModel contactModel : mSelectedContacts) {
            if (contact.getLookupKey().equals(contactModel.getLookupKey())) {
                // The stored entry is swapped for the current list's object, so later set lookups
                // find this instance. Returning right away means the loop never continues over the
                // set it just changed.
                mSelectedContacts.remove(contactModel);
                mSelectedContacts.add(contact);
                return true;
            }
        }

        return false;
    }

    protected int layoutToInflate() {
        return R.layout.layout_base_contacts_item;
    }

    public void addSelectedContacts(int position) {
        mSelectedContacts.add(getItem(position));
    }
    public void removeSelectedContacts(int position) {
        mSelectedContacts.remove(getItem(position));
    }
    public void removeAllSelectedContacts() {
        mSelectedContacts.clear();
    }

    /**
     * This returns the adapter's own set, so changes made by the caller change which rows show as
     * selected.
     */
    public HashSet<ContactModel> getSelectedContacts() {
        return mSelectedContacts;
    }

    /**
     * This test depends on ContactModel's equality in the HashSet, unlike the lookup-key matching
     * that getView uses.
     */
    public boolean contactIsChecked(int position) {
        return mSelectedContacts.contains(getItem(position));
    }

    /**
     * The method returns true for an empty list, since no contact is missing from the set. For
     * example, with three contacts and two of them selected, the loop finds the third and returns
     * false.
     */
    public boolean currentContactsAreSelected() {
        int size = mContacts.size();
        for (int i = 0; i < size; i++) {
            if (!mSelectedContacts.contains(mContacts.get(i))) {
                return false;
            }
        }

        return true;
    }
}
