/*
 * Holds one form caption as public fields: text starts null, and position, size and font size
 * start at 0 until set.
 */
package com.welvelia.activities.intropages.customer;

/**
 * Caption of one registration form entry: its text, position, size and font size, as the form
 * configuration gives them.
 */
public class RegisterLabel {

	public String text;
	public int x = 0,
			   y = 0,
			   width = 0,
			   height = 0;
	public int fontSize;

}
