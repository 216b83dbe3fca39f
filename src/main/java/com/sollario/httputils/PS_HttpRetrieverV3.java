package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.httputils.DownloaderException2.ERROR;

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
 * Fetches one URL as a string on a worker thread and keeps a disk copy under the app files
 * directory, named by the normalized URL. A fresh download is saved as that name plus ".new" and
 * only becomes the cache copy when fileParsedCorrectly is called.
 */
public class PS_HttpRetrieverV3 extends AsyncTask<Object, Integer, PS_HttpRetrieverV3.DownloadResult>  {
	private String urlStr, urlFileName, saveFolder;
    private boolean cacheFirst = false, downloadIfNoCache = false;
    private Boolean showLogs = false;
    private String redirectBaseUrl = null;
    private Context context;
    private HttpURLConnection ucon = null;
    private int socketTimeoutMilli = 10000;
    private HttpRetrieverListenerV3 listener;
    private boolean cacheAvailable = false; //track whether or not cache was available - we need it after the download dies
    
    /**
     * Creates a retriever that stores files in the given folder under the app's files directory
     * (or in the files directory itself when saveLocation is empty)
     * @param context
     * @param urlStr
     * @param saveLocation
     * @param cacheFirst
     * @param downloadIfNoCache
     * @param listener
     */
    public PS_HttpRetrieverV3(Context context, String urlStr, String saveLocation, boolean cacheFirst, boolean downloadIfNoCache, HttpRetrieverListenerV3 listener) {
    	//disable HTTP keep alive
    		System.setProperty("http.keepAlive", "false");
    	
    	this.context = context;
    	this.urlStr = urlStr;
    	// The cache file and its ".new" sibling both use this name, and fileParsedCorrectly must
    	// derive the same name from the same URL.
    	this.urlFileName = PS_HttpUtils.normalizeUrl(this.urlStr);
    	this.cacheFirst = cacheFirst;
    	this.downloadIfNoCache = downloadIfNoCache;
    	this.saveFolder = saveLocation;
    	this.listener = listener;
    }
    
    public void startDownloading(){
    	this.execute();
    }
    
    public void cancelDownload(){
    	if(ucon != null) ucon.disconnect();
    	// cancel(true) makes isCancelled() true, which doInBackground and connect check before
    	// each network step. onCancelled then runs instead of onPostExecute.
    	this.cancel(true);
    }

	@Override
	protected DownloadResult doInBackground(Object... params) {
		String result = null;
        
		// In cache-first mode an existing cache copy is returned with no network use. When it is
		// missing, the task fails with NO_CACHE unless downloadIfNoCache allows a download.
		if(cacheFirst){
			if(cacheExists()){
				// retrieve and return cache immediately
				result = getFromDisk(urlFileName); 
				// fromCache is true, so fileParsedCorrectly leaves the files alone and
				// fileDidNotParse targets the cache copy.
				return new DownloadResult(result, true);
			}
			else {
				//are we allowed to download if cache did not exist? or fail right now?
				if (!downloadIfNoCache) {
					listener.failed(new DownloaderException2(ERROR.NO_CACHE), false);
					return null;
				}
			}
		} 
		//else we can continue downloading!
		
		//see if we have network, if so, connect to URL and download it. 
		//if there is a cache, connection function will check for that as that is the best time to do it
		if (PS_HttpUtils.isNetworkAvailable(context)){
			if(isCancelled()) return null;
			
			// connect reports its own failures to the listener, so null here means failure was
			// already reported or the task was cancelled.
			result = connect(this.urlStr);
			
			if (result != null) {
				//save the download as the new version, not yet the backup cache
				saveToDisk(result, urlFileName+".new");
				
				//return the fresh HTML
				return new DownloadResult(result, false);
			}
		} else {
			listener.failed(new DownloaderException2(ERROR.NO_NETWORK), cacheExists()); //no HTML, inform fail
		}
        
        // A null result makes onPostExecute skip the listener.
        return null;
	}
	
