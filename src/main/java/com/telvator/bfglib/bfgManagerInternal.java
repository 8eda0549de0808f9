/*
 * Coordinates the library's app-level lifecycle on top of Android activities. Activities report
 * their states through the underscore methods into a shared table. When every tracked activity has
 * stopped, or one resumes after that, the manager dispatches "bfg_app_pause" or "bfg_app_resume",
 * which it also observes itself, to end or start a reporting session and decide whether to show
 * the dashboard web view. Alongside this it fetches startup settings from a web service into
 * bfgSettings, preloads a hidden WebView, opens external and store URLs, launches its own
 * activities and watches a download database through a broadcast receiver. setup must run before
 * any other call, and cleanup undoes it.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgpurchase.bfgAmazonVerification;
import com.telvator.bfglib.bfgpurchase.bfgGoogleVerification;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgHistoryReporting;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

/**
 * Acts as its own bfgURLConnectionListener: requestStartupSettings passes this object to the
 * connection, so the startup-settings response arrives through the connection callbacks below.
 */
public class bfgManagerInternal extends bfgManager implements bfgURLConnectionListener
{
	private static final String TAG = "bfgManager";
	
	public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs"; //full screen
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm"; //pop up modal
	public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
	public static final String BFGMANAGER_MOREGAMES_MESSAGE = "download_bfg_app_strategy_guide_message";
	public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE = "download";
	public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE = "cancel";
	public static final String DEBUG = "debug";
	
	/**
	 * Measured in seconds, because showDashboard compares it against a difference of epoch
	 * seconds; it is only the default for the "dashboard_timeout" setting.
	 */
	private static final int BFGPROMODASHBOARD_TIMEOUT = 3600; //60 minutes

	/**
	 * Purchase states move from NONE to IN_PROGRESS when a purchase starts, to COMPLETED on any
	 * purchase-ending notification, and back to NONE at the next app-level resume or resign.
	 */
	public static final int BFG_IAP_STATE_NONE = 0;
	public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
	public static final int BFG_IAP_STATE_COMPLETED = 2;
	private int purchase_state;

	/**
	 * Epoch seconds recorded at the last app-level resign; 0 until the first resign, which makes
	 * showDashboard treat the first check as timed out.
	 */
	private long lasttimeshown;
	
	/**
	 * True from setup until the first sendContinueMessage, which picks the continue notification
	 * once and the resumed notification after that.
	 */
	boolean firsttime;
	boolean initialized;
	/**
	 * True between the app-level resume and resign handlers; _resume and _stop read it so that
	 * each notification is posted only on a real transition.
	 */
	boolean mActivityStateResumed;
	protected boolean displayBranding;
	
	private String sessionStartType;
	private String sessionEndEvent;
	
	private boolean windowed;
	/**
	 * Counts sessionStart calls since setup, so a value of 0 marks the first session as a
	 * "launch".
	 */
	private int sessionCount;

	private Handler eventHandler; //Used to perform work on the main thread

	//Broadcast receiver for notifying download service
	private DownloadReceiver m_downloadReceiver;
	private bfgDownloadDb m_downloadDb;
	private byte[] responseData;
	private Hashtable<String, Object> serverSettings;
	private bfgBrandingViewController brandingController;
	private bfgURLConnection urlConnection;
	private bfgUserPresentReceiver m_bfgUserPresentReceiver;
	/**
	 * Static and shared by all instances; created by preLoadGDN and destroyed at every app-level
	 * resign.
	 */
	private static WebView gdnLoader = null;
	private static final boolean SHOW_ACTIVITY_TRACKING = true;

	public Hashtable<String, Object> serverSettings() {
		return serverSettings;
	}
	
	public void removeWebBrowser() {
		NSNotification note = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
		NSNotificationCenter.defaultCenter().postNotification(note, 0);
	}
	
	public bfgDownloadDb getDownloadDb() {
		return m_downloadDb;
	}
	
