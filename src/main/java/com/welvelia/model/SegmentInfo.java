/*
 * Plain public-field record of a timed segment: start and end times, label, index, and media and
 * target references, all at default values until assigned.
 */
package com.welvelia.model;

public class SegmentInfo {

	public long startTime = 0;
	public long endTime = 0;
	public String label = null;
	public String description = null;
	public int index = 0;
	
    public long audioId;
    public String fileName;
    public long gpMenuItemId;
    public long id;
    public String imageFileName;
    public String imageFn;
    public String name;
    public long objectId;
    public int targetSequence;
    public int timestamp;
}
