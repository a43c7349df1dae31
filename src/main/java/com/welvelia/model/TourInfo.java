/*
 * Public-field record of a tour entry's ids, timing, text and image references. tourId and id are
 * separate fields, as are imageUrl and imageFileName, and nothing keeps them in step.
 */
package com.welvelia.model;

public class TourInfo {
	
	public long tourId = 0;
	public long sectionId = 0;
	public long start = 0;
	public long end = 0;
	public long duration = 0;
	public String name = null;
	public String description = null;
	public String imageUrl = null;
	public int order = 0;
	public long updatedAt = 0;
	
    public String caption;
    public String datePosted;
    public long guideId;
    public long id;
    public String imageFileName;
    public long menuItemId;
    public long objectId;
    public long organizationId;
    public long ownerId;
    public long programId;
    public int targetSequence;
}
