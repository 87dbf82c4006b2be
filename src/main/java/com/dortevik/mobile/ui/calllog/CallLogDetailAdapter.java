/*
 * Builds the rows of a call-history list, one per CallLogItemModel, each showing the call type as
 * text with a tinted arrow icon, the start time and the duration. The constructor tints the icons
 * once and stores them in a map keyed by the same type strings ("incoming", "outgoing", "missed")
 * that getView switches on. Rows are recycled, and each row's child views are cached in a
 * ViewHolder kept as the row's tag.
 */
package com.dortevik.mobile.ui.calllog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.mobile.R;
import com.dortevik.mobile.utilities.DateUtils;
import com.dortevik.mobile.utilities.SystemUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogDetailAdapter extends ArrayAdapter<CallLogItemModel> {

    /**
     * Icons are keyed by call type and built once per adapter, so getView only looks them up and
     * never re-tints a drawable per row.
     */
    private Map<String, Drawable> mCallStateIcons;

    public CallLogDetailAdapter(Context context, List<CallLogItemModel> objects) {
        super(context, R.layout.layout_calllog_details_item, objects);
        initCallIcons(context);
    }

    private void initCallIcons(Context context) {
        Drawable callLogIn = SystemUtils.getColorizedDrawable(context, R.drawable.ic_call_received_white_18dp, R.color.green);
        Drawable callLogOut = SystemUtils.getColorizedDrawable(context, R.drawable.ic_call_made_white_18dp, R.color.green);
        // Missed calls reuse the received-call arrow tinted red instead of green, so colour alone
        // tells them apart from incoming calls.
        Drawable callLogMissed = SystemUtils.getColorizedDrawable(context, R.drawable.ic_call_received_white_18dp, android.R.color.holo_red_dark);

        mCallStateIcons = new HashMap<>();
        mCallStateIcons.put("outgoing", callLogOut);
        mCallStateIcons.put("incoming", callLogIn);
        mCallStateIcons.put("missed", callLogMissed);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallLogItemModel callLog = getItem(position);

        ViewHolder holder;
        View row = convertView;
        // Views are inflated and looked up only when no recycled row is offered; a recycled row
        // reuses the holder from its tag.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.layout_calllog_details_item, parent, false);
            holder = new ViewHolder();
            holder.callState = (TextView) row.findViewById(R.id.call_state);
            holder.stateIcon = (ImageView) row.findViewById(R.id.call_state_icon);
            holder.callDate = (TextView) row.findViewById(R.id.call_date);
            holder.callDuration = (TextView) row.findViewById(R.id.call_duration);
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) row.getTag();
        }

        // The cases match the icon map's keys; a type outside these three changes neither the text
        // nor the icon.
        switch (callLog.getType()) {
            case "incoming":
                holder.callState.setText(R.string.contact_details_incoming);
                holder.stateIcon.setImageDrawable(mCallStateIcons.get("incoming"));
                break;
            case "outgoing":
                holder.callState.setText(R.string.contact_details_outgoing);
                holder.stateIcon.setImageDrawable(mCallStateIcons.get("outgoing"));
                break;
            case "missed":
                holder.callState.setText(R.string.contact_details_missed);
                holder.stateIcon.setImageDrawable(mCallStateIcons.get("missed"));
                break;
        }

        String callLogsTime = DateUtils.getInstance().getDateContactHistoryFormat().format(callLog.getCallStart());
        holder.callDate.setText(callLogsTime);

        if ("missed".equals(callLog.getType())) {
            holder.callDuration.setVisibility(View.GONE);
        }
        else {
            // The duration is in milliseconds and integer division drops the fractions, so 125500
            // ms gives 125 s, which is 2 min 5 s.
            final long durationInSeconds = callLog.getCallDuration() / 1000L;
            long mins = durationInSeconds / 60L;
            long secs = durationInSeconds % 60L;
            // The resource format string receives minutes first, then seconds.
            String timeString = String.format(getContext().getString(R.string.contact_details_duration), mins, secs);
            holder.callDuration.setText(timeString);
            // Visibility is restored here because a recycled row may come from a missed call,
            // where the duration was hidden.
            holder.callDuration.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * Caches the four child views of one row so findViewById runs only when the row is inflated.
     */
    class ViewHolder {
        TextView callState;
        ImageView stateIcon;
        TextView callDate;
        TextView callDuration;
    }
}
