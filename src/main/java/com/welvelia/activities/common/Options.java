/*
 * Parses a delimited string of name=value entries and returns values by name as strings, booleans,
 * ints or longs. Each constructor splits the raw string once into the options array. Every getter
 * goes through getStringValue, which scans that array on each call. When the name is absent or its
 * value does not convert, the getters fall back to null, false or 0.
 */
package com.welvelia.activities.common;

import android.util.Log;

public class Options {
	private String[] options;
	private String rawOptionString;
	private static final String TAG = Options.class.getSimpleName();
	
	/*
	 * Options defaults to delimiter ':' unless overriden by the next contructor.
	 */
	public Options(String rawOptionString){
		Log.i(TAG,"Raw:"+rawOptionString);
		this.rawOptionString = rawOptionString;
		if(this.rawOptionString!=null){
			// split takes a regular expression, and the class [:] matches a literal colon. A null
			// raw string leaves options null, so every lookup misses.
			options = this.rawOptionString.split("[:]");
		}
	}
	
	/*
	 * Allows caller to override split delimiter
	 */
	public Options(String rawOptionString , String optionSeperator){
		Log.i(TAG,"Raw:"+rawOptionString);
		this.rawOptionString = rawOptionString;
		if(this.rawOptionString!=null){
			// The separator is a regular expression too, so a character such as '|' must be
			// escaped or bracketed.
			options = this.rawOptionString.split(optionSeperator);
		}
	}
	
	
	public boolean getBooleanValue(String name){
		boolean b = false;
		String m = getStringValue( name);
		if(m!=null){
			// Only YES or 1, in any case, give true; "true" gives false.
			if((m.equalsIgnoreCase("YES")||(m.equalsIgnoreCase("1")))){
					b = true;
			}
		}
		return b;
	}
	
	public int getIntValue(String name){
		int x = 0;
		String m = getStringValue( name);
		if(m!=null){
			try{
				x = Integer.parseInt(m);
			}
			catch(Exception e){
				
			}
		}
		return x;
	}
	
	public long getLongValue(String name){
		long x = 0;
		String m = getStringValue( name);
		if(m!=null){
			try{
				x = Long.parseLong(m);
			}
			catch(Exception e){
				
			}
		}
		return x;
	}
	
	public String getStringValue(String name){
		String m = null;
		try{
			if(options != null){
				for(int i=0; i<options.length; i++){
					// The key is everything before the last '=', so "a=b=c" has key "a=b" and
					// value "c"; keys are not trimmed. An entry with no '=' makes substring throw,
					// and the catch then ends the search and returns null. A null name also ends
					// it with null.
					String n = options[i].substring(0,options[i].lastIndexOf("="));
					if(name.equals(n)){
						m = options[i].substring(options[i].lastIndexOf("=")+1, options[i].length());
						m=m.trim();
						break;
					}
				}
			}
		}
		catch(Exception e){
		
		}
		return m;
	}
}
