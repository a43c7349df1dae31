package com.welvelia.utilities;

import android.view.MotionEvent;

// reads pointer coordinates straight from the wrapped motion event
public class MotionEventWrapper extends TouchEventBase {
	/*
	 * Create a wrapper around any motion event object which is passed to us.
	 */
	protected MotionEventWrapper(MotionEvent obj_a) {	
		super(obj_a);		
	}

	/**
	 * Index selects the pointer, as in MotionEvent.getX(int).
	 */
	@Override
	public float getX(int index) {
		return event.getX(index);
	}

	@Override
	public float getY(int index) {
		return event.getY(index);
	}
}
