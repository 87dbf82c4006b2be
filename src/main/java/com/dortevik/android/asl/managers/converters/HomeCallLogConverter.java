/*
 * Converts a web API call-log response into the app's call-log items. For each entry it parses the
 * UTC start timestamp, normalises 10-digit remote numbers, and derives the end time from the start
 * plus the duration in seconds. A null response yields an empty list.
 */
package com.dortevik.android.asl.managers.converters;

import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.models.webapi.HomeCallLogsModel;
import com.dortevik.android.asl.utils.ASLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class HomeCallLogConverter {

	/**
	 * Shared formatter for timestamps such as "2020-01-02T03:04:05"; its time zone is set to UTC
	 * before each parse.
	 */
	private static SimpleDateFormat sCallLogDateFormat;

	static {
		sCallLogDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	public static ArrayList<CallLogItemModel> convertWebModelToASL(HomeCallLogsModel webCallLogs) {
		ArrayList<CallLogItemModel> callLogList = new ArrayList<>();
		if (webCallLogs != null) {
			List<HomeCallLogsModel.HomeCallLogModel> webCallLogList = webCallLogs.getCallLogs();

			for (HomeCallLogsModel.HomeCallLogModel webCallLogModel : webCallLogList) {
				CallLogItemModel callLogItem = getCallLogItemFromWebModel(webCallLogModel);
				callLogList.add(callLogItem);
			}
		}

		return callLogList;
	}

	private static CallLogItemModel getCallLogItemFromWebModel(HomeCallLogsModel.HomeCallLogModel webCallLog) {
		CallLogItemModel callLogItem = new CallLogItemModel();

		// If parsing fails, the start stays 0 and the end becomes just the duration in
		// milliseconds.
		long callStart = 0;
		try {
			sCallLogDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			callStart = sCallLogDateFormat.parse(webCallLog.getStartTime()).getTime();
		} catch (ParseException ex) {
			ASLog.e("Error occurred during call log conversion.", ex);
		}
		callLogItem.setCallStart(callStart);

		String webCallLogType = webCallLog.getType();
		callLogItem.setType(webCallLogType);

		callLogItem.setRemoteName(webCallLog.getRemoteName());

		String calleeNumber = webCallLog.getRemoteNumber();
		// A 10-digit number gets a leading "1": "5551234567" becomes "15551234567". "Restricted"
		// is also 10 characters long, so it is excluded by name.
		if (calleeNumber.length() == 10 && !calleeNumber.equalsIgnoreCase("Restricted")) {
			calleeNumber = "1" + calleeNumber;
		}

		callLogItem.setCalleeNumber(calleeNumber);

		callLogItem.setCallerNumber(webCallLog.getLocalNumber());

		// The display name is set to the normalised remote number, not to the remote name.
		callLogItem.setName(calleeNumber);

		// A 90-second call gives 90000 ms added to the start time.
		long durationInMillis = TimeUnit.SECONDS.toMillis(webCallLog.getDuration());
		callLogItem.setCallEnd(callStart + durationInMillis);

		return callLogItem;
	}
}
