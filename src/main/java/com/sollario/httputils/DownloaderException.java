package com.sollario.httputils;

/**
 * A failure reported by PS_HttpRetrieverV25 and its subclasses: what went wrong and, for an HTTP
 * error, the response code.
 */
public class DownloaderException extends Exception {

	public enum ERROR {
		FILE_NOTFOUND, FAILEDDOWNLOAD_GIVINGCACHE, BADDOWNLOAD_NOCACHE, NO_NETWORK_WITHCACHE, NO_NETWORK_NOCACHE,
		EXCEPTION, MALFORMED_URL, IOEXCEPTION, REQUEST_BAD_REQUEST, REQUEST_UNAUTHORIZED, REQUEST_FORBIDDEN,
		REQUEST_404, REQUEST_TIMEOUT, REQUEST_INTERNALSERVERERROR, REQUEST_SERVICE_UNAVAILABLE, REQUEST_OTHERHTTPCODE
	}

	private ERROR error;
	final int responseCode;

	public DownloaderException(ERROR error) {
		this(error, null, 0);
	}

	public DownloaderException(ERROR error, Exception cause, int responseCode) {
		super(String.valueOf(error), cause);
		this.error = error;
		this.responseCode = responseCode;
	}

	public ERROR error() {
		return error;
	}

	public void setError(ERROR error) {
		this.error = error;
	}
}
