/*
 * Converts between geographic and pixel positions on a map image with a linear model. Coefficient
 * pairs turn degree deltas into pixels and pixel deltas into degrees, anchored at topLeft or at
 * the nearest marker in gpsOrigins. It also holds the map's POIs, sections, section groups and
 * categories, supplied through setters, and searches or filters them by level, tour and name;
 * selectPoi's selected flag feeds getPoisFor. Hex colors are parsed at construction for the
 * drawable builders. Neither constructor sets the coefficients or lists, so callers assign them
 * before converting or searching.
 */
package com.welvelia.model;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.welvelia.content.db.LocationDao;
import com.welvelia.utilities.LocationTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class MapLayout {
	
	private static final String logTag = MapLayout.class.getSimpleName();
	
	/**
	 * Reference markers; each element is cast to MapMarker, whose position and pixel give one
	 * matched geographic and pixel point. Null or empty makes both conversions anchor at topLeft
	 * instead.
	 */
	public ArrayList gpsOrigins;
	public double tolerance = 0.1;
	public double maxZoom = 3;
	public LatLng topLeft; //lat long at top left origin
	public LatLng xAxisVector; //degrees per horizontal pixel
	public LatLng yAxisVector; // degrees per vertical pixel
	/**
	 * By use in the offset methods, xAxisPixels.x and yAxisPixels.x multiply the latitude and
	 * longitude deltas to give pixel x, and the .y members do the same for pixel y.
	 */
	public Point xAxisPixels; // pixels per degree of latitude
	public Point yAxisPixels;  // pixels per degree of longitude
	public boolean portraitOnly;
	public ArrayList extraOrigins;
	
	public int width;
	public int height;
    public double metersPerPixel;
    public double defaultZoom;
	public Point defaultOffset;
	public boolean enabled;
	public boolean searchEnabled;
	public boolean fuzzySearch;
	public boolean searchLevels;
	public boolean searchServices;
	public String searchHint;
	public String originCorner;
	/**
	 * Read only by the full constructor, which parses it into backgroundColor; the two segment hex
	 * fields below work the same way.
	 */
	private String backgroundColorHex;
	public int backgroundColor;
	private String segmentBackgroundHex;
	public int segmentBackground;
	private String segmentTextHex;
	public int segmentTextColor;
	
	/**
	 * Null until setPoisList. getIncludedPois, getPoisOnLevel, getPoisFor with -1 and
	 * buildLocationDistances require it set, while the other searches treat null as no POIs.
	 */
	private Vector<MapItem> pois;
	/**
	 * Null until setSections; buildLocationDistances requires it, while findLevelByName and
	 * markSectionsInTour treat null as empty.
	 */
	private Vector<LevelItem> sections;
	private Vector<PolygonFeature> sectionGroups;
	private Rect mapRect;
	private Vector <NamedCount> tourCategories;
	
	/**
	 * Leaves every coefficient field null, so the conversions fail until they are set, and leaves
	 * the int colors at 0 because no hex is parsed here.
	 */
	public MapLayout(){
		mapRect = null;
		topLeft = null;
		xAxisVector = null;
		yAxisVector = null;
		xAxisPixels = null;
		yAxisPixels = null;
		resetDefaults();
	}
	
	public MapLayout(String originPosition, int mapWidth, int mapHeight, double mapScaleX,
			boolean useGpsOrigins, double mapScaleY, Point centerPoint,
			double matchTolerance, double baseZoomFactor, boolean displayLabels, 
			String mapImage, boolean displayPois, boolean displaySections, boolean displayCategories,
			String backgroundColor, String segmentBackgroundColor, String segmentTextColor) {
		topLeft = null;
		mapRect = null;
		xAxisVector = null;
		yAxisVector = null;
		xAxisPixels = null;
		yAxisPixels = null;
		// Runs after the nulling above, so topLeft ends as (0,0) rather than null, and the default
		// hex strings are in place for the null-argument fallbacks below.
		resetDefaults();
		
		// Parameters fill fields by position, not by matching name. mapScaleX goes to
		// metersPerPixel, mapScaleY to defaultZoom and useGpsOrigins to portraitOnly.
		// displayLabels, mapImage, displayPois, displaySections and displayCategories go to
		// searchEnabled, searchHint, fuzzySearch, searchLevels and searchServices.
		originCorner = originPosition;
		width = mapWidth;
		height = mapHeight;
		metersPerPixel = mapScaleX;
		defaultZoom = mapScaleY;
		defaultOffset = centerPoint;
		portraitOnly = useGpsOrigins;
		// Zero or negative values keep the defaults of 0.1 and 10 from resetDefaults.
		if (matchTolerance > 0)
		   tolerance = matchTolerance;
		
		if (baseZoomFactor > 0)
			maxZoom = baseZoomFactor;
		
		searchEnabled = displayLabels;
		searchHint = mapImage;
		fuzzySearch = displayPois;
		searchLevels = displaySections;
		searchServices = displayCategories;
		// A null argument keeps the default hex, e.g. a null backgroundColor parses #000000 into
		// opaque black.
		if (backgroundColor != null)
			backgroundColorHex = backgroundColor;
		
		if (backgroundColorHex != null) {
			// Color.parseColor throws IllegalArgumentException for text it cannot read, such as
			// #12; the catch logs it and the int field keeps 0.
			try {
			  this.backgroundColor = Color.parseColor(backgroundColorHex);
			}
			catch (Exception ex) {
				Log.e(logTag, "Exception parsing background color:" + ex.getLocalizedMessage());
			}
		}
		if (segmentBackgroundColor != null)
			segmentBackgroundHex = segmentBackgroundColor;
		
		if (segmentBackgroundHex != null) {
			try {
			  this.segmentBackground= Color.parseColor(segmentBackgroundHex);
			}
			catch (Exception ex) {
				Log.e(logTag, "Exception parsing seg control background color:" + ex.getLocalizedMessage());
			}
		}
		
		if (segmentTextColor != null)
			segmentTextHex = segmentTextColor;
		
		if (segmentTextHex != null) {
			try {
			   this.segmentTextColor= Color.parseColor(segmentTextHex);
			}
			catch (Exception ex) {
				Log.e(logTag, "Exception parsing seg control text color:" + ex.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Linear scan that stops at the first match; an empty array returns false.
	 */
	private boolean containsId(long itemId, long [] idSet){
		boolean isIn = false;
		
		for (int i=0; i<idSet.length; i++) {
			long setItem = idSet[i];
			
			if (itemId == setItem) {
				isIn = true;
				break;
			}
		}
		
		return isIn;
	}
	
	/**
	 * Bounds are inclusive at both ends and come from the arguments, not the width and height
	 * fields. E.g. on a 100 by 50 map, (100,50) is inside and (-1,0) is outside. Every call logs
	 * at info level.
	 */
	public boolean isInMapArea(Point point, int width, int height) {
		boolean isValid = false;
		
		if (point.x >= 0 && point.y >= 0 
				&& point.x <= width && point.y <= height)
			  isValid = true;
		
		Log.i(logTag, "Is in map area:" + isValid + "   point:" + point.x +"," + point.y
				+ "    map:" + width +"," + height);
		return isValid;
	}
	
	public int pixelXOffsetFrom(LatLng target, LatLng source, Point xAxisPixels) {
		// The parameter xAxisPixels shadows the field: this.xAxisPixels and this.yAxisPixels
		// supply the coefficients, and the parameter is only the origin pixel added at the end.
		// E.g. a latitude delta of 0.5 at 40, a longitude delta of 0.25 at 8 and origin x 10 give
		// 20 + 2 + 10 = 32.
		double xOffset = (target.latitude - source.latitude) * this.xAxisPixels.x 
			+ (target.longitude - source.longitude) * this.yAxisPixels.x;
		// The int cast truncates toward zero before the origin is added, so 22.9 becomes 22 and
		// -22.9 becomes -22.
		return (int)xOffset + xAxisPixels.x;
	}
	
	private int pixelYOffsetFrom(LatLng target, LatLng source, Point xAxisPixels) {
		// Mirrors the x version using the .y members of both coefficient points, and adds the
		// origin's y.
		double yOffset = (target.latitude - source.latitude) * this.xAxisPixels.y 
			+ (target.longitude - source.longitude) * this.yAxisPixels.y;
		return (int)yOffset + xAxisPixels.y;
	}
	
	/*
	 * Default scaling looks at lat / lon of top left corner
	 */
	public int pixelToLatLngOffset(LatLng target) {
		// Returns the x pixel of target relative to topLeft with no origin shift; needs topLeft
		// and both coefficient points set.
		return pixelXOffsetFrom(target, topLeft, new Point(0,0));
	}
	
	public int pixelYOffset(LatLng target) {
		return pixelYOffsetFrom(target, topLeft, new Point(0,0));
	}
	
	public Point latLngToPoint(LatLng location) {
			   
		   Point point = null;

		   try{
			   Log.i(logTag, "Find point for geo location:" + location.latitude + "," + location.longitude);
			   
			   // With no reference markers the top-left anchor is used; otherwise the nearest
			   // marker anchors the offset.
			   if (this.gpsOrigins == null || this.gpsOrigins.size() == 0) {
				 point  = new Point(pixelToLatLngOffset(location),
					  pixelYOffset(location));
				 Log.i(logTag,  "Use Top Left, point is:" + point.x + "," + point.y );
			   }
			   else {                
				  Location targetLoc = new Location(""); 
				  Location originLoc = new Location("");
				  MapMarker nearestOrigin = null;
				  float distanceToTarget = 0;
				  
				  targetLoc.setLatitude(location.latitude);
				  targetLoc.setLongitude(location.longitude);
				  //find closest reference point
				  for (Iterator it = gpsOrigins.iterator(); it.hasNext();) {
					MapMarker aMarker = (MapMarker)it.next();
					originLoc.setLatitude(aMarker.position.latitude);
					originLoc.setLongitude(aMarker.position.longitude);
					// Location.distanceTo returns meters. The first marker is always taken and is
					// replaced only by one strictly closer, so equal non-zero distances keep the
					// earlier marker.
					float distance = targetLoc.distanceTo(originLoc);
					if(distanceToTarget == 0 
					  || distanceToTarget > distance) {
					 distanceToTarget = distance;
					 nearestOrigin = aMarker; 
					}
					}
				  if (nearestOrigin == null)
					 point  = new Point(0,0);
				  else{
				      point  = new Point(
					         pixelXOffsetFrom(location, nearestOrigin.position, nearestOrigin.pixel),
					         pixelYOffsetFrom(location, nearestOrigin.position, nearestOrigin.pixel));
					  Log.i(logTag, "Use GPS Origin:" + nearestOrigin.title + " at "
					   + nearestOrigin.position.latitude + "," + nearestOrigin.position.longitude +", point is:" + point.x + "," + point.y );
				  }
			  } //use gps origins instead of top left
			}
		  catch (Exception ex) {
		    Log.e(logTag, "Exception getPointForGeoPoint:" + ex.getLocalizedMessage());
		    point = null;
		  }
		  
		  return point;
	   } //latLngToPoint
	
	public LatLng pointToLatLng(Point location) {
		double latValue;
		double lngValue;
		LatLng latLng = null;
		
		// Unlike latLngToPoint this has no catch, so null vectors throw to the caller. E.g. point
		// (4,2), xAxisVector (0, 0.25), yAxisVector (-0.5, 0) and topLeft (10,20) give latitude 10
		// + 0 - 1 = 9 and longitude 20 + 1 + 0 = 21.
		if (gpsOrigins == null || gpsOrigins.size() == 0) {
			double latPixels = location.x * xAxisVector.latitude + location.y * yAxisVector.latitude;
			latValue = topLeft.latitude + latPixels;
			double lngPixels = location.x * xAxisVector.longitude + location.y * yAxisVector.longitude;
			lngValue = topLeft.longitude + lngPixels;
	        latLng = new LatLng(latValue,lngValue);
		}
		else { //use closest origin
			MapMarker nearestOrigin = null;
			int distanceToTarget = 0;
			//find closest reference point
			for (Iterator it = gpsOrigins.iterator(); it.hasNext();) {
				MapMarker aMarker = (MapMarker)it.next();
			   	// Pixel distance is truncated to an int, so 3.2 and 3.7 both become 3 and compare
			   	// equal, and the earlier marker stays.
			   	int distance = (int) Math.sqrt((aMarker.pixel.x - location.x)*(aMarker.pixel.x - location.x)
			   			+ (aMarker.pixel.y - location.y)*(aMarker.pixel.y - location.y));
			   	if(distanceToTarget == 0 
			   		|| distanceToTarget > distance) {
			   		distanceToTarget = distance;
			   		nearestOrigin = aMarker; 
			   	}
			}
			if (nearestOrigin == null)
				latLng = new LatLng(0,0);
			else{
				// Deltas are measured from the marker's pixel, and the marker's geographic
				// position replaces topLeft as the base.
				double xDelta = (location.x - nearestOrigin.pixel.x);
			    double yDelta = (location.y - nearestOrigin.pixel.y);
			   	double latPixels = xDelta * xAxisVector.latitude + yDelta * yAxisVector.latitude;
			   	latValue = nearestOrigin.position.latitude + latPixels;
	            double latElevPixels = xDelta * xAxisVector.longitude + yDelta * yAxisVector.longitude;
		        lngValue = nearestOrigin.position.longitude + latElevPixels;
				latLng = new LatLng(latValue,lngValue);
			}
		}//use closest origin
		
		return latLng;
	}
	
	/**
	 * maxZoom becomes 10 here, which overrides the field initializer of 3 in both constructors.
	 * The hex colors are only parsed by the full constructor.
	 */
	private void resetDefaults(){
		this.originCorner = "TOPLEFT";
		this.width = 0;
		this.height = 0;
	    this.metersPerPixel = 0;
	    this.defaultZoom = 0;
	    this.tolerance = 0.1;
	    this.maxZoom = 10;
	    this.searchEnabled = false;
	    this.searchHint = null;
	    this.fuzzySearch = false;
	    this.searchLevels = false;
	    this.searchServices = false;
	    this.backgroundColorHex = "#000000";
	    this.segmentBackgroundHex = "#000000";
		this.segmentTextHex = "#FFFFFF";
		this.topLeft = new LatLng(0,0);
	}
	
	public MapItem selectPoi(String poiName, int levelValue){
		MapItem itemFound = null;
		int 	itemCount = 0;
		
		itemCount = 0;
		// This first pass clears selected on every POI, so after the call at most one is selected,
		// and a failed search leaves none selected.
		while (pois != null && itemCount < pois.size()) {
			MapItem aItem = pois.elementAt(itemCount);
			aItem.selected = false;
			itemCount++;
		}
		
		itemCount = 0;
		while (pois != null && itemCount < pois.size()) {
			MapItem aItem = pois.elementAt(itemCount);
			// Only POIs on levelValue are compared, and the first whose name equals poiName
			// ignoring case wins. POI names must be non-null for this comparison.
			if (levelValue != aItem.level){
				itemCount++;
				continue; //does not match level
			}
			
			if (aItem.name.equalsIgnoreCase(poiName)) {
				itemFound = aItem;
				itemFound.selected = true;
				break;
			}
			
			itemCount++;
		}	
		
		return itemFound;
	}
	
	public Vector<MapItem> getIncludedPois(int levelNumber){
		
		// Keeps POIs on levelNumber whose included flag is set, in list order; returns null, not
		// an empty vector, when none match.
		Vector<MapItem>  includedPois = null;
		
		for (int i=0; i< pois.size(); i++) {
			MapItem aRoomItem = pois.elementAt(i);
			if (aRoomItem.level != levelNumber) 
				continue;
			
		    if (!aRoomItem.included)
			   continue;
		    
		   if (includedPois == null)
			   includedPois = new Vector<MapItem>(1,1);
		   
		   Log.i(logTag, "Include POI:" + aRoomItem.name);
		   includedPois.addElement(aRoomItem);   
	    } // loop through pois
		
	return includedPois;
   }
	
	public Vector<MapItem> getPoisOnLevel(int levelNumber){

		// Always returns a vector, which is empty when no POI is on the level.
		Vector<MapItem>  poisForLevel = new Vector<MapItem>(1,1);
		
		for (int i=0; i< pois.size(); i++) {
			MapItem aRoomItem = pois.elementAt(i);
			if (aRoomItem.level != levelNumber) 
				continue;
			
		   poisForLevel.addElement(aRoomItem);   
	    } // loop through pois
		
	return poisForLevel;
   }
	
	public Vector<MapItem> getPoisFor(int tourId, int levelNumber){

		Vector<MapItem>  poiDisplayList = null;
		
		// -1 means every POI on the level. For any other id, a POI passes when its tourId equals a
		// positive tourId or it is selected, and it must also be on the level. E.g. tourId 0 keeps
		// only selected POIs, and tourId 5 keeps tour 5 plus selected ones. Returns null when
		// nothing passes or pois is null.
		if (tourId == -1) //all pois
			poiDisplayList = getPoisOnLevel(levelNumber);
		else {
		if (pois != null)
		  for (int i=0; i<pois.size(); i++) {
			MapItem aRoomItem = pois.elementAt(i);
			if ((aRoomItem.tourId != tourId || tourId <=0) && !aRoomItem.selected)
				continue;
			
			if (aRoomItem.level != levelNumber)
				continue;
			
		    if (poiDisplayList == null)
			   poiDisplayList = new Vector<MapItem>(1,1);
		    
		   poiDisplayList.addElement(aRoomItem);   
	    } // loop through pois
		}
		return poiDisplayList;
   }
	
	public int findLevelByName(String levelName){
		
		// Searches section names, then POI names, ignoring case, and returns the matching level or
		// 0. A section match whose level is 0 or less does not end the search. E.g. section Ground
		// on level 0 falls through to the POIs and returns 0 unless a POI named Ground exists.
		int itemCount = 0;
		int levelFound = 0;
		
		while (sections != null && itemCount < sections.size()) {
			LevelItem aItem = sections.elementAt(itemCount);
			if (aItem.name.equalsIgnoreCase(levelName)) {
				levelFound = aItem.level;
				break;
			}
			
			itemCount++;
		}
		
		if (levelFound <=0) {
			itemCount = 0;
			while (pois != null && itemCount < pois.size()) {
				MapItem aItem = pois.elementAt(itemCount);
			
			if (aItem.name.equalsIgnoreCase(levelName)) {
				levelFound = aItem.level;
				 break;
			  }
			itemCount++;
			}
		}
		return levelFound;
	}
	
	public Vector<LocationTracker> buildLocationDistances(Location currentLocation) {
		Location poiLoc = null;
		LatLng latLon = null;
		Point poiLocation;
		// Holds one tracker per POI with a non-zero objectId, then one per section with a non-zero
		// icon, keyed by that id. Each carries the distance in meters from currentLocation to the
		// item's pixel as converted by pointToLatLng. A null currentLocation returns this vector
		// empty.
		Vector <LocationTracker> 	trackers = new Vector <LocationTracker>();
		
		if (currentLocation == null) {
			Log.e(logTag, "Get Location Distance, current location is null");
		}
		else {
			Log.i(logTag, "Build Location Distance, current loc:" + currentLocation.getLatitude() + "," +
				 currentLocation.getLongitude());
			
			// One Location object is reused for every item; each pass overwrites its latitude and
			// longitude before measuring.
			poiLoc = new Location("");
			LocationTracker tracker;

			//build trackers for all pois that have an id
			for( MapItem aPoi : pois){
				if (aPoi.objectId != 0) {
					poiLocation = new Point(aPoi.x,
							aPoi.y);
					latLon = pointToLatLng(poiLocation);
					double poiLatitude = latLon.latitude;
	                double poiLongitude = latLon.longitude;    
					poiLoc.setLatitude(poiLatitude);
					poiLoc.setLongitude(poiLongitude);
					float distance = poiLoc.distanceTo(currentLocation);
					tracker = new LocationTracker(aPoi.objectId,distance);
					trackers.add(tracker);
					Log.i(logTag, "POI:" + aPoi.name + " distance:" + 
						distance + " loc:" +  
						poiLatitude + "," + poiLongitude);
				}
			}
			for (LevelItem aLevel : sections) {
				if (aLevel.icon !=0) {
					poiLocation = new Point(aLevel.x,aLevel.y);
				    latLon = pointToLatLng(poiLocation);
					double poiLatitude = latLon.latitude;
	                double poiLongitude = latLon.longitude;  
					poiLoc.setLatitude(poiLatitude);
					poiLoc.setLongitude(poiLongitude);
					float distance = poiLoc.distanceTo(currentLocation);
					tracker = new LocationTracker(aLevel.icon,distance);
					trackers.add(tracker);
					Log.i(logTag, "Section:" + aLevel.name + " distance:" 
						+ distance 
						+ " loc:" + poiLatitude + "," + poiLongitude);
				}
			}
		}
		return trackers;
	}
	
    public void markSectionsInTour(long tourId) {
    	// Looks up the tour's location ids and copies them into a long array for containsId.
    	LocationDao locDao = new LocationDao();
	    Vector<Long>  locIds = 	locDao.listLocationIdsForTour(tourId);
	    long [] tourLocIds = new long [locIds.size()];
	    for (int j=0; j<tourLocIds.length; j++) {
	    	tourLocIds[j] = locIds.get(j);
	    }
	    
	    // Clearing inTour on every section first means sections marked for an earlier tour lose
	    // the mark.
	    for (int i=0; sections != null && i<sections.size(); i++) {
    	   LevelItem lItem = this.sections.elementAt(i);
    	   lItem.inTour = false;
        }
    	
	    for (int i=0; sections != null && i<sections.size(); i++) {
    	   LevelItem lItem = this.sections.elementAt(i);
    	   // A section with icon 0 is never marked; each check scans the whole id array, so the
    	   // cost grows as sections times tour ids.
    	   if (lItem.icon == 0)
    		   continue;
    	   if (containsId(lItem.icon, tourLocIds)) {
    		  Log.i(logTag, "Section:" + lItem.name + " is in tour");
    		  lItem.inTour = true;
    	   }
       }
    }
	
	public void setPoisList(Vector<MapItem> poisList){
		pois = poisList;
	}
	public Vector<MapItem> getPois(){
		return pois;
	}
	
	public void setSectionGroups(Vector<PolygonFeature> groups){
		this.sectionGroups = groups;
	}
	
	public Vector<PolygonFeature> getSectionGroups(){
		return sectionGroups;
	}
	
	public void setMapRect(Rect mapRectangle){
		mapRect = mapRectangle;
	}
	
	public void setSections(Vector<LevelItem> sectionItems){
		this.sections = sectionItems;
	}
	
	public Vector<LevelItem> getSections() {
		return sections;
	}
	
	public void setCategories(Vector<NamedCount> categoryList){
		this.tourCategories = categoryList;
	}
	
	public Vector<NamedCount> getCategories() {
		return tourCategories;
	}
	
	public GradientDrawable segmentTextDrawable() {
		// Fills with segmentTextColor and draws a 2 pixel stroke in segmentBackground with square
		// corners. The background variant below uses segmentBackground for both, so its stroke
		// blends into the fill.
		GradientDrawable shape =  new GradientDrawable();
        shape.setColor(this.segmentTextColor);
	    shape.setCornerRadius( 0 );
	    shape.setStroke(2,this.segmentBackground);
	  return shape;
    }
	
	public GradientDrawable segmentBackgroundDrawable() {
		GradientDrawable shape =  new GradientDrawable();
        shape.setColor(this.segmentBackground);
	    shape.setCornerRadius( 0 );
	    shape.setStroke(2,this.segmentBackground);
	  return shape;
    }
	
   public boolean hasGeoReference(){
	   
	  // True when topLeft is anything but (0,0), the resetDefaults value, or at least one
	  // reference marker exists; a map anchored at (0,0) with no markers reads as having no
	  // reference.
	  return ((topLeft != null && (topLeft.latitude != 0 || topLeft.longitude != 0)) 
	      || (gpsOrigins != null && gpsOrigins.size() > 0));
	    
   }
    public boolean hasLabels;
    public ArrayList<ScaleGrid> labels;
    public int selectedTextColor;
    public int textColor;
    public boolean transformActive;
    public ArrayList transformGrid;

    // The map screen (activities/intropages/map) and LocationTracker call the members below; each
    // is the method above under the name those callers use.
	public Vector<LocationTracker> trackersFor(Location currentLocation) {
		return buildLocationDistances(currentLocation);
	}
	public int getLevelIndex(String levelName) {
		return findLevelByName(levelName);
	}
	public Vector<LevelItem> getLevelItems() {
		return getSections();
	}
	public Vector<NamedCount> getLevels() {
		return getCategories();
	}
	public Vector<MapItem> getServices() {
		return getPois();
	}
	public Vector<PolygonFeature> getServiceFilters() {
		return getSectionGroups();
	}
	public Vector<MapItem> getServiceItems(int serviceId, int levelNumber) {
		return getPoisFor(serviceId, levelNumber);
	}
	public Vector<MapItem> getFilteredItems(int levelNumber) {
		return getIncludedPois(levelNumber);
	}
	public MapItem findItem(String name, int levelValue) {
		return selectPoi(name, levelValue);
	}
	public boolean isOnMap(Point point, int width, int height) {
		return isInMapArea(point, width, height);
	}
	public Point toMapPoint(LatLng location) {
		return latLngToPoint(location);
	}
	public void selectItem(long id) {
		// The id is passed on as the tour id for markSectionsInTour.
		markSectionsInTour(id);
	}
	public boolean isGpsEnabled() {
		// Reports whether the map has a geographic reference, not the state of device location
		// services.
		return hasGeoReference();
	}
	public GradientDrawable getButtonDrawable() {
		// The unselected button uses the background drawable, and the selected one uses the
		// text-colored drawable.
		return segmentBackgroundDrawable();
	}
	public GradientDrawable getSelectedButtonDrawable() {
		return segmentTextDrawable();
	}
}
