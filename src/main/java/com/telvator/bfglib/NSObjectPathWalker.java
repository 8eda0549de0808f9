/*
 * Walks a tree of nested Hashtables by a slash-separated key path and returns the value at the
 * end, or null, with an integer reading of that value built on top.
 */
package com.telvator.bfglib;

import java.util.Hashtable;

public class NSObjectPathWalker {
	
	private Hashtable<String, Object> root;

	public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> root){
		NSObjectPathWalker r = new NSObjectPathWalker();
		r.root = root;
		return r;
	}
		
	public Object objectFromPath(String path) {
		Object obj = root;
		String p = null, parsed = "";
		
		// Every segment must index a Hashtable: for "a/b" the root's "a" entry is fetched, then
		// its "b" entry, and a missing key or non-table midway gives null.
		for (String ref : path.split("[/]")){
			p = parsed + "/" + ref;
			if (obj instanceof Hashtable<?,?>){
				obj = ((Hashtable<?,?>)obj).get(ref);
				if (obj == null)
					return null;
			}else{
				return null;
			}
			parsed = p;
		}

		return obj;
	}
	
	public int objectFromPathAsInteger(String path){
		Object obj = objectFromPath(path);
		
		// Strings are parsed as doubles and truncated, so "3.7" gives 3; null or other types give
		// 0.
		if (obj instanceof String)
			return Double.valueOf(obj.toString()).intValue();
		else if (obj instanceof Number)
			return ((Number)obj).intValue();
		
		return 0;
	}	
}
