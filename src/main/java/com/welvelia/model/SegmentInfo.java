package com.welvelia.model;

/**
 * Plain time-range record with a label and an index.
 */
public class SegmentInfo {

	public long startTime = 0;
	public long endTime = 0;
	public String label = null;
	public String description = null;
	public int index = 0;
	
}
