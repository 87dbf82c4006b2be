/*
 * Holds one analytics hit as four strings (category, action, label, value) that only the nested
 * Builder can set, because the constructor is private. Fields start empty and the builder skips
 * null arguments, so no field is ever null. This lets equals, hashCode and toString call methods
 * on the fields without null checks.
 */
package com.dortevik.android.asl.analytics;

import android.text.TextUtils;

public class Event {

	/**
	 * Category names that callers can pass to Builder.withCategory; nothing in this class limits
	 * categories to these.
	 */
	public static final String CATEGORY_OUT_CALL = "Outgoing Call Attempt";
	public static final String CATEGORY_INC_CALL = "Incoming Call";
	public static final String CATEGORY_HOLD = "Hold";
	public static final String CATEGORY_CALL_ENDED = "Call Ended";
	public static final String CATEGORY_PREFERENCES = "Preferences";
	public static final String CATEGORY_USER_LOGIN = "User Login";
	public static final String CATEGORY_AUTO_LOGIN = "Auto Login";
	public static final String CATEGORY_VOICEMAIL = "Voicemail";
	
	private String mCategory = "";
	private String mAction = "";
	private String mLabel = "";
	private String mValue = "";
	
	private Event() {}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String getAction() {
		return mAction;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	public String getValue() {
		return mValue;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if(obj != null) {
			if(this == obj) {
				equals = true;
			} else if (obj instanceof Event){
				Event event = (Event)obj;
				// Field-by-field comparison makes two separately built events with the same four
				// strings equal, so they can share one map key.
				boolean categoryEquals = mCategory.equals(event.mCategory);
				boolean actionEquals = mAction.equals(event.mAction);
				boolean labelEquals = mLabel.equals(event.mLabel);
				boolean valueEquals = mValue.equals(event.mValue);
				equals = categoryEquals && actionEquals && labelEquals && valueEquals;
			}
		}
		return equals;
	}
	
	@Override
	public int hashCode() {
		// For an all-empty event each field hashes to 0, giving 31, then 961, 29791 and finally
		// 923521.
		int result = 31 + mCategory.hashCode();
		result = 31 * result + mAction.hashCode();
		result = 31 * result + mLabel.hashCode();
		result = 31 * result + mValue.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		// An empty field is left out along with its separator, so category Hold plus value 5
		// prints as Hold - 5. An empty category with an action set starts with the separator.
		StringBuilder eventString = new StringBuilder();
		if(!TextUtils.isEmpty(mCategory)) {
			eventString.append(mCategory);
		}
		if(!TextUtils.isEmpty(mAction)) {
			eventString.append(" - ").append(mAction);
		}
		if(!TextUtils.isEmpty(mLabel)) {
			eventString.append(" - ").append(mLabel);
		}
		if(!TextUtils.isEmpty(mValue)) {
			eventString.append(" - ").append(mValue);
		}
		return eventString.toString();
	}
	
	public static class Builder {
		/**
		 * Each builder wraps one Event, and its setters write straight into that Event's fields.
		 */
		private Event mEvent = new Event();
		
		public Builder withCategory(String category) {
			if(category != null) {
				mEvent.mCategory = category;
			}
			return this;
		}
		
		public Builder withAction(String action) {
			if(action != null) {
				mEvent.mAction = action;
			}
			return this;
		}
		
		public Builder withLabel(String label) {
			if(label != null) {
				mEvent.mLabel = label;
			}
			return this;
		}
		
		public Builder withValue(String value) {
			if(value != null) {
				mEvent.mValue = value;
			}
			return this;
		}
		
		public Event create() {
			return mEvent;
		}
	}
}
