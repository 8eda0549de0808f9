/*
 * Builds analytics event URLs from templates, fills them with settings, timestamps, the user id
 * and Base64-encoded JSON data, and sends them in the background through bfgCachedQueueRunner. One
 * shared instance, made by sharedInstance(), listens on NSNotificationCenter: settings and UDID
 * updates rerun setup, purchase verification logs revenue, pause and resume stop or start a
 * heartbeat thread, and reachability changes restart the queue service. Every event passes through
 * _logDetailedEvent, which drops it unless isEnabled() holds and verifyEventParams accepts it. The
 * UDID, advertising id and its limit flag are static fields, written both by setup and by a
 * background lookup task.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.analytics.session.PeltabexSessionCallbacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Also serves as a Peltabex session callback, so onStart can attach the UDID and Rave id as user
 * attributes.
 */
public class bfgKontagent implements PeltabexSessionCallbacks {
	private static final String KT_SERVER = "https://api.geo.kontagent.net";
	private static final String DEBUG_KT_SERVER = "http://test-server.kontagent.com";

	/**
	 * replaceKTKeywords fills each VAR_ token except VAR_KT_API_KEY, which _logDetailedEvent fills
	 * once per configured key; install and user-info templates carry the session start time, the
	 * others the current time.
	 */
	private static final String KT_HEARTBEAT = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/pgr/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&data=VAR_KT_DATA";
	private static final String KT_REVENUE = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/mtu/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&v=VAR_KT_VALUE&tu=direct&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";
	private static final String KT_CUSTOM = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/evt/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&n=VAR_KT_NAME&v=VAR_KT_VALUE&l=VAR_KT_LEVEL&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";
	private static final String KT_INSTALL = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/apa/?s=VAR_USERID&ts=VAR_KT_START_TIME_EPOCH&data=VAR_KT_DATA";
	private static final String KT_USER_INFO = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/cpu/?s=VAR_USERID&ts=VAR_KT_START_TIME_EPOCH&v_maj=VAR_APP_VERSION&os=Android&d=VAR_DEVICE_MODEL&m=VAR_DEVICE_BRAND&data=VAR_KT_DATA";
	private static final String KT_FIRST_LAUNCH_KEY = "KTInstall";

	/**
	 * Multiplied by 1000 when scheduling, giving a delay of 90,000 ms between heartbeats.
	 */
	private static final int KT_HEARTBEAT_INTERVAL_SECONDS = 90;
	private static final int KT_MIN_LEVEL_VALUE = 0;
	private static final int KT_MAX_LEVEL_VALUE = 255;
	/**
	 * Limits both the length of the encoded data and the length of the built URL before its key is
	 * inserted.
	 */
	private static final int KT_MAX_DATA_JSON = 2000;
	/**
	 * Longer st1..st3 strings only cause a warning in verifyEventParams; they are still sent.
	 */
	private static final int KT_MAX_STRING = 32;

	private static final String KT_SETTING_API_KEY1 = "api_key1";
	private static final String KT_SETTING_API_KEY2 = "api_key2";
	private static final String KT_SETTING_APP_VERSION = "appVersion";
	private static final String KT_SETTING_APP_BUILD_VERSION = "build";

	public static final String KT_HEARTBEAT_TAG = "heartbeat";
	private static final String TAG = "bfgKontagent";
	private static final String VAR_KT_API_KEY = "VAR_KT_API_KEY";
	private static final String VAR_KT_LEVEL = "VAR_KT_LEVEL";
	private static final String VAR_KT_TIME_EPOCH = "VAR_KT_TIME_EPOCH";
	private static final String VAR_KT_START_TIME_EPOCH = "VAR_KT_START_TIME_EPOCH";
	private static final String VAR_KT_VALUE = "VAR_KT_VALUE";
	private static final String VAR_KT_SERVER = "VAR_KT_SERVER";
	private static final String VAR_KT_ST1 = "VAR_KT_ST1";
	private static final String VAR_KT_ST2 = "VAR_KT_ST2";
	private static final String VAR_KT_ST3 = "VAR_KT_ST3";
	private static final String VAR_KT_DATA = "VAR_KT_DATA";
	private static final String VAR_KT_NAME = "VAR_KT_NAME";

