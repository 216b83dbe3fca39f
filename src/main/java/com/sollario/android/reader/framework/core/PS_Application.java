package com.sollario.android.reader.framework.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettingsManager;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.stubs.BillingStandIn;

import java.util.ArrayList;

/**
 * Base application of the reader: loads the app settings and the publications at start and opens
 * an edition only when the store says it was bought.
 */
public abstract class PS_Application extends Application {

	protected PS_AppSettingsManager appSettingsManager;
	public boolean isTab;
	public int selectedPublication = -1;
	private ArrayList<PS_Publication> publications;

	@Override
	public void onCreate() {
		super.onCreate();
		isTab = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		appSettingsManager = new PS_AppSettingsManager(this);
		publications = PS_Publication.load(this);
	}

	public PS_AppSettingsManager getAppSettingsManager() {
		return appSettingsManager;
	}

	public PS_Publication getSelectedPublication() {
		return publications.get(selectedPublication);
	}

	/**
	 * Opens the edition when it was bought; otherwise hands the publication's guid and the edition's
	 * guid and date to accessDenied.
	 */
	public void launchEdition(Activity activity, PS_Edition edition) {
		BillingStandIn billing = new BillingStandIn(getPublicKey());
		if (!billing.isPurchased(edition.editionguid)) {
			accessDenied(activity, getSelectedPublication().guid, edition.editionguid, edition.date);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(edition.url)));
		}
	}

	public abstract PS_TabInfo getArchiveTabInfo();

	protected abstract String getPublicKey();

	public abstract void accessDenied(Context context, String pguid, String eguid, String date);
}
