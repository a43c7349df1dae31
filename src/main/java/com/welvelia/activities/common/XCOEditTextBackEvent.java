/*
 * EditText that tells a listener, with its current text, when Back is released, before the input
 * method handles the key.
 */
package com.welvelia.activities.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class XCOEditTextBackEvent extends EditText {

	public XCOEditTextBackEvent(Context context) {
		super(context);
	}

	public XCOEditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XCOEditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP notifies, so one press calls the listener once; with no listener set,
		// nothing is reported.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if (event.getAction() == KeyEvent.ACTION_UP){
				if (mOnImeBack != null){
					mOnImeBack.onImeBack(this,  this.getText().toString());
				}
			}
		}
		// The event is passed on through dispatchKeyEvent in every case, and its result is
		// returned.
		return super.dispatchKeyEvent(event);
	}



	private XCOEditTextImeBackListener mOnImeBack;

	public void setOnEditTextImeBackListener(XCOEditTextImeBackListener listener){
		mOnImeBack = listener;
	}
}