	/**
	 * Returns the response body, or null after reporting the failure. It calls itself once per
	 * redirect, and each hop calls downloading() again and replaces ucon.
	 */
	private String connect(String urlStr){
		listener.downloading();
		String result = null;
        try{
			//Initiate connection
        	if(showLogs) Log.d(getClass().getSimpleName(), "connecting to URL: " + urlStr);
			
			if(isCancelled()) return null;
			
			//see if cache exists, for short-circuiting in the event of an exception
			cacheAvailable = cacheFirst?false:cacheExists(); //no need to check if cache first since we dealt with it already in doInBackground();
			
	            URL url = new URL(urlStr);
	            ucon = (HttpURLConnection)url.openConnection();
	            
	            // One value covers both connect and read timeouts, 10000 ms unless
	            // setSocketTimeouts changes it.
	            ucon.setReadTimeout(socketTimeoutMilli);
	            ucon.setConnectTimeout(socketTimeoutMilli);
	            
	            ucon.setRequestMethod("GET");
	            ucon.setDoOutput(false); // true would turn this GET into a POST
	            ucon.setInstanceFollowRedirects(true);
	            
	            ucon.connect();
			
			int rcode = ucon.getResponseCode();
			if(showLogs) Log.d(getClass().getSimpleName(), "response code: " + rcode);

			// Only 301 and 302 are followed here. Spaces in Location become %20, so "/a b" becomes
			// "/a%20b". With redirectBaseUrl set, that path is appended to it.
			if (rcode == HttpURLConnection.HTTP_MOVED_PERM || rcode == HttpURLConnection.HTTP_MOVED_TEMP){
				//if we have redirect base URL link in case they just return the partial path
				String redirUrl = ucon.getHeaderField("Location");
				ucon.disconnect();
				
				if(redirectBaseUrl != null){
					result = connect(redirectBaseUrl+redirUrl.replace(" ", "%20"));
				} else { //if no base URL, try going to whatever we are told is location
					result = connect(redirUrl.replace(" ", "%20"));
				}
	            return result;
			}
			else if (rcode >= HttpURLConnection.HTTP_BAD_REQUEST){
				//Http error
				DownloaderException2 ex = new DownloaderException2(ERROR.HTTP_ERROR_CODE, null, rcode);
				listener.failed(ex, cacheExists());
		    	return null;
			}
			else if (rcode == -1){
				listener.failed(new DownloaderException2(ERROR.EXCEPTION, new Exception("rCode was -1"), rcode), cacheExists());
		    	return null;
			}
			else{
				if(isCancelled()) return null;
				
				//If all ok then grab input stream
				BufferedInputStream fin = new BufferedInputStream(ucon.getInputStream());
				//Read the whole response into memory
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				int b;
				// The whole body is buffered in memory, read in 8192-byte chunks.
				byte data[] = new byte[8192];
				b = fin.read(data);
				while(b != -1){
					bout.write(data, 0 ,b);
					b = fin.read(data);
				}
				
				//Close the stream.
				fin.close();
				ucon.disconnect();
				
				//construct using the platform default charset
				result = new String(bout.toByteArray());
				return result;
			}
		}
        catch(SocketTimeoutException ex){ 
        	listener.failed(new DownloaderException2(ERROR.EXCEPTION, ex, 0), cacheAvailable);
        	return null;
        } catch (MalformedURLException ex) {
        	listener.failed(new DownloaderException2(ERROR.MALFORMED_URL, ex, 0), cacheAvailable);
        	return null;
		} catch (IOException ex) {
        	listener.failed(new DownloaderException2(ERROR.IOEXCEPTION, ex, 0), cacheAvailable);
        	return null;
		} catch (Exception ex) {
        	listener.failed(new DownloaderException2(ERROR.EXCEPTION, ex, 0), cacheAvailable);
        	return null;
		} finally {
			if(ucon != null) ucon.disconnect();
		}
	}

