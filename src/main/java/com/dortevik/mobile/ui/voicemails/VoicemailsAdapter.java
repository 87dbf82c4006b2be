/*
 * Binds voicemail entries to list rows that show the sender's formatted name, contact type, a
 * relative date and a round contact photo. Unread messages are drawn in bold. Rows checked in the
 * hosting ListView's multiple-choice state get a highlight background and a check icon in place of
 * the photo. The backing list is shared with the caller: clear and updateItems edit it directly,
 * and getCount and getItem read from it.
 */
package com.dortevik.mobile.ui.voicemails;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.CircleTransform;
import com.dortevik.mobile.utilities.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VoicemailsAdapter extends ArrayAdapter<VoicemailModel> {
    private final Context mContext;
    private final List<VoicemailModel> mVoicemails;
    /**
     * One circle-cropping transform shared by every photo load from this adapter.
     */
    private final CircleTransform mCircleTransform;

    public VoicemailsAdapter(Context context, List<VoicemailModel> data) {
        super(context, R.layout.layout_vm_list_item, data);
        mContext = context;
        mVoicemails = data;
        mCircleTransform = new CircleTransform();
    }

    /**
     * Overrides ArrayAdapter.clear so it empties the shared list without notifying, and a later
     * updateItems call triggers the refresh.
     */
    @Override
    public void clear() {
        mVoicemails.clear();
    }

    public void updateItems(List<VoicemailModel> voicemails) {
        mVoicemails.addAll(voicemails);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mVoicemails.size();
    }

    @Override
    public VoicemailModel getItem(int position) {
        return mVoicemails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay stable across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;

        // Only new rows are inflated and given a ViewHolder, while recycled rows keep theirs in
        // the tag, which avoids repeating findViewById.
        if (convertView == null) {
            ViewHolder viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                rowView = inflater.inflate(R.layout.layout_vm_list_item, parent, false);

                viewHolder.contactName = (TextView) rowView.findViewById(R.id.vm_caller_name);
                viewHolder.contactType = (TextView) rowView.findViewById(R.id.vm_contact_type);
                viewHolder.dateMsgArrived = (TextView) rowView.findViewById(R.id.vm_date);
                viewHolder.contactPhoto = (ImageView) rowView.findViewById(R.id.vm_contact_photo_img);
                rowView.setTag(viewHolder);
            }
        } else {
            rowView = convertView;
        }

        VoicemailModel voicemail = getItem(position);

        if (rowView != null) {
            final ViewHolder holder = (ViewHolder) rowView.getTag();

            // Both branches set the typeface and colour because a recycled row may still carry the
            // other state.
            if (voicemail.getIsNew()) {
                holder.contactName.setTypeface(null, Typeface.BOLD);
                holder.dateMsgArrived.setTypeface(null, Typeface.BOLD);
                holder.dateMsgArrived.setTextColor(Color.BLACK);
            } else {
                holder.contactName.setTypeface(null, Typeface.NORMAL);
                holder.dateMsgArrived.setTypeface(null, Typeface.NORMAL);
                holder.dateMsgArrived.setTextColor(ContextCompat.getColor(mContext, R.color.dark_grey_text));
            }

            holder.contactName.setText(ContactUtils.formatNumber(voicemail.getVisibleSenderName()));
            holder.contactType.setText(voicemail.getSenderContactType());
            holder.dateMsgArrived.setText(DateUtils.getInstance().formatToYesterdayOrOther(voicemail.getDate()));
            // parent must be the ListView, and the checked positions are read again for every row
            // that is bound.
            List<Integer> checkedList = getCheckedItemPositions(((ListView) parent));
            if (checkedList.contains(position)) {
                rowView.setBackgroundResource(R.color.selected_list_item);
                // Cancels any pending photo load into this ImageView, so a late Picasso result
                // cannot replace the check icon.
                Picasso.with(mContext.getApplicationContext()).cancelRequest(holder.contactPhoto);
                holder.contactPhoto.setImageResource(R.drawable.grid_check_circle);
            } else {
                rowView.setBackgroundResource(android.R.color.transparent);
                String lookupKey = voicemail.getSenderLookupKey();
                // Looks up the sender's photo through the contacts lookup URI built from the
                // lookup key, and shows the account-circle placeholder while it loads.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                Picasso.with(mContext.getApplicationContext())
                        .load(lookupUri)
                        .placeholder(R.drawable.ic_account_circle)
                        .transform(mCircleTransform)
                        .into(holder.contactPhoto);
            }
        }
        return rowView;
    }

    /**
     * Holds the row's child views and is stored as the row's tag.
     */
    private class ViewHolder {
        TextView contactType;
        TextView contactName;
        TextView dateMsgArrived;
        ImageView contactPhoto;
    }

    /**
     * Turns the ListView's sparse checked map into a list of the positions whose value is true,
     * skipping unchecked entries that remain in the map as false. For example, {2:true, 5:false,
     * 7:true} yields [2, 7]. When the ListView has no choice mode, the map is null and the result
     * is an empty list.
     */
    public static List<Integer> getCheckedItemPositions(ListView listview) {
        List<Integer> positions = new ArrayList<>();
        SparseBooleanArray sparseArray = listview.getCheckedItemPositions();
        if (sparseArray != null) {
            positions = new ArrayList<>();
            int size = sparseArray.size();
            for (int i = 0; i < size; i++) {
                if (sparseArray.valueAt(i)) {
                    positions.add(sparseArray.keyAt(i));
                }
            }
        }
        return positions;
    }
}
