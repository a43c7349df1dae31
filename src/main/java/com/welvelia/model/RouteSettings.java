/*
 * Mutable record of a route or location entry whose optionsText is parsed into an Options object
 * by initOptions. options stays null until that call, so initOptions must run after optionsText is
 * set and before isOnlyShowLocObjOrGuide.
 */
package com.welvelia.model;

import com.welvelia.activities.common.Options;

public class RouteSettings {
	
	public long startTime = 0;
	public long endTime = 0;
	public String title = null;
	public String subtitle = null;
	public String note = null;
	public String imageUrl = null;
	public String iconName = null;
	public String category = null;
	public String type = null;
	public double latitude = 0;
	public double longitude = 0;
	public int zoomLevel = 0;
	public long createdAt = 0;
	public long updatedAt = 0;
	public String ownerName = null;
	public double scale = 0;
	public long sortOrder = 0;
	public String colorHex = null;
	public long lastSeen = 0;
	public int rank = 0;
	public long expiresAt = 0;
	public String optionsText = null;
	public Options options = null;
	
	public void initOptions(){
		// Parses the current text once; a later change to optionsText is not seen until this runs
		// again.
		options = new Options(optionsText);
	}
	
	public boolean isOnlyShowLocObjOrGuide(){
		 return options.getBooleanValue("OnlyShowLocObjOrGuide");
	 }
	
	

    /**
     * Fields from here take Java defaults; id is an int, while entityId and objectId are longs.
     */
    public int activeZoneRadius;
    public String buildingName;
    public double distanceFromLocation;
    public long entityId;
    public String floorName;
    public long gpMenuItemId;
    public long guideId;
    public int id;
    public int linkToMapLevel;
    public long linkToMapMenuItemId;
    public int menuItemId;
    public long objectId;
    public String otherName;
    public String pinImageFn;
    public int primaryObjectId;
    public String publicReference;
    public String roomName;
    public String tags;
    public String summary;
}
