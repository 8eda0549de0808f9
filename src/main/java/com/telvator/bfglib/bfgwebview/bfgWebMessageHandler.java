/*
 * Reads URL-style messages from the web page and acts on those addressed to the bfg_android_sdk
 * host: Continue and Resume taps ask the callback to close, a list-header tap is counted, and an
 * open-URL message navigates and counts the tap.
 */
package com.telvator.bfglib.bfgwebview;

import android.net.Uri;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

public class bfgWebMessageHandler {
	public final String BFG_MESSAGE_TAP_CONTINUE = "/bfgTapContinue";
	public final String BFG_MESSAGE_TAP_RESUME = "/bfgTapResume";
	public final String BFG_MESSAGE_TAP_LIST_HEADER = "/bfgTapListHeader";
	public final String BFG_MESSAGE_OPEN_URL = "/bfgOpenUrl";
	public final String BFG_ANDROID_HOST_NAME = "bfg_android_sdk";
	
	private bfgWebViewClient.OnWebClientInteraction _webEventCallback = null;
	
	public bfgWebMessageHandler(bfgWebViewClient.OnWebClientInteraction callback)
	{
		_webEventCallback = callback;
	}
	private void _handleTapContinue()
	{
		_webEventCallback.onWebViewRequestsClose();
	}
	
	private void _handleTapResume()
	{
		_webEventCallback.onWebViewRequestsClose();
	}
	
	private void _handleTapListHeader(Hashtable<String,Object> params)
	{
		bfgReporting.sharedInstance().incrementGDNTabTapCount();
	}
	
	/**
	 * Expects a "url" parameter; the "element" key, whatever its value, decides whether the tap
	 * counts as a feature tap or an icon tap.
	 */
	private void _handleOpenUrl(Hashtable<String,Object> params)
	{
		String url = params.get("url").toString();
		bfgManager.sharedInstance().navigateToURL(url);
		if (params.containsKey("element"))
		{
			bfgReporting.sharedInstance().incrementGDNFeatureTapCount();
		}
		else
		{
			bfgReporting.sharedInstance().incrementGDNIconTapCount();
		}
	}
	
	/**
	 * Returns true when the message was handled; false for another host or an unknown path,
	 * leaving the caller to deal with it.
	 */
	public boolean handleMessage(String message)
	{
		Uri uri = Uri.parse(message);
		String host = uri.getHost();
		if (host != null && host.equalsIgnoreCase(BFG_ANDROID_HOST_NAME))
		{
			// Paths are compared ignoring case, so "/bfgtapcontinue" matches the Continue message
			// too.
			String message_type = uri.getPath();
			
			if (message_type.equalsIgnoreCase(BFG_MESSAGE_TAP_CONTINUE))
			{
				_handleTapContinue();
			}
			else if (message_type.equalsIgnoreCase(BFG_MESSAGE_TAP_RESUME))
			{
				_handleTapResume();
			}
			else if (message_type.equalsIgnoreCase(BFG_MESSAGE_TAP_LIST_HEADER))
			{
				Hashtable<String,Object> params = bfgUtils.uriToQueryHashtable(uri);
				_handleTapListHeader(params);
			}
			else if (message_type.equalsIgnoreCase(BFG_MESSAGE_OPEN_URL))
			{
				Hashtable<String,Object> params = bfgUtils.uriToQueryHashtable(uri);
				_handleOpenUrl(params);
			}
			else
			{
				return false;
			}
			
			return true;
		}
		
		return false;
	}
}
