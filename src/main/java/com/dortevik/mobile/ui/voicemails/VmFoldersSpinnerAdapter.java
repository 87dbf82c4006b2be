/*
 * Adapts a list of voicemail folders for a toolbar spinner. The closed spinner reads "<voicemail
 * label> / <folder>", and each dropdown row shows a folder name with its count of new messages.
 * The list given to the constructor is kept by reference, so clear and updateItems change the
 * caller's list. Calling clear and then updateItems replaces the contents and refreshes once.
 */
package com.dortevik.mobile.ui.voicemails;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.mobile.R;

import java.util.ArrayList;
import java.util.List;

class VmFoldersSpinnerAdapter extends BaseAdapter {

    /**
     * Tags that tell the two row layouts apart, so a recycled row from the other layout is
     * inflated again instead of being reused.
     */
    private static final String DROPDOWN = "dropdown";
    private static final String NON_DROPDOWN = "non_dropdown";

    private List<FolderModel> mFolders = new ArrayList<>();
    private final String mTitle;
    private final LayoutInflater mLayoutInflater;

    public VmFoldersSpinnerAdapter(Activity activity, List<FolderModel> folders) {
        mLayoutInflater = activity.getLayoutInflater();
        mTitle = activity.getString(R.string.voicemail);
        mFolders = folders;
    }

    /**
     * Sends no change notification; updateItems, which is usually called next, does that.
     */
    public void clear(){
        mFolders.clear();
    }

    public void updateItems(List<FolderModel> folders) {
        mFolders.addAll(folders);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFolders.size();
    }

    @Override
    public FolderModel getItem(int position) {
        return mFolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView only when its tag marks it as a dropdown row.
        if (convertView == null || !convertView.getTag().toString().equals(DROPDOWN)) {
            convertView = mLayoutInflater.inflate(R.layout.layout_toolbar_spinner_item_dropdown, parent, false);
            convertView.setTag(DROPDOWN);
        }

        TextView folderName = (TextView) convertView.findViewById(R.id.folder_name);
        folderName.setText(getFolderName(position));

        TextView mailsCount = (TextView) convertView.findViewById(R.id.vm_count);
        mailsCount.setText(getMailsCount(position));

        return convertView;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !convertView.getTag().toString().equals(NON_DROPDOWN)) {
            convertView = mLayoutInflater.inflate(R.layout.layout_toolbar_spinner_item_actionbar, parent, false);
            convertView.setTag(NON_DROPDOWN);
        }

        TextView folderName = (TextView) convertView.findViewById(R.id.folder_name);
        // For example, with the label "Voicemail" and the folder "Work", the closed spinner reads
        // "Voicemail / Work".
        String title = mTitle + " / " + getFolderName(position);
        folderName.setText(title);

        return convertView;
    }

    private String getFolderName(int position) {
       // A position outside the list, such as a negative one, falls back to the bare voicemail
       // label.
       return position >= 0 && position < getCount() ? getItem(position).getName() : mTitle;
    }


    private String getMailsCount(int position){
        if(position >= 0 && position < getCount()){
            int count = getItem(position).getNewMessages();
            // Blank when there are no new messages: 3 new messages show "3", and 0 shows nothing
            // rather than "0".
            return count > 0 ? String.valueOf(count) : "";
        }else {
            return "";
        }
    }

}
