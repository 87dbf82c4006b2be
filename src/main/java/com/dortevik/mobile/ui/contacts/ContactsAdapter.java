/*
 * Adds alphabetical section support to the base contacts adapter. When init gets the data, it
 * records the list position where each distinct sort key first appears. getView uses that table to
 * show a key label only on the first row of each group. The SectionIndexer methods map between
 * those first positions and section indexes. For example, keys [A, A, B, D, D] give the pairs
 * (A,0), (B,2), (D,3), so getSections returns [A, B, D].
 */
package com.dortevik.mobile.ui.contacts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.mobile.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class ContactsAdapter extends BaseContactsAdapter implements SectionIndexer {

    /**
     * Holds one (sort key, first position) pair per distinct key, in order of first appearance.
     * The pair's index in this list is the section index, which both getSections and
     * getPositionForSection rely on.
     */
    private ArrayList<Pair<String, Integer>> mSortKeysList;

    public ContactsAdapter(Context context, List<ContactModel> data) {
        super(context, data);
    }

    @Override
    protected void init(List<ContactModel> data) {
        super.init(data);
        mSortKeysList = new ArrayList<>();
        // Tracks keys already recorded, so that each later row with a repeated key is skipped and
        // only the first position is kept.
        HashSet<String> keysSet = new HashSet<>();

        int listSize = data.size();
        for (int ii = 0; ii < listSize; ii++) {
            ContactModel contact = data.get(ii);
            final String sortKey = contact.getSortKey();
            if (keysSet.contains(sortKey)) continue;
            keysSet.add(sortKey);
            mSortKeysList.add(new Pair<>(sortKey, ii));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ContactModel contact = getItem(position);
        String sortKey = contact.getSortKey();
        viewHolder.sortKey.setText(sortKey);
        // This linear scan runs once per bound row. A row shows its label only if it is the first
        // row with that key, so rows 0, 2 and 3 in the [A, A, B, D, D] example are labelled.
        int sectionPosition = findPositionBySortKey(sortKey);
        if (position == sectionPosition) {
            viewHolder.sortKey.setText(contact.getSortKey());
            viewHolder.sortKey.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so grouped rows stay aligned
            // with the labelled row.
            viewHolder.sortKey.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private int findPositionBySortKey(String sortKey) {
        int listSize = mSortKeysList.size();
        for (int ii = 0; ii < listSize; ii++) {
            Pair<String, Integer> keyWithPos = mSortKeysList.get(ii);
            if (keyWithPos.first.equals(sortKey)) {
                return keyWithPos.second;
            }
        }
        // A key that is not in the table maps to position 0.
        return 0;
    }

    private int findSectionBySortKey(String sortKey) {
        int listSize = mSortKeysList.size();
        for (int ii = 0; ii < listSize; ii++) {
            Pair<String, Integer> keyWithPos = mSortKeysList.get(ii);
            if (keyWithPos.first.equals(sortKey)) {
                return ii;
            }
        }
        // A key that is not in the table maps to section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        int listSize = mSortKeysList.size();
        String[] strings = new String[listSize];
        for (int ii = 0; ii < listSize; ii++) {
            Pair<String, Integer> keyPos = mSortKeysList.get(ii);
            strings[ii] = keyPos.first;
        }
        return strings;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int listSize = mSortKeysList.size();
        // An index past the end is clamped to the last section. In the example, index 5 becomes 2
        // and returns position 3.
        if (sectionIndex >= listSize)
            sectionIndex = listSize-1;
        Pair<String, Integer> keyPos = mSortKeysList.get(sectionIndex);
        return keyPos.second;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        int listSize = getCount();
        // A position past the end is clamped to the last row. The row's key is then looked up, so
        // position 4 (key D) gives section 2.
        if (position >= listSize) {
            position = listSize - 1;
        }
        ContactModel contact = getItem(position);
        return findSectionBySortKey(contact.getSortKey());
    }

    @Override
    protected int layoutToInflate() {
        return R.layout.layout_contacts_item;
    }
}
