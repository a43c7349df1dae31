package com.welvelia.parser;

/**
 * Implement this to process errors, values and row ends reported while parsing records.
 */
public abstract class ParseListener {	
	
	/**
	* Called when an error occurs while parsing.
	* 
	* @param e Exception raised while parsing
	*/		
	public abstract void onError(Exception e);
	
	/**
	* Called for each parsed column that has a key.
	* 
	* @param key String variable key
	* @param value object which may need to be parsed into a new datatype
	*/		
	public abstract void onValue(String key, Object value);
	
	/**
	* Called after the last column of a row has been parsed.
	*/		
	public abstract void onRowEnd();

}
