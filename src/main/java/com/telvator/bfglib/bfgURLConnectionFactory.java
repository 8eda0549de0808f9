/*
 * Lazily creates one factory that all callers share, then builds a new bfgURLConnection for each
 * URL and listener passed to makeURLConnection.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

public class bfgURLConnectionFactory
{
	private static bfgURLConnectionFactory z_sharedInstance = null;
	 
	protected bfgURLConnectionFactory()
	{
	}
	 
	public static bfgURLConnectionFactory sharedInstance()
	{
		// Locking on the class makes concurrent first calls see and return the same single
		// instance.
		synchronized( bfgURLConnectionFactory.class )
		{
			if( z_sharedInstance == null )
			{
				z_sharedInstance = new bfgURLConnectionFactory();
			}
			return z_sharedInstance;
		}
	}
	
	public bfgURLConnection makeURLConnection( String url, bfgURLConnectionListener a_listener ) 
	{
		return( new bfgURLConnection( url, a_listener ) );
	}
}
