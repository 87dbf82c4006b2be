/*
 * Supplies a spinner with call-forward entries. The closed spinner shows the call-forward title
 * followed by the selected number, and the open list shows each number on its own; both are
 * formatted by ContactUtils.formatNumber. The list is held by reference and can be swapped with
 * updateItems or emptied with clear, each followed by notifyDataSetChanged.
 */
package com.dortevik.mobile.ui.settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;

import java.util.ArrayList;
import java.util.List;

class DirectNumbersAdapter extends BaseAdapter  {

    /**
     * View tags that tell the two inflated layouts apart, so a recycled view is reused only in the
     * role it was inflated for.
     */
    private static final String DROPDOWN = "dropdown";
    private static final String NON_DROPDOWN = "non_dropdown";
    private static final String EMPTY_NUMBER = "";

    private final LayoutInflater mLayoutInflater;
    private final String mTitle;
    private List<String> mNumbers = new ArrayList<>();

    public DirectNumbersAdapter(final Activity activity,
                                final List<String> numbers) {
        super();

        mLayoutInflater = activity.getLayoutInflater();
        mTitle = activity.getString(R.string.preferences_call_forward);
        // With no list the adapter still has one empty entry, so getCount is 1 and getView shows
        // the title alone without a drop-down arrow.
        if (numbers == null) {
            mNumbers.add(EMPTY_NUMBER);
        } else {
            // The caller's list is kept rather than copied, so clear() empties that same list.
            mNumbers = numbers;
        }
    }

    public void clear() {
        mNumbers.clear();
        notifyDataSetChanged();
    }

    public void updateItems(final List<String> numbers) {
        mNumbers = numbers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNumbers.size();
    }

    @Override
    public String getItem(final int position) {
        return mNumbers.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getDropDownView(final int position, View view, final ViewGroup parent) {
        if (view == null || !view.getTag().toString().equals(DROPDOWN)) {
            view = mLayoutInflater.inflate(R.layout.layout_toolbar_callforward_dropdown, parent, false);
            view.setTag(DROPDOWN);
        }

        final TextView number = (TextView) view.findViewById(R.id.number);
        number.setText(getNumber(position));

        return view;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        if (view == null || !view.getTag().toString().equals(NON_DROPDOWN)) {
            final int xmlId;
            // The layout is chosen only at inflation; a reused view keeps its arrow, or its lack
            // of one, even after the count changes.
            if (isNeededToShowDropDownArrow()) {
                xmlId = R.layout.layout_toolbar_callforward_actionbar;
            } else {
                xmlId = R.layout.layout_toolbar_callforward_without_drop_down;
            }
            view = mLayoutInflater.inflate(xmlId, parent, false);
            view.setTag(NON_DROPDOWN);
        }

        final TextView number = (TextView) view.findViewById(R.id.number);
        final String numberByPorition = getNumber(position);
        final String title;
        // The check is on the formatted text, so an entry shows the title alone only if its
        // formatted form is empty; otherwise it reads as "title / number".
        if (EMPTY_NUMBER.equals(numberByPorition)) {
            title = mTitle;
        } else {
            title = mTitle + " / " + numberByPorition;
        }
        number.setText(title);

        return view;
    }

    private boolean isNeededToShowDropDownArrow() {
        // True for zero entries as well as for two or more.
        return mNumbers.size() != 1;
    }

    private String getNumber(final int position) {
        // Out-of-range positions fall back to the title instead of throwing.
        return (position >= 0) && (position < getCount()) ? ContactUtils.formatNumber(getItem(position)) : mTitle;
    }
}
