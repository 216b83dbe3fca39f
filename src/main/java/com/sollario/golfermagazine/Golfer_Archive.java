/*
 * Shows an archive screen with a horizontal strip of edition covers and, below it, a set of header
 * tabs that each load an XML news feed into a list. onCreate may first launch a captcha activity,
 * then tiles the background, builds the cover strip, prepares the feed list and downloads the
 * header XML. Each "feed" element in that XML becomes a tab whose click downloads its url and
 * fills the Feed_Adapter. updateTimes and the "timestamp_<index>" preferences hold, per tab index,
 * when its feed was last force-downloaded. Failures end in dialogs, toasts or a retry overlay that
 * is never visible together with the loading overlay.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.droid.englishclubgolfer.R;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Golfer_Archive extends Activity {

	private static int save = -1;
	Golfer_Application application;
	private SharedPreferences appSharedPrefs;
	/**
	 * Request code for the captcha activity, matched again in onActivityResult.
	 */
	private int CAPTCHACODE = 1989;
	private NodeList headers;
	private PS_HttpRetrieverV2 feedDownloader;
	private NodeList feedItems;
	private Header_Adapter header_adapter;
	/**
	 * One entry per header tab, appended in header order by handleHeaderTimestamps, and read and
	 * updated by index in downloadFeed.
	 */
	private ArrayList<Long> updateTimes = new ArrayList<Long>();
	/**
	 * Minimum age in milliseconds before a feed download is forced: a stamp of 0 and a current
	 * time of 600000 gives 600000 >= 600000, so the download is forced.
	 */
	private long updateTime = 600000; // 10 minutes
	private RelativeLayout loadingOverlay;
	private RelativeLayout internetOverlay;
	private ListView feedListView;
	private ArrayList<PS_Edition> editions;
	private String prefs_name = "shared_prefs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive_tab);
		application = (Golfer_Application) getApplication();
		appSharedPrefs = getSharedPreferences(prefs_name, 0);

		// Boolean.parseBoolean is true only for the text "true" in any case, so any other resource
		// value skips the captcha, as does a stored registration.
		if(Boolean.parseBoolean(getString(R.string.ps_use_captcha)) && !appSharedPrefs.getBoolean("captchaRegistered", false)){
			showCaptcha();
		}
		setBackgroundTile();
		displaySectionCovers();
		setupFeedArea();
		downloadHeaders();
	}

	private void showCaptcha() {
		Intent captchaIntent;
		// The captcha screen is picked by whether the app name contains "Golfer".
		if(getString(com.sollario.omniture.R.string.app_name).contains("Golfer")){
			captchaIntent = new Intent(this, Golfer_Captcha.class);
		}
		else{
			captchaIntent = new Intent(this, FarmerCaptcha.class);
		}
		startActivityForResult(captchaIntent, CAPTCHACODE);
	}

	protected void setBackgroundTile() {
		PS_AppSettings appSettings = application.getAppSettingsManager().getAppSettings();
		// Tiling needs both the setting "yes" (case ignored) and a non-empty tile image name; the
		// bitmap itself is read from the files directory.
		if (appSettings.useBackgroundImage.equalsIgnoreCase("yes") && !appSettings.backgroundTileImage.equals("")) {
			View rootView = findViewById(R.id.archive_root);

			String fileUri = getFilesDir() + "/resources/background_tile.png";
			Bitmap image = BitmapFactory.decodeFile(fileUri);

			// On non-tablet devices the tile is scaled to 125x125 before it repeats.
			if (!application.isTab) {
				image = Bitmap.createScaledBitmap(image, 125, 125, true);
			}

			BitmapDrawable background = new BitmapDrawable(image);
			background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			rootView.setBackgroundDrawable(background);
		}
	}

	private void displaySectionCovers() {
		// Set the publication to be displayed
		if (application.selectedPublication < 0) {
			application.selectedPublication = 0;
		}

		// Copied into a new list so reversing it below leaves the publication's own edition list
		// unchanged.
		editions = new ArrayList<PS_Edition>(application.getSelectedPublication().editions);
		
		// In right-to-left layouts the order is reversed before the URLs are built, so list
		// position, URL and edition stay aligned.
		if(getResources().getBoolean(R.bool.right_to_left)){
			Collections.reverse(editions);
		}
		// Get Full URLs for each publications cover
		ArrayList<String> generatedURLS = new ArrayList<String>();
		for (PS_Edition edition : editions) {
			// With reverseReader set to "yes" the page count is added to the cover URL, e.g.
			// eid=X&pnum=48 for an edition of 48 pages.
			if (application.getAppSettingsManager().getAppSettings().reverseReader.equalsIgnoreCase("yes")) {
				generatedURLS.add("http://covers.example/get_image.aspx?h=250&eid="
						+ edition.editionguid + "&pnum=" + edition.pages);
			}
			else {
				generatedURLS.add("http://covers.example/get_image.aspx?h=250&eid="
						+ edition.editionguid);
			}
		}

		HListView editionCoverList = (HListView) findViewById(R.id.edition_list);
		editionCoverList.setStackFromRight(getResources().getBoolean(R.bool.right_to_left));

		editionCoverList.setAdapter(new EditionCover_Adapter(this, generatedURLS));
		editionCoverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any feed download still running is cancelled before the edition opens.
				if (feedDownloader != null) {
					feedDownloader.cancelDownload();
				}
				// position indexes the same, possibly reversed, list that produced the cover URLs.
				application.launchEdition(Golfer_Archive.this, editions.get(position));

			}
		});
	}

	private void setupFeedArea() {
		loadingOverlay = (RelativeLayout) findViewById(R.id.feed_loadingoverlay);
		internetOverlay = (RelativeLayout) findViewById(R.id.feed_internetoverlay);
		// Hides both overlays at start.
		displayLoadingSpinner(false);
		feedListView = (ListView) findViewById(R.id.feed_list);
		// The adapter starts with no data; displayFeed and clearOutFeedArea later swap its data
		// through changeFeedData.
		feedListView.setAdapter(new Feed_Adapter(this, null));

		feedListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int selectedFeedItemIndex, long id) {
				openFeedItem(selectedFeedItemIndex);
			}
		});
	}

	private void downloadHeaders() {
		String headerFeedURL = getString(R.string.header_rss_feed);
		// The downloaded string is parsed into a DOM; parse errors and a null document go to
		// feedUnavailable, network failures to handleDownloadErrors, and a cancel does nothing.
		new PS_HttpRetrieverV2(this, headerFeedURL, true, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			@Override
			public void finished(String downloadedString) {
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(downloadedString));

					doc = db.parse(is);
					if (doc != null) {
						generateHeaders(doc);
					}
					else {
						feedUnavailable(null);
					}
				} catch (ParserConfigurationException e) {
					feedUnavailable(e);
				} catch (SAXException e) {
					feedUnavailable(e);
				} catch (IOException e) {
					feedUnavailable(e);
				}
			}

			@Override
			public void failed(DownloaderException e) {
				handleDownloadErrors(e);
			}

			@Override
			public void cancelled() {

			}
		}).execute();
	}

	private void generateHeaders(Document document) {
		// Each "feed" element describes one tab and must hold a "url" child, which downloadFeed
		// reads.
		headers = document.getElementsByTagName("feed");
		if (headers.getLength() > 0) {
			// Timestamps must be loaded before any downloadFeed call, since that method reads
			// updateTimes by tab index.
			handleHeaderTimestamps();
			HListView headerList = (HListView) findViewById(R.id.header_list);
			headerList.setStackFromRight(getResources().getBoolean(R.bool.right_to_left));
			header_adapter = new Header_Adapter(this, headers);
			headerList.setAdapter(header_adapter);
			headerList.setItemChecked(0, true);
			headerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					headerList.setItemChecked(position, true);
					downloadFeed(position);
				}
			});

			// The first feed is loaded at once: index 0 normally, the last index in right-to-left
			// layouts where the strip stacks from the right.
			if(!getResources().getBoolean(R.bool.right_to_left)){
				downloadFeed(0);
			}
			else{
				downloadFeed(header_adapter.getCount()-1);
			}

		} else {
			// An XML with no "feed" elements is handled as an unavailable feed.
			feedUnavailable(null);
			System.out.println("NO HEADERS");
		}
	}

	private void handleHeaderTimestamps() {
		for (int i = 0; i < headers.getLength(); i++) {
			// A missing key gives -1, which is stored as 0, so a tab never fetched before is
			// always forced on its first open.
			long timestamp = appSharedPrefs.getLong("timestamp_" + i, -1);
			if (timestamp == -1) {
				updateTimes.add((long) 0);
				Log.e("Robin", "Timestamp " + i + ": " + 0);
			} else {
				updateTimes.add(timestamp);
				Log.e("Robin", "Timestamp " + i + ": " + timestamp);
			}
		}
	}

	private void downloadFeed(final int selectedHeaderIndex) {
		// Hides the retry overlay left from an earlier failure.
		displayRetryBox(false);
		String feedURL = ((Element) headers.item(selectedHeaderIndex)).getElementsByTagName("url")
				.item(0).getTextContent();

		// Only one feed download runs at a time, so a slower earlier request cannot overwrite the
		// newly selected tab's list.
		if (feedDownloader != null) {
			feedDownloader.cancelDownload();
		}

		final boolean forced;
		long t = System.currentTimeMillis();
		// E.g. stamp 1000000 and now 1500000 give 500000 < 600000, so the download is not forced
		// and no spinner is shown.
		if ((t - updateTimes.get(selectedHeaderIndex)) >= updateTime) {
			Log.e("Robin", "Forcing a download...");
			forced = true;
			displayLoadingSpinner(true);
		} else {
			forced = false;
		}

		// The inverse of forced is passed as the fourth argument to the retriever.
		feedDownloader = (PS_HttpRetrieverV2) new PS_HttpRetrieverV2(this, feedURL, true, !forced, true,
				new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			@Override
			public void finished(String downloadedString) {
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(downloadedString));

					doc = db.parse(is);
					if (doc != null) {
						// The stamp advances only after a forced download parses, so a failed
						// download leaves it old and the next open forces again; it is kept in
						// memory and in preferences.
						if (forced) {
							Long newTimestamp = System.currentTimeMillis();
							updateTimes.set(selectedHeaderIndex, newTimestamp);
							appSharedPrefs.edit()
							.putLong("timestamp_" + selectedHeaderIndex, newTimestamp)
							.commit();
							Log.e("Robin", "Setting timestamp " + selectedHeaderIndex + " to " + newTimestamp);
						}
						parseFeedData(doc);
					}
				} catch (ParserConfigurationException e) {
					feedUnavailable(e);
				} catch (SAXException e) {
					feedUnavailable(e);
				} catch (IOException e) {
					feedUnavailable(e);
				}
			}

			@Override
			public void failed(DownloaderException e) {
				Log.e("Robin", "Failure");
				handleDownloadErrors(e);
			}

			@Override
			public void cancelled() {
				Log.e("Robin", "Download canceled");
			}
		}).execute();
	}

	private void parseFeedData(Document feedXML) {
		try {
			// Items are taken from inside the first "items" element when there is one, otherwise
			// every "item" element in the document is used.
			Element XMLitems = (Element) feedXML.getElementsByTagName("items").item(0);
			if (XMLitems != null) {
				feedItems = XMLitems.getElementsByTagName("item");
			} else {
				feedItems = feedXML.getElementsByTagName("item");
			}
			displayFeed(feedItems);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void displayFeed(NodeList feedItems) {
		((Feed_Adapter) feedListView.getAdapter()).changeFeedData(feedItems);
		displayLoadingSpinner(false);
	}

	private void openFeedItem(final int atIndex) {
		String feedURL;
		// atIndex is a row position in the list, which shows feedItems in order; the target is the
		// item's "url" child, or its "link" child when there is no url.
		Element oneFeedItem = (Element) feedItems.item(atIndex);
		Element feedElement = (Element) oneFeedItem.getElementsByTagName("url").item(0);
		if (feedElement != null) {
			feedURL = feedElement.getTextContent();
		} else {
			feedURL = oneFeedItem.getElementsByTagName("link").item(0).getTextContent();
		}

		// Without a network the item is not opened; the toast uses the parent activity as its
		// context.
		if (!PS_HttpUtils.isNetworkAvailable(this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Golfer_Archive.this.getParent(),
							"No internet connection - Feed items can not be downloaded",
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedURL));
			// Passes this package as the browser's application id along with the URL.
			browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(browserIntent);
		}
	}

	private void handleDownloadErrors(DownloaderException e) {
		displayLoadingSpinner(false);
		switch (e.error()) {
		// When earlier content exists the user only gets a toast, and no retry overlay appears.
		case NO_NETWORK_WITHCACHE:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Golfer_Archive.this.getParent(),
							"No internet connection - Using previously downloaded content",
							Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case NO_NETWORK_NOCACHE:
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// The dialog appears only when the retry overlay is not already up, so
					// repeated retries while offline do not stack dialogs.
					if (internetOverlay.getVisibility() != View.VISIBLE) {
						displayUserMessage(
								"No Internet Connection",
								"This application requires an internet connection and there is no offline save of this section.\nPlease connect to the internet to continue.",
								"Okay", null);
					}
					// The list is emptied and the retry overlay shown, which retry_connection
					// serves.
					clearOutFeedArea();
					displayRetryBox(true);
				}
			});
			break;
		// A bad request and a 404 both give the same "temporarily unavailable" message.
		case REQUEST_BAD_REQUEST:
		case REQUEST_404:
			displayUserMessage("Could not download feed",
					"Sorry, but the feed is temporarily unavailable.", "Okay", null);
			break;
		case REQUEST_TIMEOUT:
			displayUserMessage("Could not download feed",
					"Sorry, but the connection to the feed timedout.\nPlease try again.", "Okay",
					null);
			break;
		default:
			displayUserMessage("Could not download feed",
					"Sorry, but the feed could not be downloaded.\nPlease try again.", "Okay", null);
			break;
		}
	}

	private void feedUnavailable(Exception e) {
		displayLoadingSpinner(false);
		displayUserMessage("Could not download feed",
				"Sorry, but the feed could not be downloaded.\nPlease try again", "Okay", null);
		if (e != null) {
			e.printStackTrace();
		}
	}

	/**
	 * The two overlays exclude each other: showing or hiding the spinner always hides the retry
	 * box.
	 */
	private void displayLoadingSpinner(boolean show) {
		loadingOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		internetOverlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * Showing or hiding the retry box always hides the spinner.
	 */
	private void displayRetryBox(boolean show) {
		internetOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		loadingOverlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posted to the UI thread because download callbacks call it; the builder uses the parent
	 * activity, and a null listener just closes the dialog.
	 */
	private void displayUserMessage(final String title, final String message,
			final String posButText, final dialogClickListener okayClickListener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Golfer_Archive.this.getParent());
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder
				.setMessage(message)
				.setPositiveButton(posButText,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (okayClickListener != null) {
							okayClickListener.preformAction();
						}
						dialog.dismiss();
					}
				});

				dialog = alertDialogBuilder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Optional action run when the dialog's positive button is pressed.
	 */
	private interface dialogClickListener {
		void preformAction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK captcha result is stored; the flag comes from the "registerSaved" extra
		// and defaults to false.
		if (requestCode == CAPTCHACODE && resultCode==RESULT_OK) {
			appSharedPrefs.edit().putBoolean("captchaRegistered", data.getBooleanExtra("registerSaved", false)).commit();
		}
	}

	private void clearOutFeedArea() {
		((Feed_Adapter) feedListView.getAdapter()).changeFeedData(null);
		displayLoadingSpinner(false);
	}

	/**
	 * If the header list never got an adapter, the headers are downloaded again; otherwise the
	 * selected tab's feed is fetched again through downloadFeed.
	 */
	public void retry_connection(View button) {
		HListView list = (HListView) findViewById(R.id.header_list);
		if (list.getAdapter() == null) {
			downloadHeaders();
			return;
		}
		downloadFeed(((Header_Adapter) list.getAdapter()).getSelectedIndex());
	}
}
