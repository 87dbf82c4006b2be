/*
 * Turns a flat list of call log models into grouped rows and renders them in a list.
 * updateCallLogs runs convertLogsToItems, which merges a log into the current group when its
 * number and day match the group's first log. getView then binds each group's name, time, day
 * header, label, up to three call-type icons and a contact photo. Tapping a row toggles its action
 * bar, and that state lives on the GroupedItem so it survives view recycling. The action buttons
 * and taps on the last row are forwarded to the CallLogActionListener.
 */
package com.dortevik.mobile.ui.calllog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.CircleTransform;
import com.dortevik.mobile.utilities.DateUtils;
import com.dortevik.mobile.utilities.OomaLog;
import com.dortevik.mobile.utilities.SystemUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CallLogsAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Replaced as a whole by updateCallLogs; getView and fillCallLogDateTitle both index into it
	 * by position.
	 */
	private List<GroupedItem> mCallLogs;
	private final CallLogActionListener mListener;
	private final CircleTransform mCircleTransform;
	/**
	 * Keyed by the string from CallLogItemModel.getType(); fillCallStates skips any type that is
	 * not a key here.
	 */
	private final Map<String, Drawable> mCallStateIcons;

	public CallLogsAdapter(Context context, CallLogActionListener listener) {
		mContext = context;
		mCallLogs = new ArrayList<GroupedItem>();
		mListener = listener;
		
		// Incoming and missed share the received arrow, so only the tint (green versus red)
		// separates them.
		Drawable callLogIn = SystemUtils.getColorizedDrawable(context, R.drawable.ic_call_received_white_18dp, R.color.green);
		Drawable callLogOut = SystemUtils.getColorizedDrawable(context, R.drawable.ic_call_made_white_18dp, R.color.green);
		Drawable callLogMissed = SystemUtils.getColorizedDrawable(context, R.drawable.ic_call_received_white_18dp, android.R.color.holo_red_dark);
		
		mCallStateIcons = new HashMap<String, Drawable>();
		mCallStateIcons.put("outgoing", callLogOut);
		mCallStateIcons.put("incoming", callLogIn);
		mCallStateIcons.put("missed", callLogMissed);
		
		mCircleTransform = new CircleTransform();
	}

	/**
	 * Builds new GroupedItems, so every expanded action bar starts collapsed again; the caller
	 * must then call notifyDataSetChanged, as the fragment's RefreshAsyncTask does.
	 */
	public synchronized void updateCallLogs(List<CallLogItemModel> callLogs) {
		mCallLogs = convertLogsToItems(callLogs);
	}

	@Override
	public int getCount() {
		return mCallLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return mCallLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder rowHolder;
		View rowView = convertView;
		
		// A row is inflated only when no recycled view is offered, and its child views are cached
		// in a ViewHolder tag so later binds skip findViewById.
		if (rowView == null) {
			rowView = LayoutInflater.from(mContext).inflate(R.layout.layout_call_log_item, parent, false);
	        
			rowHolder =  new ViewHolder();
			rowHolder.logDateTitle = (TextView) rowView.findViewById(R.id.call_log_item_date_title);
			rowHolder.logName = (TextView) rowView.findViewById(R.id.call_log_item_name);
			rowHolder.logTime  = (TextView) rowView.findViewById(R.id.call_log_item_time);
			rowHolder.logPhoneType  =  (TextView) rowView.findViewById(R.id.call_log_item_phone_type);
			rowHolder.logImage  =  (ImageView) rowView.findViewById(R.id.call_log_item_image);
			rowHolder.logIconsHolder  =  (ViewGroup) rowView.findViewById(R.id.call_log_item_icons_holder);
			rowHolder.logActionItemsHolder  =  (ViewGroup) rowView.findViewById(R.id.call_log_item_actions_layout);
			rowHolder.logActionCallBack  =  (TextView) rowView.findViewById(R.id.call_log_item_action_call_back);
			rowHolder.logActionDetails  =  (TextView) rowView.findViewById(R.id.call_log_item_action_details);
			rowView.setTag(rowHolder);
		} else {
			rowHolder = (ViewHolder) rowView.getTag();
		}
		
		// Visibility is set from the group on every bind because a recycled row may still show
		// another group's state.
		final GroupedItem currentItem = mCallLogs.get(position);

		rowHolder.logActionItemsHolder.setVisibility(currentItem.isActionShowing() ? View.VISIBLE : View.GONE);
		
		String visibleName = currentItem.getGroupName();
		rowHolder.logName.setText(visibleName);

		// Only the group's first log sets the displayed time.
		String timeToDisplay = getTimeToDisplay(currentItem.getLatestCallLog().getCallStartDate());
		rowHolder.logTime.setText(timeToDisplay);
		
		fillCallLogDateTitle(currentItem, rowHolder.logDateTitle, position);
		
		fillPhoneType(currentItem, rowHolder.logPhoneType);

		fillCallStates(currentItem, rowHolder.logIconsHolder);
		
		// Picasso loads the contact photo from the lookup URI, shows the placeholder meanwhile and
		// crops the image with the shared circle transform.
		Picasso.with(mContext.getApplicationContext())
				.load(currentItem.getLookupUri())
				.placeholder(R.drawable.ic_account_circle)
				.transform(mCircleTransform)
				.into(rowHolder.logImage);

		String remoteNumber = currentItem.getLatestCallLog().getCalleeNumber();
		// A "Restricted" caller has no number to dial, so the call-back action is hidden; the
		// match is exact and case-sensitive.
		if ("Restricted".equals(remoteNumber)) {
			rowHolder.logActionCallBack.setVisibility(View.GONE);
		} else {
			rowHolder.logActionCallBack.setVisibility(View.VISIBLE);
			rowHolder.logActionCallBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onCallBackClicked(currentItem.getLatestCallLog().getCalleeNumber());
				}
			});
		}
		rowHolder.logActionDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onDetailsClicked(currentItem);
			}
		});
		
		// The toggle reads and flips the flag on the GroupedItem rather than the view, so the
		// state follows the data when this view is reused for another position.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int visibility;
				final boolean isActionShowing = currentItem.isActionShowing();
				
				if (isActionShowing) {
					visibility = View.GONE;
				} else {
					visibility = View.VISIBLE;
				}
				
				rowHolder.logActionItemsHolder.setVisibility(visibility);
				
				currentItem.setIsActionShowing(!isActionShowing);
				
				// Toggling the last row notifies the listener, which scrolls to the end so the
				// action bar can come into view.
				if(position == (mCallLogs.size()-1)) {
					mListener.onLastItemClicked();
				}
			}
		});
		
		return rowView;
	}
	
	
	/**
	 * Each log is compared only with the first log of the most recent group: matching numbers
	 * under ContactUtils.compareNumbers and equal DateUtils.getDay values join it, anything else
	 * starts a new group. For example A-day1, A-day1, B-day1, A-day1 give three groups of 2, 1 and
	 * 1, because the last A is not next to the first group.
	 */
	private List<GroupedItem> convertLogsToItems(List<CallLogItemModel> callLogs) {
		List<GroupedItem> groupedItems = new ArrayList<GroupedItem>();

		// Null or empty input yields an empty list, so getCount returns zero.
		if (callLogs == null || callLogs.size() == 0) {
			return groupedItems;
		}
		
		//add the first object in list to the items
		groupedItems.add(createItemFromCallLog(callLogs.get(0)));
		
		for (int i=1; i<callLogs.size(); i++) {
			CallLogItemModel callLog = callLogs.get(i);
			
			GroupedItem lastGroupedItem = groupedItems.get(groupedItems.size()-1);
			CallLogItemModel lastCallLog = lastGroupedItem.getLatestCallLog();
			
			GroupedItem newGroupedItem;
			if (ContactUtils.compareNumbers(lastCallLog.getCalleeNumber(), callLog.getCalleeNumber())) {
				DateUtils dateUtils = DateUtils.getInstance();
				
				if (dateUtils.getDay(callLog.getCallStartDate()) == dateUtils.getDay(lastCallLog.getCallStartDate())) {
					lastGroupedItem.addCallLog(callLog);
				} else {
					newGroupedItem = createItemFromCallLog(callLog);
					groupedItems.add(newGroupedItem);
				}
			} else {
				newGroupedItem = createItemFromCallLog(callLog);
				groupedItems.add(newGroupedItem);
			}
		}
		
		return groupedItems;
	}
	
	private GroupedItem createItemFromCallLog(CallLogItemModel callLog) {
		// A group's name, label and lookup URI come from the log that starts it; logs merged later
		// do not change them.
		GroupedItem newGroupedItem = new GroupedItem(callLog);
		fillItemWithLocalContact(newGroupedItem, callLog);
		
		return newGroupedItem;
	}

	private void fillItemWithLocalContact(GroupedItem groupedItem, CallLogItemModel callLog) {
		String contactName = callLog.getName();
		String lookUpKey = callLog.getLookUpKey();
		String phoneLabel = callLog.getLabel();
		
		// A null URI means the log carries no lookup key; onDetailsClicked in the fragment then
		// builds the contact from the number instead.
		Uri uri = (TextUtils.isEmpty(lookUpKey)) 
					? null
					: Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
		
		groupedItem.setGroupName(ContactUtils.formatNumber(contactName));
		groupedItem.setGroupLabel(phoneLabel);
		groupedItem.setLookupUri(uri);
	}
	
	private String getTimeToDisplay(Date incomingDate) {
		return DateUtils.getInstance().getTimeFormat().format(incomingDate);
	}
	
	/**
	 * Old icons are removed first because the holder may come from a recycled row. A null type is
	 * skipped silently and an unmapped type is logged and skipped, and neither counts toward
	 * MAX_CALL_ICONS_COUNT. For example, types missed, foo, incoming, outgoing, incoming draw
	 * missed, incoming, outgoing.
	 */
	private void fillCallStates(GroupedItem groupedItem, ViewGroup stateHolder) {
		stateHolder.removeAllViews();
		
		for (CallLogItemModel callLog : groupedItem.getCallLogs()) {
			if (stateHolder.getChildCount() == GroupedItem.MAX_CALL_ICONS_COUNT) {
				break;
			}

			final String callType = callLog.getType();
			if(callType != null) {
				Drawable callStateDrawable = mCallStateIcons.get(callType);
				if (callStateDrawable == null) {
					OomaLog.w("Missing call log type: " + callLog.getType());
					continue;
				}
				addCallLogStateImage(stateHolder, callStateDrawable);
			}
		}
	}
	
	private void addCallLogStateImage(ViewGroup stateHolder, Drawable icon) {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView callLogStateImage = new ImageView(mContext);
		
		callLogStateImage.setLayoutParams(params);
		callLogStateImage.setImageDrawable(icon);
		stateHolder.addView(callLogStateImage);
	}
	
	/**
	 * The header shows on row 0 and on any row whose first log falls on a different day of year
	 * than the previous row's first log, so a run of same-day rows shares one header.
	 */
	private void fillCallLogDateTitle(GroupedItem groupedItem, TextView dateTitle, int position) {
		
		Calendar calendar = Calendar.getInstance();
		
		Date callLogTime = groupedItem.getLatestCallLog().getCallStartDate();
		calendar.setTime(callLogTime);
		final int callLogDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		final String dateString = DateUtils.getInstance().formatToYesterdayOrOther(callLogTime.getTime(), true);
		
		if (position != 0) {
			GroupedItem previousGroupedItem = mCallLogs.get(position - 1);
			
			Date previousCallLogTime = previousGroupedItem.getLatestCallLog().getCallStartDate();
			calendar.setTime(previousCallLogTime);
			final int previousCallLogDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			
			if (callLogDayOfYear != previousCallLogDayOfYear) {
				dateTitle.setText(dateString);
				dateTitle.setVisibility(View.VISIBLE);
			} else {
				// Both the text and the visibility are reset, since a recycled view may still show
				// a header.
				dateTitle.setText(null);
				dateTitle.setVisibility(View.GONE);
			}
		} else {
			dateTitle.setText(dateString);
			dateTitle.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null label becomes empty. The count prefix appears only when a group holds more logs than
	 * icons can show: five logs labelled "Mobile" give "(5) Mobile", while three give "Mobile".
	 */
	private void fillPhoneType(GroupedItem groupedItem, TextView phoneTypeView) {
		String phoneType = groupedItem.getGroupPhoneLabel();
		if (phoneType == null) {
			phoneType = "";
		}
		
		final int callLogsInItem = groupedItem.getCallLogs().size();
		if (callLogsInItem > GroupedItem.MAX_CALL_ICONS_COUNT) {
			phoneType = "(" + callLogsInItem + ") " + phoneType;
		}
		
		phoneTypeView.setText(phoneType);
	}

	/**
	 * One row's child views, stored as the row's tag in getView.
	 */
	class ViewHolder {
		TextView logDateTitle;
		TextView logName;
		TextView logTime;
		TextView logPhoneType;
		ImageView logImage;
		ViewGroup logIconsHolder;
		
		ViewGroup logActionItemsHolder;
		TextView logActionCallBack;
		TextView logActionDetails;
	}

	/**
	 * The fragment implements this; each callback fires from a click listener set in getView.
	 */
	interface CallLogActionListener {
		void onCallBackClicked(String number);
		void onDetailsClicked(GroupedItem groupedItem);
		void onLastItemClicked();
	}
}
