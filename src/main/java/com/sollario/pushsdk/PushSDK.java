/*
 * Registers and unregisters the device for push notifications. When operatingSystem is "amazon" it
 * uses ADM, and otherwise it uses Google Play Services. The non-Amazon path runs RegisterGCM to
 * get a token, then passes the token to PushApiHelper, and stores the server's "id" reply in the
 * "GCMPrefs" SharedPreferences together with the app versionCode. That stored pair is read back by
 * getRegistrationId, which returns "" when the ID is missing or the app version has changed, and
 * "" is what lets a new registration start. The static successListener is replaced on every
 * register or unregister call and fires after the prefs are written or cleared.
 */
package com.sollario.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sollario.pushsdk.gcm.RegisterGCM;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSDK {

	/**
	 * Request code handed to the Play Services error dialog so the calling Activity can recognise
	 * its result.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String USER_PREFERENCE = "user_preference";
	private static final String PREFS_NAME = "GCMPrefs";
	/**
	 * Shared by all calls: a second register or unregister started before the first finishes
	 * replaces the listener the first one would notify.
	 */
	public static Interfaces.SuccessListener successListener;
	private static String TAG = "Push";
	public static String AMAZON = "amazon";

	/**
	 * Registers a device for push notifications using the sender id from
	 * resources
	 * 
	 * @param context
	 * @param operatingSystem
	 * @param listener
	 *            - listener called on successful registration or
	 *            de-registration
	 */
	public static void registerDevice(final Context context,
			final String operatingSystem, Interfaces.SuccessListener listener) {
		// Reads the sender id from the string resource sender_id and then takes the same path as
		// the explicit overload.
		registerDevice(context, operatingSystem,
				context.getString(R.string.sender_id), listener);
	}

	/**
	 * Registers a device for push notifications with an explicit sender id
	 * 
	 * @param context
	 * @param operatingSystem
	 * @param senderID
	 * @param listener
	 */
	public static void registerDevice(final Context context,
			final String operatingSystem, String senderID,
			Interfaces.SuccessListener listener) {
		successListener = listener;
		String regid = getRegistrationId(context); // Get device registration ID

		// The comparison is exact and case-sensitive, so "Amazon" takes the Play Services path,
		// and a null operatingSystem throws a NullPointerException.
		if (operatingSystem.equals(AMAZON)) { // Amazon detected
			// Check device for Availability of ADM
			boolean isADMAvail = ADMAvailable();
			if (isADMAvail) {
				// An empty regid covers both never having registered and having registered under
				// another app version.
				if (regid.isEmpty()) { // If there is no Amazon push registration ID
					ADM adm = new ADM(context);
					adm.startRegister(); // Register for ADM
				}
			} else {
				Toast.makeText(context, "Push notifications are not supported for this device",
						Toast.LENGTH_LONG).show();
			}
		} else { // Other device
			// May show an error dialog, which needs an Activity context (see checkPlayServices).
			if (checkPlayServices(context)) {
				Log.d(TAG, "" + regid);
				if (regid.isEmpty()) { // If there is no push registration ID
					// Registration only starts when no valid ID is stored, so calling this again
					// while registered does nothing besides the Play Services check.
					registerBackground(context, operatingSystem, senderID);
				}
			} else {
				Toast.makeText(context, "Could not register to notifications at this time. Please try again",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void unregisterDevice(final Context context,
			final String operatingSystem, Interfaces.SuccessListener listener) {
		successListener = listener;
		String regid = getRegistrationId(context); // Get device registration ID

		if (operatingSystem.equals(AMAZON)) { // Amazon detected
			// Check device for Availability of ADM
			boolean isADMAvail = ADMAvailable();
			if (isADMAvail) {
				if (!regid.isEmpty()) { // If there is Amazon push registration ID
					ADM adm = new ADM(context);
					adm.startUnregister(); // Unregister from ADM
				}
			} else {
				Toast.makeText(context, "Push notifications are not supported for this device",
						Toast.LENGTH_LONG).show();
			}
		} else { // Other device
			if (checkPlayServices(context)) {
				// After an app version change the stored ID reads as empty, so no unregister
				// request is sent for it.
				if (!regid.isEmpty()) { // If there is a push registration ID
					// regid is the server-issued "id" saved by setRegistrationId, not the token
					// from RegisterGCM.
					unregisterFromServer(context, regid, operatingSystem);
				}
			} else {
				Toast.makeText(context, "Could not unregister from notifications at this time. Please try again",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Example: the ID was stored with versionCode 5 and the app now reports 6, so this returns ""
	 * and the next registerDevice registers again.
	 */
	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.v(TAG, "Registration not found.");
			return "";
		}
		// The MIN_VALUE default makes an ID saved without a version fail the comparison.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Unlike getRegistrationId this skips the version check, so it can return true while
	 * registerDevice still treats the device as unregistered.
	 */
	public static boolean isDeviceRegistered(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		return !registrationId.isEmpty();
	}

	/**
	 * Method to check whether the user has set a push notification
	 * preference
	 * 
	 * @param context
	 *            - Application context
	 * @return True if a preference has been stored, whatever its value
	 */
	public static boolean checkUserPreference(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);

		// Tests only for presence, so a stored false also returns true.
		boolean results = prefs.contains(USER_PREFERENCE);

		return results;
	}

	public static void setUserPreference(Context context, boolean pref) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(USER_PREFERENCE, pref);
		editor.commit();
	}

	private static void registerBackground(final Context context,
			final String operatingSystem, String senderID) {
		new RegisterGCM(context, senderID, new Interfaces.FinishedListener() {

			@Override
			public void finished(String results) {
				// results is the token produced by RegisterGCM, which the server registration
				// receives as regId.
				registerWithServer(context, results, operatingSystem);
			}

			@Override
			public void cancelled() {
				Toast.makeText(context, "Could not register to notifications at this time. Please try again",
						Toast.LENGTH_LONG).show();
			}
		}).execute();
	}

	public static void registerWithServer(final Context context,
			final String regId, String operatingSystem) {
		PushApiHelper.registerDevice(context, regId, operatingSystem,
				new Interfaces.FinishedListener() {

					@Override
					public void finished(String results) {
						try {
							Log.d(TAG, "Device Registered");
							JSONObject jsonResults = new JSONObject(results);
							// If the reply has no "id", getString throws, the exception is only
							// printed, nothing is stored and successListener is not called.
							String id = jsonResults.getString("id");
							setRegistrationId(context, id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void cancelled() {
						Toast.makeText(context, "Could not register to notifications at this time. Please try again",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	public static void unregisterFromServer(final Context context,
			String regid, String operatingSystem) {
		PushApiHelper.unregisterDevice(context, regid, operatingSystem,
				new Interfaces.FinishedListener() {

					@Override
					public void finished(String results) {
						clearRegistration(context);
					}

					@Override
					public void cancelled() {
						Toast.makeText(context, "Could not unregister from notifications at this time. Please try again",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	private static void setRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The version is saved with the ID so that an app update makes getRegistrationId report no
		// registration.
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();

		Toast.makeText(context, "Sucessfully registered for notifications", Toast.LENGTH_LONG).show();
		if (successListener != null) {
			successListener.success();
		}
	}

	private static void clearRegistration(Context context) {
		Log.d(TAG, "Device unregistered");
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		// Both keys are removed, so getRegistrationId and isDeviceRegistered both report no
		// registration afterwards.
		editor.remove(PROPERTY_APP_VERSION);
		editor.commit();

		Toast.makeText(context, "Successfully unregistered from notifications", Toast.LENGTH_LONG).show();
		if (successListener != null) {
			successListener.success();
		}
	}

	private static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception so callers of getAppVersion need no handling; a failure
			// here ends the calling register or read.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private static boolean checkPlayServices(Context context) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The cast throws a ClassCastException if context is not an Activity, and this
				// happens only when the error is user-recoverable.
				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			// Any result other than SUCCESS counts as unavailable, whether or not a dialog was
			// shown.
			return false;
		}
		return true;
	}
	
	private static boolean ADMAvailable() {

		boolean isADMAvailable = false;

		try {

			// Only checks that the ADM class can be loaded at runtime; no ADM object is created
			// here.
			Class.forName("com.amazon.device.messaging.ADM");

			isADMAvailable = true;
		}

		catch (ClassNotFoundException e) {

			// ADM is not available on the device, so fail silently.

		}

		return isADMAvailable;
	}

}
