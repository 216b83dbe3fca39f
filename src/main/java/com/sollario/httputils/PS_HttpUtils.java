package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PS_HttpUtils {

	/**
	 * The URL as a file name: every character other than a letter, a digit, '.' or '-' becomes '_',
	 * so the same URL always gives the same name.
	 */
	public static String normalizeUrl(String url) {
		return url.replaceAll("[^A-Za-z0-9.-]", "_");
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
