/*
 * Static helpers shared by the whole library: resources and device values read through the
 * context of bfgManager.getBaseContext(), the settings table kept as JSON text in
 * SharedPreferences, the "pasteboard" that keeps small tables between runs, date and boolean
 * conversions, and the URL keywords (VAR_...) that the library's URL templates leave to be filled
 * in. The shared instance (initialize, sharedInstance, destroy) gives the screen resolution type
 * and the date formatter of the current time zone.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class bfgUtils
{
	// the form of the dates the publisher's services send (prompts, start and end datetimes)
	// and of the standardized times in reports
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// the one key under which readFromPrefs/writeToPrefs keep a table's JSON text
	private static final String PREFS_JSON_KEY = "json";

	// preferences that stand for the pasteboard: one JSON text per item name
	private static final String PASTEBOARD_PREFERENCES = "bfglib_pasteboard";

	private static final String NO_BFGUDID = "0000000000000000000000000000000000000000";

	private static bfgUtils z_sharedInstance = null;

	public static void initialize()
	{
		if( z_sharedInstance == null )
		{
			z_sharedInstance = new bfgUtils();
		}
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	public static bfgUtils sharedInstance()
	{
		return z_sharedInstance;
	}

	// ---- instance members ----

	/**
	 * 0 small, 1 normal, 2 large, 3 extra large screen (an undefined size counts as normal); the
	 * index into the per-size tables of the UI (bfgWebBrowser's kBackButtonLeftPadding).
	 */
	public int getScreenResolutionType()
	{
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch( size )
		{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return 0;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return 2;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return 3;
			default:
				return 1;
		}
	}

	// parses and formats the services' dates in the device's time zone
	public DateFormat getDateFormatterCurrentZone()
	{
		return dateFormatter( TimeZone.getDefault() );
	}

	private static DateFormat dateFormatter( TimeZone zone )
	{
		SimpleDateFormat formatter = new SimpleDateFormat( DATE_FORMAT, Locale.US );
		formatter.setTimeZone( zone );
		return formatter;
	}

	// ---- resources ----

	private static Context getContext()
	{
		return bfgManager.getBaseContext();
	}

	private static Resources getResources()
	{
		Context context = getContext();
		return ( context != null ? context.getResources() : Resources.getSystem() );
	}

	public static int getResourceId( Context context, String type, String name )
	{
		return context.getResources().getIdentifier( name, type, context.getPackageName() );
	}

	public static String getStringFromRes( String name )
	{
		Context context = getContext();
		return context.getString( getResourceId( context, "string", name ) );
	}

	public static int getColorFromRes( String name )
	{
		Context context = getContext();
		return context.getResources().getColor( getResourceId( context, "color", name ), null );
	}

	/**
	 * res/raw/NAME.json as a Hashtable/Vector tree (bfgSettings.readFromJSON); null when there is
	 * no such resource or it does not hold JSON.
	 */
	public static Hashtable<String, Object> getJSONObjectFromRes( String name )
	{
		Context context = getContext();
		int resId = getResourceId( context, "raw", name );
		if( resId == 0 )
			return null;
		try
		{
			InputStream in = context.getResources().openRawResource( resId );
			try
			{
				return bfgSettings.readFromJSON( new String( readAll( in ), StandardCharsets.UTF_8 ), null );
			}
			finally
			{
				in.close();
			}
		}
		catch( Exception e )
		{
			return null;
		}
	}

	private static byte[] readAll( InputStream in ) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while( (count = in.read( buffer )) != -1 )
		{
			out.write( buffer, 0, count );
		}
		return out.toByteArray();
	}

	/**
	 * The path of a file the app keeps under its files directory, or null when there is none
	 * (dataWithContentsOfFile then looks in the assets).
	 */
	public static String fullPathFromBundle( String filename )
	{
		File file = new File( getContext().getFilesDir(), filename );
		return ( file.isFile() ? file.getAbsolutePath() : null );
	}

	// the bytes of a file, else of an asset of that name; null when neither can be read
	public static byte[] dataWithContentsOfFile( String path )
	{
		try
		{
			File file = new File( path );
			InputStream in = ( file.isAbsolute() && file.isFile() ) ? new FileInputStream( file ) : getContext().getAssets().open( path );
			try
			{
				return readAll( in );
			}
			finally
			{
				in.close();
			}
		}
		catch( Exception e )
		{
			return null;
		}
	}

	// ---- stored tables ----

	/**
	 * Fills table from the JSON text kept in the named preferences and returns it; the table
	 * comes back unchanged when nothing is kept.
	 */
	public static Hashtable<String, Object> readFromPrefs( Context context, String prefsName, Hashtable<String, Object> table )
	{
		if( context == null )
			return table;
		String json = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE ).getString( PREFS_JSON_KEY, null );
		if( json == null )
			return table;
		Hashtable<String, Object> read = bfgSettings.readFromJSON( json, table );
		return ( read != null ? read : table );
	}

	// keeps the whole table as JSON text in the named preferences
	public static void writeToPrefs( Context context, String prefsName, Hashtable<String, Object> table )
	{
		if( context == null || table == null )
			return;
		context.getSharedPreferences( prefsName, Context.MODE_PRIVATE ).edit()
			.putString( PREFS_JSON_KEY, bfgSettings.writeToJSON( table ) ).apply();
	}

	// the table kept under name; an empty table when nothing is kept
	public static Hashtable<String, Object> getPasteboardItem( String name )
	{
		String json = getContext().getSharedPreferences( PASTEBOARD_PREFERENCES, Context.MODE_PRIVATE ).getString( name, null );
		Hashtable<String, Object> item = null;
		if( json != null )
		{
			item = bfgSettings.readFromJSON( json, null );
		}
		return ( item != null ? item : new Hashtable<String, Object>() );
	}

	public static void setPasteboardItem( String name, Hashtable<String, Object> item )
	{
		getContext().getSharedPreferences( PASTEBOARD_PREFERENCES, Context.MODE_PRIVATE ).edit()
			.putString( name, bfgSettings.writeToJSON( item ) ).apply();
	}

	// ---- device and app values ----

	// the setting BFGUDID, forty zeros while there is none
	public static String bfgUDID()
	{
		return bfgSettings.getString( bfgSettings.BFG_SETTING_BFGUDID, NO_BFGUDID );
	}

	public static String getAppIdentifier()
	{
		return getContext().getPackageName();
	}

	// "com.example.game" -> "game"
	public static String lastPartOfBundleIdentifier()
	{
		String identifier = getAppIdentifier();
		return identifier.substring( identifier.lastIndexOf( '.' ) + 1 );
	}

	public static String getAppDisplayName()
	{
		Context context = getContext();
		return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
	}

	private static PackageInfo getPackageInfo()
	{
		Context context = getContext();
		try
		{
			return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return null;
		}
	}

	// versionName, "" when the app has none
	public static String getAppVersionName()
	{
		PackageInfo info = getPackageInfo();
		return ( info != null && info.versionName != null ? info.versionName : "" );
	}

	// versionCode as text, "0" when unknown
	public static String getAppVersionCode()
	{
		PackageInfo info = getPackageInfo();
		return ( info != null ? Long.toString( info.getLongVersionCode() ) : "0" );
	}

	// two-letter language code of the device, e.g. "en"
	public static String userPreferredLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	// "WIDTHxHEIGHT" in pixels
	public static String getResolution()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	// the network operator's name, "" without one
	public static String getDeviceCarrier()
	{
		TelephonyManager manager = (TelephonyManager)getContext().getSystemService( Context.TELEPHONY_SERVICE );
		String carrier = ( manager != null ? manager.getNetworkOperatorName() : null );
		return ( carrier != null ? carrier : "" );
	}

	/**
	 * Image name formats to try in order, each taking the name and the extension: the @2x
	 * variant first on high-density screens, then the plain name.
	 */
	public static String[] deviceAppropriateFormats()
	{
		if( getResources().getDisplayMetrics().density >= 2.0f )
		{
			return new String[] { "%s@2x.%s", "%s.%s" };
		}
		return new String[] { "%s.%s" };
	}

	public static boolean checkPlayServices( Activity activity )
	{
		if( activity == null )
			return false;
		try
		{
			return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable( activity ) == ConnectionResult.SUCCESS;
		}
		catch( IllegalStateException e )
		{
			// the app's manifest does not name a Play services version
			return false;
		}
	}

	// ---- conversions ----

	/**
	 * Boolean as is; strings through stringToBoolean; numbers are true when not zero; anything
	 * else, or a missing key, gives defaultValue.
	 */
	public static boolean readBooleanFromDictionary( Hashtable<String, Object> dictionary, String key, boolean defaultValue )
	{
		Object value = ( dictionary != null ? dictionary.get( key ) : null );
		if( value instanceof Boolean )
			return ((Boolean)value).booleanValue();
		if( value instanceof String )
			return stringToBoolean( (String)value, defaultValue );
		if( value instanceof Number )
			return ((Number)value).doubleValue() != 0;
		return defaultValue;
	}

	// numbers narrowed with intValue, strings parsed; anything else gives defaultValue
	public static int readIntFromDictionary( Hashtable<String, Object> dictionary, String key, int defaultValue )
	{
		Object value = ( dictionary != null ? dictionary.get( key ) : null );
		if( value instanceof Number )
			return ((Number)value).intValue();
		if( value instanceof String )
		{
			try
			{
				return Integer.parseInt( ((String)value).trim() );
			}
			catch( NumberFormatException e )
			{
			}
		}
		return defaultValue;
	}

	// "true"/"yes" and "false"/"no" (any case), or a whole number (true when not 0)
	public static boolean stringToBoolean( String value, boolean defaultValue )
	{
		if( value == null )
			return defaultValue;
		String s = value.trim();
		if( s.equalsIgnoreCase( "true" ) || s.equalsIgnoreCase( "yes" ) )
			return true;
		if( s.equalsIgnoreCase( "false" ) || s.equalsIgnoreCase( "no" ) )
			return false;
		try
		{
			return Long.parseLong( s ) != 0;
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	/**
	 * Whether the server-adjusted now lies within [start, end] (dates in the services' form, in
	 * the device's zone); a null bound is open, a bound that does not parse disables.
	 */
	public static boolean isDateEnabled( String start, String end )
	{
		Date now = serverAdjustedNow();
		DateFormat formatter = dateFormatter( TimeZone.getDefault() );
		try
		{
			if( start != null && now.before( formatter.parse( start ) ) )
				return false;
			if( end != null && now.after( formatter.parse( end ) ) )
				return false;
		}
		catch( ParseException e )
		{
			return false;
		}
		return true;
	}

	private static Date serverAdjustedNow()
	{
		bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
		return ( timeManager != null ? timeManager.adjustedDate() : new Date() );
	}

	// the date in the services' form, in UTC
	public static String standardizedTime( Date date )
	{
		return dateFormatter( TimeZone.getTimeZone( "UTC" ) ).format( date );
	}

	// now, shifted to the server's clock by bfgTimeManager, in the services' form
	public static String standardizedServerAdjustedTime()
	{
		return standardizedTime( serverAdjustedNow() );
	}

	// lower-case hex of the SHA-1 of the text's UTF-8 bytes
	public static String sha1StringAsHex( String text ) throws NoSuchAlgorithmException
	{
		byte[] digest = MessageDigest.getInstance( "SHA-1" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
		StringBuilder hex = new StringBuilder();
		for( byte b : digest )
		{
			hex.append( String.format( "%02x", b & 0xff ) );
		}
		return hex.toString();
	}

	// ---- URLs ----

	// every occurrence of keyword replaced; a null source stays null
	public static String replaceString( String source, String keyword, String value )
	{
		if( source == null )
			return null;
		return source.replace( keyword, value != null ? value : "" );
	}

	/**
	 * Fills in the VAR_ keywords of a URL template: VAR_SERVER with the setting serverSettingKey,
	 * else defaultServer (left as it is when both are null); VAR_UDID with udid, or the device's
	 * bfgUDID when null; VAR_GAME_ID, VAR_APP_VERSION, VAR_DEVICE_MODEL and VAR_DEVICE_BRAND with
	 * the device's values. Values other than the server are URL-encoded.
	 */
	public static String replaceURLKeywords( String serverSettingKey, String defaultServer, String url, String udid )
	{
		if( url == null )
			return null;
		String server = defaultServer;
		if( serverSettingKey != null )
		{
			String setting = bfgSettings.getString( serverSettingKey, null );
			if( !TextUtils.isEmpty( setting ) )
				server = setting;
		}
		if( server != null )
			url = url.replace( "VAR_SERVER", server );
		if( url.contains( "VAR_UDID" ) )
			url = url.replace( "VAR_UDID", Uri.encode( udid != null ? udid : bfgUDID() ) );
		if( url.contains( "VAR_GAME_ID" ) )
			url = url.replace( "VAR_GAME_ID", Uri.encode( lastPartOfBundleIdentifier() ) );
		if( url.contains( "VAR_APP_VERSION" ) )
			url = url.replace( "VAR_APP_VERSION", Uri.encode( getAppVersionName() ) );
		url = url.replace( "VAR_DEVICE_MODEL", Uri.encode( Build.MODEL ) );
		url = url.replace( "VAR_DEVICE_BRAND", Uri.encode( Build.MANUFACTURER ) );
		return url;
	}

	// VAR_U1LINK (the u1 tracking value of a link) becomes the UI the link was opened from
	public static String replace_U1LINK_Keywords( String url, String uiType )
	{
		if( url == null )
			return null;
		return url.replace( "VAR_U1LINK", Uri.encode( uiType ) );
	}

	/**
	 * A GET URL for one of the publisher's services: the keywords filled in by replaceURLKeywords
	 * (VAR_SERVER from the setting settingKey, else defaultServer), then the device's bfgudid and
	 * the app's bundle id added as the query parameters "bfgudid" and "bundle_id".
	 */
	public static String standardizeGetURL( String settingKey, String defaultServer, String url )
	{
		StringBuilder result = new StringBuilder( replaceURLKeywords( settingKey, defaultServer, url, null ) );
		int query = result.indexOf( "?" );
		if( query == -1 )
			result.append( '?' );
		else if( query != result.length() - 1 && result.charAt( result.length() - 1 ) != '&' )
			result.append( '&' );
		result.append( "bfgudid=" ).append( Uri.encode( bfgUDID() ) );
		result.append( "&bundle_id=" ).append( Uri.encode( getAppIdentifier() ) );
		return result.toString();
	}

	// the query parameters of a URI, each name with its first value ("" when it has none)
	public static Hashtable<String, Object> uriToQueryHashtable( Uri uri )
	{
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for( String name : uri.getQueryParameterNames() )
		{
			String value = uri.getQueryParameter( name );
			table.put( name, value != null ? value : "" );
		}
		return table;
	}

	// an intent that opens the app on a link (ACTION_VIEW with a data URI)
	public static boolean isIntentFromDeepLink( Intent intent )
	{
		return intent != null && Intent.ACTION_VIEW.equals( intent.getAction() ) && intent.getData() != null;
	}
}
