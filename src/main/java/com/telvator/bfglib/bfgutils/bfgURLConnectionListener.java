package com.telvator.bfglib.bfgutils;

/**
 * Receives the results of a bfgURLConnection on the main thread, in this order: the response
 * code (or -1 when no response came), the body as bytes (not called when there is no body), then
 * connectionDidFinishLoading. The String form is for connections that hand text.
 */
public interface bfgURLConnectionListener
{
	public void connection( bfgURLConnectionInterface con, int responseCode );
	public void connection( bfgURLConnectionInterface con, byte[] responseData );
	public void connection( bfgURLConnectionInterface con, String responseString );
	public void connectionDidFinishLoading( bfgURLConnectionInterface con );
}
