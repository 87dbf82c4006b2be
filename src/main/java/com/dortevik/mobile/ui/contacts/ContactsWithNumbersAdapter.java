/*
 * Variant of the base contacts adapter that uses its own row layout and, for each contact, shows
 * the first phone number formatted by ContactUtils. It adds no sections.
 */
package com.dortevik.mobile.ui.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsWithNumbersAdapter extends BaseContactsAdapter {

    public ContactsWithNumbersAdapter(Context context, List<ContactModel> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ContactModel contact = getItem(position);

        ArrayList<NumberModel> numbers = contact.getNumbers();
        // Only the first number is shown. For a contact with no numbers, setText is skipped and
        // the field keeps whatever text the bound view already held.
        if (!numbers.isEmpty()) {
            viewHolder.number.setText(ContactUtils.formatNumber(numbers.get(0).getNumber()));
        }
        return view;
    }

    @Override
    protected int layoutToInflate() {
        return R.layout.layout_contacts_with_numbers_item;
    }
}
