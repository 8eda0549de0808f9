package com.telvator.bfglib.bfgutils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches one URL with a GET on a background thread and reports to its listener on the main
 * thread: connection(con, responseCode) with the HTTP status, or -1 when no response came; for a
 * 2xx status the body as connection(con, byte[]) and as UTF-8 text in connection(con, String);
 * then connectionDidFinishLoading(con), which comes in every case. After cancelConnection
 * nothing more is reported.
 */
public class bfgURLConnection implements bfgURLConnectionInterface, Runnable
{
	private final String mURL;
	private final bfgURLConnectionListener mListener;
	private final Handler mMainHandler;
	private volatile boolean mCancelled = false;
	private volatile HttpURLConnection mConnection = null;

	public bfgURLConnection( String url, bfgURLConnectionListener listener )
	{
		mURL = url;
		mListener = listener;
		mMainHandler = new Handler( Looper.getMainLooper() );
	}

	public void start()
	{
		new Thread( this, "bfgURLConnection" ).start();
	}

	// stops the request; called on the main thread, nothing is reported after it
	public void cancelConnection()
	{
		mCancelled = true;
		mMainHandler.removeCallbacksAndMessages( null );
		final HttpURLConnection connection = mConnection;
		if( connection != null )
		{
			// disconnecting closes the socket, which must not happen on the main thread
			new Thread( new Runnable() {
				public void run() {
					connection.disconnect();
				}
			}, "bfgURLConnection-cancel" ).start();
		}
	}

	// the fetch, on the background thread
	public void run()
	{
		int responseCode = -1;
		byte[] data = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL( mURL ).openConnection();
			mConnection = connection;
			if( !mCancelled )
			{
				responseCode = connection.getResponseCode();
				if( responseCode >= 200 && responseCode < 300 )
				{
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while( (count = in.read( buffer )) != -1 )
					{
						out.write( buffer, 0, count );
					}
					in.close();
					data = out.toByteArray();
				}
			}
		}
		catch( Exception e )
		{
			// a failed read reports the status it got, without data
			data = null;
		}
		finally
		{
			if( connection != null )
			{
				connection.disconnect();
			}
			mConnection = null;
		}

		final int finalResponseCode = responseCode;
		final byte[] finalData = data;
		mMainHandler.post( new Runnable() {
			public void run() {
				report( finalResponseCode, finalData );
			}
		});
	}

	// on the main thread
	private void report( int responseCode, byte[] data )
	{
		if( mCancelled )
			return;
		mListener.connection( this, responseCode );
		if( data != null )
		{
			if( mCancelled )
				return;
			mListener.connection( this, data );
			if( mCancelled )
				return;
			mListener.connection( this, new String( data, StandardCharsets.UTF_8 ) );
		}
		if( mCancelled )
			return;
		mListener.connectionDidFinishLoading( this );
	}
}