	private static final String PELTABEX_BFGUDID="bfgUDID";
	private static final String PELTABEX_RAVE = "RaveID";

	private HeartbeatThread heartbeatThread;
	private List<String> heartBeatTags = new ArrayList<String>();
	private static bfgKontagent z_sharedInstance = null;
	private static String currBFGUDID;
	private static String googleAdvertisingId;
	private static Boolean isLimitAdTrackingEnabled;
	/**
	 * Set to true by setup once a non-empty UDID is cached; nothing in this class sets it back to
	 * false.
	 */
	private boolean readyForPeltabex = false;
	/**
	 * Runs at most once per instance, since setup executes it only while PENDING; its results go
	 * to static fields, so later events add them as GAID to the data once the lookup finishes.
	 */
	AsyncTask<Void, Void, Void> getGoogleAidTask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
			} catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
				e.printStackTrace();
			}
			try {
			if (adInfo != null && adInfo.getId()!=null) {
				googleAdvertisingId = adInfo.getId();
				isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
			}
			}catch(NullPointerException e){
				// this is for null pointer on getAdvertisingIDInfo.getId
				e.printStackTrace();
		}
			return null;
		}
	};

	/**
	 * Removing the observer stops notifications from reaching the old instance; a later
	 * sharedInstance() call builds a fresh one and registers again.
	 */
	public static void destroy() {
		if (z_sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance.stopHeartBeat(); // no pause may come after destroy to stop it
			z_sharedInstance = null;
		}
	}

	/**
	 * Returns defaultValue when the settings table is absent or has no entry for key, so callers
	 * always get either the stored string or their own fallback.
	 */
	public static Object getKTSetting(String key, Object defaultValue) {
		Hashtable<String, String> settings = (Hashtable<String, String>)bfgSettings.get("kontagent");
		Object retVal = defaultValue;

		if (settings != null && settings.get(key) != null) {
			retVal = settings.get(key);
		}

		return retVal;
	}

	public static void initialize() {
		sharedInstance();
	}

	/**
	 * Events are dropped silently until initialize() or sharedInstance() has created the instance.
	 */
	public static void logCustomEvent(String eventName, Integer eventValue, Integer details, String st1, String st2, String st3, Hashtable<String, Object> standardParams) {
		if (z_sharedInstance != null) {
			z_sharedInstance._logCustomEvent(eventName, eventValue, details, st1, st2, st3, standardParams);
		}
	}

	private void _logCustomEvent(String eventName, Integer eventValue, Integer details, String st1, String st2, String st3, Hashtable<String, Object> standardParams) {
		_logDetailedEvent(KT_CUSTOM, eventName, eventValue, details, st1, st2, st3, standardParams);
	}

	private void logInstallEvent() {
		_logSimpleEvent(KT_INSTALL);
	}

	/**
	 * The price is reported in hundredths; e.g. priceMicros "990000" gives 990000 / 10000 = 99,
	 * and price "0.99" gives (int)(0.99 * 100) = 99.
	 */
	private void logRevenueEvent(String productID) {
		Hashtable<String, String> productInfo = (Hashtable)bfgPurchase.sharedInstance().productInformation(productID);
		Integer priceInt;
		String price;
		String priceMicros;
		
		price = productInfo!= null ? productInfo.get("price") : null;
		priceMicros = productInfo!= null ? productInfo.get("priceMicros") : null;

		// The reporting_price_override setting wins over both product fields; with no override and
		// neither field the value is 0.
		priceInt = bfgSettings.getString("reporting_price_override", null) != null ?
				Integer.parseInt(bfgSettings.getString("reporting_price_override", null)) :
					(priceMicros != null ? Integer.parseInt(priceMicros) / 10000 :
						(price != null ? (int) (Double.parseDouble(price) * 100) :
							0));

		// The price goes in as both value and level, so a price above 255 makes verifyEventParams
		// log its level warning; productID becomes st1.
		_logDetailedEvent(KT_REVENUE, null, priceInt, priceInt, productID, null, null, null);
	}

	private void logUserInfoEvent() {
		_logSimpleEvent(KT_USER_INFO);
	}

	/**
	 * Heartbeat, install and user-info events carry value and level 0, no strings and only the
	 * standard params.
	 */
	private void _logSimpleEvent(String eventTemplate) {
		_logDetailedEvent(eventTemplate, null, 0, 0, null, null, null, null);
	}

	/**
	 * Central path for every event: fill the later st parameters, build the data, check it, expand
	 * the template, then send once for each non-empty API key.
	 */
	private void _logDetailedEvent(String eventTemplate, String eventName, Object eventValue, Object details, String st1,
			String st2, String st3, Hashtable<String, Object> standardParams) {
		if (!isEnabled()) {
			return;
		}
		// Earlier string parameters become empty when a later one is set
		st2 = st3 != null && st2 == null ? "" : st2;
		// Order matters: st2 is set first so that st1 sees it; e.g. st1 = null, st2 = null, st3 =
		// "c" gives st2 = "" and then st1 = "".
		st1 = st2 != null && st1 == null ? "" : st1;

		// Always holds the standard params, even when the caller passes none, so data is never
		// empty.
		String data = generateStandardParamsJSON(standardParams);
		// Base64 Encode
		data = Base64.encodeWebSafe(data.getBytes(), true);

		// Verify Integrity Of Parameters
		if (verifyEventParams(eventName, eventValue, details, st1, st2, st3, data)) {
			String eventString = replaceKTKeywords(eventTemplate, eventName, eventValue, details, st1, st2, st3, data);
			Hashtable<String, String> appKeys = (Hashtable<String, String>)bfgSettings.get("kontagent", new Hashtable<String, String>());
			
			// With both keys set, the same event is sent twice, once under each key; a null or
			// empty key is skipped.
			for (String appKey: new String[] {appKeys.get(KT_SETTING_API_KEY1), appKeys.get(KT_SETTING_API_KEY2)}) {
				if (!TextUtils.isEmpty(appKey)) {
					String keyedEventString = eventString.replace(VAR_KT_API_KEY, appKey);
					// An oversized URL is not sent; the same event is logged again with a length
					// warning as its st1.
					if (eventString.length() > KT_MAX_DATA_JSON) {
						String eventLengthWarning = String.format("Event URL is too long. URL length = %d KT_MAX_URL = %d", eventString.length(), KT_MAX_DATA_JSON);
						_logDetailedEvent(eventTemplate, eventName, eventValue, details, eventLengthWarning, null, null, null);
					} else {
						sendEvent(keyedEventString);
					}
				}
			}
		}
	}

	/**
	 * Tokens not present in a template are left alone by replace, so one routine serves every
	 * template.
	 */
	private String replaceKTKeywords(String eventTemplate, String eventName, Object eventValue, Object details, String st1,
			String st2, String st3, String data){
		eventTemplate = bfgUtils.replaceURLKeywords(null, null, eventTemplate, null);
		// The kontagent_server setting can point events at another server; KT_SERVER is the
		// default.
		eventTemplate = eventTemplate.replace(VAR_KT_SERVER, bfgSettings.getString("kontagent_server", KT_SERVER));
		// Replace Start Time
		Date sessionStartTime = new Date();
			// Date.getTime is in milliseconds, so both timestamps are epoch milliseconds; with no
			// stored session start the current time is used.
			sessionStartTime.setTime(bfgSettings.getLong("session_starttime", sessionStartTime.getTime()));
		eventTemplate = eventTemplate.replace(VAR_KT_START_TIME_EPOCH, Long.toString(sessionStartTime.getTime()));
		// Replace Time
		Date currentTime = new Date();
		eventTemplate = eventTemplate.replace(VAR_KT_TIME_EPOCH, Long.toString(currentTime.getTime()));

		// Replace Event Name
		eventTemplate = eventTemplate.replace(VAR_KT_NAME, eventName != null ? Uri.encode(eventName) : "");
		// Replace Value
		if (eventValue instanceof Integer) {
			eventTemplate = eventTemplate.replace(VAR_KT_VALUE, Integer.toString(((Integer)eventValue).intValue()));
		} else if (eventValue instanceof Double) {
			eventTemplate = eventTemplate.replace(VAR_KT_VALUE, Double.toString(((Double)eventValue).doubleValue()));
		}
		// Replace Level
		if (details instanceof Integer) {
			 eventTemplate = eventTemplate.replace(VAR_KT_LEVEL, Integer.toString(((Integer)details).intValue()));
		} else if (details instanceof Double) {
			eventTemplate = eventTemplate.replace(VAR_KT_LEVEL, Double.toString(((Double)details).doubleValue()));
		}
		// Replace Strings
		eventTemplate = eventTemplate.replace(VAR_KT_ST1, !TextUtils.isEmpty(st1) ? Uri.encode(st1) : "");
		eventTemplate = eventTemplate.replace(VAR_KT_ST2, !TextUtils.isEmpty(st2) ? Uri.encode(st2) : "");
		eventTemplate = eventTemplate.replace(VAR_KT_ST3, !TextUtils.isEmpty(st3) ? Uri.encode(st3) : "");
		// Replace Data String
		eventTemplate = eventTemplate.replace(VAR_KT_DATA, !TextUtils.isEmpty(data) ? data : "");
		// VAR_KT_API_KEY is still present here and is filled by the caller.
		eventTemplate = eventTemplate.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));
		return eventTemplate;
	}

	/**
	 * Runs on every settings or UDID update, so it must tolerate repeated calls: the task guard
	 * and startHeartBeat's null check keep each start to a single one.
	 */
	private void setup() {
		if (isEnabled()) {
			if (bfgUtils.bfgUDID() != null) {
				currBFGUDID = bfgUtils.bfgUDID();
			}
			// a task runs once; later setups keep the id it found
			if (getGoogleAidTask.getStatus() == AsyncTask.Status.PENDING)
				getGoogleAidTask.execute();
			// Only a non-empty UDID that differs from the fixed comparison string starts the
			// heartbeat, marks the instance ready and, when Play Services is available, sets up
			// push.
			if (!TextUtils.isEmpty(currBFGUDID) && !currBFGUDID.equals("0000000000000000000000000000000000000000")) {
				readyForPeltabex = true;
				startHeartBeat();
				if (bfgUtils.checkPlayServices(bfgManager.getParentViewController())) {
					bfgPushManager.setupPeltabexPush();
				}
			}
		} else {
			stopHeartBeat();
		}
	}

	/**
	 * Lazy creation with observer registration; each selector string matches a public
	 * notification_ method below, so renaming one of those methods needs the matching string
	 * changed too.
	 */
	public static bfgKontagent sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgKontagent();
			NSNotificationCenter.defaultCenter().addObserver(
					z_sharedInstance,
					"notification_startup_settings_updated",
					"BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED",
					null);
			NSNotificationCenter.defaultCenter().addObserver(
					z_sharedInstance,
					"notification_verification_succeeded",
					"NOTIFICATION_VERIFICATION_SUCCEEDED",
					null);
			NSNotificationCenter.defaultCenter().addObserver(
					z_sharedInstance, "notification_bfgudid_updated",
					"BFUDID_NOTIFICATION_UPDATED", null);
			NSNotificationCenter.defaultCenter().addObserver(
					z_sharedInstance, "notification_app_resume",
					"bfg_app_resume", null);
			NSNotificationCenter.defaultCenter().addObserver(
					z_sharedInstance, "notification_app_pause",
					"bfg_app_pause", null);
			NSNotificationCenter.defaultCenter().addObserver(
					z_sharedInstance, "notification_reachability_changed",
					"kBFGReachabilityChangedNotification", null);
		}

		return z_sharedInstance;
	}

	/**
	 * Only a missing UDID or oversized data rejects the event; the level and string checks just
	 * log and still return true.
	 */
	private boolean verifyEventParams(String eventName, Object eventValue, Object details, String st1, String st2, String st3, String data){
		if (currBFGUDID == null) {
			Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
			return false;
		}
		if (!verifyDataJSON(data)) {
			Log.e(TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON + " characters.");
			return false;
		}
		// Level must be in 0..255 for Integer or Double details; null or other types pass without
		// a message.
		if (details != null && (details instanceof Integer && ((Integer)details < KT_MIN_LEVEL_VALUE || (Integer)details > KT_MAX_LEVEL_VALUE)
				|| details instanceof Double && ((Double)details < KT_MIN_LEVEL_VALUE || (Double)details > KT_MAX_LEVEL_VALUE))) {
			Log.e(TAG, "Kontagent custom event: The specified level isn't between " + KT_MIN_LEVEL_VALUE + " and " + KT_MAX_LEVEL_VALUE + ". Defaulting level to 0.");
		}
		if ((st1 != null && st1.length() > KT_MAX_STRING)
				|| st2 != null && st2.length() > KT_MAX_STRING
				|| st3 != null && st3.length() > KT_MAX_STRING	) {
			Log.w(TAG, "details length > KT_MAX_STRING. Details string will be truncated.");
		}
		return true;
	}

	protected boolean verifyDataJSON(String data) {
		if (data != null && data.length() > KT_MAX_DATA_JSON) {
			return false;
		}
		return true;
	}
	/**
	 * A null table yields a new one; otherwise a shallow clone is filled, so the caller's
	 * Hashtable is not changed.
	 */
	protected String generateStandardParamsJSON(Hashtable<String, Object> standardParams)
	{
		Hashtable<String, Object> params;
		if (standardParams == null) {
			params = new Hashtable<String, Object>();
		} else {
			params = (Hashtable<String, Object>)standardParams.clone();
		}
		addStandardParamsToTable(params);
		return bfgSettings.writeToJSON(params);
	}
	/**
	 * Adds session id, app version and build (settings override the package values), platform,
	 * UDID, and when known GAID and a non-empty Rave id.
	 */
	protected void addStandardParamsToTable(Hashtable<String, Object> standardParams) {
		if (standardParams != null) {
			standardParams.put("sessionId", (String)bfgSettings.get("session_id", ""));
			standardParams.put(KT_SETTING_APP_VERSION, (String)getKTSetting(KT_SETTING_APP_VERSION, bfgUtils.getAppVersionName()));
			standardParams.put(KT_SETTING_APP_BUILD_VERSION, (String)getKTSetting(KT_SETTING_APP_BUILD_VERSION, bfgUtils.getAppVersionCode()));
			standardParams.put("platform", "android");
			// Falls back to bfgUtils.bfgUDID() when setup has not cached one yet, and caches the
			// result for later events.
			if(currBFGUDID == null){
				currBFGUDID = bfgUtils.bfgUDID();
			}
			standardParams.put("bfgudid", currBFGUDID);

			if (googleAdvertisingId != null) {
				standardParams.put("GAID", googleAdvertisingId);
			}

			String raveId = bfgReporting.sharedInstance().getRaveId();
			if(raveId != null && !raveId.equals("")){
				standardParams.put("raveID", raveId);
			}
		}
	}

	/**
	 * Enabled only inside the configured start/end date window and with at least one API key set.
	 */
	public boolean isEnabled() {
		String startTime = (String) getKTSetting("start_datetime", null);
		String endTime = (String) getKTSetting("end_datetime", null);
		String apiKey1 = (String) getKTSetting(KT_SETTING_API_KEY1, null);
		String apiKey2 = (String) getKTSetting(KT_SETTING_API_KEY2, null);
		return bfgUtils.isDateEnabled(startTime, endTime) && (apiKey1 != null || apiKey2 != null);
	}

	public boolean isReadyForPeltabex(){
		return readyForPeltabex;
	}
	/**
	 * The request runs on a background thread; onPostExecute then starts the bfgCachedQueueRunner
	 * service on the main thread.
	 */
	protected void sendEvent(final String eventString) {
		AsyncTask<Void, Void, Void> eventTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				bfgCachedQueueRunner.sendURLAndCacheOnFailure(eventString, bfgManager.getBaseContext());
				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);
				Intent cachedQServiceItem = new Intent(bfgManager.getBaseContext(), bfgCachedQueueRunner.class);
				bfgManager.getBaseContext().startService(cachedQServiceItem);
			}
		};
		eventTask.execute();
	}

	/**
	 * At most one heartbeat thread exists; a stopped one is discarded and a new one is created on
	 * the next start.
	 */
	protected void startHeartBeat() {
		if (heartbeatThread == null) {
			heartbeatThread = new HeartbeatThread();
			heartbeatThread.start();
		}
	}

	/**
	 * Clearing the field after cancel lets startHeartBeat create a new thread later.
	 */
	protected void stopHeartBeat() {
		if (heartbeatThread != null) {
			heartbeatThread.cancel();
			heartbeatThread = null;
		}
	}

	public void notification_startup_settings_updated(NSNotification notification) {
		setup();
	}

	public void notification_verification_succeeded(NSNotification notification) {
		logRevenueEvent((String)notification.getObject());
	}

	public void notification_bfgudid_updated(NSNotification notification) {
		setup();
	}
	public void notification_app_pause(NSNotification notification) {
		// The KTInstall flag is stored in settings, so the install event goes out on the first
		// pause only; the user-info event goes out on every pause.
		if (!bfgSettings.getBoolean(KT_FIRST_LAUNCH_KEY, false)) {
			bfgSettings.set(KT_FIRST_LAUNCH_KEY, true);
			bfgKontagent.sharedInstance().logInstallEvent();
		}
		bfgKontagent.sharedInstance().logUserInfoEvent();
		stopHeartBeat();
	}

	/**
	 * Enablement is checked again on resume, since settings may have changed while the app was
	 * paused.
	 */
	public void notification_app_resume(NSNotification notification) {
		if (isEnabled()) {
			startHeartBeat();
		} else {
			stopHeartBeat();
		}
	}
	/**
	 * Restarts the cached-queue service whenever reachability changes.
	 */
	public void notification_reachability_changed(NSNotification notification) {
		Intent cachedQServiceItem = new Intent(bfgManager.getBaseContext(), bfgCachedQueueRunner.class);
		bfgManager.getBaseContext().startService(cachedQServiceItem);
	}
	/**
	 * A HandlerThread whose own looper runs the repeating heartbeat; cancel() can be called from
	 * another thread, hence the volatile flag.
	 */
	private class HeartbeatThread extends HandlerThread {
		private volatile boolean isStopped;
		private Handler handler;

		public HeartbeatThread() {
			super("KT Heartbeat");
			isStopped = false;
		}

		/**
		 * Setting the flag before quit() makes a run already dequeued return without logging or
		 * rescheduling.
		 */
		public void cancel() {
			isStopped = true;
			quit();
		}

		@Override
		protected void onLooperPrepared() {
			// onLooperPrepared runs on the new thread, so this Handler is bound to the heartbeat
			// looper and the first heartbeat is sent right away.
			handler = new Handler ();
			startHeartbeat();
		}

		private void startHeartbeat() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The check keeps a run that was already queued from logging after cancel.
					if (!isStopped) {
						_logSimpleEvent(KT_HEARTBEAT);
					} else {
						return;
					}
					// Schedule to run again in 90 seconds
					handler.postDelayed(this, KT_HEARTBEAT_INTERVAL_SECONDS * 1000);
				}
			});
		}
	}

	/**
	 * Adds the UDID under the same non-empty test that setup uses, and the Rave id when it is
	 * non-empty.
	 */
	@Override
	public void onStart(PeltabexContext peltabex) {
		if (!TextUtils.isEmpty(currBFGUDID) && !currBFGUDID.equals("0000000000000000000000000000000000000000")) {
			PeltabexUserAttributes.put(peltabex, PELTABEX_BFGUDID, currBFGUDID);
		}
		if(!TextUtils.isEmpty(bfgReporting.sharedInstance().getRaveId())){
			PeltabexUserAttributes.put(peltabex, PELTABEX_RAVE, bfgReporting.sharedInstance().getRaveId());
		}
	}
}
