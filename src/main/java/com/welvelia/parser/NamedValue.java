package com.welvelia.parser;

/**
 * A key together with the value parsed for it.
 */
public class NamedValue {
	/**
	 * The key a column was parsed under.
	 */
	public String key;
	public Object value;
}
