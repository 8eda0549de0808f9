package com.telvator.bfglib.bfgutils;

import com.telvator.bfglib.bfgURLConnectionFactory;

/**
 * The connection provider handed to bfgReportingQueue; it makes its connections the way
 * bfgURLConnectionFactory does (makeURLConnection).
 */
public class bfgURLConcreteConnectionProvider extends bfgURLConnectionFactory
{
	public bfgURLConcreteConnectionProvider()
	{
		super();
	}
}
