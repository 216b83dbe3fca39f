/*
 * Builds the device URL from push_api_url and hands it to call. call runs one HttpURLConnection
 * request in an AsyncTask and reports through FinishedListener. Registering POSTs a JSON body
 * holding the token and the OS. Unregistering sends DELETE to devices/ plus the id, with no body.
 */
package com.sollario.pushsdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls to the push API server, whose base URL is the string push_api_url. Each call runs off the UI
 * thread and answers on it: finished with the response body, or cancelled on any failure.
 */
public class PushApiHelper {

	public static void registerDevice(Context context, String regId, String operatingSystem,
			Interfaces.FinishedListener listener) {
		// JSONObject.quote adds the surrounding quotes and escapes the contents, so a token a"b
		// becomes "a\"b" and the body stays valid JSON.
		String body = "{\"token\":" + JSONObject.quote(regId) + ",\"os\":" + JSONObject.quote(operatingSystem) + "}";
		// push_api_url must end with '/', since "devices" is appended to it directly.
		call(context.getString(R.string.push_api_url) + "devices", "POST", body, listener);
	}

	public static void unregisterDevice(Context context, String regId, String operatingSystem,
			Interfaces.FinishedListener listener) {
		// The id is appended without encoding, so it must already be valid in a URL path.
		call(context.getString(R.string.push_api_url) + "devices/" + regId, "DELETE", null, listener);
	}

	private static void call(final String url, final String method, final String body,
			final Interfaces.FinishedListener listener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					// Only a request that has a body writes output, and setDoOutput must come
					// before getOutputStream.
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					// Any 4xx or 5xx status gives null, which onPostExecute turns into cancelled.
					// The error body is not read.
					if (connection.getResponseCode() >= 400) {
						return null;
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
						bout.write(buffer, 0, read);
					}
					in.close();
					// Decoded as UTF-8 whatever charset the response declares.
					return bout.toString("UTF-8");
				} catch (Exception e) {
					// A bad URL or a dropped connection also ends as null, so the listener cannot
					// tell it from an HTTP error.
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					listener.cancelled();
				} else {
					listener.finished(result);
				}
			}
		}.execute();
	}
}
