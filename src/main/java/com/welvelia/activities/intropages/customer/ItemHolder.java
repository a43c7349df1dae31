/*
 * Bundles one choice's flag, label and text entry; each starts null.
 */
package com.welvelia.activities.intropages.customer;

public class ItemHolder {

	public ResponseFlag   flag = null;
	public RegisterLabel entry = null;
	public TextEntry    detail = null;
	
}
