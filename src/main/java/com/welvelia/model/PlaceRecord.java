/*
 * Plain record of an id, name and address, defaulting to 0 and null.
 */
package com.welvelia.model;

public class PlaceRecord {
	
	public long    	id =0;
	public String   name = null;
	public String   address=null;

	public PlaceRecord(){    
	    
	 }
}
