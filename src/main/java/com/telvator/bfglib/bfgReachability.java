/*
 * Reports whether the device has a usable network, and whether it goes through WiFi or through
 * mobile data (WWAN). The static factories build a new object each time, holding a snapshot of the
 * status taken from Android's ConnectivityManager when it was created. An object registered with
 * startNotifier also updates its own status from connectivity broadcasts and posts
 * kBFGReachabilityChangedNotification. It must later be unregistered with stopNotifier on that
 * same object.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class bfgReachability extends BroadcastReceiver {
    public static final int bfgNetworkNotReachable = 0;
    public static final int bfgNetworkReachableViaWiFi = 1;
    public static final int bfgNetworkReachableViaWWAN = 2;
    public static final String kBFGReachabilityChangedNotification = "kBFGReachabilityChangedNotification";
    
    /**
     * Set only when WiFi was detected; reachabilityForLocalWiFi uses it to reject mobile-only
     * connections.
     */
    private boolean _localWiFiRef = false;
    /**
     * Starts as not reachable, so any path that finds no connected network, or no context, leaves
     * 0.
     */
    private int _reachabilityStatus = bfgNetworkNotReachable;
    
    /**
     * Used only to call doReachabilityForInternetConnection; each call still returns a new
     * snapshot, not this cached object.
     */
    private static bfgReachability z_reachabilityForInternetConnection_factory = null;
    
    private static final String TAG = "bfgReachability";

    protected bfgReachability()
    {
    }
    
    protected bfgReachability doReachabilityForInternetConnection()
    {
    	// Port 0 on the wildcard address; the address is read only for the log message if an
    	// exception occurs.
    	return bfgReachability.reachabilityWithAddress(new InetSocketAddress(0));   // wildcard address
    }
    
    public static bfgReachability reachabilityForInternetConnection()
    {
    	if (z_reachabilityForInternetConnection_factory == null)
    	{
    		z_reachabilityForInternetConnection_factory = new bfgReachability();
    	}
    	return z_reachabilityForInternetConnection_factory.doReachabilityForInternetConnection();
    }
    
    public static bfgReachability reachabilityForLocalWiFi()
    {
    	bfgReachability reach = bfgReachability.reachabilityWithAddress(new InetSocketAddress(0));
    	// A connection found through mobile data is reported as not reachable, because
    	// _localWiFiRef is true only for WiFi.
    	if (!reach._localWiFiRef)
    		reach._reachabilityStatus = bfgNetworkNotReachable;
    	return reach;
    }
    
    public static bfgReachability reachabilityWithAddress(InetSocketAddress ina)
    {
    	String msg = "Unspecified";
    	bfgReachability reachable = new bfgReachability();
    	
    	// Without a base context, the returned object keeps the not-reachable status.
    	Context context = bfgManager.getBaseContext();
    	if (context != null)
    	{
	    	ConnectivityManager myCM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo ni = myCM.getActiveNetworkInfo();
	    	
	        // We want to make sure we are connected before we check for network connectivity, presuming the one that is connected is the main one
	    	if (ni == null)  // i.e. if we don't have an active network then find the best one that we can (mainly for WiFi)
	    	{
	    		// The scan stops at the first network that is available, connected and either
	    		// mobile or WiFi. Otherwise ni ends as the last entry, which the checks below then
	    		// judge. For example, [mobile disconnected, WiFi connected] stops at WiFi, and if
	    		// nothing is connected the result stays 0.
	    		NetworkInfo[] netinfo = myCM.getAllNetworkInfo();
	    		int size = netinfo.length;
	    		for (int cc = 0; cc < size; cc++)
	    		{
	    			boolean isAvailable = netinfo[cc].isAvailable();
	    			boolean isConnected = netinfo[cc].isConnected();

	    			ni = netinfo[cc];
	    			if (isAvailable && isConnected)
	    			{
	    				// For now we'll just deal with the default one
	    				if (netinfo[cc].getType() == ConnectivityManager.TYPE_MOBILE)
	    				{
	    					break;    				       				    				
	    				}
	    				else if (netinfo[cc].getType() ==  ConnectivityManager.TYPE_WIFI)
	    				{
	    					break;
	    				}
	    			}
	    		}
	    	}

	    	if (ni != null)
	    	{
		    	boolean isAvailable = ni.isAvailable();
		    	boolean isConnected = ni.isConnected();
		    	// Any connected type other than WiFi, for example mobile, is reported as WWAN.
		    	if (isAvailable && isConnected)  // our internet connection is good
		    	{
			    	// Now check the address information that was passed in
		    		InetAddress ia = null;
		    		try {
		    			ia = ina.getAddress();
		    			
		    			// ni.isConnected() should really be active - still need to put address checks there.
			    		if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			    		{
			    	    	reachable._reachabilityStatus = bfgNetworkReachableViaWiFi;
			    	    	reachable._localWiFiRef = true;
			    		}
			    		else
			    		{
			        		reachable._reachabilityStatus = bfgNetworkReachableViaWWAN;
			    		}
		    		} catch (Exception e) {
		    			if (ia != null)
		    				msg = ia.toString();
		    			msg = "reachabilityWithAddress: Exception encountered attempting to reach "+msg;
		    			Log.d(TAG, msg);
		    		}
   		    	}
	    	}
    	}
    	
    	return reachable;
    }
    
    /**
     * The host name appears only in a message string; the result depends only on the active
     * network, with no fallback scan.
     */
    public static bfgReachability reachabilityWithHostName(String hostName)
    {        
    	String msg = null;
    	bfgReachability reachable = new bfgReachability();
    	
    	Context context = bfgManager.getBaseContext();
    	if (context != null)
    	{
	    	ConnectivityManager myCM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	if (myCM != null)
	    	{
		    	NetworkInfo ni = myCM.getActiveNetworkInfo();
		    	if (ni != null)
		    	{
		    		if (ni.isAvailable() && ni.isConnected())
			        	try {
			    		
			    			// ni.isConnected() should really be active - still need to put address checks there.
				    		if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				    		{
				    	    	reachable._reachabilityStatus = bfgNetworkReachableViaWiFi;
				    	    	reachable._localWiFiRef = true;
				    		}
				    		else
				    		{
				        		reachable._reachabilityStatus = bfgNetworkReachableViaWWAN;
				    		}
			    		} catch (Exception e) {
			    			msg = "reachabilityWithHostName: Exception encountered attempting to reach "+hostName;
			    		}        	
		    	}
		    	else
		    	{
		    		msg = "reachabilityWithHostName: NetworkInfo was null";
		    	}
	    	}
	    	else
	    	{
	    		msg = "reachabilityWithHostName: ConnectivityManager was null";
	    	}
    	}
    	else
    	{
    		msg = "reachabilityWithHostName: Context was null";
    	}
    	
    	return reachable;
    }

    // These are all instance methods to bfgReachability
    public boolean startNotifier()
    {
    	boolean result = false;
    	Context context = bfgManager.getBaseContext();
    	if (context != null)
    	{
    		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    		// Registers this object for CONNECTIVITY_ACTION broadcasts. It returns false and
    		// registers nothing when there is no base context.
    		context.registerReceiver(this, filter);
    		result = true;
    	}    	
    	return result;
    }
    
    public void stopNotifier()
    {
    	Context context = bfgManager.getBaseContext();
    	if (context != null)
    	{
    		// Android throws IllegalArgumentException when unregistering a receiver that is not
    		// registered, so call this only after startNotifier returned true.
    		context.unregisterReceiver(this);
    	}
    }
    
    public int currentReachabilityStatus()
    {
    	// Returns the snapshot taken at creation, or the latest value onReceive set if the
    	// notifier is running.
    	return _reachabilityStatus;
    }

    // Handle the notifications here
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
    	{
    		boolean is_noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    		NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra (
 	           		ConnectivityManager.EXTRA_NETWORK_INFO);
		   	if (!is_noConnectivity)
		   	{
		   		// Got connectivity - find out what kind; the network named may be the one just lost
		   		if (!netInfo.isConnected())
		   		{
		   			NetworkInfo active = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		   			if (active != null)
		   				netInfo = active;
		   		}
		   		// Types other than mobile and WiFi leave the status unchanged. The notification is
		   		// posted whenever the status is non-zero, even if it did not change.
		   		if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		   		{
		   			_reachabilityStatus = bfgReachability.bfgNetworkReachableViaWWAN;
		   		}
		   		else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
		   		{
		   			_reachabilityStatus = bfgReachability.bfgNetworkReachableViaWiFi;
		   			_localWiFiRef = true;
		   		}
		   		if (_reachabilityStatus != bfgReachability.bfgNetworkNotReachable)
		   		{
		    		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(kBFGReachabilityChangedNotification, null),0);
		   		}
		   	}
		   	else
		   	{
		   		// Lost connectivity
		   		if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
		   		    netInfo.getType() == ConnectivityManager.TYPE_WIFI)
		   		{
		   			_reachabilityStatus = bfgNetworkNotReachable;
		    		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(kBFGReachabilityChangedNotification, null),0);
		   		}
		   	}    		
    	}
    }
}
