/*
 * Tracks which intro map view to show, as an integer mode, and answers the map's questions about
 * that view. In team tour mode the constructor reads a pipe-separated seat configuration and picks
 * seat, all or list mode; any other tour mode starts in default mode. Later calls to showItem or
 * showLocation switch the mode and load the matching record. The is…Mode and matches… methods then
 * test the mode together with the stored codes, location name or seat index.
 */
package com.welvelia.activities.intropages.map;

import android.util.Log;

import com.welvelia.activities.intropages.GetSeatIntroPage;
import com.welvelia.content.db.LocationDao;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.model.RouteSettings;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.utilities.GeneralUtils;

import java.util.Vector;

public class MapIntroState
{
    private static final String TAG = MapIntroState.class.getSimpleName();

    // 1 = seat, 2 = all, 3 = individual list, 4 = default, 5 = single location, 6 = single item
    private int mode = 4;
    private String[] codes = null;
    private long locationId = 0l;
    private String locationName = null;
    private int seatIndex = 0;
    private long itemId = 0l;
    /**
     * Set only by showItem; stays null in every other path.
     */
    private TourSettings info = null;
    private RouteSettings location;
    public Vector<Long> pageIds = null;
    private String cachedKey = null;

    public MapIntroState()
    {
        if (Session.getInstance().tourMode.get().equalsIgnoreCase("TEAM"))
        {
            mode = 1;
            // Mode stays 1 (seat) when loadSeatConfig returns null.
            parseMode();
        }
        else
        {
            mode = 4;
        }
    }

    private void parseMode()
    {
        String response = loadSeatConfig();
        if (response != null)
        {
            // If the first or second code is 9999 or ALL (case-insensitive), all mode is chosen;
            // otherwise list mode. For example, "A|ALL" gives all mode, but "A|B|ALL" gives list
            // mode because only the first two codes are checked.
            codes = GeneralUtils.split(response, "|");

            int len = codes.length;
            mode = 3;
            if (len > 0)
            {
                if (codes[0].equalsIgnoreCase("9999") || codes[0].equalsIgnoreCase("ALL"))
                {
                    mode = 2;
                }
                else if (len > 1 && (codes[1].equalsIgnoreCase("9999") || codes[1].equalsIgnoreCase("ALL")))
                {
                    mode = 2;
                }
            }

        }
    }

    public void setSeatIndex(int seatIndex)
    {
        this.seatIndex = seatIndex;
    }

    public void showItem(long itemId)
    {
        this.mode = 6;
        this.itemId = itemId;
        // Earlier codes and location name are kept, so later matching still sees them.
        info = new TourObjectQuery(itemId);
    }

    public void showLocation(long locationId, String locationName)
    {
        this.mode = 5;
        this.locationId = locationId;
        this.locationName = locationName;
        Log.i(TAG, "Show one location:" + this.locationName);
        this.location = new LocationDao(this.locationId);
    }

    public boolean isGroupMode()
    {
        return mode == 1 || mode == 2 || mode == 3;
    }

    /**
     * Returns false for a null name, absent codes, or an index past the end. In all mode any name
     * matches. In other non-seat modes, including location or item mode after a switch, the code
     * at index is compared ignoring case.
     */
    public boolean matchesAt(int index, String locationName)
    {
        boolean ret = false;
        if (locationName != null)
        {
            if (codes != null)
            {
                if (mode == 1)
                {
                    // Seat mode never matches by code.
                }
                else if (mode == 2)
                {
                    ret = true;
                }
                else if (codes.length > index)
                {
                    ret = codes[index].equalsIgnoreCase(locationName);
                }
            }
        }
        return ret;
    }

    public boolean matchesLocation(String location)
    {
        boolean ret = false;
        if (location != null && locationName != null)
        {
            if (mode == 5)
            {
                ret = locationName.equalsIgnoreCase(location);
            }
        }
        return ret;
    }

    public boolean isAllOrList()
    {
        return mode == 2 || mode == 3;
    }

    public boolean matchesSeatIndex(int index)
    {
        // A seat index of 0 never matches, and only location mode can match.
        return mode == 5 && seatIndex != 0 && seatIndex == index;
    }

    public boolean isAllMode()
    {
        return mode == 2;
    }

    public boolean isListMode()
    {
        return mode == 3;
    }

    /**
     * The constructor calls this overridable method through parseMode, so an override runs before
     * the subclass's fields are initialised.
     */
    protected String loadSeatConfig()
    {
        return GetSeatIntroPage.loadCustomerResponse();
    }

    public boolean isLocationMode()
    {
        return mode == 5;
    }

    public boolean isDefaultMode()
    {
        return mode == 4;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public boolean isItemMode()
    {
        return mode == 6;
    }

    public long getItemId()
    {
        return itemId;
    }

    public String getInfoTitle()
    {
        // Throws NullPointerException unless showItem was called first.
        return info.title;
    }

    public String getInfoDetail()
    {
        return info.tag;
    }
}
