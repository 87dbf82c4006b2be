/*
 * Backs a list dialog with a contact's numbers, keeping only entries of type 0 or 1, and shows
 * each as a formatted number with an action label: the send-email text for type 1, or the call-to
 * text filled with the entry's label otherwise.
 */
package com.dortevik.mobile.ui.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;

import java.util.ArrayList;
import java.util.List;

class FavoriteDialogAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<NumberModel> mNumbers;

    public FavoriteDialogAdapter(Context context, List<NumberModel> numbers){
        mContext = context;
        // Filtering into a fresh list happens once here, so getCount, getItem and getView all
        // index the filtered entries and the caller's list is left unchanged.
        mNumbers = new ArrayList<>();
        for (NumberModel n : numbers) {
            // keep only number types 0 and 1 (1 is e-mail)
            if(n.getType() == 0 || n.getType() == 1){
                mNumbers.add(n);
            }
        }
    }

    @Override
    public int getCount() {
        return mNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return mNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused as is; a new row is inflated only when none is
        // supplied.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_fav_numbers_item, parent, false);
        }

        NumberModel number = mNumbers.get(position);

        TextView phoneNumber = (TextView) convertView.findViewById(R.id.fav_phone_number);
        TextView phoneType = (TextView) convertView.findViewById(R.id.fav_phone_type);

        phoneNumber.setText(ContactUtils.formatNumber(number.getNumber()));
        int type = number.getType();
        if (type == 1) {
            phoneType.setText(mContext.getString(R.string.send_email));
        } else {
            // The call_to resource acts as a format pattern, and its placeholder receives the
            // entry's label.
            phoneType.setText(String.format(mContext.getString(R.string.call_to), number.getLabel()));
        }

        return convertView;
    }
}
