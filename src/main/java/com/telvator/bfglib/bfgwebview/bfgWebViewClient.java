package com.telvator.bfglib.bfgwebview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// Hands the GDN page's messages to the sdk (bfgWebMessageHandler) and
// tells the owner when a page has finished loading or failed to load
public class bfgWebViewClient extends WebViewClient
{
	public interface OnWebClientInteraction
	{
		void onWebViewRequestsClose();
		void onReceivedError(WebView webview);
		void onPageLoadFinishedNotification(WebView webview);
	}

	private OnWebClientInteraction _webEventCallback = null;
	private bfgWebMessageHandler _messageHandler = null;

	public bfgWebViewClient(OnWebClientInteraction callback)
	{
		_webEventCallback = callback;
		_messageHandler = new bfgWebMessageHandler(callback);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// urls for the bfg_android_sdk host are messages to the sdk, not pages to load
		if (_messageHandler.handleMessage(url))
		{
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		_webEventCallback.onPageLoadFinishedNotification(view);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		_webEventCallback.onReceivedError(view);
	}
}
