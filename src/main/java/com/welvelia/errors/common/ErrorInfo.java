/*
 * Immutable code/message pair: both values are set only in the constructor and exposed through
 * getters.
 */
package com.welvelia.errors.common;

/**
 * A numeric error code with its message, carried by CodedException.
 */
public class ErrorInfo {

	private int code;
	private String message;

	public ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