	/**
	 * A static nested class with no outer instance, so it reaches the manager through the shared
	 * instance. It is registered in _resume and unregistered in _pause and cleanup.
	 */
	private static class DownloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checking for null first keeps equals from being called on a missing action; any
			// other broadcast is ignored.
			if((action == null) || (!action.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY"))){
				return;
			}

			bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
			manager.checkDownloads();
		}
	}

	/**
	 * Runs only when the "dashboard_active" setting is nonzero. It installs a 10*1024*1024 =
	 * 10485760 byte HTTP response cache, then loads the built URL into an invisible,
	 * JavaScript-enabled WebView whose client is told the same URL. It is synchronized because
	 * both sendContinueMessage and the UDID-update handler call it, and each call replaces
	 * gdnLoader.
	 */
	private void preLoadGDN() {
    	
    	synchronized (this) {
    		
    		if (bfgSettings.getInteger("dashboard_active", 0) != 0) {
    			
    			try	 {
    				// A failure to install the cache is ignored, so the preload still goes ahead
    				// without an HTTP cache.
    				HttpResponseCache.install(new File(getBaseContext().getCacheDir(), "http"), 10*1024*1024);
    			}
    			catch (IOException ex) {
    			}
    			
				String sURL = bfgWebGDNViewController.buildFullUrl("https://gdn.telvator.com/");
				if (gdnLoader != null) {
					gdnLoader.destroy(); // a second preload in one session replaces the first
				}
				gdnLoader = new WebView(bfgManager.getBaseContext());
				gdnLoader.getSettings().setJavaScriptEnabled(true);
				// LOAD_NO_CACHE makes the WebView skip its own cache, so the cache-aware client
				// set below decides what is stored.
				gdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				gdnLoader.setVisibility(View.INVISIBLE);
				
				bfgCacheWebViewClient cvwc = new bfgCacheWebViewClient();
    			cvwc.setGDNDynamicUrl(sURL);
				gdnLoader.setWebViewClient(cvwc);  
				gdnLoader.loadUrl(sURL);
			}
    	}
	}
	
	/**
	 * Integer forms of the UI type, mapped to the two-letter strings above by
	 * currentUITypeAsString.
	 */
	public static final int BFGDASH_UI_TYPE_NONE = 0;
	public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
	public static final int BFGDASH_UI_TYPE_DASHWIN = 2;
	
	@Override
	public boolean isWindowed() {
		return this.windowed;
	}

	@Override
	public void setWindowed(boolean windowed) {
		this.windowed = windowed;
	}
	
	public long userID() {
		return bfgSettings.getLong("UID", 0);
	}
	
	public void setSessionEndEvent(String sessionEndEvent) {
		this.sessionEndEvent = sessionEndEvent;
	}


	/**
	 * Persists a new random session id and start time, then classifies the start by priority: deep
	 * link, then push, then local notification, then "launch" for the first session, otherwise
	 * "resume". For example, a second session opened from a push is "push_notification" even
	 * though sessionCount is 1.
	 */
	private void sessionStart(Activity activity) {
		//generate a session id for the session
		String sessionID = UUID.randomUUID().toString();
		Date sessionStartTime = new Date();

		bfgSettings.set("session_id", sessionID);
		bfgSettings.set("session_starttime", sessionStartTime.getTime());
		bfgSettings.write();

		boolean openedFromPush = false;
		boolean openedFromLocal = false;
		if (activity != null) {
			Intent activityIntent = activity.getIntent();
			if (activityIntent != null) {
				Bundle activityExtras = activityIntent.getExtras();
				if (activityExtras != null) {
					// Either of the two extras keys marks a push launch.
					openedFromPush = activityExtras.getBoolean("opened_from_push", false) || activityExtras.getBoolean("pushMessage", false);
					openedFromLocal = activityExtras.getBoolean("openedFromLocal", false);
				}
			}
		}

		if (activity != null && bfgUtils.isIntentFromDeepLink(activity.getIntent())) {
			sessionStartType = "deep_link";
		} else if (openedFromPush) {
			sessionStartType = "push_notification";
		} else if (openedFromLocal) {
			sessionStartType = "local_notification";
		} else if (sessionCount == 0) {
			sessionStartType = "launch";
		} else {
			sessionStartType = "resume";
		}
		// Incremented after the classification, so only the very first call sees 0.
		sessionCount++;

		// Resets the end event each session; navigateToURL and selectMoreGamesDisplay may
		// overwrite it before sessionEnd logs it.
		sessionEndEvent = "FAS";

        ((bfgReportingInternal) bfgReporting.sharedInstance()).beginLogSession();
	}


	/**
	 * Reads the start time stored by sessionStart through the time manager's adjustment, saves the
	 * accumulated playtime, logs start, end, duration and both session types, then closes the
	 * reporting session. For example, a 65500 ms difference becomes 65 and is logged as
	 * "65.000000".
	 */
	private void sessionEnd() {
		Date sessionStartTime = bfgTimeManager.sharedInstance().adjustedDate(bfgSettings.getLong("session_starttime", 0));
		long now_milliseconds = bfgTimeManager.sharedInstance().adjustedDate().getTime();
		long sessionStartTime_milliseconds = sessionStartTime.getTime();

		// Must be saved before the next sessionStart overwrites "session_starttime", because
		// currentPlaytime adds the seconds since that time to this stored total.
		bfgSettings.set("game_playtime", this.currentPlaytime());
		bfgSettings.write();

		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_START_TIME, bfgUtils.standardizedTime(sessionStartTime));
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_END_TIME, bfgUtils.standardizedServerAdjustedTime());
		//duration in whole seconds
		float timeDiff = (now_milliseconds-sessionStartTime_milliseconds)/1000L;
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_DURATION, String.format(Locale.US,"%f", timeDiff));
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_START_TYPE, sessionStartType);
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_ENDED_TYPE, sessionEndEvent);

        ((bfgReportingInternal) bfgReporting.sharedInstance()).endLogSession();
	}


	/**
	 * While a purchase is in progress nothing is posted, so leaving the app for the purchase flow
	 * does not end the session. Otherwise the state returns to NONE and "bfg_app_pause" reaches
	 * notification_application_resigned through the observer registered in setup.
	 */
	public void attemptToResignApplication() {
		if (purchase_state == BFG_IAP_STATE_IN_PROGRESS) {
			
		} else if ((purchase_state == BFG_IAP_STATE_COMPLETED) || (purchase_state == BFG_IAP_STATE_NONE)) {
			purchase_state = BFG_IAP_STATE_NONE;
			NSNotification note = NSNotification.notificationWithName("bfg_app_pause", null);
			NSNotificationCenter.dispatchNotification(note);
		}
	}

	public void attemptToResumeApplication() {
		attemptToResumeApplication(null);
	}
	
	/**
	 * Posts "bfg_app_resume" only when no purchase is pending. A COMPLETED state swallows exactly
	 * one resume: for example a purchase starts (1), the app stops with no pause posted,
	 * verification ends it (2), and the next resume sets 0 so the same session simply continues.
	 */
	public void attemptToResumeApplication(Activity resumedActivity) {
		if ((purchase_state == BFG_IAP_STATE_IN_PROGRESS) || (purchase_state == BFG_IAP_STATE_COMPLETED)) {
			if (purchase_state == BFG_IAP_STATE_COMPLETED) {
				purchase_state = BFG_IAP_STATE_NONE;
			}
		} else {
			NSNotification note = NSNotification.notificationWithName("bfg_app_resume", resumedActivity);
			NSNotificationCenter.dispatchNotification(note);
		}
	}
	
	public void notification_purchase_started(NSNotification note) {
		purchase_state = BFG_IAP_STATE_IN_PROGRESS;
	}
	
	/**
	 * A purchase-ending notification with no started purchase leaves the state at NONE.
	 */
	public void notification_purchase_ended(NSNotification note) {
		if (purchase_state != BFG_IAP_STATE_NONE) {
			purchase_state = BFG_IAP_STATE_COMPLETED;
		}
	}
	
	@SuppressLint("NewApi")
	public void notification_application_resigned(NSNotification note) {
		mActivityStateResumed = false;
		bfgUDIDManager.sharedInstance().stopNotifiers();
		
		if (gdnLoader != null) {
			gdnLoader.stopLoading();
			gdnLoader.removeAllViews();
			gdnLoader.destroy();
			gdnLoader = null;
		}
		
		sessionEnd();
		
		
		lasttimeshown = ((new Date()).getTime()/1000);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null)
				cache.flush();
		}
	}
	
	/**
	 * The note object is the activity passed to attemptToResumeApplication(Activity); the
	 * no-argument overload passes null, which sessionStart accepts.
	 */
	public void notification_application_resumed(NSNotification note) {
		Activity activity = (Activity) note.getObject();

		mActivityStateResumed = true;

		sessionStart(activity);

		bfgUDIDManager.sharedInstance().updateBFGUDID();
		
		showDashboard();
	}
	
	/**
	 * Value in seconds; falls back to 3600 when the setting is absent.
	 */
	private int getDashTimeout() {
		return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);
	}

	/**
	 * Picks the same message as showAlert (store-specific when store is true) but only writes it
	 * to the log.
	 */
	private void LogNoInternetConnection(boolean store)
	{
		String title = bfgUtils.getStringFromRes("no_connection_title");
		String message = null;
		if (store) {
			if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon") {
				message = bfgUtils.getStringFromRes("no_connection_store_amazon");
			} else {
				message = bfgUtils.getStringFromRes("no_connection_store_google");
			}
		}
		else {
			message = bfgUtils.getStringFromRes("no_connection");
		}

		Log.d(TAG, title + ": " + message);
	}

	/**
	 * Shows a non-cancelable dialog on the topmost tracked activity and does nothing when no
	 * activity is tracked. The OK button only dismisses it.
	 */
	private void showAlert(boolean store)
	{
		String title = bfgUtils.getStringFromRes("no_connection_title");
		String ok = bfgUtils.getStringFromRes("ok");

		final Activity activity = getTopMostViewController();
		if (activity == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String message = null;
		if (store) {
			if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon") {
				message = bfgUtils.getStringFromRes("no_connection_store_amazon");
			} else {
				message = bfgUtils.getStringFromRes("no_connection_store_google");
			}
		}
		else {
			message = bfgUtils.getStringFromRes("no_connection");
		}
		
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog dlg = builder.create();
		dlg.setOwnerActivity(activity);
		dlg.show();
	}

	/**
	 * Starts the download service only on Wi-Fi and returns false otherwise, including on a
	 * cellular connection. The resume flag is sent as the string "yes" or "no".
	 */
	protected boolean beginDownload(String url,String filename,boolean resume, String component) {
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkReachableViaWiFi)
		{
			Intent intent = new Intent(getParentViewController(), bfgDownloadService.class);
			intent.putExtra("url", url);
			intent.putExtra("filename",filename);
			intent.putExtra("component", component);
			String resumeText = "no";
			if (resume) {
				resumeText = "yes";
			}
			intent.putExtra("resume", resumeText);
			
			
			getParentViewController().startService(intent); 
			return true;
		} 
		else {
			return false;
		}
	}

	@Override
	public boolean checkForInternetConnection(boolean store) {
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable)
		{
			LogNoInternetConnection(store);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Resolves a redirect off the main thread and then opens the result on the UI thread. Any
	 * failure falls back to the original address, and navigateToURL is called with isRetry true so
	 * this lookup does not start again.
	 */
	public void getRedirect(final String addr) {
		
		AsyncTask <String, Void, String> redirectTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				
				HttpURLConnection conn = null;
				
				String addr = params[0];
				
				try {
					URL url = new URL(addr);
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// Reading the response code makes the request complete; HttpURLConnection
					// follows same-protocol redirects by default, so getURL then reports the final
					// address.
					conn.getResponseCode();
					
					String redirectedUrl = conn.getURL().toString(); 
					
					if (redirectedUrl != null && redirectedUrl != "") {
						return redirectedUrl;
					}
				}
				catch (MalformedURLException e) {
					if (conn != null) {
						String location = conn.getHeaderField("Location");
						if (location != null && location != "") {
							return location;
						}
					}
				}
				catch (Exception ioe) {
					ioe.printStackTrace();
				}
				finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				return addr;
				
			}
			
			protected void onPostExecute(String redirectedUrl) {
				navigateToURL(redirectedUrl,true);
			}
		};
		redirectTask.execute(addr);
	}
	
	public boolean navigateToURL(String url) {
		
		return navigateToURL(url,false);
	}

	/**
	 * Returns false and resets the end event to "FAS" when offline, when url is null or on an
	 * unexpected error. URLs on the tracking host or tagged with "bfg_nav_tag=BFG_REDIRECT_URL"
	 * are resolved asynchronously, and the method returns true at once. Other URLs open through a
	 * VIEW intent, and store schemes fall back to a retail link when no app handles them.
	 */
	public boolean navigateToURL(String url, boolean isRetry) {
		if (!checkForInternetConnection(true)) {
			this.sessionEndEvent = "FAS";
			return false;
		}
		
		if (url == null) {
			this.sessionEndEvent = "FAS";
			return false;
		}

		// Keywords are filled using the current UI type string, for example "no" when no dashboard
		// is showing.
		String fullUrl = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords(url, currentUITypeAsString()), null);

		Uri retailUri = Uri.parse(fullUrl);
		String scheme = retailUri.getScheme();
		String host = retailUri.getHost();
		String nav_tag = retailUri.getQueryParameter("bfg_nav_tag");

		try
		{
			// isRetry is true only for the call made from getRedirect, which keeps a redirected
			// URL from being looked up a second time.
			if (!isRetry && (host.equals("hastrk3.com") || (nav_tag != null && nav_tag.equals("BFG_REDIRECT_URL")))) {
				getRedirect(fullUrl);				
			} else {
				startActivityWithDataUri(retailUri);
			}
		}
		catch (ActivityNotFoundException e) 
		{
			//nothing handles the link as given, so fall back to the retail link for store links
			if (scheme.equals("market") || scheme.equals("amzn")) {
				startActivityWithDataUri(Uri.parse(transformDeepLinkToRetailLink(retailUri)));
				return true;
			}
			this.sessionEndEvent = "FAS";
			return false;
		} catch (Exception e) {
			this.sessionEndEvent = "FAS";
			return false;
		}
		
		return true;
	}
	
	//
	// -- connectionFailed --
	//    This method is an event handler for when a connection fails, which can happen 
	//    for many different reasons, such as a connection time out, or invalid response
	//    data.
	//
	@Override
	public void connection( bfgURLConnectionInterface con, int responseCode ) {
	}
	
	/**
	 * Buffered until connectionDidFinishLoading decodes it; each delivery replaces the previous
	 * one.
	 */
	@Override
	public void connection(bfgURLConnectionInterface con, byte[] responseData) {
		this.responseData = responseData;
	}
	@Override
	public void connection(bfgURLConnectionInterface con, String responseString) {
		//ignore
	}
	
	/**
	 * Drops the response if cleanup has already cleared the shared instance. Otherwise it decodes
	 * the bytes as UTF-8, clears the buffer and parses JSON. Each known key is copied into
	 * settings only when present, so keys missing from the response keep their stored values; for
	 * example {"ratings_prompt":0} only changes that setting and disables the prompt. Everything
	 * is written once, then the settings-updated notification is posted.
	 */
	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface con) {
		//if we have been finalized, drop the received data
		if (z_sharedInstance == null)
		{
			this.responseData = null;
		}
		
		//grab the data, then try to convert it to a string
		byte[] rawData = this.responseData;
		String data = null;
		if (rawData != null)
		{
			try 
			{
				//force decode as utf8
				data = new String(rawData, "UTF-8");
			} catch (Exception e) {
				
			} finally {
				//get rid of raw data
				this.responseData = null;
			}
		}
		
		//now interpret the converted data as json
		Hashtable<String, Object> jsonObj = null;
		if (data != null)
		{
			jsonObj = bfgSettings.readFromJSON(data, null);
		}
		
		//if the response held json data...
		if (jsonObj != null)
		{
			Object o = null;

			o = jsonObj.get("package_version");
			if (o != null)
			{
				bfgSettings.set("package_version", o);
			}

			o = jsonObj.get("app_id");
			if (o != null)
			{
				bfgSettings.set("app_id", o);
			}

			o = jsonObj.get("app_store");
			if (o != null)
			{
				bfgSettings.set("app_store", o);
			}
			o = jsonObj.get("push_id");
			if (o != null)
			{
				bfgSettings.set("push_id", o);
			}
			o = jsonObj.get("game_id");
			if (o != null)
			{
				bfgSettings.set("game_id", o);
			}
			o = jsonObj.get("prompts");
			if (o != null)
			{
				bfgSettings.set("prompts", o);
			}
			o = jsonObj.get("weekly_specials");
			if (o != null)
			{
				bfgSettings.set("weekly_specials", o);
			}
			
			
			o = jsonObj.get("review_url");
			if (o != null)
			{
				bfgSettings.set("review_url", o);
			}
			
			Object rateObj = null;
			rateObj = jsonObj.get("rating_url");
			if (rateObj != null)
			{
				bfgSettings.set("rating_url", rateObj);
			}
			
			rateObj = jsonObj.get("review_url");
			if (rateObj != null)
			{
				bfgSettings.set("review_url", rateObj);
			}
			
			rateObj = jsonObj.get("kontagent");
			if (rateObj != null) {
				bfgSettings.set("kontagent", rateObj);
			}
			
			rateObj = jsonObj.get("playhaven");
			if (rateObj != null) {
				bfgSettings.set("playhaven", rateObj);
			}
			
			rateObj = jsonObj.get("hasoffers");
			if (rateObj != null) {
				bfgSettings.set("hasoffers", rateObj);
			}
			
			rateObj = jsonObj.get("kochava");
			if (rateObj != null) {
				bfgSettings.set("kochava", rateObj);
			}
			
			rateObj = jsonObj.get("ratings_prompt");
			if (rateObj != null) {
				bfgSettings.set("ratings_prompt", rateObj);
				
				// Reads back the value just stored: 1 enables the prompt and any other integer
				// disables it.
				int enabled = bfgSettings.getInteger("ratings_prompt", 1);
				if (enabled == 1) {
					bfgRating.sharedInstance().enableRatingsPrompt();
				} else {
					bfgRating.sharedInstance().disableRatingsPrompt();
				}
			}
			
			// Which verification object is told about the new mode depends on the current store
			// name; other store names only store the value.
			rateObj = jsonObj.get("vmode");
			if (rateObj != null) {
				bfgSettings.set("vmode", rateObj);
				
				
				if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")	{
					bfgAmazonVerification.sharedInstance().setVMode();
				}
				else if (bfgPurchase.sharedInstance().getAppstoreName() == "Google") {
					bfgGoogleVerification.sharedInstance().setVMode();
				}
				
			}
			
			// The key is decrypted asynchronously. If it is missing, an error is logged only when
			// the purchase implementation is bfgPurchaseGoogle.
			rateObj = jsonObj.get("android_store_key");
			if (rateObj != null) {
				bfgSettings.set("android_store_key", rateObj);
				bfgPurchaseGoogle.decryptStoreKeyAsync((String) rateObj);
			}
			else {
				if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) {
					Log.e(TAG, "No token detected, contact your producer for token.");
				}
			}

			rateObj = jsonObj.get("message_env");
			if(rateObj != null) {
				bfgSettings.set("message_env", rateObj);
			}

			/*************************************
			 MID/NEWSLETTER INITIALIZATION SESSION
			 ************************************/
			 //set key/values up for MID/Subscribed to newsletter
			Hashtable<String, Object> newsletterObjects = (Hashtable<String, Object>)jsonObj.get("newsletter");
			if (newsletterObjects != null) {
				Object newsletterSubscribed = newsletterObjects.get("newsletter_subscribed");
				boolean newsletterSubscribedBoolVal = bfgUtils.stringToBoolean((String) newsletterSubscribed, false);
				
				if (newsletterObjects.get("newsletter_subscribed") != null) {
					if (newsletterSubscribedBoolVal) {
						//Report newsletterSubscribed is true
						bfgSettings.set("newsletter_subscribed", newsletterSubscribed);
					}
				}
				if (newsletterObjects.get("MID") != null) {
					bfgSettings.set("MID", newsletterObjects.get("MID"));
				}
			}
			
			rateObj = jsonObj.get("dashboard_active");
			if (rateObj != null) {
				bfgSettings.set("dashboard_active", rateObj);
			}
			
			// One write after all the sets persists the whole update together.
			bfgSettings.write();

			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

			if (nc != null) {
				NSNotification note = NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
				nc.postNotification(note, 0);
			}
		}
	}
	
	/**
	 * Called when bfgUDIDManager posts a UDID update. Requests the startup
	 * settings, and preloads the GDN when the posted Boolean is true.
	 */
	public void notification_bfgudid_updated(NSNotification note) {
		requestStartupSettings();
		
		// The posted object must be a Boolean; unboxing a null object would throw.
		boolean didUpdate = ((Boolean)note.getObject()).booleanValue();
		if(didUpdate) {
			preLoadGDN();
		}
	}
	
	/**
	 * For either of the two store values it knows, it first tries to open the games app through
	 * its custom scheme. If that resolves, the app is started and the end event becomes
	 * "gamefinder". Otherwise, or for any other store value, a dialog on the UI thread offers the
	 * store page. The end event is set to "gamefinder" even if the user cancels.
	 */
	protected void selectMoreGamesDisplay() {
		
		final Activity curActivity = getTopMostViewController();
		if (curActivity == null) {
			return;
		}
		
		String appstoreName = bfgSettings.getString("app_store", "google");
		
		//attempt to launch the games app if it is installed
		String launchUrlStr = null;
		if (appstoreName.equalsIgnoreCase("google"))
		{
			launchUrlStr = "com.telvator.gamesappandroidgooglefree://";
		}
		else if (appstoreName.equalsIgnoreCase("amazon"))
		{
			launchUrlStr = "com.telvator.gamesappandroidamazonfree://";
		}
		
		if (launchUrlStr != null) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(launchUrlStr));
			if (intent.resolveActivity(curActivity.getPackageManager()) != null) {
				curActivity.startActivity(intent);		
				
				setSessionEndEvent("gamefinder");

				return; 
			}
		}
		
		curActivity.runOnUiThread(new Runnable() {
			public void run() {
				//alert the user with a dialog about what's up
				final Activity curActivity = bfgManager.sharedInstance().getTopMostViewController();
				if (curActivity == null) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(curActivity);
				builder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));

				builder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Activity curActivity = bfgManager.sharedInstance().getTopMostViewController();
						if (curActivity == null) {
							return;
						}

						// Read again at click time, so the store link matches the setting at that
						// moment.
						String appstoreName = bfgSettings.getString("app_store", "google");

						//attempt to launch an Intent to the market
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);

						if (appstoreName.equalsIgnoreCase("amazon")) {
							intent.setData(Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree"));
							if (intent.resolveActivity(curActivity.getPackageManager()) != null) {
								curActivity.startActivity(intent);
							}
						} else {
							intent.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
							if (intent.resolveActivity(curActivity.getPackageManager()) != null) {
								curActivity.startActivity(intent);
							}
						}
					}
				});

				builder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// nothing happens
					}
				});


				setSessionEndEvent("gamefinder");

				AlertDialog dialog = builder.create();
				dialog.show();
			
			}
		});
		
	}
	
	/**
	 * Requests the startup settings from the mobile service.
	 */
	private void requestStartupSettings() {
		
		// VAR_PACKAGE_VER is filled here from settings (default "0"). The template, the
		// "mobile_service" key and the default host go to standardizeGetURL. The response comes
		// back through this object's connection callbacks.
		String sendURL = "VAR_SERVER/3/startup.php?package_version=VAR_PACKAGE_VER&";
		sendURL = sendURL.replace("VAR_PACKAGE_VER", bfgSettings.getString("package_version", "0"));
		
		urlConnection = new bfgURLConnection(bfgUtils.standardizeGetURL("mobile_service", "https://sdkservices.telvator.com", sendURL), this);

		urlConnection.start();
	}
	
	/**
	 * Scans for a resumed bfgWebGDNViewController. The windowed flag picks pop-up or full screen.
	 * Keys that are class-name strings never match the instanceof test, and only 0, 1 or 2 is
	 * returned.
	 */
	public int currentUIType() {
	
		Object o;
		
		
		for(Object key : mNewActivityTable.keySet()){
			o = mNewActivityTable.get(key);
			if (o.equals(BFG_ACTIVITY_STATE_RESUME)) {
				if (key instanceof bfgWebGDNViewController) {
					if (windowed) return BFGDASH_UI_TYPE_DASHWIN;
					else return BFGDASH_UI_TYPE_DASHFULL;
				}
			}
		}
		
		return BFGDASH_UI_TYPE_NONE;
	}

	/**
	 * Maps the integer type to its two-letter string; the "ad" string is returned for any value
	 * without a case.
	 */
	public String currentUITypeAsString() {
		switch (currentUIType()) {
			case (BFGDASH_UI_TYPE_DASHFULL): {
				return bfgManagerInternal.BFGDASH_UI_TYPE_DASHFULL_STRING;
			}
			case (BFGDASH_UI_TYPE_DASHWIN): {
				return bfgManagerInternal.BFGDASH_UI_TYPE_DASHWIN_STRING;
			}
			case (BFGDASH_UI_TYPE_NONE): {
				return bfgManagerInternal.BFGDASH_UI_TYPE_NONE_STRING;
			}
			default: {
				return bfgManagerInternal.BFGDASH_UI_TYPE_ADS_STRING;
			}
		}
	}

	/**
	 * Acts only when no dashboard is on screen. An inactive dashboard or a pending run countdown
	 * just posts the continue message. Otherwise the view appears on the first check or once more
	 * than the timeout has passed since the last resign. With a resign at 10000 s and a timeout of
	 * 3600, a resume at 13700 s shows it, but one at 13600 s does not, since 3600 is not greater
	 * than 3600. Offline, a no-internet event is recorded instead.
	 */
	private void showDashboard() {
		Date currTime = null;
		boolean timeout = false;
		
		if (!(currentUIType() == BFGDASH_UI_TYPE_DASHFULL ||
			currentUIType() == BFGDASH_UI_TYPE_DASHWIN)) 
		{
		
			if (bfgSettings.getInteger("dashboard_active", 0) == 0) {
				sendContinueMessage();
			
			} else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0) {
				
				// Counts down one run per check, for example 2 becomes 1 now, then 0 next time,
				// and the run after that can show the dashboard.
				bfgSettings.set(
					"dashboard_show_after_this_many_runs", 
					bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) - 1);
				
				sendContinueMessage();
			
			} else {
				
				if (lasttimeshown == 0) {
					timeout = true;
				} else {
					currTime = new Date();
			    	if ((currTime.getTime()/1000 - lasttimeshown) > getDashTimeout()) {
			    		timeout = true;
			    	}
				}
				
				if (!timeout) {
					sendContinueMessage();
				} else {
					if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable)
					{	
						bfgReporting.sharedInstance().recordGDNNoInternet();
						sendContinueMessage();
					} else { 
						showView(bfgWebGDNViewController.class, null);
					}
				}
			}
		}
	}

	@Override
	public boolean isFirstTime() {
		return this.firsttime;
	}
	
	/**
	 * Posts the continue notification the first time, the resumed notification
	 * afterwards, and preloads the GDN once a UDID is known.
	 */
	public void sendContinueMessage() {
		NSNotification note;
		//First time through, use the continue notification
		if (firsttime) {
			note = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
			this.firsttime = false;
		} else {
		//After first time, use the resume notification
			note = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
		}
		NSNotificationCenter.defaultCenter().postNotification(note, 0);
		
		if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000")) {
			preLoadGDN();
		}
	}
	
	/**
	 * Also logs the "moregames_closed" placement after posting the notification.
	 */
	public void sendMoreGamesClosedMessage() {
		NSNotification note = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
		NSNotificationCenter.defaultCenter().postNotification(note, 0);
		
		bfgPlacements.sharedInstance().logPlacement("moregames_closed");
	}
	
	
	public void sendMainMenuMessage() {
		NSNotification note = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		NSNotificationCenter.defaultCenter().postNotification(note, 0);
	}
	
	public void setUserID(long userID) {
		bfgSettings.set("UID", userID);
	}
	
	/**
	 * The stored total plus whole seconds since the session start; for example 120 stored and a
	 * start 45000 ms ago gives 165.
	 */
	public long currentPlaytime() {
		long previousPlaytime = bfgSettings.getLong("game_playtime", 0);
		long sessionTime = (new Date().getTime() - bfgSettings.getLong("session_starttime", 0)) / 1000;
		
		return previousPlaytime + sessionTime;
	}
	
	@Override
	public void setParentViewController(Activity rootVC) {
		this.rootController = rootVC;
	}
	
	/**
	 * ActivityNotFoundException is not caught here and propagates when no installed app handles
	 * the URI.
	 */
	public void _startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		getParentViewController().startActivity(intent);
	}
	
	//true when no tracked activity is started, created, resumed or paused
	private boolean allActivitiesStopped() {
		// An empty table, or one holding only STOP entries, also counts as stopped.
		boolean stopped = true;
		if(mNewActivityTable.contains(BFG_ACTIVITY_STATE_START)) {
			stopped = false;
		}
		else if(mNewActivityTable.contains(BFG_ACTIVITY_STATE_CREATE)) {
			stopped = false;
		}
		else if(mNewActivityTable.contains(BFG_ACTIVITY_STATE_RESUME)) {
			stopped = false;
		}
		else if(mNewActivityTable.contains(BFG_ACTIVITY_STATE_PAUSE)) {
			stopped = false;
		}
		return stopped;
	}
	
	/**
	 * Until the activity exists it is keyed by its class string (showView passes cls.toString());
	 * _activityCreated swaps this string key for the instance.
	 */
	void _activityStarted(String activityName) {
		Log.d(TAG, "activityStarted() adding " + activityName + " to stack" );
		mNewActivityTable.put(activityName, BFG_ACTIVITY_STATE_START);
		if(SHOW_ACTIVITY_TRACKING) {
			Log.d(TAG, "Waiting for " + activityName + " to call " + "resume()" );
		}
	}

	void _activityCreated(Activity a) {
		// a.getClass().toString() yields the same string that showView recorded, so the pending
		// START entry is removed before the instance is added.
		mNewActivityTable.remove(a.getClass().toString());
		mNewActivityTable.put(a, BFG_ACTIVITY_STATE_CREATE);
	}

	void _activityFinished(String activityName) {
		Log.d(TAG, "activityFinished() removing activityClassName " + activityName + " from stack" );
		mNewActivityTable.remove(activityName);
	}
	
	void _activityFinished(Activity a) {
		Log.d(TAG, "activityFinished() removing " + a.toString() + " from stack" );
		// Both keys are removed because a finished activity may still be tracked under either one.
		mNewActivityTable.remove(a.getClass().toString());
		mNewActivityTable.remove(a);
	}
	
	/**
	 * eventHandler exists only between setup and cleanup; it was created on the thread that ran
	 * setup.
	 */
	void _post(Runnable rb) {
		eventHandler.post(rb);
	}
	
	void _postDelayed(Runnable rb, int delayMillis) {
		eventHandler.postDelayed(rb, delayMillis);
	}
	
	/**
	 * Runs on the parent activity's UI thread; the Runnable is dropped when no parent activity is
	 * set.
	 */
	void _postRunnable(Runnable r) {
		Activity a = getParentViewController();
		if(a != null) {
			a.runOnUiThread(r);
		}
	}
	
	/**
	 * Registers the download receiver and opens the download database on each resume; _pause
	 * releases both. Downloads are checked at once because completion broadcasts sent while paused
	 * were not received. If the app is not yet resumed at app level, a locked keyguard defers the
	 * resume: a user-present receiver is registered and the method returns early, skipping the
	 * resume notification and the placements onResume.
	 */
	void _resume(Activity activity) {
		Log.d(TAG, "ACTIVITY! - Resume activity called " + activity.toString() );
		// Register a broadcast receiver to check for download completion
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");

		
		m_downloadReceiver = new DownloadReceiver();
		Log.d(TAG, "RECEIVER! - registering " + m_downloadReceiver.toString() + " to " + this.getParentViewController().toString());
		this.getParentViewController().registerReceiver(m_downloadReceiver, filter);
		
		//setup the database to access information
		m_downloadDb = new bfgDownloadDb(getParentViewController());
		m_downloadDb.open();
		
		
		checkDownloads();

		// Marked resumed before the app-level resume is posted, so currentUIType and
		// getTopMostViewController already see this activity when the dashboard decision runs.
		mNewActivityTable.put(activity, BFG_ACTIVITY_STATE_RESUME);
		
		if(!mActivityStateResumed) {
			//If we are in keyguard restricted mode, we need to start a receiver in order to get a callback when the keyguard turns off
			//We will want to unregister this receiver on pause()
			if(((KeyguardManager)getBaseContext().getSystemService(android.content.Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
				if(m_bfgUserPresentReceiver == null) {
					m_bfgUserPresentReceiver = new bfgUserPresentReceiver();
					IntentFilter lfilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
					Log.d(TAG, "RECEIVER! - registering " + m_bfgUserPresentReceiver.toString() + " to " + this.getParentViewController().toString());
					this.getParentViewController().registerReceiver(m_bfgUserPresentReceiver, lfilter);
				}
				return;
			} else {
				if( m_bfgUserPresentReceiver != null) {
					try {
						Log.d(TAG, "RECEIVER! - unregistering " + m_bfgUserPresentReceiver.toString() + " from " + this.getParentViewController().toString());
						this.getParentViewController().unregisterReceiver(m_bfgUserPresentReceiver);
					} catch (Exception e){
					}
					m_bfgUserPresentReceiver = null;
				}
			}
			
			this.attemptToResumeApplication(activity);
		}
		bfgPlacements.sharedInstance().onResume(activity);
	}

	/**
	 * Marks the activity stopped only if it is tracked. The app-level pause is posted only when
	 * every tracked activity is stopped, the app is resumed, and the stop is not part of a
	 * configuration change such as a rotation. API 11 and above uses isChangingConfigurations;
	 * older versions check for a nonzero getChangingConfigurations.
	 */
	@SuppressLint("NewApi")
	void _stop(Activity activity) {
		mNewActivityTable.remove(activity.getClass().toString());
		if( mNewActivityTable.containsKey(activity) ) {
			mNewActivityTable.put(activity, BFG_ACTIVITY_STATE_STOP);
		}
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        if (allActivitiesStopped() && mActivityStateResumed && !activity.isChangingConfigurations()) {
	        	attemptToResignApplication();
	        }
	    } else {
	        int changeConfig = activity.getChangingConfigurations();
	        if (allActivitiesStopped() && mActivityStateResumed && changeConfig == 0) {
	        	attemptToResignApplication();
	        	return;
	        }
	    }
	}
	
	/**
	 * Releases what _resume acquired; an unregister that throws, for example on an already
	 * unregistered receiver, is ignored. The app-level pause is not posted here but waits for
	 * _stop.
	 */
	void _pause(Activity activity) {
		if( m_downloadReceiver != null) {
			try {
				Log.d(TAG, "RECEIVER! - unregistering " + m_downloadReceiver.toString() + " from " + this.getParentViewController().toString());
				this.getParentViewController().unregisterReceiver(m_downloadReceiver);
			} catch (Exception e){
			}
			m_downloadReceiver = null;
		}
	
		if( m_downloadDb != null) {
			m_downloadDb.close();
			m_downloadDb = null;
		}
		
		if( m_bfgUserPresentReceiver != null) {
			try {
				Log.d(TAG, "RECEIVER! - unregistering " + m_bfgUserPresentReceiver.toString() + " from " + this.getParentViewController().toString());
				this.getParentViewController().unregisterReceiver(m_bfgUserPresentReceiver);
			} catch (Exception e){
			}
			m_bfgUserPresentReceiver = null;
		}
		
		if( mNewActivityTable.containsKey(activity) ) {
			mNewActivityTable.put(activity, BFG_ACTIVITY_STATE_PAUSE);
		}
		
		bfgPlacements.sharedInstance().onPause();
	}
	
	public void showPrivacy() {
		// VAR_COUNTRY_CODE is replaced inside showWebBrowser from the
		// "country_domain_suffix_codes" resource.
		showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html");
	}
	
	public void showTerms() {
		showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/terms.html");
	}
	
	public void showSupport() {
		showWebBrowser(((bfgPurchaseInternal)bfgPurchase.sharedInstance()).getSupportURL());
	}
	
	/**
	 * The order matters. The notification center must exist before observers are added, and
	 * settings must be loaded before the store name is read and purchases are set up. The
	 * remaining subsystems come after, and the purchase state starts at NONE.
	 */
	protected void setup(Bundle b) {
		NSNotificationCenter.initialize();
		this.eventHandler = new Handler();
		this.mActivityStateResumed = false;
		mNewActivityTable = new Hashtable<>();
		this.firsttime = true;
		this.sessionCount = 0;
		// Handler methods are named by string, so renaming any notification_ method requires the
		// matching string here to change too.
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_application_resumed", "bfg_app_resume", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_application_resigned", "bfg_app_pause", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null );
		// These six notifications all end a purchase and route to the same handler.
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null );
		NSNotificationCenter.defaultCenter().addObserver( this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null );

		bfgUtils.initialize();

		bfgSettings.initialize();

		bfgSettings.loadDefaultFile("bfg_default_settings");

		//Initialize time manager
		bfgTimeManager.initialize();

		String appstoreName = bfgSettings.getString("app_store", "google");
		bfgSettings.getBoolean("purchaseDebugMode", false);
		bfgPurchaseInternal.initialize(appstoreName);
		initialized = true;

		bfgLocalNotificationManager.initializeWithContext(bfgManager.getWorkingContext());
		bfgRating.initialize();
		bfgReporting.initialize();
		bfgNotificationUI.initialize();
		bfgKontagent.initialize();
		bfgHasOffers.initialize();
		bfgPlacementsInternal.initialize();
		bfgKochava.initialize();
		bfgHistoryReporting.initialize();
		bfgPushManager.initialize();
		
		//Initialize Crashlytics
		Crashlytics kit = new Crashlytics();
		Fabric.with(this.getBaseContext(), kit);

		purchase_state = BFG_IAP_STATE_NONE;
	}
	
	/**
	 * Dispatches "bfg_app_stop" before tearing anything down and cancels queued Runnables. It then
	 * destroys the subsystems, destroying the notification center after the others, and releases
	 * the receiver and database. Clearing the shared instance last makes a late startup-settings
	 * response be dropped.
	 */
	protected void cleanup() {
		NSNotification note = NSNotification.notificationWithName("bfg_app_stop", null);
		NSNotificationCenter.dispatchNotification(note);
		
		if(eventHandler != null) {
			eventHandler.removeCallbacksAndMessages(null);
			eventHandler = null;
		}
		
		((bfgPurchaseInternal)bfgPurchase.sharedInstance()).destroy();
		
		bfgUDIDManager.destroy();
		
		bfgNotificationUI.destroy();
		
		bfgReporting.destroy();
		
		bfgSettings.destroy();

		bfgKontagent.destroy();
		bfgHasOffers.destroy();
		
		bfgRating.destroy();
		bfgKochava.destroy();
		bfgStrings.destroy();
		
		bfgUtils.destroy();
		bfgHistoryReporting.destroy();
		NSNotificationCenter.destroy();
		
		if( m_downloadReceiver != null) {
			try {
				Log.d(TAG, "RECEIVER! - unregistering " + m_downloadReceiver.toString() + " from " + this.getParentViewController().toString());
				this.getParentViewController().unregisterReceiver(m_downloadReceiver);
			} catch (Exception e){
			}
			m_downloadReceiver = null;
		}
	
		if( m_downloadDb != null) {
			m_downloadDb.close();
			m_downloadDb = null;
		}

		initialized = false;
		if(mNewActivityTable != null) {
			mNewActivityTable.clear();
		}
			 
		z_sharedInstance = null;
	}

	/**
	 * Entries with status -1 are skipped, and each "game" entry notifies bfgDownload. Only status
	 * 0 entries stay. For example, game entries a (0) and b (1) cause two notifications, and only
	 * b is removed.
	 */
	private void checkDownloads() {
		if(m_downloadDb != null) {
		
			final ArrayList<String> downloads = m_downloadDb.getDownloads(); 
			int size = downloads.size();
			for(int i = 0; i < size; i++) {
				String filename = downloads.get(i);
				int status = m_downloadDb.getDownloadStatus(filename);
				      
				if(status != -1) {
					String component = m_downloadDb.getDownloadComponent(filename);	

					if (component.equals("game")) {
						bfgDownload.downloadStatusChanged();
					}

					//downloads still in progress stay in the database
					if (status != 0)
					{
						m_downloadDb.removeDownload(filename);					
					}
				}
			}
		}
	}
	
	public void startWebBrowser(String url) {
		// Unlike showWebBrowser, it neither checks connectivity nor replaces keywords in the URL.
		Bundle b = new Bundle();
		b.putString("startURL", url);
		showView(bfgWebBrowser.class, b);
	}
	
	/**
	 * Prefers a resumed activity, then a paused one, then a stopped one, and returns null when
	 * none is tracked. Hashtable order is unspecified, so with two activities in the same state
	 * either may be returned. String keys only ever hold START, which no pass looks for, so the
	 * casts only see Activity keys.
	 */
	@Override
	public Activity getTopMostViewController() {
		Object o;
		
		for(Object key : mNewActivityTable.keySet()){
			o = mNewActivityTable.get(key);
			if (o.equals(BFG_ACTIVITY_STATE_RESUME)) {
				return (Activity)key;
			}
		}
		for(Object key : mNewActivityTable.keySet()){
			o = mNewActivityTable.get(key);
			if (o.equals(BFG_ACTIVITY_STATE_PAUSE)) {
				return (Activity)key;
			}
		}
		for(Object key : mNewActivityTable.keySet()){
			o = mNewActivityTable.get(key);
			if (o.equals(BFG_ACTIVITY_STATE_STOP)) {
				return (Activity)key;
			}
		}
		
		return null;
	}
	
	@Override
	public void showWebBrowser(String externalURL) {
		// When offline it returns without showing anything; checkForInternetConnection only logs.
		if(!checkForInternetConnection(false)) {
			return;
		}
		
		externalURL = bfgUtils.replaceString(externalURL, "VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));
		
		String startURL = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords(externalURL, "web"), null);
		
		Bundle b = new Bundle();
		b.putString("startURL", startURL);
		showView(bfgWebBrowser.class, b);
	}
	
	@Override
	public void showMoreGames() {
		selectMoreGamesDisplay();
	}

	@Override
	public void showView(Class<?> cls) {
		showView(cls, null);
	}

	/**
	 * Ignores null and non-Activity classes and returns when no tracked activity can start the
	 * intent. Recording the class string lets _activityCreated replace it with the instance later.
	 */
	@Override
	public void showView(Class<?> cls, @Nullable Bundle extras) {
		//make sure our class is an Activity subclass
		if (cls == null || !Activity.class.isAssignableFrom(cls))
		{
			return;
		}
		
		Activity a = getTopMostViewController();
		if (a == null) {
			return;
		}
		
		Intent intent = new Intent(a, cls);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		a.startActivity(intent);
		activityStarted(cls.toString());
	}

	/**
	 * Reads the "images" list from the "branding" JSON resource and passes it as a serializable
	 * extra. It returns true whether or not the view was shown.
	 */
	@Override
	public boolean startBranding() {
		boolean success = true;
		Hashtable<String, Object> tempDict = bfgUtils.getJSONObjectFromRes("branding");
		if (tempDict != null) {
			NSObjectPathWalker pw = NSObjectPathWalker.initWithDictionary(tempDict);
			
			Vector<Hashtable<String, Object>> imageList = (Vector<Hashtable<String, Object>>) pw.objectFromPath("images");
			if(imageList != null) {
				Bundle extras = new Bundle();
				//TODO: We might not want to serialize the whole list since we are actually going to discard a lot of the images
				extras.putSerializable("brandingList", imageList);
				showView(bfgBrandingViewController.class, extras);
			}
		}
		return success;
	}

}
