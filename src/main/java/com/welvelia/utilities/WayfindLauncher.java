/*
 * Opens the screen that guides the user to a location, chosen by the type of the menu item linked
 * to that location. A tour ID replaces the location ID with the location of the tour's first
 * object. Linked locations can then swap in another location before the menu item is read. Type 22
 * opens a Google map wayfinding screen, type 14 opens a POI map, and every other type opens a
 * location map page. When no intro page can be found for that map, a short no-content toast is
 * shown instead.
 */
package com.welvelia.utilities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.welvelia.activities.gpmenuitems.LocationMap;
import com.welvelia.activities.gpmenuitems.POIMapMenuItem;
import com.welvelia.activities.gpmenuitems.WayfindByGoogleMapMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.IntroPage;
import com.welvelia.content.db.LocationDao;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.model.TransactionItem;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

/*****************************************************************************
 * 
 * DESCRIPTION: This class provides support methods for launching a Wayfind menu item.
 *****************************************************************************/
public class WayfindLauncher
{
    private static final String TAG = WayfindLauncher.class.getSimpleName();
    public static void launchWayfind(Activity activity, long locationID, long tourID, long objectID, String title, String objectDirections)
    {
        Session.getInstance(); // make sure the session has been created
        Log.i(TAG, "Wayfind TourID:"+tourID+" LocationID:"+locationID);
        // With a tour, the tour's first object decides the location, and the method returns with
        // no feedback if the tour has no objects or that object has no location.
        if (tourID != 0)
        {
            Vector<Long> tourObjectIDs = TourObjectQuery.getTourObjectIds(tourID);
            if (tourObjectIDs.size() == 0) return;
            long firstObjectIDInTour = tourObjectIDs.elementAt(0);
            locationID = new ObjectDao(firstObjectIDInTour).locationId;
            if (locationID == 0) return;
        }
        LocationDao location = new LocationDao(locationID);
        // updateDistances works on the linked location IDs; when it returns any, the first one is
        // loaded into this same LocationDao, replacing the location read above.
        if (location.linkedLocations != null)
        {
            Vector<Long> locationIDs = location.updateDistances(location.linkedLocations);
            if (locationIDs.size() > 0)
            {
                location.load(locationIDs.get(0));
            }
        }
        // A null title falls back to the title of the location that was finally loaded, including
        // a linked one.
        if (title == null) title = location.title;
        Log.i(TAG, "Location:" + location.title);
        long menuItemID = location.gpMenuItemId; // GpMenuItem menu item
        TransactionItem mi = new GpMenuItem(menuItemID);
        // Only types 22 and 14 are handled here; any other type continues to the location map code
        // after the switch.
        switch (mi != null ? mi.type : 0)
        {
        case 22: // wayfind by Google map
            Intent icDirections = new Intent(activity, WayfindByGoogleMapMenuItem.class);
            icDirections.putExtra("ObjectID", objectID);
            icDirections.putExtra("MenuItemID", mi.gpMenuItemId);
            icDirections.putExtra("Directions", objectDirections);
            activity.startActivity(icDirections);
            activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            return;
        // This case returns too, so the POI map is the only activity started.
        case 14: // POI map
            Intent poi = new Intent(activity, POIMapMenuItem.class);
            poi.putExtra("PreviousTitle", "Calendar");
            poi.putExtra("TargetTitle", location.title);
            poi.putExtra("TargetDescription", location.subtitle);
            poi.putExtra("CustomTitleBackgroundImageFN", mi.customTitleBackgroundImageFn);
            poi.putExtra("SuppressTitleSubtitleText", mi.suppressTitleSubtitleText);
            poi.putExtra("Latitude", location.latitude);
            poi.putExtra("Longitude", location.longitude);
            // Worked example: a mapSpan of 1111.2 is passed as 0.01.
            poi.putExtra("MapSpan", location.mapSpan/111120.0); // 0.0001 degree is about 11 meters
            poi.putExtra("HomePinImageFN", location.homePinImageFN);
            activity.startActivity(poi);
            activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            return;
        }
        // A value of 0 here and from the fallback lookup means there is no intro page, which leads
        // to the toast below.
        long locationMapIP = 0;
        if (mi != null) locationMapIP = mi.introPageId;
        // Fall back to the active intro page of type 6
        if (locationMapIP == 0) locationMapIP = IntroPage.findActiveIdByType(6);
        if (locationMapIP != 0)
        {
            Intent intent = new Intent(activity, LocationMap.class);
            intent.putExtra("IntroPageID", locationMapIP);
            intent.putExtra("ForceBackButtonToDisplay", true);
            if (title != null) intent.putExtra("PreviousTitle", title);
            // With a tour, the map is opened on the whole tour; without one, the map gets this
            // location's title under ShowOneLocation so it shows just that location.
            if (tourID != 0) {
                intent.putExtra("TourID", tourID);
            } else {
                intent.putExtra("LocationID", location.startTime);
                intent.putExtra("ShowOneLocation", location.title);
            }
            if (mi != null && mi.backgroundImageFn != null) intent.putExtra("BackgroundImageFN", mi.backgroundImageFn);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        }
        else
        {
            Toast toast = Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.strNoContent), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
