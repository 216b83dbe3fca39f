package com.sollario.android.reader.framework.xml.appsettings;

/**
 * The app's settings, read from assets/appsettings.xml by PS_AppSettingsManager: each field is
 * the text of the element of the same name.
 */
public class PS_AppSettings {
	public String namearchive = "";
	public String useBackgroundImage = "";
	public String backgroundTileImage = "";
	public String reverseReader = "";
}
