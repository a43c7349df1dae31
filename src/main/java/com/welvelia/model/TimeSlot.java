/*
 * Holds a start id, end id and slot number, all defaulting to 0.
 */
package com.welvelia.model;

public class TimeSlot {
	public long startId = 0;
	public long endId = 0;
	public int slot = 0;
}
