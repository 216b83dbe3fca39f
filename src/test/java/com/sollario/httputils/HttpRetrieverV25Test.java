/*
 * Exercises PS_HttpRetrieverV25 against a local HttpServer on a free port. A download is written
 * to a ".new" file under files/f, named from the normalized URL. The caller then promotes it,
 * falls back from it to the cached copy, or deletes it through the parse callbacks. The listener
 * keeps the last result and its cached flag, and records each failure as its error name plus
 * response code. run clears those records, executes the task and idles the main looper until the
 * task is FINISHED.
 */
package com.sollario.httputils;

import static com.sollario.httputils.DownloaderException.ERROR.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.sollario.testing.Async;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetrieverV25Test {

	/** Answers /f with code and body, /3xx with that redirect to /f; counts requests. */
	static class Site {
		final HttpServer s;
		final AtomicInteger hits = new AtomicInteger();
		volatile int code = 200;
		volatile String body = "one";

		Site() throws IOException {
			// Port 0 lets the system choose a free port, and url reads that port back. A backlog
			// of 0 takes the system default.
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.createContext("/", x -> {
				hits.incrementAndGet();
				String p = x.getRequestURI().getPath();
				// A path such as /301 answers with that status code; every other path uses the
				// code field. Location is set on every reply but only matters for 3xx codes.
				int c = p.startsWith("/3") ? Integer.parseInt(p.substring(1)) : code;
				x.getResponseHeaders().set("Location", "/f");
				// Integer division keeps only the hundreds, so any code from 300 to 399 sends
				// "moved" in place of body.
				byte[] b = (c / 100 == 3 ? "moved" : body).getBytes();
				x.sendResponseHeaders(c, b.length);
				x.getResponseBody().write(b);
				x.close();
			});
			s.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + s.getAddress().getPort() + path;
		}

		File file(Context c, String suffix) {
			// An empty suffix names the promoted file, and ".new" names the fresh download waiting
			// to be parsed.
			return new File(c.getFilesDir(), "f/" + PS_HttpUtils.normalizeUrl(url("/f")) + suffix);
		}
	}

	Context app = RuntimeEnvironment.getApplication();
	Site site;
	String url, got;
	boolean cached;
	List<String> fails = new CopyOnWriteArrayList<String>();
	PS_HttpRetrieverV25.HttpRetrieverListenerV25 l = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
		public void finished(String r, boolean c) { got = r; cached = c; }
		public void failed(DownloaderException e) { fails.add(e.error() + " " + e.responseCode); }
		public void cancelled() {}
	};

	@Before
	public void setUp() throws IOException {
		site = new Site();
		url = site.url("/f");
	}

	@After
	public void tearDown() {
		site.s.stop(0);
	}

	PS_HttpRetrieverV25 run(final PS_HttpRetrieverV25 t) throws InterruptedException {
		got = null;
		fails.clear();
		t.execute();
		Async.waitFor(() -> t.getStatus() == AsyncTask.Status.FINISHED);
		return t;
	}

	@Test
	public void downloadIsPromotedReadAndDiscarded() throws Exception {
		// The first download lands only in the .new file. fileParsedCorrectly promotes it, after
		// which getFromDiskUsingUrl reads "one" back from disk.
		PS_HttpRetrieverV25 t = run(new PS_HttpRetrieverV25(app, url, "f", l));
		assertEquals("one", got);
		assertFalse(cached);
		assertTrue(site.file(app, ".new").exists());
		assertFalse(site.file(app, "").exists());
		t.fileParsedCorrectly(app, url, "f", false);
		assertFalse(site.file(app, ".new").exists());
		assertEquals("one", t.getFromDiskUsingUrl(app, url, "f"));

		// The second download, "two", is reported as failing to parse. fileDidNotParse then
		// delivers the cached "one" with cached set to true and removes the .new file.
		site.body = "two";
		t = run(new PS_HttpRetrieverV25(app, url, "f", l));
		assertEquals("two", got);
		t.fileDidNotParse(app, url, "f", true);
		assertEquals("one", got);
		assertTrue(cached);
		assertFalse(site.file(app, ".new").exists());
		// If the cached copy also fails, the listener gets BADDOWNLOAD_NOCACHE with response code
		// 0, and the promoted file is deleted.
		t.fileBackupDidNotParse(app, url, "f", true);
		assertEquals("[BADDOWNLOAD_NOCACHE 0]", fails.toString());
		assertFalse(site.file(app, "").exists());
	}

	@Test
	public void cacheIsReadWhenForcedOrOffline() throws Exception {
		run(new PS_HttpRetrieverV25(app, url, "f", l)).fileParsedCorrectly(app, url, "f", false);
		int hits = site.hits.get();
		site.body = "two";
		// With these flags the task returns the cached "one" even though the server now answers
		// "two". The unchanged hit count at the end shows that neither this run nor the offline
		// one reached the server.
		run(new PS_HttpRetrieverV25(app, url, "f", true, true, false, l));
		assertEquals("one", got);
		assertTrue(cached);

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		run(new PS_HttpRetrieverV25(app, url, "f", l));
		assertEquals("one", got);
		assertTrue(cached);
		// When offline with a cached copy, both callbacks fire: finished delivers the cache and
		// failed reports NO_NETWORK_WITHCACHE.
		assertEquals("[NO_NETWORK_WITHCACHE 0]", fails.toString());
		assertEquals(hits, site.hits.get());
	}

	@Test
	public void redirectIsFollowedAndHttpErrorsMapped() throws Exception {
		PS_HttpRetrieverV25 t = new PS_HttpRetrieverV25(app, site.url("/301"), "f", l);
		// The base is the site root, so the Location "/f" resolves to the same URL the other tests
		// fetch.
		t.setRedirectBaseUrl(site.url(""));
		HttpURLConnection.setFollowRedirects(false); // the retriever's own redirect code, not the JDK's
		try {
			run(t);
		} finally {
			// Restoring the static default in finally keeps a failed run from changing redirect
			// handling in other tests.
			HttpURLConnection.setFollowRedirects(true);
		}
		assertEquals("one", got);

		for (String e : new String[] { "REQUEST_BAD_REQUEST 400", "REQUEST_404 404", "REQUEST_INTERNALSERVERERROR 500" }) {
			// The code is the last three characters of each expected entry, so "REQUEST_404 404"
			// sets the site to answer 404.
			site.code = Integer.parseInt(e.substring(e.length() - 3));
			run(new PS_HttpRetrieverV25(app, url, "f", l));
			// run resets got, and an error response never calls finished, so got stays null.
			assertNull(got);
			assertEquals(e, fails.get(0));
		}
		site.code = 200;
		// A 200 reply with an empty body is delivered as "", not reported as a failure.
		site.body = "";
		run(new PS_HttpRetrieverV25(app, url, "f", l));
		assertEquals("", got);
	}
}
