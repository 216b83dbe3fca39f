/*
 * Wraps the caller's HttpRetrieverListenerV2 in a Relay that the V25 base calls back. The relay
 * confirms each finished result with fileParsedCorrectly and then hands on only the text. Failures
 * and cancellations pass straight through. The shorter public constructor turns forceUseCache and
 * useCacheOnFailedDownload off.
 */
package com.sollario.httputils;

import android.content.Context;

/**
 * The earlier form of PS_HttpRetrieverV25, saving to the "feeds" folder. Its callers have no
 * parse-confirm step, so a fresh download becomes the cached copy before it is handed on.
 */
public class PS_HttpRetrieverV2 extends PS_HttpRetrieverV25 {

	private static final String FOLDER = "feeds";

	public PS_HttpRetrieverV2(Context ctx, String fileUrl, Boolean useCacheOffline, HttpRetrieverListenerV2 listener) {
		this(ctx, fileUrl, useCacheOffline, false, false, listener);
	}

	public PS_HttpRetrieverV2(Context ctx, String fileUrl, Boolean useCacheOffline, Boolean forceUseCache,
			Boolean useCacheOnFailedDownload, HttpRetrieverListenerV2 listener) {
		// The Relay is built in the argument list because this cannot be passed to super. The
		// private constructor then gives the relay its back-reference.
		this(ctx, fileUrl, useCacheOffline, forceUseCache, useCacheOnFailedDownload, new Relay(ctx, fileUrl, listener));
	}

	private PS_HttpRetrieverV2(Context ctx, String fileUrl, Boolean useCacheOffline, Boolean forceUseCache,
			Boolean useCacheOnFailedDownload, Relay relay) {
		super(ctx, fileUrl, FOLDER, useCacheOffline, forceUseCache, useCacheOnFailedDownload, relay);
		// Must be set before any callback arrives, or finished would use a null retriever. Setting
		// it inside the constructor does this before the caller can start the download.
		relay.retriever = this;
	}

	private static class Relay implements HttpRetrieverListenerV25 {
		private final Context context;
		private final String url;
		private final HttpRetrieverListenerV2 listener;
		private PS_HttpRetrieverV2 retriever;

		Relay(Context context, String url, HttpRetrieverListenerV2 listener) {
			this.context = context;
			this.url = url;
			this.listener = listener;
		}

		@Override
		public void finished(String result, boolean fromCache) {
			// fromCache is passed on, so a result read from the cache is confirmed as such rather
			// than as a fresh download.
			retriever.fileParsedCorrectly(context, url, FOLDER, fromCache);
			listener.finished(result);
		}

		@Override
		public void failed(DownloaderException error) {
			listener.failed(error);
		}

		@Override
		public void cancelled() {
			listener.cancelled();
		}
	}

	public static interface HttpRetrieverListenerV2 {
		void finished(String result);

		void failed(DownloaderException error);

		void cancelled();
	}
}
