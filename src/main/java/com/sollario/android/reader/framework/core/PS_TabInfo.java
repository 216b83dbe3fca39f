package com.sollario.android.reader.framework.core;

/**
 * Describes one tab of PS_TabHostActivity: its tag, label, icon, the activity it shows and whether
 * the header bar is shown above it.
 */
public class PS_TabInfo {
	public String TAG;
	public String label;
	public int icon;
	public Class<?> c;
	public boolean showHeader;
}
