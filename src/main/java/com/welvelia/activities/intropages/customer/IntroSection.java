/*
 * Mutable data for one intro section, with a default maxLength of 16 and an empty choice list.
 */
package com.welvelia.activities.intropages.customer;

import java.util.Vector;

public class IntroSection {

	public String title;
	public boolean enabled = false;
	public int maxLength = 16;
	public String label = null;
	public int position = 0;
	public Vector<ItemHolder> choices = new Vector<ItemHolder>();
	

}
