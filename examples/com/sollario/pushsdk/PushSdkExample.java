/*
 * Registers and then unregisters the device through PushSDK while a MagazineServer on stubs/server
 * runs. After each step it prints the toast text its callback sees, the id stored in the
 * "GCMPrefs" preferences and the server's device list. Each step waits on isDeviceRegistered
 * before the next starts, so unregistering begins only once the registration is recorded.
 */
package com.sollario.pushsdk;

import android.app.Application;
import android.content.SharedPreferences;

import com.sollario.stubs.MagazineServer;
import com.sollario.testing.Async;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers a device for push notifications against the stand-in server, then unregisters it, and
 * prints what comes back. Run it with the README's pushsdk example command.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSdkExample {

	@Test
	public void registerThenUnregister() throws Exception {
		MagazineServer server = new MagazineServer(new File("stubs/server"));
		server.useAsProxy();
		try {
			final Application app = RuntimeEnvironment.getApplication();
			// Mode 0 is Context.MODE_PRIVATE. These preferences are read after registering to
			// print the stored id, with "" printed when none is stored.
			SharedPreferences prefs = app.getSharedPreferences("GCMPrefs", 0);
			PushSDK.registerDevice(app, "android", () -> System.out.println("Registered: " + ShadowToast.getTextOfLatestToast()));
			Async.waitFor(() -> PushSDK.isDeviceRegistered(app));
			System.out.println("Server gave id " + prefs.getString(PushSDK.PROPERTY_REG_ID, "") + "; its devices: " + server.devices);
			PushSDK.unregisterDevice(app, "android", () -> System.out.println("Unregistered: " + ShadowToast.getTextOfLatestToast()));
			Async.waitFor(() -> !PushSDK.isDeviceRegistered(app));
			System.out.println("Stored id cleared; server devices now: " + server.devices);
		} finally {
			// In finally so the server stops even when a wait or a call throws.
			server.stop();
		}
	}
}
