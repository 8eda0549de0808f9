/*
 * Keeps a static cache of string tables, each parsed from a JSON file and stored under the part of
 * the filename before the first dot. Text can come from the bundle path, a raw path or a
 * ZipLoaderVM, or it can be passed in directly. Each path ends in loadStringFile(filename,
 * source), which parses the text with bfgSettings.readFromJSON and turns [space] markers into real
 * spaces. A table already cached under a key is kept and not replaced by a later load until
 * releaseStringFile or releaseStringFiles removes it.
 */
package com.telvator.bfglib;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class bfgStrings
{
    /**
     * Created on the first successful load and maps each table key to its parsed table; once it
     * exists, changes to it are synchronized on the table itself.
     */
    private static Hashtable<String, Object> stringTables = null;

    private static final String TAG = "bfgStrings";

    public static void destroy() {
		if (stringTables != null) {
			bfgStrings.releaseStringFiles();
			stringTables = null;
		}
    }
    
	/**
	 * Tries the path resolved from the bundle first, then the filename as given, and decodes the
	 * bytes as UTF-8. It returns false when neither read gives data; an exception is logged and
	 * also reported as false.
	 */
	public static boolean loadStringFile(String filename) {
		String plainText = null;
		byte[] data;
		try {
			String fullPath = bfgUtils.fullPathFromBundle(filename);
			data = null;
			if (fullPath != null)
				data = bfgUtils.dataWithContentsOfFile(fullPath);

			if (data == null)
				data = bfgUtils.dataWithContentsOfFile(filename);

			if (data != null)
				plainText = new String(data, "UTF-8");

			if (plainText != null)
				return bfgStrings.loadStringFile(filename, plainText);
		} catch (Exception e) {
			Log.d(TAG, "loadStringFile: Exception encountered loading file from assets folder: "
					+ filename);
			return false;
		}

		return false;
	}
	
    // load a string file from a ZipLoaderVM
	public static boolean loadStringFile( String filename, ZipLoaderVM sourceVM ) {
		if (null != sourceVM) {
			String plainText = sourceVM.fileAsText(filename);
			
			if (null != plainText) {
				return bfgStrings.loadStringFile(filename, plainText);
			}
			
	    	Log.d(TAG, "loadStringFile: Failed to load string file from ZipLoaderVM");
		}
		
		return false;
	}
	
    public static boolean loadStringFile( String filename, String source )
    {
        // store the filename scrubbed of path and extension as the table's key

        String[] components = filename.split("[.]");
        // Example: "strings.en.json" gives the key "strings", so files that differ only after the
        // first dot share one slot.
        String tableKey = components[0];

        Hashtable<String, Object> new_table;
        // Passing null as the target makes readFromJSON return null only when the text is neither
        // a JSON object nor an array, and that null rejects the file.
        new_table = bfgSettings.readFromJSON(source, null);

        if (new_table != null) { 
        	// because this is hard to maintain by hand... replace [space] with ' ' 
        	new_table = bfgStrings.replaceConstSymbols(new_table);
        	
            if( stringTables == null )
            {
                stringTables = new Hashtable<String, Object>(100);
            }

            synchronized( stringTables )
            {
                // The first load wins, and the method still returns true when an existing table
                // kept the new one from being stored.
                if( stringTables.get( tableKey ) == null )
                {
                    stringTables.put( tableKey, new_table );
                }
            }
            return true;
        }
        
    	return false;
    }
    
    /**
     * The argument is used directly as the cache key, so it must be the part before the first dot
     * (for example "strings"), not the full name given to loadStringFile.
     */
    public static void releaseStringFile( String filename )
    {
        if( stringTables == null )
        {
            return;
        }

        synchronized( stringTables )
        {
            if( stringTables.get( filename ) != null )
            {
                // clear the cache
                stringTables.remove( filename );
            }
        }
    }

    public static void releaseStringFiles()
    {
        if( stringTables != null )
        {
            synchronized( stringTables )
            {
                stringTables.clear();
            }
        }
    }
    
    // utility routine
    private static Hashtable<String, Object> replaceConstSymbols(Hashtable<String, Object> source) {
    	// Expects a two-level table whose top-level values are tables of strings. Only the outer
    	// table is copied; each inner table is edited in place, so "Hello[space]world" becomes
    	// "Hello world".
    	Hashtable<String, Object> finalTable = new Hashtable<String, Object>(source);
    	String newStringValue = null;
    	Hashtable<String, Object> originalSubTable = null;
    	
    	Object sourceKey = null;
    	
    	Object originalValue = null;

    	String localizedKey = null;
    	
    	for (Iterator<?> i = finalTable.keySet().iterator(); i.hasNext();) {
    		sourceKey = i.next();
    		originalSubTable = (Hashtable<String, Object>)finalTable.get(sourceKey);
    		if (null != originalSubTable) {
    			Set<?> originalKeys = originalSubTable.keySet();
    			for (Iterator<?> ii = originalKeys.iterator(); ii.hasNext();) {
    				localizedKey = (String)ii.next();
    				originalValue = originalSubTable.get(localizedKey);
    				String localizedString = (String)originalValue;
    				if ((-1) != localizedString.indexOf("[space]")) {
    					newStringValue = localizedString.replace("[space]", " ");
    					originalSubTable.put(localizedKey, newStringValue);
    				}
    			}
    		}
    	}
    	return finalTable;
    }

}
