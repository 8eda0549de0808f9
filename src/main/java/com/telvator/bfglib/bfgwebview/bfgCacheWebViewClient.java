/*
 * Serves http and https WebView requests through HttpURLConnection so the installed HTTP response
 * cache is used, and reports GDN load progress and response codes. shouldInterceptRequest first
 * reads the Etag of a cached copy, then fetches the url with If-None-Match, unwrapping gzip on
 * Lollipop and later, and hands the live stream to the WebView. onPageFinished counts finished
 * pages: after the first it calls sdkReady and chains a load of the static url, recording that url
 * in shared static state so the later intercepted request can be matched for reporting; after the
 * second it calls sdkReady again.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

// This WebViewClient allows us to Cache GDN Urls for performance
// It also allows us to see the status of remote resource load events
public class bfgCacheWebViewClient extends WebViewClient 
{
    String TAG = "bfgCacheWebViewClient";
    
    // Keep track of the number of times we've loaded a page  
    // that way we can tell which page has completed
    public int timesLoaded = 0; 
    
    // Store the urls that we are loading so their load status can be reported
    static private String _gdn_dynamic_url = "";
    /**
     * Both urls are static, so every instance shares them; they are compared ignoring case against
     * each intercepted url, and an empty value never matches because intercepted urls start with
     * http.
     */
    static private String _gdn_static_url = "";
    

    public bfgCacheWebViewClient() 
    {

    }


    @Override
    public void onPageFinished(WebView view, String url) 
    {
        timesLoaded++;
        // Flushes responses cached during this load to storage; getInstalled returns null when no
        // HttpResponseCache is installed, so one must be installed before pages finish.
        HttpResponseCache.getInstalled().flush();

        // Tell the page that the sdk is ready when it is loaded
        switch (timesLoaded) 
        {
            // The first finish is the dynamic page; nothing here resets timesLoaded, so a third or
            // later finish matches no case and does nothing.
            case 1: //Dynamic Content
                            
                view.loadUrl("javascript:sdkReady();");
                    
                // Build the url to static data
                String staticUrl = "https://gdn.telvator.com/";
                // The same built string is both loaded and stored, so shouldInterceptRequest can
                // recognise that request as the static GDN load.
                staticUrl = bfgWebGDNViewController.buildFullUrl(staticUrl + "static/");
                
                // Load the Static Data url
                view.loadUrl(staticUrl);
                
                // Set the static url to be used later when the load succeeds or fails
                setGDNStaticUrl(staticUrl);
                view.loadUrl("javascript:sdkReady();");
                break;
            
            // The second finish follows the static load queued in case 1.
            case 2: //Static Content
                view.loadUrl("javascript:sdkReady();");
                break;
        }
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
    {
        Log.e( TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl );     
    }
    
    
    @Override
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
    {
        Log.e( TAG, "Page Load Error.  Ssl Error" );
        // Any SSL error cancels the load rather than proceeding; the null check guards the handler
        // argument.
        if( null != handler )
        {
            handler.cancel();
        }
    }
    
    
    public void setGDNDynamicUrl( String newURL )
    {
        _gdn_dynamic_url = newURL;
    }
    
    
    public void setGDNStaticUrl( String newURL )
    {
        _gdn_static_url = newURL;
    }


    @SuppressLint ("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
    {
        // Only http and https urls are intercepted; everything else is left to the system
        //////////////////////////////////////////////////////////
        WebResourceResponse wrr = null;
        if( url.startsWith("http://") || url.startsWith("https://") )
        {
            // Without an installed response cache we let the system handle the url
            if( ResponseCache.getDefault() != null )
            {
                HttpURLConnection connection = null;
                String etag = null;
                
                // Step 1:
                // Look up the Etag of a copy already stored in the cache
                //////////////////////////////////////////////////////////
                try 
                {
                    // Try to read from our local cache and only use files that we already have
                    connection = openCachedConnection(new URL(url));
                    // Reading a header makes the request; any failure is caught below and leaves
                    // etag null, so step 2 then sends no If-None-Match.
                    etag = connection.getHeaderField("Etag");
                }
                catch (Exception e) 
                {
                    // For all exceptions, do nothing but fall through to our external url load fallback.
                } 
                finally 
                {
                    if (connection != null) 
                    {
                        // Always clean up the connection
                        connection.disconnect();
                    }
                }

                // Step 2:
                // Request the url, sending the cached Etag if there is one
                //////////////////////////////////////////////////////////
                connection = null;
                // The finally block disconnects only while this is true; it starts true so an
                // exception before the stream is handed over closes the connection.
                boolean closeConnection = true;

                try 
                {
                    // Open a connection to the requested url
                    URL netURL = new URL(url);
                    connection = (HttpURLConnection) netURL.openConnection();

                    // A missing or empty etag sends a plain request; with one, the server may
                    // answer 304 if the cached copy is still current.
                    if (etag != null && !etag.isEmpty()) {
                        connection.addRequestProperty("If-None-Match", etag);
                    }

                    // Gzip is requested only on Lollipop and later, matching the branch below that
                    // unwraps it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        connection.addRequestProperty("Accept-Encoding", "gzip");
                    }
                    connection.setUseCaches(true);

                    // Only the recorded static or dynamic GDN url is marked in progress; every
                    // other url loads without reporting.
                    if (url.equalsIgnoreCase(_gdn_static_url)) {
                        bfgReporting.sharedInstance().setStaticInProgress();
                    } else if (url.equalsIgnoreCase(_gdn_dynamic_url)) {
                        bfgReporting.sharedInstance().setDynamicInProgress();
                    }

                    // The etag sent above makes the cache hand a 304 through with no body; the
                    // cached copy is still current, so it is read from the cache as in step 1
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        connection.disconnect();
                        connection = openCachedConnection(netURL);
                    }

                    // Get the mime type of the item being loaded
                    String mimeType = connection.getContentType();

                    // A failure to read the response code is ignored, so it does not by itself
                    // replace the response.
                    try {
                        if (url.equalsIgnoreCase(_gdn_static_url)) {
                            bfgReporting.sharedInstance().setGDNStaticResponseCode(connection.getResponseCode());
                        } else if (url.equalsIgnoreCase(_gdn_dynamic_url)) {
                            bfgReporting.sharedInstance().setGDNDynamicResponseCode(connection.getResponseCode());
                        }
                    } catch (IOException ignore) {
                    }

                    // The returned stream still reads from the connection, so it stays open from here on
                    closeConnection = false;

                    // On these versions gzip was requested, so a gzip Content-Encoding is
                    // decompressed here; older versions pass the stream straight through. Every
                    // response is labelled UTF-8 whatever the server sent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        InputStream inputStream = connection.getInputStream();

                        // If data is gzipped (where Content-Encoding = gzip), then wrap the
                        // inputStream in a GZIPInputStream
                        String contentEncoding = connection.getHeaderField("Content-Encoding");
                        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
                            wrr = new WebResourceResponse(mimeType, "UTF-8", bufferedInputStream);
                        } else {
                            wrr = new WebResourceResponse(mimeType, "UTF-8", inputStream);
                        }
                    } else {
                        wrr = new WebResourceResponse(mimeType, "UTF-8", connection.getInputStream());
                    }
                } catch (Exception e) {
                    // Any failure, including one while opening the body stream, closes the
                    // connection and returns an empty response with no stream.
                    closeConnection = true;

                    // if there was an error then we probably have no internet connection
                    // return an empty web page stream so that the webview doesn't try to show the 'webpage not available' error page.
                    wrr = new WebResourceResponse("", "", null);
                } finally {
                    if (closeConnection && connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        
        // null tells the WebView to load the url itself; this happens for non-http urls or when no
        // ResponseCache is installed.
        return wrr;
    }

    // A connection that reads only the copy already stored in the cache
    private static HttpURLConnection openCachedConnection(URL netURL) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)netURL.openConnection();
        connection.addRequestProperty("Cache-Control", "only-if-cached");
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            connection.addRequestProperty("Accept-Encoding", "gzip");
        }
        connection.setUseCaches(true);
        return connection;
    }


    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {
        // Defers to the WebViewClient default, so the WebView keeps handling navigation itself.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
