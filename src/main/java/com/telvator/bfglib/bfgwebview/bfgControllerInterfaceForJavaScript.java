/*
 * Bridges page JavaScript to bfgWebGDNViewController: each exposed method forwards a validity
 * result, with the WebView this bridge was built for, to ReportPageVerification.
 */
package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// Exposed to the page's JavaScript so it can report whether the loaded page is valid
final class bfgControllerInterfaceForJavaScript
{

    private static final String TAG = "bfgControllerInterfaceForJavaScript";
    bfgWebGDNViewController _parentController = null;
    WebView mWebView = null;


    bfgControllerInterfaceForJavaScript(bfgWebGDNViewController parentController, WebView view)
    {
        mWebView = view;
        _parentController = parentController;
    }


    /**
     * The annotation makes this callable from page JavaScript; such calls run on a WebView bridge
     * thread, not the UI thread.
     */
    @JavascriptInterface
    public final void ReportPageInvalid()
    {
        _parentController.ReportPageVerification( false , mWebView);
    }
    
    
    @JavascriptInterface
    public final void ReportPageValid()
    {
        _parentController.ReportPageVerification( true , mWebView);
    }
}
