/*
 * Shows a web page in this activity, preferring a cached dynamic page and otherwise showing a
 * cached static page while the dynamic page loads hidden behind it. onCreate installs an HTTP
 * response cache, then attemptToShow picks the page through attemptToLoadWeb, opens a progress
 * dialog and starts a timeout. When a page finishes loading, a script asks it whether it is a
 * valid page, and ReportPageVerification then stops the timeout and either reveals that webview or
 * ends the activity. The static _attempted_page_type records which page was tried and decides
 * which shown-event createViews reports.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction {
	public enum PageType {
		NONE,
		STATIC,
		DYNAMIC
	}

	private static final String	BFG_QUERY_PARAM_PLATFORM = "platform";
	private static final String	BFG_QUERY_PARAM_APP_STORE = "appStore";
	private static final String	BFG_QUERY_PARAM_RESOLUTION = "resolution";
	private static final String	BFG_QUERY_PARAM_BFGLIB = "bfglib";
	private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
	private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
	private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
	
	private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
	private static final String BFG_QUERY_PARAM_USER_ID = "userID";
	private static final String BFG_QUERY_PARAM_LANGUAGE = "language";
	private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
	private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
	private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
	private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
	private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";

	private static final String TAG = "bfgWebGDN";
	private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

	/**
	 * Static, so it is shared by every instance of this activity; onCreate resets it to NONE and
	 * attemptToLoadWeb sets it before loading any page.
	 */
	private static PageType _attempted_page_type = PageType.NONE;

	protected WebView mWebView;
	/**
	 * Created only in the static-page branch of attemptToLoadWeb, so it stays null when the
	 * dynamic page was cached.
	 */
	protected WebView mBackgroundWebView;
	protected WebView mCacheCheckWebView;
	/**
	 * Timeout started by attemptToShow; cancelLoadingState and onDestroy cancel it and set it back
	 * to null.
	 */
	protected Timer mTimer;
	private ProgressDialog mProgressDialog;

	/**
	 * Posts to the UI thread so the WebView and dialog calls happen there, whatever thread calls
	 * this. Any verdict from either webview stops the timeout and dismisses the dialog first.
	 */
	final void ReportPageVerification(final boolean pageIsValid, final WebView reportedWebview)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				cancelLoadingState();
				if (pageIsValid)
				{
					// if the page tells us that it loaded properly, we're good!
					createViews(reportedWebview);
					// Only a page judged valid gets the sdkReady() call, and only after
					// createViews has set its buttons and made it visible.
					reportedWebview.loadUrl("javascript:sdkReady();");
				}
				else
				{
					// Ignored when the verdict is for the background webview, so a bad dynamic
					// page leaves the static one on screen.
					onInvalidPageLoaded(reportedWebview);
				}
			}
		});
	}

	/**
	 * Marks the default button on the page through script calls, swaps pages if the background
	 * webview won, makes the given webview visible and records one shown-event.
	 */
	protected void createViews(WebView webview)
	{
		// First launch makes Continue the active button and gives the page a blue background;
		// later launches make Resume active.
		if(bfgManager.sharedInstance().isFirstTime())
		{
			// if it's the first time, Continue is the selected option
			webview.loadUrl("javascript:$('#btn-resume').removeClass('active');");
			webview.loadUrl("javascript:$('#btn-continue').addClass('active');");

			// The first time we want a blue background.
			webview.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
		}
		else
		{
			// if it's not new, we show Resume as the default option.
			webview.loadUrl("javascript:$('#btn-continue').removeClass('active');");
			webview.loadUrl("javascript:$('#btn-resume').addClass('active');");
		}

		// When the background dynamic page verifies, the static foreground page is hidden, stopped
		// and emptied so only one page is on screen, and the dynamic view is recorded here.
		if (webview == mBackgroundWebView)
		{
			mWebView.setVisibility(View.GONE);
			// stop the current webview
			mWebView.stopLoading();

			// Remove all resources
			mWebView.removeAllViews();

			// Reporting
			bfgReporting.sharedInstance().recordGDNDynamicShown();
		}

		// Finally, set the webview as visible
		webview.setVisibility(View.VISIBLE);

		// Reporting
		if (mWebView.getVisibility() == View.VISIBLE)
		{
			// Trace: the static foreground page verifies, so mWebView is visible with STATIC and a
			// static view is recorded. If the background page verified instead, mWebView was set
			// GONE above, this block is skipped and only the dynamic event above is recorded.
			if (_attempted_page_type == PageType.STATIC)
			{
				bfgReporting.sharedInstance().recordGDNStaticShown();
			}
			else if (_attempted_page_type == PageType.DYNAMIC)
			{
				bfgReporting.sharedInstance().recordGDNDynamicShown();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back leaves not only this screen but every activity the manager tracks.
		bfgManager.closeAllActivities();
	}

	@Override
	public void onDestroy()
	{
		// Each resource is set to null after release, so a later cancelLoadingState finds nothing
		// left to cancel.
		super.onDestroy();


		// Destroy the progress popups and webviews
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mWebView != null)
		{
			mWebView.stopLoading();
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		if (mBackgroundWebView != null)
		{
			mBackgroundWebView.stopLoading();
			mBackgroundWebView.removeAllViews();
			mBackgroundWebView.destroy();
			mBackgroundWebView = null;
		}
		
		if (mCacheCheckWebView != null)
		{
			mCacheCheckWebView.stopLoading();
			mCacheCheckWebView.removeAllViews();
			mCacheCheckWebView.destroy();
			mCacheCheckWebView = null;
		}

		if (mTimer != null)
		{
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}

		// The continue message is sent only while the manager still has a top-most view
		// controller.
		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null && manager.getTopMostViewController() != null)
		{
			((bfgManagerInternal) manager).sendContinueMessage();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no initialized manager the activity ends before any setup, and the return keeps the
		// rest of onCreate from running after finish().
		if (!bfgManager.isInitialized())
		{
			this.finish();
			return;
		}

		bfgUtils.initialize();
		// Tablets are locked to landscape and phones to portrait, with the sensor choosing which
		// way round.
		if (getResources().getBoolean(R.bool.is_tablet))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// Start off with an unknown state
		_attempted_page_type = PageType.NONE;

		// The cache must be installed before attemptToShow runs, since isCached reads only from
		// this cache; an IOException here is ignored and setup goes on.
		try
		{
			File httpCacheDir = new File(getCacheDir(), "http");
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		}
		catch (IOException e)
		{
		}

		// The loading layout shows first; attemptToLoadWeb replaces it with the chosen webview or
		// layout.
		setContentView(R.layout.web_loading);
		onInit();
		attemptToShow();
	}

	public void onInit()
	{
		// Windowed unless this is the first launch
		bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());
		if (bfgManager.sharedInstance().isWindowed())
		{
			bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_GDN_TYPE, "pm");
		}
		else
		{
			bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_GDN_TYPE, "fs");
		}
	}
	
	/**
	 * Returns true only when a request that may not use the network reads a stored response; every
	 * exception, including FileNotFoundException, counts as not cached.
	 */
	private boolean isCached(String url) {
		HttpURLConnection urlConnection = null;
		try 
		{
		    URL myUrl = new URL(url);
		    urlConnection = (HttpURLConnection) myUrl.openConnection();
		    // only-if-cached forbids the network, so success means the response came from the
		    // installed response cache.
		    urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
		    urlConnection.setUseCaches(true);
		    urlConnection.connect();
		    urlConnection.getInputStream().close();
		} 
		catch (FileNotFoundException exception)
		{
        	//Treat FileNotFound as not available, in this case.
        	return false;
		}
		catch(Exception ex) 
		{
			//treat exceptions as cache misses.
			ex.printStackTrace();
			Log.e(TAG, "isCached() Exception: " + ex);
		    return false;
		}
		finally 
		{
		    if (urlConnection != null)
		        urlConnection.disconnect();
		}
		
		return true;
	}

	@SuppressLint("NewApi")
	public boolean attemptToLoadWeb()
	{
		try
		{
			// One client serves both webviews; its callbacks pass the webview back, which lets the
			// failure and invalid-page handlers tell foreground from background.
			bfgWebViewClient webClient = new bfgWebViewClient(this);

			// A base webview we can play around with.
			mWebView = new WebView(this);
			mWebView.setWebViewClient(webClient);
			mWebView.setVisibility(View.INVISIBLE);
			mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));

			mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

			// LOAD_CACHE_ONLY keeps the foreground page off the network, matching the isCached
			// check that chose it.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

			// javascript enabled for touch-enabling
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

			// Kick off the web-loading before showing the spinner or whatnot
			String dynamicUrl = buildFullUrl("https://gdn.telvator.com/");
			// Both addresses carry the same query from buildFullUrl; the static one only adds the
			// "static/" path.
			String staticUrl = buildFullUrl("https://gdn.telvator.com/" + "static/");

			// Prefer a cached dynamic page, then fall back to a cached static one.
			if (isCached(dynamicUrl))
			{
				// A cached dynamic page is shown alone, with no background webview.
				_attempted_page_type = PageType.DYNAMIC;
				mWebView.loadUrl(dynamicUrl);
				setContentView(mWebView);
			}
			else if (isCached(staticUrl))
			{
				_attempted_page_type = PageType.STATIC;
				mWebView.loadUrl(staticUrl);

				// Now kick off the dynamic load in the background
				RelativeLayout layout = new RelativeLayout(this);

				RelativeLayout.LayoutParams fullsizeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				layout.addView(mWebView, fullsizeLayoutParams);

				// The background webview gets no cache mode, so it keeps the WebView default and
				// may fetch the dynamic page fresh.
				mBackgroundWebView = new WebView(this);
				mBackgroundWebView.setWebViewClient(webClient);
				mBackgroundWebView.setVisibility(View.INVISIBLE);
				mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));

				// In this scenario, we don't want any issues with showing the static
				// GDN page because of the actions of the background webView.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					mBackgroundWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				}
				else
				{
					mBackgroundWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY );
				}

				mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
				mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
				// Loads hidden over the static page; createViews only swaps it in once the page
				// reports itself valid.
				mBackgroundWebView.loadUrl(dynamicUrl);
				layout.addView(mBackgroundWebView, fullsizeLayoutParams);

				setContentView(layout);

			}
			else
			{
				// Nothing cached: the miss is reported and the activity ends; the false return
				// also makes attemptToShow call finish().
				_attempted_page_type = PageType.NONE;
				// nothing cached
				bfgReporting.sharedInstance().recordGDNNotShown();
				finish();
				return false;
			}
			return true;
		} catch (Exception e) {
			// Any failure while building the webviews returns false without recording a not-shown
			// event.
			return false;
		}
	}

	/**
	 * Safe to call repeatedly: each part is cleared and nulled, so later calls skip it.
	 */
	void cancelLoadingState()
	{
		if (mTimer != null)
		{
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}

		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Runs on the UI thread when the timeout passes with no verdict; the page counts as not shown
	 * and the activity ends.
	 */
	public void onTimerFinishedNotification()
	{
		cancelLoadingState();

		bfgReporting.sharedInstance().recordGDNNotShown();
		finish();
	}

	void onPageLoadFailure(WebView webview)
	{
		// A failure of the background dynamic load is ignored, since the static page is still
		// showing.
		if (mBackgroundWebView != webview)
		{
			bfgReporting.sharedInstance().recordGDNNotShown();
			finish();
		}
	}

	void onInvalidPageLoaded(WebView webview)
	{
		if (mBackgroundWebView != webview)
		{
			// only the foreground webview ends the activity and counts as not shown
			finish();
			bfgReporting.sharedInstance().recordGDNNotShown();
		}
	}

	/**
	 * Appends device, app and user details as query parameters to the base address, keeping its
	 * path. Example: base ".../static/" becomes ".../static/?appStore=...&appVersion=..." in the
	 * order appended below.
	 */
	public static String buildFullUrl(String baseUrl)
	{
		Uri uri = Uri.parse(baseUrl);

		Uri.Builder uriBuilder = uri.buildUpon();

		String appStore = bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault());

		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, appStore);
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode());
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());

		// Formats the version as eight lowercase hex digits with leading zeros, e.g. 0x1A2B
		// becomes "00001a2b".
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());

		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());

		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());

		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());

		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));

		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution());
		
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
		uriBuilder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);
		
		return uriBuilder.build().toString();
	}

	public void attemptToShow()
	{
		if (attemptToLoadWeb())
		{
			try
			{
				int progressLayout = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");

				// Indeterminate and not cancelable, so the user cannot dismiss the spinner; only
				// cancelLoadingState or onDestroy removes it.
				mProgressDialog = ProgressDialog.show(this, null, null, true, false);

				mProgressDialog.setContentView(progressLayout);
			}
			catch (Exception ex)
			{
			}

			String gdnTimeout = "6000";

			// The timeout in milliseconds comes from the "gdnt" setting, with 6000 as the default.
			gdnTimeout = (String)bfgSettings.get("gdnt", gdnTimeout);

			int deltaTime = 6000;
			try
			{
				// A setting of "8000" gives an 8-second timeout; a non-numeric value falls back to
				// 6000.
				deltaTime = Integer.parseInt(gdnTimeout);
			}
			catch (NumberFormatException ex)
			{
				deltaTime = 6000;
			}

			mTimer = new Timer();
			mTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// The Timer runs its task on its own thread, so the handler is posted back to
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							onTimerFinishedNotification();
						}
					});
				}
			}, deltaTime);
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onReceivedError(WebView webview)
	{
		onPageLoadFailure(webview);
	}

	@Override
	public void onPageLoadFinishedNotification(WebView webview)
	{
		// ask the page to report back whether it is a valid GDN page
		String javascript = "javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? "+ NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT + ".ReportPageValid(): " + NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT + ".ReportPageInvalid()";
		webview.loadUrl(javascript);
	}

	@Override
	public void onWebViewRequestsClose()
	{
		finish();
	}
}
