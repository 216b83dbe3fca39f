/*
 * Builds a single tab from the PS_TabInfo that the running PS_Application returns from
 * getArchiveTabInfo. TAG, label and icon make the indicator, class c becomes the intent behind the
 * tab's content, and showHeader decides whether header_bar is shown.
 */
package com.sollario.android.reader.framework.activities.tabs;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_TabInfo;
import com.sollario.droid.englishclubgolfer.R;

/**
 * The launcher: a tab host holding the archive tab that the application describes.
 */
public class PS_TabHostActivity extends TabActivity {

	public static final String ARCHIVE_TAB = "archive";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host);
		PS_TabInfo tabInfo = ((PS_Application) getApplication()).getArchiveTabInfo();
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tabInfo.TAG)
				.setIndicator(tabInfo.label, getResources().getDrawable(tabInfo.icon))
				.setContent(new Intent(this, tabInfo.c)));
		// GONE rather than INVISIBLE, so the hidden bar takes no space.
		findViewById(R.id.header_bar).setVisibility(tabInfo.showHeader ? View.VISIBLE : View.GONE);
	}
}
