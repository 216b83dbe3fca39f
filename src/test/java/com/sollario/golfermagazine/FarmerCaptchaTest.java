/*
 * Runs the captcha checks against FarmerCaptcha, which adds three choice buttons, reusing
 * CaptchaTest's static helpers and messages. pick opens a button's choice dialog, clicks one item
 * and checks that the button now shows the chosen label. pickAll makes the three picks used for a
 * valid submit.
 */
package com.sollario.golfermagazine;

import static com.sollario.golfermagazine.CaptchaTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.sollario.droid.englishclubgolfer.R;
import com.sollario.testing.StubServer;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FarmerCaptchaTest {
	@Rule
	public StubServer stub = new StubServer();
	Activity form;

	@Before
	public void setUp() throws Exception {
		form = Robolectric.buildActivity(FarmerCaptcha.class).setup().get();
	}

	void pick(int button, int item, String shown) {
		form.findViewById(button).performClick();
		// The button's click raises an alert with a list, and clickOnItem selects the entry at
		// that index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		assertEquals(shown, ((Button) form.findViewById(button)).getText().toString());
	}

	void pickAll() {
		pick(R.id.button_left, 1, "Farm manager");
		pick(R.id.button_middle, 0, "Yes");
		pick(R.id.button_right, 1, "100 to 500");
	}

	@Test
	public void badOrUnansweredFieldsShowTheirMessageAndSendNothing() {
		// The refusals arrive in a fixed order. Email and postcode are checked first, then
		// profession, subscription status and hectares, and the terms box last. Each pick clears
		// one message and exposes the next.
		submit(form, "", "AB1 2CD", true);
		refused(BAD_EMAIL);
		submit(form, "reader.example", "AB1 2CD", true);
		refused(BAD_EMAIL);
		submit(form, "reader@mail.example", " ", true);
		refused("Please enter a valid postcode");
		submit(form, "reader@mail.example", "AB1 2CD", true);
		refused("Please enter your profession");
		pick(R.id.button_left, 0, "Farmer");
		submit(form, "reader@mail.example", "AB1 2CD", true);
		refused("Please enter your subcription status");
		pick(R.id.button_middle, 1, "No");
		submit(form, "reader@mail.example", "AB1 2CD", true);
		refused("Please enter the hectares farmed");
		pick(R.id.button_right, 3, "Over 1000");
		submit(form, "reader@mail.example", "AB1 2CD", false);
		refused("You must agree to the Terms of Service");
		assertFalse(form.isFinishing());
	}

	@Test
	public void picksAreRegistered() throws Exception {
		pickAll();
		submit(form, "reader+golf@mail.example", "AB1 2CD", true);
		returns(form, THANKS, true);
		// The picked labels are sent URL-encoded after the postcode. The + in the email becomes
		// %2B and spaces become %20, as in Farm%20manager.
		assertEquals("app=golfer&email=reader%2Bgolf%40mail.example&postcode=AB12CD&profession=Farm%20manager&receive=Yes&hectares=100%20to%20500",
				stub.server.registrations.get(0));
	}

	@Test
	public void unreachableServerReturnsFalse() throws Exception {
		// The picks are still made, so the only reason for failure is the stopped server.
		unreachable(stub.server);
		pickAll();
		submit(form, "reader@mail.example", "AB1 2CD", true);
		returns(form, FAIL, false);
	}
}
