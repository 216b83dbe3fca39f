package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads a URL's body as a String on a worker thread and keeps a two-file disk cache per URL. A
 * new download is written to "<normalized url>.new", and cache reads only use "<normalized url>".
 * The caller promotes or discards the ".new" file through fileParsedCorrectly or fileDidNotParse.
 */
public class PS_HttpRetrieverV25 extends AsyncTask<Object, Integer, PS_HttpRetrieverV25.DownloadResult> {

	private Context context;
	private String urlStr;
	private Boolean useCacheOffline = false;
	private Boolean useCacheOnFailedDownload = false;
	private Boolean forceUseCache = false;
	private Boolean showLogs = false;
	private HttpRetrieverListenerV25 listener;
	private HttpURLConnection ucon = null;
	private String saveFolderLocation;
	private String redirectBaseUrl = null;

	/**
	 * 
	 * @param ctx
	 *            The context
	 * @param fileUrl
	 *            the url to load
	 * @param listener
	 *            listener to give results to
	 */
	public PS_HttpRetrieverV25(Context ctx, String fileUrl, HttpRetrieverListenerV25 listener) {
		// Defaults to the "feeds" folder, with the offline cache on and the forced and
		// failed-download cache modes off.
		this(ctx, fileUrl, "feeds", true, false, false, listener);
	}

	/**
	 * 
	 * @param ctx
	 *            The context
	 * @param fileUrl
	 *            the url to load
	 * @param saveFolder
	 *            the folder to save to inside the root folder
	 * @param listener
	 *            listener to give results to
	 */
	public PS_HttpRetrieverV25(Context ctx, String fileUrl, String saveFolder, HttpRetrieverListenerV25 listener) {
		this(ctx, fileUrl, saveFolder, true, false, false, listener);
	}

	/**
	 * 
	 * @param ctx
	 *            The context
	 * @param fileUrl
	 *            the url to load
	 * @param saveFolder
	 *            the folder to save to inside the root folder
	 * @param useCacheOffline
	 *            Whether to use the disk cache if no network available
	 * @param listener
	 *            listener to give results to
	 */
	public PS_HttpRetrieverV25(Context ctx, String fileUrl, String saveFolder, Boolean useCacheOffline, HttpRetrieverListenerV25 listener) {
		this(ctx, fileUrl, saveFolder, useCacheOffline, false, false, listener);
	}

	/**
	 * 
	 * @param ctx
	 *            the context
	 * @param fileUrl
	 *            the url to use
	 * @param saveFolder
	 *            the folder inside root to save to
	 * @param useCacheOffline
	 *            Whether to use the disk cache if no network available
	 * @param forceUseCache
	 *            Do not contact web server and just use cached copy of the file (if no cached copy, just return null).
	 * @param useCacheOnFailedDownload
	 *            Whether to use the disk cache if the download fails
	 * @param listener
	 *            the listener to give results to
	 */
	public PS_HttpRetrieverV25(Context ctx, String fileUrl, String saveFolder, Boolean useCacheOffline, Boolean forceUseCache, Boolean useCacheOnFailedDownload,
			HttpRetrieverListenerV25 listener) {
		this.context = ctx;
		// Only spaces are escaped. Any other character outside the URL grammar is passed through
		// unchanged.
		this.urlStr = fileUrl.replace(" ", "%20");
		this.saveFolderLocation = saveFolder;
		this.useCacheOffline = useCacheOffline;
		this.forceUseCache = forceUseCache;
		this.useCacheOnFailedDownload = useCacheOnFailedDownload;
		this.listener = listener;
	}

