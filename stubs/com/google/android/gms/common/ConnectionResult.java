package com.google.android.gms.common;

/** Stand-in for the device's Play services result codes: only the one PushSDK reads. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
