/*
 * Plain data holder for one upload entry: file and thumbnail paths, descriptive text, start and
 * end times, and uploaded and favorite flags. The constructor sets every field to zero, null or
 * false.
 */
package com.welvelia.activities.gpmenuitems;

public class UploadRecord {
	private static final String TAG = UploadRecord.class.getSimpleName();
	public long id;
	public String title;
	public String subtitle;
	public String filePath;
	public String thumbnailPath;
	public String location;
	public String tag;
	public String category;
	public long startTime;
	public long endTime;
	public boolean uploaded;
	public boolean favorite;
	
	public UploadRecord()
	{
		id=0;
		title=null;
		subtitle=null;
		filePath=null;
		thumbnailPath=null;
		location=null;
		tag=null;
		category=null;
		startTime=0;
		endTime=0;
		uploaded=false;
		favorite=false;
	}

}
