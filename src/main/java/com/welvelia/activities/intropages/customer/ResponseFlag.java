/*
 * Holds one mutable boolean value, which is false until set.
 */
package com.welvelia.activities.intropages.customer;

public class ResponseFlag {

	public boolean value;
	
}
