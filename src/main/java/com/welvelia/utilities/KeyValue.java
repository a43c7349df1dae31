package com.welvelia.utilities;

/*
 * a generic column and value pair, as returned in rows from queries.
 */
public class KeyValue {

	/**
	 * This holds the column name, and the value may be any type the query returns.
	 */
	public String key;		
	public Object value;
}
