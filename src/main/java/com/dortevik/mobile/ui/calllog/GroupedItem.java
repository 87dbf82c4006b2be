/*
 * One row of the call log list: the run of call logs that CallLogsAdapter merged, the name, label
 * and lookup URI taken from the first of them, and the row's expanded-action flag.
 */
package com.dortevik.mobile.ui.calllog;

import android.net.Uri;

import com.dortevik.android.asl.models.CallLogItemModel;

import java.util.ArrayList;
import java.util.List;

class GroupedItem {
	/**
	 * The most icons fillCallStates draws; fillPhoneType adds a count prefix only when a group
	 * holds more logs than this.
	 */
	static final int MAX_CALL_ICONS_COUNT = 3;
	private final List<CallLogItemModel> groupedCallLogs;
	private String groupCallerName;
	private String groupLabel;
	private Uri lookUpUri;
	private boolean isActionShowing;
	
	/**
	 * A group always starts with the log that created it, so it is never empty.
	 */
	GroupedItem(CallLogItemModel callLog) {
		groupedCallLogs = new ArrayList<CallLogItemModel>();
		groupedCallLogs.add(callLog);
	}
	
	void addCallLog(CallLogItemModel calllog) {
		groupedCallLogs.add(calllog);
	}
	
	List<CallLogItemModel> getCallLogs() {
		// Returns the live list, so changes made through it change the group.
		return groupedCallLogs;
	}
	
	CallLogItemModel getLatestCallLog() {
		// The first log added supplies the row's time, number and day header.
		return (groupedCallLogs != null && groupedCallLogs.size() != 0) ? groupedCallLogs.get(0) : null;
	}
	
	void setGroupName(String groupName) {
		groupCallerName = groupName;
	}
	
	void setGroupLabel(String label) {
		groupLabel = label;
	}
	
	String getGroupName() {
		return groupCallerName;
	}
	
	String getGroupPhoneLabel() {
		return groupLabel;
	}
	
	Uri getLookupUri() {
		return lookUpUri;
	}
	
	void setLookupUri(Uri lookupUri) {
		lookUpUri = lookupUri;
	}
	
	boolean isActionShowing() {
		return isActionShowing;
	}
	
	void setIsActionShowing(boolean isShowing) {
		isActionShowing = isShowing;
	}
}
