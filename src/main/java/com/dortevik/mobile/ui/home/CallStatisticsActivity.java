/*
 * Shows stored RTP call statistics as selectable text in a full-screen view, reading them once
 * when the activity is created.
 */
package com.dortevik.mobile.ui.home;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseActivity;

public class CallStatisticsActivity extends BaseActivity {

	private TextView mRTPStatView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams statParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mRTPStatView = new TextView(this);
		mRTPStatView.setLayoutParams(statParams);
		// Selectable so the statistics can be highlighted and copied.
		mRTPStatView.setTextIsSelectable(true);

		setContentView(mRTPStatView);

		// Must follow the view assignment, since printStatisticsData writes into mRTPStatView.
		printStatisticsData();
	}

	private void printStatisticsData() {
		IPreferenceManager preferenceManager = (IPreferenceManager) ServiceManager.getInstance().getManager(
				"preference");
		String emptyStatisticsString = getString(R.string.rtp_statistics_msg_empty);
		// Falls back to the empty-statistics message when the preference holds no value under this
		// key.
		String callStats = preferenceManager.getString("rtp_call_stats", emptyStatisticsString);

		mRTPStatView.setText(callStats);
	}
}
