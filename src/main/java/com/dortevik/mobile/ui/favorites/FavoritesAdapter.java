/*
 * Feeds a RecyclerView with favorite contacts, binding each row's name and either a circular
 * contact photo loaded by Picasso from the contact's lookup URI or a check mark when the contact
 * is selected. Selection lives in a set kept beside the data list; callers change it with
 * setItemSelected and read it with getSelectedItems or getSelectedCount, while taps and long taps
 * go to the listener given at construction. Replacing the list through setData redraws every row,
 * but selection changes do not trigger a redraw here.
 */
package com.dortevik.mobile.ui.favorites;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    private final Context mContext;
    private final OnItemClickListener mListener;
    /**
     * May be null; getItemCount then reports 0 rows.
     */
    private List<ContactModel> mFavContacts;
    private final HashSet<ContactModel> mSelectedContacts;
    private final CircleTransform mCircleTransform;

    public FavoritesAdapter(Context ctx, List<ContactModel> contacts, OnItemClickListener listener) {
        mContext = ctx;
        mFavContacts = contacts;
        mListener = listener;
        mSelectedContacts = new HashSet<>();
        mCircleTransform = new CircleTransform();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_favorites_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ContactModel contact = mFavContacts.get(position);
        holder.name.setText(contact.getName());

        // A pending photo load for this recycled view is cancelled first, otherwise it could
        // finish later and overwrite the check mark.
        if(isItemSelected(contact)){
            Picasso.with(mContext).cancelRequest(holder.icon);
            holder.icon.setImageResource(R.drawable.grid_check_circle);
        } else {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getLookupKey());
            Picasso.with(mContext)
                    .load(lookupUri)
                    .placeholder(R.drawable.ic_account_circle)
                    .transform(mCircleTransform)
                    .into(holder.icon);
        }
    }

    @Override
    public int getItemCount() {
        return (mFavContacts != null ? mFavContacts.size() : 0);
    }

    /**
     * The list is held by reference rather than copied.
     */
    public void setData(List<ContactModel> contacts){
        mFavContacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Add and remove go by ContactModel's own equality, while isItemSelected matches on contact id
     * alone.
     */
    public void setItemSelected(ContactModel contact, boolean isSelected){
        if(isSelected){
            mSelectedContacts.add(contact);
        } else {
            mSelectedContacts.remove(contact);
        }
    }

    /**
     * Scans the set for a contact with the same id; on a match it swaps the stored object for the
     * argument, so the set keeps the latest instance. The break right after changing the set is
     * required, since continuing the for-each over a modified HashSet would throw
     * ConcurrentModificationException.
     */
    public boolean isItemSelected(ContactModel contact){
        boolean isSelected = false;
        for(ContactModel contactModel : mSelectedContacts){
            if(contact.getContactId() == contactModel.getContactId()){
                isSelected = true;
                //The call below to remove will remove the contactModel that was saved to the list
                // while the call to add will replace it with the parameter one.
                //This function is designed to act much like a HashMap.
                mSelectedContacts.remove(contactModel);
                mSelectedContacts.add(contact);
                break;
            }
        }
        return isSelected;
    }

    /**
     * No rows are redrawn here, so check marks stay until the caller refreshes the adapter.
     */
    public void removeSelection(){
        mSelectedContacts.clear();
    }

    /**
     * Returns the adapter's own set, so changes made through it alter the selection directly.
     */
    public HashSet<ContactModel> getSelectedItems(){
        return mSelectedContacts;
    }

    public int getSelectedCount(){
        return mSelectedContacts.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private final ImageView icon;
        private final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.contact_icon);
            name = (TextView) itemView.findViewById(R.id.contact_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it reflects any inserts or removals
                    // since the row was bound; it is unknown until the grid is laid out again
                    // after a data change, and such a tap is dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onItemClick(mFavContacts.get(position), position);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onItemLongClick(mFavContacts.get(position), position);
                    }
                    // Returning true consumes the long press so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    public interface OnItemClickListener {
        void  onItemClick(ContactModel contactModel, int position);
        void  onItemLongClick(ContactModel contactModel, int position);
    }
}
