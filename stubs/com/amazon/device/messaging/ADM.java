package com.amazon.device.messaging;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the device's Amazon messaging service (not served by a registry): registering gives
 * the device a new id, unregistering drops it. The device would pass the id to the app's own
 * message handler; this one only keeps it.
 */
public class ADM {

	private static String registrationId;

	public ADM(Context context) {
	}

	public void startRegister() {
		registrationId = UUID.randomUUID().toString();
	}

	public void startUnregister() {
		registrationId = null;
	}

	public String getRegistrationId() {
		return registrationId;
	}
}
