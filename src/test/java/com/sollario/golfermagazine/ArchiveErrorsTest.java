/*
 * Drives the archive screen, opened through PS_TabHostActivity, through network and server
 * failures, using Robolectric's connectivity shadow and a StubServer rule. A test drops the
 * connection by setting the active network to null and restores it with the one saved in setUp.
 * Each test waits with Async.waitFor for the asynchronous loads before checking item counts,
 * titles, alert titles, toasts and the overlay's visibility.
 */
package com.sollario.golfermagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.droid.englishclubgolfer.R;
import com.sollario.stubs.MagazineServer;
import com.sollario.testing.StubServer;
import com.sollario.testing.Async;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveErrorsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public StubServer stub = new StubServer();
	ShadowConnectivityManager net;
	/**
	 * The network that was active at setUp, kept so a test can restore it after setting the
	 * network to null.
	 */
	NetworkInfo online;

	@Before
	public void setUp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		net = shadowOf(cm);
		online = cm.getActiveNetworkInfo();
	}

	Golfer_Archive open() {
		// setup() takes the tab host through create, start and resume. The archive is reached as
		// the host's current activity, so the test never starts it directly.
		return (Golfer_Archive) Robolectric.buildActivity(PS_TabHostActivity.class).setup().get().getCurrentActivity();
	}

	String dialogTitle() throws Exception {
		// Alerts appear only after asynchronous work, so wait for one before reading its title.
		Async.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	int items(Golfer_Archive a) {
		return ((ListView) a.findViewById(R.id.feed_list)).getCount();
	}

	String firstTitle(Golfer_Archive a) {
		ListView feed = (ListView) a.findViewById(R.id.feed_list);
		// Builds the first row through the adapter instead of reading a laid-out child, so it
		// works before the list draws any rows.
		return ((TextView) feed.getAdapter().getView(0, null, feed).findViewById(R.id.feed_title)).getText().toString();
	}

	@Test
	public void offlineWithoutCacheShowsRetryBoxAndRetryLoadsCheckedHeader() throws Exception {
		Golfer_Archive a = open();
		Async.waitFor(() -> items(a) == 3);
		net.setActiveNetworkInfo(null);
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.header_list)).getChildAt(0)).getChildAt(1).performClick();
		assertEquals("No Internet Connection", dialogTitle());
		assertEquals(0, items(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.feed_internetoverlay).getVisibility());
		net.setActiveNetworkInfo(online);
		a.findViewById(R.id.retry).performClick();
		// After the network returns, retry must load the header clicked while offline, which has
		// two items, not the first header's three.
		Async.waitFor(() -> items(a) == 2);
		assertEquals("Driver test: ten new drivers", firstTitle(a));

		net.setActiveNetworkInfo(null);
		// A second archive opened offline must fall back to the previously downloaded first
		// header: three items and the toast about earlier content.
		Golfer_Archive b = open();
		Async.waitFor(() -> items(b) == 3);
		assertEquals("No internet connection - Using previously downloaded content", ShadowToast.getTextOfLatestToast());
		assertEquals("Club championship results", firstTitle(b));
	}

	@Test
	public void startedOfflineRetryLoadsHeaders() throws Exception {
		net.setActiveNetworkInfo(null);
		Golfer_Archive a = open();
		assertEquals("No Internet Connection", dialogTitle());
		assertEquals(View.VISIBLE, a.findViewById(R.id.feed_internetoverlay).getVisibility());
		net.setActiveNetworkInfo(online);
		a.findViewById(R.id.retry).performClick();
		Async.waitFor(() -> items(a) == 3);
		// INVISIBLE, not GONE, is the overlay's state once the headers load.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.feed_internetoverlay).getVisibility());
	}

	@Test
	public void missingHeaderFeedShowsDialog() throws Exception {
		stub.server.stop();
		// Replaces the rule's server with one over a new, empty temporary folder, so the header
		// feed cannot be fetched.
		stub.server = new MagazineServer(tmp.getRoot());
		stub.server.useAsProxy();
		open();
		assertEquals("Could not download feed", dialogTitle());
	}
}
