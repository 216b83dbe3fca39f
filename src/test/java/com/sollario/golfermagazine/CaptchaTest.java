/*
 * Tests the Golfer_Captcha registration form and how the tab host reacts to the form's result. The
 * static helpers fill and submit the form, check and dismiss the refusal alert, wait for the form
 * to finish and check its toast and result, and stop the server. FarmerCaptchaTest reuses these
 * helpers through a static import. answer replays a form result into a freshly built host through
 * the framework's dispatchActivityResult.
 */
package com.sollario.golfermagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.*;
import android.content.Intent;
import android.widget.*;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.droid.englishclubgolfer.R;
import com.sollario.stubs.MagazineServer;
import com.sollario.testing.StubServer;
import com.sollario.testing.Async;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
	/**
	 * These are the exact texts of the invalid-email alert, the success toast and the failure
	 * toast. Both form tests compare against them.
	 */
	static final String BAD_EMAIL = "Please enter a valid email address", THANKS = "Thanks for registering your details",
			FAIL = "Could not register your details at this time, please try again later";
	@Rule
	public StubServer stub = new StubServer();
	Activity form;

	@Before
	public void setUp() throws Exception {
		form = Robolectric.buildActivity(Golfer_Captcha.class).setup().get();
	}

	/**
	 * All three fields are set before the click so that validation sees them. The helper checks no
	 * outcome; the caller follows it with refused or returns.
	 */
	static void submit(Activity f, String email, String postcode, boolean terms) {
		((EditText) f.findViewById(R.id.email)).setText(email);
		((EditText) f.findViewById(R.id.postcode)).setText(postcode);
		((CheckBox) f.findViewById(R.id.terms)).setChecked(terms);
		f.findViewById(R.id.submit).performClick();
	}

	/**
	 * getLatestAlertDialog returns the most recent dialog. Dismissing it means the next isShowing
	 * check only passes if the next submit raised a new alert.
	 */
	static void refused(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(message, shadowOf(d).getMessage());
		d.dismiss();
	}

	/**
	 * The ProgressDialog must be showing right after submit, and it must be gone once the form
	 * finishes. The result code is RESULT_OK for both success and failure. Using !saved as the
	 * default makes a missing registerSaved extra fail the check.
	 */
	static void returns(Activity f, String toast, boolean saved) throws Exception {
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
		Async.waitFor(f::isFinishing);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(spinner.isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(saved, shadowOf(f).getResultIntent().getBooleanExtra("registerSaved", !saved));
	}

	/**
	 * The server is stopped before submitting, so the registration request fails and the form
	 * reports false.
	 */
	static void unreachable(MagazineServer s) {
		s.stop();
		s.useAsProxy();
	}

	/**
	 * Building a host must start Golfer_Captcha for a result. That result is then delivered with
	 * the tab activity's mEmbeddedID as the who string, which makes the host route it to the
	 * embedded activity.
	 */
	void answer(boolean saved) {
		TabActivity host = Robolectric.buildActivity(PS_TabHostActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf((Activity) host).getNextStartedActivityForResult();
		assertEquals(Golfer_Captcha.class.getName(), started.intent.getComponent().getClassName());
		ReflectionHelpers.callInstanceMethod(host, "dispatchActivityResult",
				from(String.class, ReflectionHelpers.getField(host.getCurrentActivity(), "mEmbeddedID")),
				from(int.class, started.requestCode), from(int.class, Activity.RESULT_OK),
				from(Intent.class, new Intent().putExtra("registerSaved", saved)),
				from(ComponentCaller.class, null), from(String.class, "result"));
	}

	@Test
	public void formIsShownUntilRegistrationSaved() {
		// A false result leaves the form due again, because the second host starts it too. After a
		// true result, a third host starts nothing.
		answer(false);
		answer(true);
		Activity next = Robolectric.buildActivity(PS_TabHostActivity.class).setup().get();
		assertNull(shadowOf(next).getNextStartedActivityForResult());
	}

	@Test
	public void badFieldsShowTheirMessageAndSendNothing() {
		// Each submit breaks exactly one field: an empty email, an email without @, a blank
		// postcode, and terms left unchecked. None of them finishes the form.
		submit(form, "", "AB1 2CD", true);
		refused(BAD_EMAIL);
		submit(form, "reader.example", "AB1 2CD", true);
		refused(BAD_EMAIL);
		submit(form, "reader@mail.example", " ", true);
		refused("Please enter a valid postcode");
		submit(form, "reader@mail.example", "AB1 2CD", false);
		refused("You must agree to the Terms of Service");
		assertFalse(form.isFinishing());
	}

	@Test
	public void goodFormRegisters() throws Exception {
		// The email's surrounding spaces are trimmed and its @ is sent as %40. The postcode loses
		// its space, so AB1 2CD is sent as AB12CD.
		submit(form, " reader@mail.example ", "AB1 2CD", true);
		returns(form, THANKS, true);
		assertEquals("app=golfer&email=reader%40mail.example&postcode=AB12CD", stub.server.registrations.get(0));
	}

	@Test
	public void unreachableServerReturnsFalse() throws Exception {
		unreachable(stub.server);
		submit(form, "reader@mail.example", "AB1 2CD", true);
		returns(form, FAIL, false);
	}
}
