/*
 * Tests PushSDK registration and unregistration against the StubServer rule's device list. State
 * lives in the "GCMPrefs" shared preferences as the registration id the server returned and the
 * app version it was stored under. settle flushes the AsyncTask serial executor and the main
 * looper twice, so that a task and the task its result starts both complete. The tests cover
 * registering once per app version, unregistering, the preference helpers, the ADM path for
 * "amazon", and server errors.
 */
package com.sollario.pushsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.sollario.testing.StubServer;
import com.sollario.testing.Async;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {
	private static final String ID = PushSDK.PROPERTY_REG_ID;
	@Rule
	public StubServer stub = new StubServer();
	private Application app;
	private SharedPreferences prefs;
	private final AtomicInteger successes = new AtomicInteger();
	/**
	 * Each call to the success callback adds one, so the tests can count how often the listener
	 * was told of success.
	 */
	private final Interfaces.SuccessListener listener = successes::incrementAndGet;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("GCMPrefs", 0);
	}

	/** Runs the queued AsyncTasks, and those their results start, through to the main looper. */
	private static void settle() throws InterruptedException {
		// Each pass queues a job on the serial executor behind any pending tasks, and that job
		// posts to the main looper. Once it has run, everything queued earlier has run and posted
		// its result. The second pass covers a task that was started from a first task's result.
		for (int i = 0; i < 2; i++) {
			AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> new Handler(Looper.getMainLooper()).post(() -> done.set(true)));
			Async.waitFor(done::get);
		}
	}

	@Test
	public void registerSendsTokenAndStoresIdPerVersion() throws Exception {
		PushSDK.registerDevice(app, "android", listener);
		settle();
		// The server stores the device under the id it gave, "1", with the sent token and os as
		// JSON.
		assertTrue(stub.server.devices.get("1").matches("\\{\"token\":\"golfer-sender:[-0-9a-f]+\",\"os\":\"android\"}"));
		assertEquals("1", prefs.getString(ID, ""));
		assertEquals(1, prefs.getInt("appVersion", 0));
		assertEquals("Sucessfully registered for notifications", ShadowToast.getTextOfLatestToast());
		assertEquals(1, successes.get());
		// Registering again at the same app version sends nothing. The server keeps one device,
		// and successes stays at 1, as the count of 2 below shows.
		PushSDK.registerDevice(app, "android", listener);
		settle();
		assertEquals(1, stub.server.devices.size());
		// Raising the package versionCode to 2 makes the stored version stale. The next register
		// sends a new device, which gets id "2".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		PushSDK.registerDevice(app, "android", listener);
		settle();
		assertEquals(2, stub.server.devices.size());
		assertEquals("2", prefs.getString(ID, ""));
		assertEquals(2, prefs.getInt("appVersion", 0));
		assertEquals(2, successes.get());
	}

	@Test
	public void unregisterDropsDeviceAndClearsId() throws Exception {
		// A null listener is accepted, and registration still completes.
		PushSDK.registerDevice(app, "android", null);
		settle();
		assertEquals(1, stub.server.devices.size());
		PushSDK.unregisterDevice(app, "android", listener);
		settle();
		assertTrue(stub.server.devices.isEmpty());
		// Unregistering removes both the id and the version from the prefs, not just the id.
		assertFalse(prefs.contains(ID) || prefs.contains("appVersion"));
		assertEquals("Successfully unregistered from notifications", ShadowToast.getTextOfLatestToast());
		assertEquals(1, successes.get());
	}

	@Test
	public void preferencesLiveInGcmPrefs() {
		assertFalse(PushSDK.isDeviceRegistered(app));
		assertFalse(PushSDK.checkUserPreference(app));
		PushSDK.setUserPreference(app, false);
		assertTrue(PushSDK.checkUserPreference(app));
		assertFalse(prefs.getBoolean(PushSDK.USER_PREFERENCE, true));
		// Writing an id and a version straight into the prefs is enough for isDeviceRegistered to
		// return true, with no server call.
		prefs.edit().putString(ID, "7").putInt("appVersion", 99).commit();
		assertTrue(PushSDK.isDeviceRegistered(app));
	}

	@Test
	public void amazonUsesAdm() throws Exception {
		ADM adm = new ADM(app);
		String before = adm.getRegistrationId();
		// For "amazon" the ADM registration id changes without settle being called. The id is then
		// sent to the server explicitly with registerWithServer.
		PushSDK.registerDevice(app, "amazon", listener);
		String admId = adm.getRegistrationId();
		assertNotNull(admId);
		assertNotEquals(before, admId);
		PushSDK.registerWithServer(app, admId, "amazon");
		settle();
		assertEquals("{\"token\":\"" + admId + "\",\"os\":\"amazon\"}", stub.server.devices.get("1"));
		// Registering again keeps the same ADM id, and unregistering clears it to null.
		PushSDK.registerDevice(app, "amazon", listener);
		assertEquals(admId, adm.getRegistrationId());
		PushSDK.unregisterDevice(app, "amazon", listener);
		assertNull(adm.getRegistrationId());
	}

	@Test
	public void serverErrors() throws Exception {
		// This server answers every request with 200 and an empty JSON object. Setting
		// http.proxyPort to its port precedes a register that must leave the device unregistered
		// and show no toast.
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bare.createContext("/", x -> {
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("{}".getBytes());
			x.close();
		});
		bare.start();
		System.setProperty("http.proxyPort", "" + bare.getAddress().getPort());
		PushSDK.registerDevice(app, "android", listener);
		settle();
		assertFalse(PushSDK.isDeviceRegistered(app));
		assertEquals(0, ShadowToast.shownToastCount());
		// With the server stopped, registering fails and shows the retry toast.
		bare.stop(0);
		PushSDK.registerDevice(app, "android", listener);
		settle();
		assertEquals("Could not register to notifications at this time. Please try again", ShadowToast.getTextOfLatestToast());
		// The prefs are filled directly so that unregister has an id to drop. Its failure shows a
		// toast and leaves the device registered.
		prefs.edit().putString(ID, "1").putInt("appVersion", 1).commit();
		PushSDK.unregisterDevice(app, "android", listener);
		settle();
		assertEquals("Could not unregister from notifications at this time. Please try again", ShadowToast.getTextOfLatestToast());
		assertTrue(PushSDK.isDeviceRegistered(app));
		// None of the failed calls above invoked the success listener.
		assertEquals(0, successes.get());
	}
}
