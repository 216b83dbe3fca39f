/*
 * Drives the archive tab of the tab host under Robolectric, with the StubServer rule in place
 * around each test. Setup builds the host, takes the activity shown in its current tab and waits
 * until the feed list holds three items. Small helpers get the inner row of a horizontal list,
 * read a TextView by id, build a feed row through the adapter, and switch the network off. The
 * tests check the tab label, the edition covers, the header feeds and which header is selected,
 * loading from cache when offline, what tapping an item starts, and the tiled background.
 */
package com.sollario.golfermagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.droid.englishclubgolfer.R;
import com.sollario.testing.StubServer;
import com.sollario.testing.Async;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	@Rule
	public StubServer stub = new StubServer();
	PS_TabHostActivity host;
	Activity archive;
	ListView feed;

	@Before
	public void start() throws Exception {
		host = Robolectric.buildActivity(PS_TabHostActivity.class).setup().get();
		// The archive views belong to the activity embedded in the selected tab, so every lookup
		// below goes through this activity and not through the host.
		archive = host.getCurrentActivity();
		feed = (ListView) archive.findViewById(R.id.feed_list);
		// The feed fills asynchronously. waitFor idles the main looper and polls up to 200 times,
		// 50 ms apart, so it fails after about 10 seconds.
		Async.waitFor(() -> feed.getCount() == 3);
	}

	/**
	 * The view with this id holds a single child ViewGroup, and the items sit inside that child.
	 * For the edition list, the children of the returned row are the four cover ImageViews.
	 */
	ViewGroup row(int id) {
		return (ViewGroup) ((ViewGroup) archive.findViewById(id)).getChildAt(0);
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Passing a null convertView makes the adapter inflate a fresh row each call, so a row's
	 * content can be read without laying the ListView out or scrolling it.
	 */
	View item(int i) {
		return feed.getAdapter().getView(i, null, feed);
	}

	/**
	 * A null active network makes the connectivity checks report no connection. Later taps and
	 * reloads in the same test then take their offline paths.
	 */
	void offline() {
		shadowOf((ConnectivityManager) archive.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void launcherShowsArchiveTab() {
		assertEquals(Golfer_Archive.class, host.getCurrentActivity().getClass());
		assertEquals("Archive", text(host.getTabHost().getTabWidget().getChildTabViewAt(0), android.R.id.title));
		assertEquals(View.VISIBLE, host.findViewById(R.id.header_bar).getVisibility());
	}

	@Test
	public void oneCoverPerEdition() throws Exception {
		HListView covers = (HListView) archive.findViewById(R.id.edition_list);
		String[] eids = {"e1a1", "e2b2", "e3c3", "e4d4"};
		// There is one cover view per edition. Adapter item i is the cover URL with h=250 and
		// eid=eids[i], so for i = 0 that is eid=e1a1.
		assertEquals(4, row(R.id.edition_list).getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals("http://covers.example/get_image.aspx?h=250&eid=" + eids[i], covers.getAdapter().getItem(i));
		}
		ImageView cover = (ImageView) row(R.id.edition_list).getChildAt(0);
		// This waits until the first cover's image has been loaded into its ImageView as a bitmap
		// 80 pixels high.
		Async.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 80);
	}

	@Test
	public void headerFeedsFillTheList() {
		ViewGroup headers = row(R.id.header_list);
		String[] titles = {"News", "Equipment", "Courses"};
		assertEquals(3, headers.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) headers.getChildAt(i)).getText().toString());
		}
		// The first header starts activated, and its feed is the one already shown in the list.
		assertTrue(headers.getChildAt(0).isActivated());
		View first = item(0);
		assertEquals("Club championship results", text(first, R.id.feed_title));
		assertEquals("The winners of this year's club championship.", text(first, R.id.feed_intro));
		assertEquals("Tue, 01 Apr 2014 09:00:00 GMT", text(first, R.id.feed_pub_date));
		assertEquals(View.VISIBLE, first.findViewById(R.id.feed_icon).getVisibility());
		// The third item has no icon and no publication date. Its row uses GONE rather than
		// INVISIBLE for the icon and leaves the date text empty.
		assertEquals(View.GONE, item(2).findViewById(R.id.feed_icon).getVisibility());
		assertEquals("", text(item(2), R.id.feed_pub_date));
	}

	@Test
	public void otherHeaderLoadsAndRecentFeedComesFromCache() throws Exception {
		ViewGroup headers = row(R.id.header_list);
		// Clicking the second header loads its own feed, which has two items, so the wait is on
		// the count changing from 3 to 2.
		headers.getChildAt(1).performClick();
		Async.waitFor(() -> feed.getCount() == 2);
		assertTrue(headers.getChildAt(1).isActivated() && !headers.getChildAt(0).isActivated());
		assertEquals("Driver test: ten new drivers", text(item(0), R.id.feed_title));
		// With no network, going back to the first header still refills three items, and no toast
		// or alert dialog appears. This shows the list came from the copy stored on the first
		// load.
		offline();
		headers.getChildAt(0).performClick();
		Async.waitFor(() -> feed.getCount() == 3);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tappingItemOpensItsLinkOrToastsOffline() {
		// The host's shadow records every activity started. Clearing it drops anything queued
		// during setup, so the next intent comes from this click.
		ShadowActivity started = shadowOf((Activity) host);
		started.clearNextStartedActivities();
		feed.performItemClick(null, 0, 0);
		Intent view = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://articles.example/news/championship", view.getDataString());
		offline();
		feed.performItemClick(null, 1, 0);
		// When offline, tapping an item starts nothing and shows the toast instead.
		assertNull(started.getNextStartedActivity());
		assertEquals("No internet connection - Feed items can not be downloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundIsTiled() {
		// The tile image must already be written under files/resources before the background
		// drawable is checked.
		assertTrue(new File(archive.getFilesDir(), "resources/background_tile.png").isFile());
		BitmapDrawable bg = (BitmapDrawable) archive.findViewById(R.id.archive_root).getBackground();
		assertEquals(Shader.TileMode.REPEAT, bg.getTileModeX());
		assertEquals(Shader.TileMode.REPEAT, bg.getTileModeY());
	}
}
