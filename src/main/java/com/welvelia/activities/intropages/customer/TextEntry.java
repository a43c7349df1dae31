/*
 * Text input data: caption, four edge offsets starting at zero, text, hint and line count.
 */
package com.welvelia.activities.intropages.customer;

public class TextEntry {

	public String caption;
	public int left = 0, 
			   top  = 0, 
	           right = 0, 
	           bottom = 0;
	
	public String text;
	public String hint;
	public int lines;
	
}
