/*
 * Checked exception carrying an ErrorInfo whose message becomes the exception message. Every
 * constructor funnels into the ErrorInfo-plus-cause one, with a null cause when none is given.
 */
package com.welvelia.errors.common;

public class CodedException extends Exception {
	
	ErrorInfo error;
	
	public CodedException(int code, String message){
		this(new ErrorInfo(code, message));
	}
	
	public CodedException(int code, String message, Exception e) {
		this(new ErrorInfo(code, message), e);
	}
	
	public CodedException(ErrorInfo err) {
		this(err, null);
	}
	
	public CodedException(ErrorInfo err, Exception e) {
		super(err.getMessage(), e);
		error = err;
	}
	
	public ErrorInfo getError(){
		return error;
	}
	
}
