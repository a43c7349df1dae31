/*
 * Gives touch handlers one type to call. obtain is the only public way to create one, and it
 * always returns MotionEventWrapper, whatever the pointer count.
 */
package com.welvelia.utilities;

import android.view.MotionEvent;

// wraps a motion event; the single-pointer base answers every pointer index with the first pointer
public class TouchEventBase {
	protected MotionEvent event;

	/**
	 * Protected, so only obtain and subclasses create instances.
	 */
	protected TouchEventBase(MotionEvent event) {
		this.event = event;
	}

	/**
	 * Multi-pointer events get the wrapper that reads each pointer by index.
	 */
	public static TouchEventBase obtain(MotionEvent event) {
		return new MotionEventWrapper(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	/**
	 * This class ignores the index and returns the first pointer's coordinate.
	 */
	public float getX(int index) {
		return getX();
	}

	public float getY(int index) {
		return getY();
	}
}
