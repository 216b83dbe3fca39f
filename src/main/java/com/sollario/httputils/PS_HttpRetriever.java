package com.sollario.httputils;

import android.content.Context;

/**
 * The earliest form of PS_HttpRetrieverV25: no cache is read, and a failure reaches the listener
 * as cancelled.
 */
public class PS_HttpRetriever extends PS_HttpRetrieverV25 {

	public PS_HttpRetriever(Context ctx, String fileUrl, final HttpRetrieverListener listener) {
		super(ctx, fileUrl, "feeds", false, new HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				listener.finished(result);
			}

			@Override
			public void failed(DownloaderException error) {
			}

			@Override
			public void cancelled() {
				listener.cancelled();
			}
		});
	}

	public static interface HttpRetrieverListener {
		void finished(String result);

		void cancelled();
	}
}
