/*
 * Runs PS_HttpRetrieverV3 against the same local Site that HttpRetrieverV25Test uses, with its
 * cache-first and download-if-no-cache flags. The listener keeps the last result and cached flag,
 * and records each failure as the error, the response code and the boolean passed to failed. run
 * builds a task for the given flags, clears the records, starts it and idles the main looper until
 * it is FINISHED.
 */
package com.sollario.httputils;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.testing.Async;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetrieverV3Test {

	Context app = RuntimeEnvironment.getApplication();
	HttpRetrieverV25Test.Site site;
	String url, got;
	boolean cached;
	List<String> fails = new CopyOnWriteArrayList<String>();
	PS_HttpRetrieverV3.HttpRetrieverListenerV3 l = new PS_HttpRetrieverV3.HttpRetrieverListenerV3() {
		public void downloading() {}
		public void finished(String r, boolean c, boolean e) { got = r; cached = c; }
		public void failed(DownloaderException2 x, boolean e) { fails.add(x.error + " " + x.responseCode + " " + e); }
		public void cancelled() {}
	};

	@Before
	public void setUp() throws IOException {
		site = new HttpRetrieverV25Test.Site();
		url = site.url("/f");
	}

	@After
	public void tearDown() {
		site.s.stop(0);
	}

	PS_HttpRetrieverV3 run(String u, boolean cacheFirst, boolean downloadIfNoCache) throws InterruptedException {
		final PS_HttpRetrieverV3 t = new PS_HttpRetrieverV3(app, u, "f", cacheFirst, downloadIfNoCache, l);
		got = null;
		fails.clear();
		t.startDownloading();
		Async.waitFor(() -> t.getStatus() == AsyncTask.Status.FINISHED);
		return t;
	}

	@Test
	public void downloadIsPromotedThenServedCacheFirst() throws Exception {
		PS_HttpRetrieverV3 t = run(url, false, false);
		assertEquals("one", got);
		assertFalse(cached);
		assertTrue(site.file(app, ".new").exists());
		t.fileParsedCorrectly(app, url, "f", false);
		assertFalse(site.file(app, ".new").exists());

		int hits = site.hits.get();
		site.body = "two";
		// Cache-first returns the promoted "one" while the server answers "two". After
		// fileDidNotParse deletes the promoted file, a cache-first run without download fails with
		// NO_CACHE. The unchanged hit count proves that none of these runs contacted the server.
		t = run(url, true, false);
		assertEquals("one", got);
		assertTrue(cached);
		t.fileDidNotParse(app, url, "f", true);
		assertFalse(site.file(app, "").exists());
		run(url, true, false);
		assertNull(got);
		assertEquals("[NO_CACHE 0 false]", fails.toString());
		assertEquals(hits, site.hits.get());

		// With both flags set and no cache, the task downloads "two". fileDidNotParse with false
		// then only deletes the .new file.
		t = run(url, true, true);
		assertEquals("two", got);
		t.fileDidNotParse(app, url, "f", false);
		assertFalse(site.file(app, ".new").exists());
	}

	@Test
	public void redirectIsFollowedAndHttpErrorReported() throws Exception {
		// The 302 is followed to /f here without setting a redirect base URL.
		run(site.url("/302"), false, false);
		assertEquals("one", got);

		// With no promoted file, the 500 is reported with false. After a good copy is promoted,
		// the 404 is reported with true, and got stays null.
		site.code = 500;
		run(url, false, false);
		assertEquals("[HTTP_ERROR_CODE 500 false]", fails.toString());
		site.code = 200;
		run(url, false, false).fileParsedCorrectly(app, url, "f", false);
		site.code = 404;
		run(url, false, false);
		assertNull(got);
		assertEquals("[HTTP_ERROR_CODE 404 true]", fails.toString());
	}
}
