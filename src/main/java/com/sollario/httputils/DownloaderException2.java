package com.sollario.httputils;

/**
 * A failure reported by PS_HttpRetrieverV3: what went wrong and, for HTTP_ERROR_CODE, the response
 * code.
 */
public class DownloaderException2 extends Exception {

	public enum ERROR {
		NO_CACHE, NO_NETWORK, HTTP_ERROR_CODE, MALFORMED_URL, IOEXCEPTION, EXCEPTION
	}

	final ERROR error;
	final int responseCode;

	public DownloaderException2(ERROR error) {
		this(error, null, 0);
	}

	public DownloaderException2(ERROR error, Exception cause, int responseCode) {
		super(String.valueOf(error), cause);
		this.error = error;
		this.responseCode = responseCode;
	}
}
