/*
 * Runs PS_HttpRetrieverV3 twice against a MagazineServer built on the stubs/server folder and
 * prints how many items each result holds. The listener's finished callback stores the text in
 * feed, and items() parses it. fetch waits until the task reaches FINISHED, so feed is set before
 * items() reads it. The order of calls is fixed: a network fetch, then fileParsedCorrectly, then a
 * cache-first fetch.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.stubs.MagazineServer;
import com.sollario.testing.Async;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fetches a feed with PS_HttpRetrieverV3 from the stand-in server, parses it and confirms the parse
 * (the download becomes the cached copy), then reads it again from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsExample {

	private static final String URL = "http://feeds.example/golfer/news.xml";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Written by the listener's finished callback and read by items(). A failed or cancelled fetch
	 * leaves the previous value in place.
	 */
	private String feed;

	@Test
	public void fetchConfirmAndReadFromCache() throws Exception {
		MagazineServer server = new MagazineServer(new File("stubs/server"));
		server.useAsProxy();
		try {
			PS_HttpRetrieverV3 retriever = fetch(false);
			System.out.println("Parsed " + items() + " items: confirming the parse");
			// The last argument is the fromCache flag. It is false because the first result was
			// downloaded, not read from the cache.
			retriever.fileParsedCorrectly(app, URL, "feeds", false);
			fetch(true);
			System.out.println("Parsed " + items() + " items");
		} finally {
			// Stopped in finally so the server does not outlive the test when a fetch or a parse
			// throws.
			server.stop();
		}
	}

	/**
	 * Counts the <item> elements by parsing the feed text, as UTF-8 bytes, with a fresh DOM
	 * parser. A result that is not well-formed XML makes this throw.
	 */
	private int items() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(feed.getBytes("UTF-8"))).getElementsByTagName("item").getLength();
	}

	private PS_HttpRetrieverV3 fetch(boolean cacheFirst) throws InterruptedException {
		final PS_HttpRetrieverV3 retriever = new PS_HttpRetrieverV3(app, URL, "feeds", cacheFirst, true,
				new PS_HttpRetrieverV3.HttpRetrieverListenerV3() {
					public void downloading() {
						System.out.println("Downloading " + URL);
					}

					public void finished(String result, boolean fromCache, boolean cacheExists) {
						feed = result;
						System.out.println((fromCache ? "From the cache: " : "Downloaded: ") + result.length()
								+ " characters (cached copy present: " + cacheExists + ")");
					}

					public void failed(DownloaderException2 ex, boolean cacheExists) {
						System.out.println("Failed: " + ex);
					}

					public void cancelled() {
						System.out.println("Cancelled");
					}
				});
		retriever.startDownloading();
		// The retriever works asynchronously, so startDownloading returns before any result.
		// Waiting for FINISHED means the listener's callback has already run when feed is read.
		Async.waitFor(() -> retriever.getStatus() == AsyncTask.Status.FINISHED);
		return retriever;
	}
}