	/**
	 * Runs on the UI thread. Cancelled tasks and null results are dropped here because failures
	 * were reported earlier.
	 */
	@Override
	protected void onPostExecute(DownloadResult result) {
		super.onPostExecute(result);
		
		//check for HTML and also if cancelled...
		if(result != null && !this.isCancelled()){
			//inform listener
			listener.finished(result.result, result.fromCache, cacheExists());
		}
	};
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		listener.cancelled();
	}
	
	private void saveToDisk(String content, String fileName){
        // An empty saveFolder means the files directory itself. A null saveFolder throws here.
        File folder = new File(this.context.getFilesDir() + (saveFolder.equals("")?"":"/"+saveFolder));
        if(!folder.exists()){
        	folder.mkdirs();
        }
        File outFile = new File(folder, fileName);
        FileOutputStream os;
        try {
        	outFile.createNewFile();
        	if(showLogs) Log.d(getClass().getSimpleName(), "Saving to: " + outFile.getAbsolutePath());
			os = new FileOutputStream(outFile);
			// Encodes with the platform default charset, matching the decoding in connect and
			// getFromDisk.
			try {
				os.write(content.getBytes());
			} finally {
				os.close();
			}
		} catch (IOException e) {
			// Save failure is reported with cacheExists false, even though the download succeeded
			// and is still returned.
			listener.failed(new DownloaderException2(ERROR.IOEXCEPTION, e, 0), false);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is missing or unreadable, after reporting NO_CACHE or IOEXCEPTION
	 * to the listener.
	 */
	private String getFromDisk(String fileName){
		
		File folder = new File(this.context.getFilesDir() + (saveFolder.equals("")?"":"/"+saveFolder));
		
        if(!folder.exists()){
        	folder.mkdirs();
        }
        
        File inFile = new File(folder, fileName);
        String content = null;
        
        if(inFile.exists()){
        	if(showLogs) Log.d(getClass().getSimpleName(), "Loading: " + inFile.getAbsolutePath());
	        BufferedInputStream fin;
	        try {
				 fin = new BufferedInputStream(new FileInputStream(inFile));
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				
				byte data[] = new byte[8192];
				try {
					int b = fin.read(data);
					while(b != -1){
						bout.write(data, 0 ,b);
						b = fin.read(data);
					}
				} finally {
					fin.close();
				}
				content = new String(bout.toByteArray());
			} catch (FileNotFoundException e) {
				if(listener != null){
					listener.failed(new DownloaderException2(ERROR.NO_CACHE),false);
				}
				e.printStackTrace();
			} catch (IOException e) {
				if(listener != null){
					listener.failed(new DownloaderException2(ERROR.IOEXCEPTION, e, 0), false);
				}
				e.printStackTrace();
			}
        }
        else{
        	if(listener != null){
				listener.failed(new DownloaderException2(ERROR.NO_CACHE),false);
			}
        }
		return content;
	}

	/**
	 * Checks only the promoted cache copy. A pending ".new" file does not count.
	 */
	private boolean cacheExists(){
		File folder = new File(this.context.getFilesDir() + (saveFolder.equals("")?"":"/"+saveFolder));
		
		File cacheFile = new File(folder, urlFileName);
        return cacheFile.exists();
	}
	
	/**
	 * Switches on any newly downloaded content to the new backup cache for a given URL
	 * @param context
	 * @param urlStr
	 * @param saveLocation
	 * @param fromCache - when true nothing new was downloaded, so nothing is switched
	 */
	public void fileParsedCorrectly(Context context, String urlStr, String saveLocation, boolean  fromCache){
		if (fromCache) return; //we did not download anything new in cache mode
		
		if(showLogs) Log.d(getClass().getSimpleName(), "informed of good parse - switching files over...");

		String fileName = PS_HttpUtils.normalizeUrl(urlStr);
		
		File folder = new File(context.getFilesDir() + (saveLocation.equals("")?"":"/"+saveLocation));
		
        if(folder.exists()){
        	//remove the previous saved version
        	File f = new File(folder, fileName);
        	// The old copy is deleted before the rename. If the rename then fails, no file holds
        	// the cache name and the ".new" file stays.
        	if(f.exists()) f.delete();
        	
        	//now get this URLs last new version and move it to the future backup
        	File fileNew = new File(folder, fileName+".new");
        	if(fileNew.exists()){
	        	boolean success = fileNew.renameTo(f);
	        	if (success) {
	        		if(showLogs) Log.d(getClass().getSimpleName(), "switched newly downloaded to backup");
	        	} else {
	        		if(showLogs) Log.e(getClass().getSimpleName(), "could not swap newly downloaded file to backup!");
	        	}
        	}
        }
	}
	
	public void fileDidNotParse(Context context, String urlStr, String saveLocation, boolean  fromCache){
		
		File badFile = new File(context.getFilesDir() + (saveLocation.equals("")?"":"/"+saveLocation), PS_HttpUtils.normalizeUrl(urlStr) + (fromCache?"":".new")); //delete the cache or the new file depending on where it came from
		
		if(badFile.exists()){
			if(showLogs) Log.d(getClass().getSimpleName(), "Bad file deleted");
			badFile.delete();
		}
	}
	
	/**
	 * fromCache tells the caller which file to pass to fileParsedCorrectly or fileDidNotParse.
	 */
	public class DownloadResult{
		public DownloadResult(String result, boolean fromCache) {
			this.result = result;
			this.fromCache = fromCache;
		}
		public String result;
		public boolean fromCache;
	}
	
	/**
	 * downloading() and failed() may be called from the worker thread. finished() and cancelled()
	 * run on the UI thread.
	 */
	public interface HttpRetrieverListenerV3{
		public void downloading();
		public void finished(String result, boolean fromCache, boolean cacheExists);
		public void failed(DownloaderException2 ex, boolean cacheExists);
		public void cancelled();
	}
	
	//base URL prepended to redirect locations that only give a partial path
	public void setRedirectBaseUrl(String urlStr) { this.redirectBaseUrl = urlStr; }
	
	public void setShowLogs(Boolean val) { this.showLogs = val; }
	
	//sets both the connect and read timeouts
	public void setSocketTimeouts(int timeoutMilli){ this.socketTimeoutMilli = timeoutMilli; }
	
}
