package com.sollario.pushsdk.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.pushsdk.Interfaces;

import java.io.IOException;

/**
 * Gets a push token for the sender id off the UI thread: finished(token), or cancelled() when none
 * could be had.
 */
public class RegisterGCM extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final String senderID;
	private final Interfaces.FinishedListener listener;

	public RegisterGCM(Context context, String senderID, Interfaces.FinishedListener listener) {
		this.context = context;
		this.senderID = senderID;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			return GoogleCloudMessaging.getInstance(context).register(senderID);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String token) {
		if (token == null) {
			listener.cancelled();
		} else {
			listener.finished(token);
		}
	}
}
