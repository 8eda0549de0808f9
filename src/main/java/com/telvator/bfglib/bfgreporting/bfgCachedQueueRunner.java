/*
 * Sends event URLs by HTTP GET. A URL that fails is appended to a JSON array stored in
 * SharedPreferences. Starting the service spawns a thread that sends each kept URL, removes those
 * that succeed, and then stops the service for that start id. The class-level lock on the static
 * synchronized helpers guards each read-modify-write of the stored list. z_runLock keeps two runs
 * from sending the same kept URLs at once.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends event URLs (bfgKontagent's) and keeps those that could not be sent; the service, when
 * started, sends the kept ones and then stops itself.
 */
public class bfgCachedQueueRunner extends Service {
	private static final String TAG = "bfgCachedQueueRunner";
	private static final String CACHE_PREFERENCES = "bfgCachedQueue";
	private static final String CACHE_KEY_URLS = "urls";
	/**
	 * Used for both the connect and the read timeout, so one unresponsive server can hold a send
	 * for up to about 60 seconds.
	 */
	private static final int TIMEOUT_MILLISECONDS = 30000;

	// Only one run through the kept URLs at a time
	private static final Object z_runLock = new Object();

	// Sends the URL now and keeps it when that fails; blocks, so it is called off the main thread
	public static void sendURLAndCacheOnFailure(String url, Context ctx) {
		// A non-2xx answer, network error or malformed URL all return false here, so the URL is
		// kept for a later run.
		if (!sendURL(url)) {
			cacheURL(url, ctx);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Runs on its own thread because sends block on the network and onStartCommand is called
		// on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendCachedURLs(bfgCachedQueueRunner.this);
				// stopSelf(startId) stops the service only if no later start has arrived, so a
				// newer start still gets its run.
				stopSelf(startId);
			}
		}, TAG).start();
		// Not restarted if killed; the kept URLs stay stored until the next start.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static void sendCachedURLs(Context ctx) {
		synchronized (z_runLock) {
			// Iterates the list read once at the start; URLs kept during the run wait for the next
			// start. URLs that fail again stay stored.
			for (String url : cachedURLs(ctx)) {
				if (sendURL(url)) {
					removeCachedURL(url, ctx);
				}
			}
		}
	}

	// true when the server answered with a 2xx code
	private static boolean sendURL(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(TIMEOUT_MILLISECONDS);
			int responseCode = connection.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				// The body is read to the end and discarded; only the status code decides success.
				InputStream in = connection.getInputStream();
				while (in.read() != -1) {
				}
				in.close();
				return true;
			}
			Log.w(TAG, "Event not accepted (" + responseCode + "): " + url);
		} catch (IOException | IllegalArgumentException e) {
			Log.w(TAG, "Event not sent: " + url + " (" + e + ")");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	private static synchronized List<String> cachedURLs(Context ctx) {
		List<String> urls = new ArrayList<String>();
		SharedPreferences prefs = ctx.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
		try {
			// Defaults to an empty array when nothing has been kept yet.
			JSONArray cached = new JSONArray(prefs.getString(CACHE_KEY_URLS, "[]"));
			for (int i = 0; i < cached.length(); i++) {
				urls.add(cached.getString(i));
			}
		} catch (JSONException e) {
			// The list returned is then empty, so the next store overwrites the unreadable value.
			Log.e(TAG, "Kept URLs unreadable, dropped", e);
		}
		return urls;
	}

	private static synchronized void storeURLs(List<String> urls, Context ctx) {
		// commit writes synchronously, so the list is on disk before the lock is released.
		ctx.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(CACHE_KEY_URLS, new JSONArray(urls).toString())
				.commit();
	}

	private static synchronized void cacheURL(String url, Context ctx) {
		List<String> urls = cachedURLs(ctx);
		urls.add(url);
		storeURLs(urls, ctx);
	}

	private static synchronized void removeCachedURL(String url, Context ctx) {
		List<String> urls = cachedURLs(ctx);
		// remove(Object) drops only the first equal entry. A URL kept twice is removed once per
		// successful send.
		urls.remove(url);
		storeURLs(urls, ctx);
	}
}
