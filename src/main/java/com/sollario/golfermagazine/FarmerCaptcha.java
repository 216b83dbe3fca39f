/*
 * Customises the Captcha registration form for a farming audience: it supplies the layout, fills
 * the window, sets three button prompts and, on submission, validates the inputs before sending
 * them. Valid input is appended as encoded query parameters to a base URL and fetched with
 * PS_HttpRetriever while a spinner shows. Whichever listener callback runs dismisses the spinner,
 * shows a toast and finishes the activity with a success flag.
 */
package com.sollario.golfermagazine;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.sollario.captcha.Captcha;
import com.sollario.droid.englishclubgolfer.R;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.httputils.PS_HttpRetriever.HttpRetrieverListener;

public class FarmerCaptcha extends Captcha {


	@Override
	protected int getContentView() {
		return R.layout.farmer_captcha;
	}
	
	@Override
	protected void setDialogSize(){
		// Fills the whole window, and forces portrait only when the application does not report
		// itself as a tablet; the cast requires the application class to be Golfer_Application.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		if(!((Golfer_Application)getApplicationContext()).isTab){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	protected void setupButtons(){
		super.setupButtons();
		// These prompt texts double as the unanswered markers that validate compares against, so
		// changing one here means changing the matching check too.
		buttonLeft.setText("Profession?");
		buttonMiddle.setText("Print subscriber?");
		buttonRight.setText("Hectares farmed?");
	}
	
	@Override
	protected void checkSubmission(){
        String emailAddress = emailText.getText().toString().trim();
        // Spaces are removed after trimming, so " AB1 2CD " becomes "AB12CD".
        final String postCode = postcodeText.getText().toString().trim().replace(" ", "");
        String profession = buttonLeft.getText().toString();
        String printSub = buttonMiddle.getText().toString();
        String hectares = buttonRight.getText().toString();

        // Nothing is sent unless every check passes; validate shows its own error dialog.
        if (validate(emailAddress, postCode, profession, printSub, hectares))
        {
            spinnerDialog.show();

            String url = getString(R.string.captcha_url_base);

            url += "&email=" + Uri.encode(emailAddress);
            url += "&postcode=" + Uri.encode(postCode);
            url += "&profession=" + Uri.encode(profession);
            url += "&receive=" + Uri.encode(printSub);
            url += "&hectares=" + Uri.encode(hectares);
           
            Log.d("Alex", url + "");

            // Call web method
            new PS_HttpRetriever(context, url, new HttpRetrieverListener() {
            	@Override
            	public void finished(String result) {
            		spinnerDialog.dismiss();
                    Toast.makeText(context, "Thanks for registering your details", Toast.LENGTH_SHORT).show();
            		finishActivity(true);
            	}
            	@Override
            	public void cancelled() {
            		spinnerDialog.dismiss();
                    Toast.makeText(context, "Could not register your details at this time, please try again later", Toast.LENGTH_SHORT).show();
            		finishActivity(false);
            	}
            }).execute();
        }
	}
	
	private boolean validate(String emailAddress, String postCode, String profession, String printSub, String hectares){
        // Checks run in order and stop at the first failure, so only one error dialog appears;
        // validated becomes true only when all six pass.
        boolean validated = false;

        if (emailAddress.equals("") || !checkEmail(emailAddress))
        {
            showErorDialog("Please enter a valid email address");
        }
        else if (postCode.equals(""))
        {
            showErorDialog("Please enter a valid postcode");
        }
        else if (profession.equalsIgnoreCase("Profession?"))
        {
            showErorDialog("Please enter your profession");
        }
        else if (printSub.equalsIgnoreCase("Print Subscriber?"))
        {
            showErorDialog("Please enter your subcription status");
        }
        else if (hectares.equalsIgnoreCase("Hectares Farmed?"))
        {
            showErorDialog("Please enter the hectares farmed");
        }
        else if (!checkBox.isChecked())
        {
            showErorDialog("You must agree to the Terms of Service");
        }
        else
        {
            validated = true;
        }
        
        return validated;
	}

}
