/*
 * Callback for XCOEditTextBackEvent, receiving the field and its text on Back.
 */
package com.welvelia.activities.common;

public interface XCOEditTextImeBackListener{
	public abstract void onImeBack(XCOEditTextBackEvent ctrl , String text);
}
