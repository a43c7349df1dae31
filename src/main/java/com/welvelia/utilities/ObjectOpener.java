package com.welvelia.utilities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.activities.gpmenuitems.WayfindByXCOMapMenuItem;
import com.welvelia.activities.mza.ObjectDetailView;
import com.welvelia.activities.mza.ObjectListByObjectIDArray;
import com.welvelia.model.RouteSettings;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.LocationDao;
import com.welvelia.content.db.ObjectDao;

import java.util.Vector;

public class ObjectOpener {

	public ObjectOpener(long objectId) {
		this.objectId = objectId;
	}

	private RouteSettings target;
	private Vector<Long> objectIds;
	private long objectId = 0;
	
	private static final String TAG = ObjectOpener.class.getSimpleName();

	// Get a list of ObjID's associate with this location.
	public void loadObjectIds() {
		
		if (objectId != 0) {
						
			target = new LocationDao(objectId);
			ObjectDao obj = new ObjectDao();
			// If the location shows only its own object or guide, the other objects are skipped.
			if (target.isOnlyShowLocObjOrGuide() && (target.objectId != 0 || target.guideId != 0))				
				objectIds = new Vector<Long>();
			else 
				objectIds = obj.listObjectIdsByLocation(this.objectId);
			
			// the location's own object always comes first
			if (target.objectId != 0) {				
				objectIds.iterator();
				// don't want target object duplicated... always comes first.
				for (int i = 0; i < objectIds.size(); i++) {
					long oid = objectIds.get(i);
					if (target.objectId == oid) {
						objectIds.remove(i);
						// Going back one step after a removal checks the shifted element, so every
						// duplicate is removed.
						i--; // clear position then reprocess for multi dups if they exist
					}
				}
				// The primary object goes at index 0, so position 0 is always the location's own
				// object.
				objectIds.insertElementAt(new Long(target.objectId), 0);	
			}			
		}
	}
	
	/*
	 * involkes activity for this objectId (assumes object id is a member of 
	 * object id's vector that is a member of object view controller
	 */	 
	public void openObjectView(
		Activity theActivity,
		String title,
		String bkgrnd,
		boolean isEmbedded) {

		// loadObjectIds must run first; otherwise objectIds is null and size() throws.
		if (objectId != 0) {							

			// a wayfinding menu item on the location opens the map instead
			if (target != null && target.gpMenuItemId != 0) {
				GpMenuItem item = new GpMenuItem(target.gpMenuItemId);					
				if (item != null && item.mapId != 0) {
					WayfindByXCOMapMenuItem.launch(theActivity, item, target.title);
					// found wayfinding item to open up map with so return in order to
					// not open children views.
					return;
				}					
			}

			// Is the location associated to one object only?
			ObjectDao loader = new ObjectDao();
			ObjectDao obj = null;
			if (objectIds.size() == 1) {
				loader.load(objectIds.elementAt(0));
				obj = loader;
			}

			// With no objects, or a single object that has no detail or content, the guide opens
			// if there is one.
			if ((objectIds.size() == 0 || obj != null && obj.detailId == 0 && obj.content == null) && target.guideId != 0) {
				Intent myIntent = new Intent(theActivity, ShowGuide.class);				
				myIntent.putExtra("GuideID", target.guideId);
				if (isEmbedded == true)
					myIntent.putExtra("NoExitTransition", true);				
				theActivity.startActivity(myIntent);
			} else if (objectIds.size() == 1 && obj != null) { // single object has configuration
				Log.i(TAG, "Show object:" + obj.targetTitle + " ID:" + obj.objectId);
				Intent myIntent = new Intent(theActivity, ObjectDetailView.class);				
				myIntent.putExtra("ObjectID", obj.objectId);
				if (isEmbedded) {
					myIntent.putExtra("DoNotShowMap", true);
					myIntent.putExtra("SuppressTabBar", true);
					myIntent.putExtra("NoExitTransition", true);
				}							
				theActivity.startActivity(myIntent);
			} else if (objectIds.size() > 1) {					

				// check for a custom style string and subtitle setting on the object list menu items
				Vector<Long> objectListTabMenuItem_ids = GpMenuItem.getMenuItemIdsByType(27);
				boolean useShortDescriptionOrCategory = true;
				boolean fromLocationObjectList = false;
				String customShortDescription = null;
				if (objectListTabMenuItem_ids.size() == 0) {
					fromLocationObjectList = true;
					objectListTabMenuItem_ids = GpMenuItem.getMenuItemIdsByType(44);
				}
				if (objectListTabMenuItem_ids.size() > 0) { // check settings of object tab item

					long object_list_menu_item_id = objectListTabMenuItem_ids.elementAt(0); 

					TransactionItem mi = new GpMenuItem(object_list_menu_item_id);
					if (fromLocationObjectList)
						customShortDescription = mi.menuItemStyle;
					else
						customShortDescription = mi.listItemStyle;
					useShortDescriptionOrCategory = mi.suppressSubtitleLine;
				}								

				long objectIdArray[] = new long[objectIds.size()];				
				for (int i = 0; i < objectIds.size(); i++)				
					objectIdArray[i] = (int) objectIds.elementAt(i).longValue();					

				Intent myIntent = new Intent(theActivity, ObjectListByObjectIDArray.class);

				myIntent.putExtra("ObjectIDArray", objectIdArray);
				myIntent.putExtra("Title", title);
				if (isEmbedded) {
					myIntent.putExtra("DoNotShowMap", true);
					myIntent.putExtra("NoExitTransition", true);
					myIntent.putExtra("SuppressTabBar", true);
				}													
				if (bkgrnd != null) 
					myIntent.putExtra("BackgroundImageFN", bkgrnd);
				if (target.guideId != 0) {
					myIntent.putExtra("GuideID", target.guideId);
				}
				if (customShortDescription != null) 
					myIntent.putExtra("MenuItemStyleString", customShortDescription);
				myIntent.putExtra("SuppressLocationSections", true); // suppress cat and distances
				myIntent.putExtra("SuppressSubtitleLine", useShortDescriptionOrCategory);
				// The tab bar is always suppressed for the list, embedded or not.
				myIntent.putExtra("SuppressTabBar", true);
				theActivity.startActivity(myIntent);
			}
			
		} // if objectId != 0
	}

	public boolean hasTarget() {
		// Either a guide or at least one object counts as a target.
		return objectId != 0 && 
		      (target != null && target.guideId != 0 ||
		       objectIds != null && objectIds.size() > 0);
	}
}
