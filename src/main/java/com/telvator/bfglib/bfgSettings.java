/*
 * Keeps one process-wide table of settings that is loaded from the preferences store named by
 * BFGLIB_PREFERENCES when initialize runs and saved back by write or by the pause and stop
 * notifications. The typed getters all read the raw value through get. They convert strings or
 * numbers and fall back to the caller's default. set replaces or removes a key and then posts
 * NOTIFICATION_BFGSETTING_CHANGED with the key and its new value. loadDefaultFile merges a JSON
 * resource only into keys that are still missing, so stored values win. The static JSON helpers
 * convert between nested Hashtable/Vector trees and JSON text. initialize must run before any
 * other call; until then reads return defaults and writes are ignored.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings
{
	// class members
	private final static String TAG = "bfgSettings";
	
	// settings shared instance stuff

	private static final String BFGLIB_PREFERENCES = "bfglib_settings";
	
    // singleton instance
    private static bfgSettings sharedInstance = null;
    
    // shared instance getter
    private static bfgSettings getSharedInstance()
    {
        // Returns null before initialize, which callers treat as having no settings at all.
        return sharedInstance;
    }
    
    // shared instance init
    public static void initialize()
    {
        // A repeated call skips creation and reload, so values already set in memory are not
        // replaced by the stored copy.
        if( sharedInstance == null )
        {
            sharedInstance = new bfgSettings();
            
            if( sharedInstance != null )
            {
                // The empty table is passed to readFromPrefs as its starting table, and the result
                // of that call becomes the live table.
                sharedInstance.settings = new Hashtable<String, Object>();
                sharedInstance.loadFromPrefs();
            }
        }
        
        if( sharedInstance != null )
        {
        	NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        	
        	if( notificationCenter != null )
        	{	
        		// Both the pause and the stop notification go to notificationResignation, which
        		// saves the full table, so in-memory changes are stored at those points without an
        		// explicit write.
        		notificationCenter.addObserver( sharedInstance, "notificationResignation", "bfg_app_pause", null );
        		notificationCenter.addObserver( sharedInstance, "notificationResignation", "bfg_app_stop", null );
        	}
        }
    }
    
    /**
     * Only unregisters the instance from notifications; the instance and its table remain, so get
     * and set keep working but saving now depends on explicit write calls.
     */
    public static void destroy() {
		if (sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(sharedInstance);
		}
	}
    
    // class methods
    
    public static Object get( String key )
    {
        bfgSettings sharedData = getSharedInstance();
        
        if( sharedData != null )
        {
            // Hashtable throws NullPointerException for a null key, so a null key is not treated
            // as a missing setting.
            return sharedData.settings.get( key );
        }
        
        return null;
    }
    
    /**
     * Returns defaultValue both for a missing key and before initialize; set never stores null, so
     * any key that is present yields its stored value.
     */
    public static Object get( String key, Object defaultValue )
    {
        bfgSettings sharedData = getSharedInstance();
        
        Object aSetting = null;
        
        if( sharedData != null )
        {
            aSetting = sharedData.settings.get( key );
        }
        
        if( aSetting == null )
        {
            return defaultValue;
        }
        else
        {
            return aSetting;
        }
    }
    
    /**
     * Accepts a String parsed as a double or any Number, so "2.5" gives 2.5 and an Integer 3 gives
     * 3.0. Any other stored type returns the default. A string that is not a number throws
     * NumberFormatException to the caller.
     */
    public static double getDouble( String key, double defaultValue )
    {
        Object aSetting = get( key );
        if( aSetting != null )
        {
            if( aSetting instanceof String )
            {
                String aString = (String)aSetting;
                defaultValue = Double.valueOf(aString).doubleValue();
            }
            else if( aSetting instanceof Number )
            {
                Number aNumber = (Number)aSetting;
                defaultValue = aNumber.doubleValue();
            }
        }
        
        return defaultValue;
    }
    
    /**
     * Numbers are narrowed with intValue, so a stored Double 2.9 gives 2 and a large Long keeps
     * only its low 32 bits. Strings must be plain integers: "2.9" throws NumberFormatException.
     */
    public static int getInteger( String key, int defaultValue )
    {
        Object aSetting = get( key );
        if( aSetting != null )
        {
            if( aSetting instanceof String )
            {
                String aString = (String)aSetting;
                defaultValue = Integer.valueOf(aString).intValue();
            }
            else if( aSetting instanceof Number )
            {
                Number aNumber = (Number)aSetting;
                defaultValue = aNumber.intValue();
            }
        }
        
        return defaultValue;
    }
    
    /**
     * Same rules as getInteger but widened to long, so a Double 2.9 gives 2L and "9000000000"
     * parses without loss.
     */
    public static long getLong( String key, long defaultValue )
    {
        Object aSetting = get( key );
        if( aSetting != null )
        {
            if( aSetting instanceof String )
            {
                String aString = (String)aSetting;
                defaultValue = Long.valueOf(aString).longValue();
            }
            else if( aSetting instanceof Number )
            {
                Number aNumber = (Number)aSetting;
                defaultValue = aNumber.longValue();
            }
        }
        
        return defaultValue;
    }
    
    
    /**
     * Any stored object is converted with toString, so a Vector or Hashtable comes back in Java's
     * text form, not as JSON.
     */
    public static String getString( String key, String defaultValue )
    {
        Object aSetting = get( key );
        if( aSetting != null )
        {
            defaultValue = aSetting.toString();
        }
        
        return defaultValue;
    }
    
    
    
    /**
     * Conversion is delegated to bfgUtils.readBooleanFromDictionary, which is given the whole
     * table, so the accepted forms are defined there; before initialize the default is returned.
     */
    public static boolean getBoolean( String key, boolean defaultValue )
    {
        boolean boolValue = defaultValue;
        
        bfgSettings sharedData = getSharedInstance();
        if( sharedData != null )
        {
            boolValue = bfgUtils.readBooleanFromDictionary( sharedData.settings, key, defaultValue );
        }
        
        return boolValue;
    }
    
    public static Vector<String> getStringVector( String key, Vector<String> defaultValue )
    {
        // Only the container type is checked; the elements are returned as stored, without
        // conversion.
        Object aSetting = get( key );
        if( aSetting instanceof Vector )
        {
            defaultValue = (Vector<String>)aSetting;
        }
            
        return defaultValue;
    }
    
    /**
     * Decides by the first element only: an empty vector, or one whose first entry is not a
     * Hashtable, returns the default. For example, a stored empty Vector yields defaultValue, not
     * an empty list.
     */
    public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> defaultValue) {
        Vector<Hashtable<String, Object>> retVector = defaultValue;
        Object aSetting = get(key);
        if (aSetting instanceof Vector) {
            Vector<?> testVector = (Vector<?>) aSetting;
            int vectorSize = testVector.size();
            if (vectorSize > 0) {
                if (testVector.elementAt(0) instanceof Hashtable<?, ?>) {
                    retVector = (Vector<Hashtable<String, Object>>) testVector;
                }
            }
        }
        
        return retVector;
    }
    
    public static void set( String key, Object value )
    {
        bfgSettings sharedData = getSharedInstance();
        if( sharedData != null )
        {
                // A null value removes the key instead of storing it, because Hashtable rejects
                // null values. The change is kept in memory only until write or a pause or stop
                // notification saves it.
                if( value != null )
                {
                    sharedData.settings.put( key, value );
                }
                else
                {
                    sharedData.settings.remove( key );
                }
                
                // let everyone know about this change
                
                Hashtable<String, Object> changeDictionary = new Hashtable<String, Object>();
                // The payload always carries "key", but "value" is left out for a removal, so
                // listeners can tell a deletion by its absence.
                changeDictionary.put( "key", key);
                if( value != null )
                {
                    changeDictionary.put( "value", value);
                }

                NSNotification aNotification = NSNotification.notificationWithName( NOTIFICATION_BFGSETTING_CHANGED, changeDictionary );
                
                if(NSNotificationCenter.defaultCenter() != null)
                	NSNotificationCenter.defaultCenter().postNotification(aNotification, 0L);
            }
        }
        
        /**
         * Saves the entire table through saveToPrefs; does nothing before initialize.
         */
        public static void write()
        {
            bfgSettings sharedData = getSharedInstance();
            if( sharedData != null )
            {
                sharedData.saveToPrefs();
            }
        }
        
    /**
     * The single table that every static accessor reads and writes; loadFromPrefs replaces it, and
     * loadDefaults fills it in or adopts a whole table.
     */
    private Hashtable<String, Object> settings;

	/**
	 * These strings are the stored keys themselves, so changing a value leaves previously saved
	 * settings under the old name.
	 */
	public static final String BFG_SETTING_UID = "UID";

	public static final String BFG_SETTING_GDN = "bfg_gdn";
	public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";

    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";
    
    public static final String BFG_SETTING_GAME_ID = "game_id";
    
    public static final String BFG_SETTING_PUSH_ID = "push_id";
    
    public static final String BFG_SETTING_APPLE_APP_ID = "app_id";

    public static final String BFG_SETTING_APP_STORE = "app_store";
    public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";
    public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";

    public static final String BFG_SETTING_SERVER = "server_domain";
    public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "prompts";

    public static final String BFG_SETTING_MESSAGE_ENV = "message_env";
    
    public static final String BFG_SETTING_STORE_KEY = "android_store_key";
        
    public static final String BFG_SETTING_BFGUDID = "BFGUDID";
    public static final String BFG_SETTING_MID = "MID";
   
    public static final String BFG_SETTING_SESSION_ID = "session_id";
    public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
    public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
    
	
	
	public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
    public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
    public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";
    
	public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
	
    /**
     * Notification name posted by set after every change, including removals.
     */
    public static final String  NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";
	
    public static final String BFG_SETTING_HASOFFERS = "hasoffers";
    public static final String BFG_SETTING_KOCHAVA = "kochava";
    public static final String BFG_SETTING_KOCHAVA_APP_ID = "app_id";
    public static final String BFG_SETTING_KONTAGENT = "kontagent";
    public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
    public static final String BFG_SETTING_PLAYHAVEN_TOKEN = "token";
    public static final String BFG_SETTING_PLAYHAVEN_SECRET = "secret";
    public static final String BFG_SETTING_PLAYHAVEN_PROJECT_NUMBER = "projectNumber";
    public static final String BFG_SETTING_PLAYHAVEN_DEBUG_MODE = "play_haven_debug";
    
    public static final String BFG_SETTING_REVIEW_URL = "review_url";
    
    public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";

    public static final String BFG_SETTING_RATING_USED = "rating_happened";
    public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
    public static final String BFG_SETTING_RATING_URL = "rating_url";
    
    public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";
    
    public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";
    
    public static final String BFG_SETTING_STARTUP_PACKAGE_VER = "package_version";
    
    public static final String BFG_SETTING_REPORTING_SERVICE_DBG = "reporting_service";
    public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mobile_service";
    public static final String BFG_SETTING_PURCHASE_SERVICE_DBG = "purchase_service";
    public static final String BFG_SETTING_DEVICE_SERVICE_DBG = "device_service";

	public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";

    public static final String BFG_SETTING_VMODE = "vmode";
    public static final String BFG_SETTING_WEEKLY_SPECIALS = "weekly_specials";
    
    public bfgSettings()
    {
        
    }

    public void saveToPrefs()
    {
    	// Writes the whole table, not just the changed keys, using the context returned by
    	// bfgManager.getWorkingContext().
    	bfgUtils.writeToPrefs(bfgManager.getWorkingContext(), BFGLIB_PREFERENCES, this.settings);
    }
    
    private void loadFromPrefs()
    {
   		// Whatever readFromPrefs returns replaces the field and becomes the live table.
   		this.settings = bfgUtils.readFromPrefs(bfgManager.getWorkingContext(), BFGLIB_PREFERENCES, this.settings);
    }
    
    /**
     * Serialises a nested table to JSON text via writeJSONObject; if an error occurs part way, the
     * text holds only the keys written before it.
     */
    public static String writeToJSON(Hashtable<String, Object> objectTable) {
        JSONObject jObject = writeJSONObject(objectTable);
        return jObject.toString();
    }
    
    /**
     * Recurses into nested Hashtables. A Vector is typed by its first element: strings become a
     * string array, tables become an array of objects, and an empty vector becomes []. A vector
     * whose first item is neither is not written at all. Any exception ends the loop, and the
     * object built so far is returned.
     */
    private static JSONObject writeJSONObject(Hashtable<String, Object> objectTable) {
        JSONObject jObject = new JSONObject();
        
        try {
            Iterator it = objectTable.keySet().iterator();
            while (it.hasNext()) {
                Object keyObject = it.next();
                String key = (String)keyObject;
                Object aValue = objectTable.get(key);
                if (aValue instanceof Hashtable) {
                    JSONObject childObject = writeJSONObject((Hashtable<String, Object>)aValue);
                    jObject.put(key, childObject);
                } else if (aValue instanceof Vector) {
                    Vector<?> arrayTest = (Vector<?>)aValue;
                    int size = arrayTest.size();
                    if (size > 0) {
                        Object firstItem = arrayTest.elementAt(0);
                        if (firstItem instanceof String) {
                            Vector<String> vector = (Vector<String>)aValue;
                            JSONArray jArray = new JSONArray();
                            int arraySize = vector.size();
                            for (int i = 0; i < arraySize; ++i) {
                                String aString = vector.elementAt(i);
                                jArray.put(aString);
                            }
                            jObject.put(key, jArray);
                        } else if (firstItem instanceof Hashtable) {
                            Vector<Hashtable<String, Object>> dictionaryVector = (Vector<Hashtable<String, Object>>)aValue;
                            JSONArray jArray = new JSONArray();
                            int arraySize = dictionaryVector.size();
                            for (int i = 0; i < arraySize; ++i) {
                                Hashtable<String, Object> aTable = dictionaryVector.elementAt(i);
                                
                                JSONObject childObject = writeJSONObject(aTable);
                                jArray.put(childObject);
                            }
                            
                            jObject.put(key, jArray);
                        }
                        
                    } else {
                        jObject.put(key, new JSONArray());
                    }
                } else {
                    // Numbers, booleans and strings go straight to JSONObject.put.
                    jObject.put(key, aValue);
                }
            }
        } catch (Exception e) { }
        
        return jObject;
    }
    
    /**
     * Reverse of writeJSONObject: objects become Hashtables and arrays become Vectors typed by
     * their first entry. For example, {"a":["x","y"],"b":{"c":1}} gives a -> Vector [x, y] and b
     * -> Hashtable {c=1}.
     */
    private static Hashtable<String, Object> parseJSONObject(JSONObject aObject, Hashtable<String, Object> targetTable) {
        Hashtable<String, Object> parsedObject = targetTable;
        // With a null target a new table is created; a given target has keys added or overwritten
        // in place, so the caller's table is changed.
        if (parsedObject == null)
            parsedObject = new Hashtable<String, Object>();
        try
        {
            Iterator<?> iter = aObject.keys();
            while (iter.hasNext()) {
                Object nameObject = iter.next();
                if (nameObject instanceof String) {
                    String name = (String)nameObject;
                    Object value = aObject.get(name);

                    if (value instanceof JSONArray) {
                        JSONArray jArray = (JSONArray)value;
                        int count = jArray.length();
                        Vector<Object> vector = new Vector<Object>();
                        // An empty array, or one whose first entry is neither a string nor an
                        // object, is stored as an empty Vector.
                        if (count > 0) {
                            Object firstEntry = jArray.get(0);
                            if (firstEntry instanceof String) {
                                for (int i = 0; i < count; ++i) {
                                    // Every entry after the first is converted with toString, so a
                                    // mixed array ["a",1] becomes [a, 1] as strings.
                                    String aString = jArray.get(i).toString();
                                    vector.add(aString);
                                }
                            } else if (firstEntry instanceof JSONObject) {
                                // a vector of dictionaries
                                for (int i = 0; i < count; ++i) {
                                    JSONObject childObject = (JSONObject)jArray.get(i);
                                    Hashtable<String, Object> childTable = parseJSONObject(childObject, null);
                                    vector.add(childTable);
                                }
                            }
                        }
                        // Stored under the same name, so a key already in targetTable is
                        // overwritten by the parsed array.
                        parsedObject.put(name, vector);
                    } else if (value instanceof JSONObject) {
                        JSONObject childObject = (JSONObject)value;
                        parsedObject.put(name, parseJSONObject(childObject, null));
                    } else {
                        parsedObject.put(name, value);
                    }
                }
            }
            
            
        }
        catch (Exception e)
        {
            
        }
        
        return parsedObject;
    }
    
    
    /**
     * Tries the text as a JSON object first, then as a top-level array. If both attempts fail,
     * targetTable is returned unchanged, which is null when none was passed; callers use that
     * null as the failure signal.
     */
    public static Hashtable<String, Object> readFromJSON(String jsonString, Hashtable<String, Object> targetTable) {
        Hashtable<String, Object> parsedObject = targetTable;

        JSONObject dataObject = null;
        JSONArray arrayObject = null;
        
        try {
            dataObject = new JSONObject(jsonString);
        } catch (Exception e) { }
        
        if (dataObject != null) {
            try {
                parsedObject = parseJSONObject(dataObject, targetTable);
            } catch (Exception e) { }
        } else {
            try {
                // could be an array
                arrayObject = new JSONArray(jsonString);

                JSONObject topObject = new JSONObject();
                
                // A top-level array is wrapped under the fixed key "unnamed-array", so ["a","b"]
                // yields a table with unnamed-array -> Vector [a, b].
                topObject.put("unnamed-array", arrayObject);
                
                parsedObject = parseJSONObject(topObject, targetTable);
            } catch (Exception e) { }
        }
        
        return parsedObject;
    }

    // defaults only fill in keys that have no setting yet
    public void loadDefaults( String defaultFileName )
    {
        // The resource is read with bfgUtils.getJSONObjectFromRes; a null result leaves the
        // settings as they are, and a null settings field adopts the returned table directly.
        Hashtable<String, Object> dict = bfgUtils.getJSONObjectFromRes( defaultFileName );

        if( dict != null )
        {
            if( this.settings == null )
            {
                this.settings = dict;
            }
            else
            {
                Set<String> keys = dict.keySet();
                Iterator<String> itor = keys.iterator();
                while( itor.hasNext() )
                {
                    String key = itor.next();
                    Object value = dict.get( key );
                    Object cachedSetting = this.settings.get( key );
                    // Example: if settings hold k1 and the defaults hold k1 and k2, only k2 is
                    // added and the stored k1 is kept.
                    if( cachedSetting == null )
                    {
                        this.settings.put( key, value );
                    }
                }
            }
        }
    }
    
    /**
     * Static entry point for loadDefaults; it is ignored before initialize, so defaults must be
     * loaded after initialize for them to apply.
     */
    public static void loadDefaultFile( String defaultFileName )
    {
        bfgSettings sharedData = getSharedInstance();
        
        if( sharedData != null )
        {
            sharedData.loadDefaults( defaultFileName );
        }
    }
    
    
    /**
     * Registered by name in initialize, so this signature must keep that name. The notification's
     * content is ignored and the full table is saved.
     */
    public void notificationResignation(NSNotification aNotification)
	{
		write();
	}

}
