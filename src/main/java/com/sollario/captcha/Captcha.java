/*
 * Builds the registration screen from getContentView and wires the optional choice buttons and the
 * submit button. On submit it checks the email, the postcode and the Terms checkbox in that order
 * and shows the first failing message in an alert. A valid form shows a spinner and sends the two
 * values as query parameters through PS_HttpRetriever. Either callback dismisses the spinner,
 * shows a toast and ends through finishActivity. getContentView, setDialogSize, setupButtons and
 * checkEmail are protected, so a subclass can change the layout, the sizing, the buttons or the
 * email check.
 */
package com.sollario.captcha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.sollario.httputils.PS_HttpRetriever;

/**
 * Registration form: the reader's email and postcode, and the Terms checkbox, sent with a GET request
 * to captcha_url_base. The result goes back to the caller as the boolean extra "registerSaved".
 * Subclasses give their own layout; each choice button that it holds picks from a string array.
 */
public abstract class Captcha extends Activity {

	protected Context context;
	protected EditText emailText;
	protected EditText postcodeText;
	protected Button buttonLeft;
	protected Button buttonMiddle;
	protected Button buttonRight;
	protected CheckBox checkBox;
	protected ProgressDialog spinnerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(getContentView());
		setDialogSize();
		// The layout must hold the email, postcode and terms views, which checkSubmission uses
		// without a null check. Any of the three choice buttons may be absent.
		emailText = (EditText) findViewById(R.id.email);
		postcodeText = (EditText) findViewById(R.id.postcode);
		buttonLeft = (Button) findViewById(R.id.button_left);
		buttonMiddle = (Button) findViewById(R.id.button_middle);
		buttonRight = (Button) findViewById(R.id.button_right);
		checkBox = (CheckBox) findViewById(R.id.terms);
		spinnerDialog = new ProgressDialog(this);
		spinnerDialog.setMessage("Registering your details...");
		// Not cancelable, so the reader cannot dismiss it. Only the request's callbacks close it.
		spinnerDialog.setCancelable(false);
		setupButtons();
	}

	protected int getContentView() {
		return R.layout.captcha;
	}

	protected void setDialogSize() {
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected void setupButtons() {
		setupChoice(buttonLeft, R.array.captcha_professions);
		setupChoice(buttonMiddle, R.array.captcha_print_subscriber);
		setupChoice(buttonRight, R.array.captcha_hectares);
		// R.id.submit must exist in the layout, or this line throws NullPointerException.
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSubmission();
			}
		});
	}

	/**
	 * Returns at once for a null button, so a layout may leave out any choice button. The string
	 * array is loaded on each click, and which indexes that same array; for example, which 2 sets
	 * the button text to the third entry.
	 */
	private void setupChoice(final Button button, final int optionsId) {
		if (button == null) {
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] options = getResources().getStringArray(optionsId);
				new AlertDialog.Builder(context).setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.setText(options[which]);
					}
				}).show();
			}
		});
	}

	protected void checkSubmission() {
		String emailAddress = emailText.getText().toString().trim();
		// Removes spaces inside the value as well as at its ends, so " AB1 2CD " becomes "AB12CD".
		String postCode = postcodeText.getText().toString().trim().replace(" ", "");

		// The checks stop at the first failure, so only one message shows at a time.
		if (emailAddress.equals("") || !checkEmail(emailAddress)) {
			showErorDialog("Please enter a valid email address");
		} else if (postCode.equals("")) {
			showErorDialog("Please enter a valid postcode");
		} else if (!checkBox.isChecked()) {
			showErorDialog("You must agree to the Terms of Service");
		} else {
			spinnerDialog.show();
			// Uri.encode escapes characters such as '@' and '+', so each value stays a single
			// query parameter. Both are appended with '&', so captcha_url_base must already carry
			// a query part.
			String url = getString(R.string.captcha_url_base) + "&email=" + Uri.encode(emailAddress) + "&postcode=" + Uri.encode(postCode);
			new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
				@Override
				public void finished(String result) {
					// Any completed request counts as success; the response body is not inspected.
					spinnerDialog.dismiss();
					Toast.makeText(context, "Thanks for registering your details", Toast.LENGTH_SHORT).show();
					finishActivity(true);
				}

				@Override
				public void cancelled() {
					spinnerDialog.dismiss();
					Toast.makeText(context, "Could not register your details at this time, please try again later", Toast.LENGTH_SHORT).show();
					// Reports registerSaved as false to the caller.
					finishActivity(false);
				}
			}).execute();
		}
	}

	protected boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	protected void showErorDialog(String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("Okay", null).show();
	}

	/**
	 * The result code is RESULT_OK in both outcomes, so the caller must read the registerSaved
	 * extra to tell success from failure.
	 */
	protected void finishActivity(boolean registerSaved) {
		Intent data = new Intent();
		data.putExtra("registerSaved", registerSaved);
		setResult(RESULT_OK, data);
		finish();
	}
}
