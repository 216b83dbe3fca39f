/*
 * Checks what tapping an edition cover in the archive starts, with the network switched off before
 * the host is built. An unpaid cover opens Golfer_SubsDialog carrying the publication id, edition
 * id and date. In that dialog, subscribing does not complete and closing finishes it. Once
 * BillingStandIn marks e3c3 as purchased, that cover opens a view intent for its edition link,
 * while other covers still open the dialog.
 */
package com.sollario.golfermagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.droid.englishclubgolfer.R;
import com.sollario.stubs.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private Activity archive;
	private ShadowActivity host;

	@Before
	public void start() {
		// The network is switched off on the application before any activity exists, so the
		// archive is built offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PS_TabHostActivity tabs = Robolectric.buildActivity(PS_TabHostActivity.class).setup().get();
		archive = tabs.getCurrentActivity();
		host = shadowOf((Activity) tabs);
	}

	@After
	public void reset() {
		// The purchase flag is set through a static call. It is reset after every test so that
		// e3c3 counts as unpaid in the next one.
		BillingStandIn.setPurchasedForTest("e3c3", false);
	}

	private Intent tap(int cover) {
		while (host.getNextStartedActivity() != null);
		ViewGroup row = (ViewGroup) ((ViewGroup) archive.findViewById(R.id.edition_list)).getChildAt(0);
		row.getChildAt(cover).performClick();
		return host.getNextStartedActivity();
	}

	@Test
	public void unpaidCoverOpensSubsDialog() {
		// Cover index 2 is the third of the four editions, e3c3.
		Intent i = tap(2);
		assertEquals(Golfer_SubsDialog.class.getName(), i.getComponent().getClassName());
		assertEquals("golfer-pub-1", i.getStringExtra("pguid"));
		assertEquals("e3c3", i.getStringExtra("eguid"));
		assertEquals("2014-02-01", i.getStringExtra("date"));
	}

	@Test
	public void subsDialogSubscribeFailsThenCloses() {
		Activity d = Robolectric.buildActivity(Golfer_SubsDialog.class, tap(2)).setup().get();
		TextView msg = (TextView) d.findViewById(R.id.subs_message);
		// The message names the edition's date. After subscribing, the text is replaced by
		// subs_not_completed and the dialog stays open until close is clicked.
		assertTrue(msg.getText().toString().contains("2014-02-01"));
		d.findViewById(R.id.subs_subscribe).performClick();
		assertEquals(d.getString(R.string.subs_not_completed), msg.getText().toString());
		assertFalse(d.isFinishing());
		d.findViewById(R.id.subs_close).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void paidEditionOpensOnlyThatEdition() {
		BillingStandIn.setPurchasedForTest("e3c3", true);
		Intent i = tap(2);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://editions.example/golfer/e3c3", i.getDataString());
		// Cover 1 still goes to the dialog for e2b2, so the purchase covers only e3c3.
		assertEquals("e2b2", tap(1).getStringExtra("eguid"));
	}
}
