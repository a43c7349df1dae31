/*
 * Checked exception holding only an optional message, with no cause or code.
 */
package com.welvelia.errors.common;

public class MessageException extends Exception {
	
	public MessageException(){
		super();
	}
	
	public MessageException(String msg) {
		super(msg);
	}

}
