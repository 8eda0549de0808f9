package com.telvator.bfglib;

import java.util.Date;

/**
 * Gives the time as the publisher's server sees it: the device clock shifted by the setting
 * time_manager_delta (BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, server time minus device
 * time in milliseconds; 0 when unset). The setting is read at each call, so a new delta applies
 * at once.
 */
public class bfgTimeManager
{
	private static bfgTimeManager z_sharedInstance = null;

	public static void initialize()
	{
		if( z_sharedInstance == null )
		{
			z_sharedInstance = new bfgTimeManager();
		}
	}

	public static bfgTimeManager sharedInstance()
	{
		return z_sharedInstance;
	}

	// the current time, adjusted
	public Date adjustedDate()
	{
		return adjustedDate( System.currentTimeMillis() );
	}

	// a device time in milliseconds, adjusted
	public Date adjustedDate( long milliseconds )
	{
		return new Date( milliseconds + bfgSettings.getLong( bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, 0 ) );
	}
}
