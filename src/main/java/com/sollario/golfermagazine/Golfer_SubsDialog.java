/*
 * Reads the "pguid" and "date" extras, puts the date into the subs_needed message and offers two
 * buttons. Subscribe asks BillingStandIn, built with the Golfer public key, to purchase the
 * publication guid. A true result closes the screen; a false one keeps it open and shows
 * subs_not_completed. Close simply finishes.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sollario.droid.englishclubgolfer.R;
import com.sollario.stubs.BillingStandIn;

/**
 * Shown by Golfer_Application.accessDenied: the edition of the given date needs a subscription,
 * which the reader may buy through the store.
 */
public class Golfer_SubsDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subs_dialog);
		// The extras are read once, here. A missing extra gives null, and a null date is formatted
		// into the message as "null".
		final String pguid = getIntent().getStringExtra("pguid");
		final TextView message = (TextView) findViewById(R.id.subs_message);
		message.setText(getString(R.string.subs_needed, getIntent().getStringExtra("date")));

		findViewById(R.id.subs_subscribe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (new BillingStandIn(Golfer_PublicKey.GOOGLE_PUBLIC_KEY).purchase(pguid)) {
					finish();
				} else {
					message.setText(R.string.subs_not_completed);
				}
			}
		});
		findViewById(R.id.subs_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