	/**
	 * Listener.failed is called from this worker thread, while finished and cancelled come from
	 * onPostExecute and onCancelled. A null return reaches onPostExecute as cancelled, so a
	 * failure here is usually followed by a cancelled callback.
	 */
	@Override
	protected PS_HttpRetrieverV25.DownloadResult doInBackground(Object... arg0) {
		// check if user wants to NO DOWNLOAD and just returned cached copy...
		try {

			// With forceUseCache there is no network access at all, and the result is always
			// marked as coming from the cache.
			if (this.forceUseCache && !isCancelled()) {
				String normalUrlString = PS_HttpUtils.normalizeUrl(urlStr);
				String result = getFromDisk(context, normalUrlString, saveFolderLocation);
				if (null != result) {
					return new DownloadResult(result, true);
				} else {
					listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND));
					return null;
				}
			} else {

				String normalUrlString;
				if (showLogs) {
					Log.d(getClass().getSimpleName(), "starting up");
				}
				if (PS_HttpUtils.isNetworkAvailable(context)) {
					String result = null;
					if (!isCancelled()) {
						result = connect(urlStr, saveFolderLocation);
					}

					// On an HTTP error, connect has already reported a specific failure. The
					// listener then gets a second failure from this branch.
					if (null == result) { // something went wrong
						if (showLogs) {
							Log.e(getClass().getSimpleName(), "content was null");
						}
						// reading in possible backup copy
						if (useCacheOnFailedDownload && !isCancelled()) {
							normalUrlString = PS_HttpUtils.normalizeUrl(urlStr);
							String cachedResult = getFromDisk(context, normalUrlString, saveFolderLocation);
							if (null != cachedResult) {
								// The listener is told about the failure, but the cached copy is
								// still delivered as a normal result.
								listener.failed(new DownloaderException(DownloaderException.ERROR.FAILEDDOWNLOAD_GIVINGCACHE));
								return new DownloadResult(cachedResult, true);
							} else {
								listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND, null, 0));
								return null;
							}
						} else {
							if (!isCancelled()) {
								listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, null, 0));
							}
							return null;
						}
					} else {
						if (showLogs) {
							Log.d(getClass().getSimpleName(), "returning downloaded content");
						}
						// saving copy to disk...
						if (!isCancelled()) {
							normalUrlString = PS_HttpUtils.normalizeUrl(urlStr);
							// The download is saved only as the ".new" file. The backup that cache
							// reads use is not replaced until fileParsedCorrectly confirms the
							// content.
							saveToDisk(context, result, normalUrlString + ".new", saveFolderLocation);
						}

						// The result is returned even when the task is cancelled and nothing was
						// saved.
						return new DownloadResult(result, false);
					}

				} else {

					// When there is no network and no cache is used, control falls through to the
					// final null return.
					if (useCacheOffline && !isCancelled()) {
						normalUrlString = PS_HttpUtils.normalizeUrl(urlStr);
						String result = getFromDisk(context, normalUrlString, saveFolderLocation);
						if (null != result) {
							listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_WITHCACHE));
							return new DownloadResult(result, true);
						} else {
							listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
						}
					} else {
						listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
					}
				}
			}
		} catch (Exception ex) {
			// Any unexpected exception becomes an EXCEPTION failure and a null result.
			listener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 0));
			ex.printStackTrace();
		}

		if (showLogs) {
			Log.e(getClass().getSimpleName(), "complete Failure");
		}
		return null;
	}

	/**
	 * Returns the response body, or null on an HTTP error, a cancellation or an exception.
	 * Failures are reported to the listener here.
	 */
	private String connect(String url, String folderLocation) {
		String result = null;

		try {
			if (showLogs) {
				Log.d(getClass().getSimpleName(), "connecting to URL: " + url);
			}
			URL aURL = new URL(url);

			if (!isCancelled()) {
				ucon = (HttpURLConnection) aURL.openConnection();
				// 180000 ms is 3 minutes, for the connect and the read separately.
				ucon.setReadTimeout(180000);
				ucon.setConnectTimeout(180000);
				ucon.setRequestMethod("GET");

				ucon.connect();

				int rcode = ucon.getResponseCode();
				if (showLogs) {
					Log.d(getClass().getSimpleName(), "response code: " + rcode);
				}
				// Only 301 is followed, by recursing with a new connection for each hop. Other 3xx
				// codes fall through to the body-reading branch.
				if (rcode == HttpURLConnection.HTTP_MOVED_PERM) {

					String newUrl = ucon.getHeaderField("Location");
					ucon.disconnect();
					// The base URL is prefixed to the Location value, for servers that send a
					// relative path.
					if (null != redirectBaseUrl) {
						newUrl = redirectBaseUrl + newUrl.replace(" ", "%20");
						result = connect(newUrl, folderLocation); // go around again with the code we were given
					} else {
						result = connect(newUrl.replace(" ", "%20"), folderLocation); // go around again with the code we were given

					}

				} else if (rcode >= 400) {
					// The raw status code is kept in the exception, even for codes that map to
					// REQUEST_OTHERHTTPCODE.
					DownloaderException de = new DownloaderException(null, null, rcode);

					switch (rcode) {

					case HttpURLConnection.HTTP_BAD_REQUEST:
						// 400
						de.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// 401
						de.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED);
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						// 403
						de.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN);
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						// 404
						de.setError(DownloaderException.ERROR.REQUEST_404);
						break;
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						// 408
						de.setError(DownloaderException.ERROR.REQUEST_TIMEOUT);
						break;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						// 500
						de.setError(DownloaderException.ERROR.REQUEST_INTERNALSERVERERROR);
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						// 503
						de.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE);
						break;
					default:
						de.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE);
						break;
					}
					listener.failed(de);
				} else {
					// The whole body is held in memory twice, once in the byte buffer and once in
					// the String.
					if (!isCancelled()) {
						// reads the whole response body into memory
						BufferedInputStream fin = new BufferedInputStream(ucon.getInputStream());
						ByteArrayOutputStream bout = new ByteArrayOutputStream();

						byte[] buffer = new byte[8192];

						int read = fin.read(buffer);
						while (read != -1) {
							bout.write(buffer, 0, read);
							read = fin.read(buffer);
						}
						fin.close();
						ucon.disconnect();
						// This uses the platform default charset, the same one saveToDisk uses for
						// getBytes, so the cached bytes decode the same way.
						result = new String(bout.toByteArray());
					}
				}
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();

			listener.failed(new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.failed(new DownloaderException(DownloaderException.ERROR.MALFORMED_URL));

		} catch (IOException e) {
			// cancelDownload disconnects the socket, which makes a blocking read throw here. That
			// failure is not reported when the task was cancelled.
			if (!isCancelled()) {
				listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION));
			}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != ucon) {
				ucon.disconnect();
			}
		}

		return result;
	}

	public class DownloadResult {
		public String _result;
		public boolean _fromCache;

		public DownloadResult(String result, boolean cached) {
			this._result = result;
			this._fromCache = cached;
		}
	}

	@Override
	protected void onPostExecute(DownloadResult results) {
		super.onPostExecute(results);

		if (null == results || isCancelled()) {
			listener.cancelled();
		} else {
			// An empty body is delivered too, so the listener always hears back.
			listener.finished(results._result, results._fromCache);
		}

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		listener.cancelled();
	}

	/**
	 * The connection is disconnected before cancel so that a read blocked on the network stops
	 * instead of waiting for its timeout.
	 */
	public void cancelDownload() {
		if (null != ucon) {
			ucon.disconnect();
		}
		this.cancel(true);
	}

	/**
	 * An existing file named fileName is overwritten.
	 */
	private void saveToDisk(Context ctx, String content, String fileName, String folderLocation) {
		// An empty folder name resolves to the app's files directory itself.
		File directory = new File(ctx.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));

		if (!directory.exists()) {
			directory.mkdirs();
		}

		File file = new File(directory, fileName);

		try {
			file.createNewFile();
			if (showLogs) {
				Log.d(getClass().getSimpleName(), "Saving to: " + file.getAbsolutePath());
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(content.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
			e.printStackTrace();
		}
	}

	private String getFromDisk(Context ctx, String fileName, String folderLocation) {
		File directory = new File(ctx.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));

		// The folder is created even on a read, so a cache miss can still leave an empty directory
		// behind.
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File file = new File(directory, fileName);
		if (file.exists()) {
			if (showLogs) {
				Log.d(getClass().getSimpleName(), "Loading: " + file.getAbsolutePath());
			}
			try {
				BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				byte[] buffer = new byte[8192];

				try {
					int read = fin.read(buffer);
					while (read != -1) {
						bout.write(buffer, 0, read);
						read = fin.read(buffer);
					}
				} finally {
					fin.close();
				}
				return new String(bout.toByteArray());
			} catch (FileNotFoundException e) {
				if (null != listener) {
					listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND));
				}
				e.printStackTrace();
			} catch (IOException e) {
				if (null != listener) {
					listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
				}
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * 
	 * @param mContext
	 *            Context
	 * @param urlStr
	 *            the urlstring of the original request that may have been cached in the past.
	 * @param folderLocation
	 *            the folder inside root the cache is kept in
	 * @return Either the cached content if it exists or null if not
	 */
	public String getFromDiskUsingUrl(Context mContext, String urlStr, String folderLocation) {
		String normalUrlString = PS_HttpUtils.normalizeUrl(urlStr);
		return getFromDisk(mContext, normalUrlString, folderLocation);
	}

	/**
	 * 
	 * @param mContext
	 *            Context
	 * @param urlStr
	 *            Url of original string that we CACHED...
	 * @param folderLocation
	 */

	public void fileParsedCorrectly(Context mContext, String urlStr, String folderLocation, boolean isUsingCachedCopy) {
		// When the parsed content came from the cache, any ".new" file was not what was parsed, so
		// it is left in place.
		if (!isUsingCachedCopy) {
			if (showLogs) {
				Log.d(getClass().getSimpleName(), "informed of good parse - switching files over...");
			}
			String normalUrlString = PS_HttpUtils.normalizeUrl(urlStr);

			File directory = new File(mContext.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));

			if (directory.exists()) {
				File originalFile = new File(directory, normalUrlString);
				if (originalFile.exists()) {
					// The backup is removed before the rename. If the rename then fails, no backup
					// exists until a later good parse.
					originalFile.delete();
				}

				File newFile = new File(directory, normalUrlString + ".new");
				if (newFile.exists()) {
					boolean renamed = newFile.renameTo(originalFile);
					if (renamed) {
						if (showLogs) {
							Log.d(getClass().getSimpleName(), "switched newly downloaded to backup");
						}
					} else {
						if (showLogs) {
							Log.e(getClass().getSimpleName(), "could not swap newly downloaded file to backup!");
						}
					}
				}

			}
		}
	}

	/**
	 * 
	 * @param mContext
	 *            Context
	 * @param urlStr
	 *            Url of original string that we CACHED...
	 * @param folderLocation
	 * @param giveBackup
	 *            whether to give the cached copy to the listener instead of the file that did not parse
	 */
	public void fileDidNotParse(Context mContext, String urlStr, String folderLocation, boolean giveBackup) {

		if (showLogs) {
			Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");
		}
		File directory = new File(mContext.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));

		if (directory.exists()) {
			if (giveBackup) {
				String result = getFromDisk(mContext, PS_HttpUtils.normalizeUrl(urlStr), folderLocation);
				if (null != result) {
					listener.finished(result, true);
				} else {
					listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
				}
			} else {
				listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
			}
		} else {
			listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
		}

		// delete the failed file
		File badFile = new File(directory, PS_HttpUtils.normalizeUrl(urlStr) + ".new");
		// This runs even when the directory is missing, in which case the file does not exist and
		// nothing happens.
		if (badFile.exists()) {
			if (showLogs) {
				Log.d(getClass().getSimpleName(), "Bad file deleted");
			}
			badFile.delete();
		}
	}

	/**
	 * Always reports a failure. Deleting the backup stops offline and failed-download paths from
	 * serving content that does not parse.
	 */
	public void fileBackupDidNotParse(Context mContext, String urlStr, String folderLocation, boolean deleteBackup) {
		listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
		if (deleteBackup) {
			File directory = new File(mContext.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
			if (directory.exists()) {
				File file = new File(directory, PS_HttpUtils.normalizeUrl(urlStr));
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * 
	 * @param mContext
	 *            Context
	 * @param urlStr
	 *            Url of original string that we either CACHED or GOT FRESH...
	 * @param folderLocation
	 *            the folder inside root the cache is kept in
	 * @param fromCache
	 *            whether the content that did not parse came from the cache
	 * @param giveCacheInstead
	 *            on a fresh download that did not parse, whether to give the cached copy instead
	 * @param deleteCachedIfFailedToParse
	 *            on a cached copy that did not parse, whether to DELETE the cached copy (or not)
	 */
	public void fileDidNotParse(Context mContext, String urlStr, String folderLocation, boolean fromCache, boolean giveCacheInstead, boolean deleteCachedIfFailedToParse) {

		// A fresh download that failed to parse behaves like the four-argument fileDidNotParse. A
		// cached copy that failed to parse behaves like fileBackupDidNotParse.
		if (!fromCache) {
			if (showLogs) {
				Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");
			}
			File directory = new File(mContext.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));

			if (directory.exists()) {
				if (giveCacheInstead) {
					String result = getFromDisk(mContext, PS_HttpUtils.normalizeUrl(urlStr), folderLocation);
					if (null != result) {
						listener.finished(result, true);
					} else {
						listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
					}
				} else {
					listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
				}
			} else {
				listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
			}

			// delete the failed file
			File badFile = new File(directory, PS_HttpUtils.normalizeUrl(urlStr) + ".new");
			if (badFile.exists()) {
				if (showLogs) {
					Log.d(getClass().getSimpleName(), "Bad file deleted");
				}
				badFile.delete();
			}
		} else {

			listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
			// The ".new" file is kept here, because the content that failed came from the backup
			// and not from it.
			if (deleteCachedIfFailedToParse) {
				File directory = new File(mContext.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
				if (directory.exists()) {
					File file = new File(directory, PS_HttpUtils.normalizeUrl(urlStr));
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}

	}

	/**
	 * Set this before execute, since it is read during redirects on the worker thread.
	 */
	public void setRedirectBaseUrl(String baseUrl) {
		this.redirectBaseUrl = baseUrl;
	}

	public void setShowLogs(Boolean showLogs) {
		this.showLogs = showLogs;
	}

	/**
	 * Listener to notify completion or failure of task
	 */
	public static interface HttpRetrieverListenerV25 {
		/**
		 * fromCache is true whenever the content was read from disk, including when a failure was
		 * reported just before.
		 */
		void finished(String result, boolean fromCache);

		void failed(DownloaderException error);

		void cancelled();
	}

}
