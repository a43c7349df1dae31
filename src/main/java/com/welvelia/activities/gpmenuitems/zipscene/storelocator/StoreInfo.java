/*
 * Holds one store's address and coordinates plus two distances in meters. distance is measured
 * from the device location, and searchDistance from a chosen search point. loadNearbyStores builds
 * the list from the local store table, skipping stores without coordinates, and orders it by
 * distance. updateSearchDistances later fills searchDistance from a new point and reorders by it.
 * The copyLimited methods take the first stores of such a sorted list, rank them and return a map
 * radius. addMarkers then draws one marker per store.
 */
package com.welvelia.activities.gpmenuitems.zipscene.storelocator;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.database.tables.StoreTable;
import com.welvelia.model.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreInfo {

    private static final String TAG = StoreInfo.class.getSimpleName();
    public long id;
    public String name;
    public LatLng location;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String phone;
    public String storeNumber;
    public boolean externalIdEnabled;
    public float distance;
    public int rank;
    public float searchDistance;

    /**
     * Computes distance from the device in meters with Location.distanceTo; with no current
     * location it stays 0. searchDistance is left at 0 until updateSearchDistances runs.
     */
    public StoreInfo(long id,
                     String name,
                     LatLng location,
                     String street,
                     String city,
                     String state,
                     String zip,
                     String country,
                     String phone,
                     String storeNumber,
                     boolean externalIdEnabled,
                     Location currentLocation) {
        super();
        this.id = id;
        this.name = name;
        this.location = location;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.phone = phone;
        this.storeNumber = storeNumber;
        this.externalIdEnabled = externalIdEnabled;
        distance = 0;
        if (currentLocation != null) {
            // The provider string is only a label; distanceTo uses just latitude and longitude.
            Location storeLocation = new Location("");
            storeLocation.setLatitude(location.latitude);
            storeLocation.setLongitude(location.longitude);
            distance = currentLocation.distanceTo(storeLocation);
        }
    }

    /**
     * Takes both distances already computed, so copies keep their values without recalculating.
     */
    public StoreInfo(long id,
                     String name,
                     LatLng location,
                     String street,
                     String city,
                     String state,
                     String zip,
                     String country,
                     String phone,
                     String storeNumber,
                     boolean externalIdEnabled,
                     float distance,
                     float searchDistance) {
        super();
        this.id = id;
        this.name = name;
        this.location = location;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.phone = phone;
        this.storeNumber = storeNumber;
        this.externalIdEnabled = externalIdEnabled;
        this.distance = distance;
        this.searchDistance = searchDistance;
    }

    public String getFullAddress() {
        String fullAddress = getShortAddress();
        // The zip is appended only when present, e.g. "Austin, TX" becomes "Austin, TX 78701".
        fullAddress += zip != null ? " " + zip : "";
        return fullAddress;
    }

    public String getShortAddress() {
        String shortAddress = "";
        // A non-US country is shown after the state, e.g. city "Toronto", state "ON", country "CA"
        // gives "Toronto, ON CA". A missing or "US" country shows only city and state.
        if (country != null && !country.equalsIgnoreCase("US")) {
            shortAddress += city + ", " + (state == null ? "" : state + " ") + country;
        } else {
            shortAddress += city + ", " + state;
        }
        return shortAddress;
    }

    /**
     * Copies stores from src into dest in order, with rank set to 0, 1, 2 and so on, stopping
     * after maxNumber stores. The returned radius is 1.25 times the distance of the last of the
     * first three copies. For distances 800, 1200 and 2000 this gives 2500. Copies get a null
     * storeNumber.
     */
    public static double copyLimitedByDistance(
            ArrayList<StoreInfo> dest, ArrayList<StoreInfo> src, int maxNumber) {
        int storeLimit = 0;
        double distance = 0.0d;
        for (StoreInfo srcStore : src) {
            //Make a copy of each store
            StoreInfo destStore = new StoreInfo(
                    srcStore.id, srcStore.name, srcStore.location, srcStore.street, srcStore.city, srcStore.state,
                    srcStore.zip, srcStore.country, srcStore.phone, null, srcStore.externalIdEnabled, srcStore.distance,
                    srcStore.searchDistance);
            destStore.rank = storeLimit;

            //Search radius follows the first 3 stores
            if (++storeLimit <= 3) {
                // Only the first three stores update the radius, so later stores in the list do
                // not widen it.
                distance = srcStore.distance * 1.25d;
            }
            dest.add(destStore);
            //Stop at the limit (maxNumber = 0 means don't limit)
            if (storeLimit >= maxNumber && maxNumber != 0) {
                break;
            }
        }
        // 5000 is the fallback when nothing was copied or the counted stores all have distance 0.
        if (distance == 0.0d) {
            distance = 5000.0d;
        }
        return distance;
    }

    /**
     * Same copy and ranking as copyLimitedByDistance, but the radius comes from searchDistance
     * times 2.25. If the third store's searchDistance is 1000, the method returns 2250.
     */
    public static double copyLimitedBySearchDistance(
            ArrayList<StoreInfo> dest, ArrayList<StoreInfo> src, int maxNumber) {
        int storeLimit = 0;
        double distance = 0.0d;
        for (StoreInfo srcStore : src) {
            //Make a copy of each store
            StoreInfo destStore = new StoreInfo(
                    srcStore.id, srcStore.name, srcStore.location, srcStore.street, srcStore.city, srcStore.state,
                    srcStore.zip, srcStore.country, srcStore.phone, null, srcStore.externalIdEnabled, srcStore.distance,
                    srcStore.searchDistance);
            destStore.rank = storeLimit;

            //Search radius follows the first 3 stores
            if (++storeLimit <= 3) {
                distance = srcStore.searchDistance * 2.25d;
            }
            dest.add(destStore);
            //Stop at the limit (maxNumber = 0 means don't limit)
            if (storeLimit >= maxNumber && maxNumber != 0) {
                break;
            }
        }
        if (distance == 0.0d) {
            distance = 5000.0d;
        }
        return distance;
    }

    /**
     * Search for StoreInfo by its location
     */
    public static StoreInfo findByLocation(LatLng location, ArrayList<StoreInfo> searchList) {
        StoreInfo searchResult = null;
        for (StoreInfo store : searchList) {
            // Coordinates are compared with exact double equality, so a match needs the very
            // values stored on the store, such as a marker position. The first match is returned,
            // or null when none matches.
            if (location.longitude == store.location.longitude &&
                    location.latitude == store.location.latitude) {
                searchResult = store;
                break;
            }
        }
        return searchResult;
    }

    public static void addMarkers(GoogleMap map, ArrayList<StoreInfo> stores) {
        for (StoreInfo store : stores) {
            MarkerOptions markerOptions = new MarkerOptions();
            // Marker titles use the street line and the snippet the full address. Existing markers
            // on the map are left in place.
            markerOptions.position(store.location)
                    .title(store.street)
                    .snippet(store.getFullAddress());
            map.addMarker(markerOptions);
        }
    }

    private static void sortByDistance(ArrayList list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                // The comparator returns the sign of the float difference rather than casting it
                // to int. A 0.4 m gap therefore still orders the two stores instead of counting as
                // equal. The sort is ascending, nearest first.
                float distance = ((StoreInfo) object1).distance - ((StoreInfo) object2).distance;
                return distance == 0 ? 0 : (distance < 0 ? -1 : 1);
            }
        });
    }

    /**
     * Load all stores with coordinates, sorted by distance to the current location
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void loadNearbyStores(ArrayList<StoreInfo> stores, Location currentLocation) {

        StoreTable table = new StoreTable();
        // Store ids come from StoreQuery, and each is looked up in StoreTable to get the full
        // record.
        Vector<Long> storeIds = StoreQuery.getDistinctStoreIds();
        stores.clear();

        // The API store key decides which entry in a store's externalIds array sets the
        // externalIdEnabled flag.
        String requestKey = ApiConfig.getInstance().getStoreKey();
        for (long storeId : storeIds) {
            Store store = table.findById(storeId).getStore();
            // A store with latitude or longitude exactly 0 is treated as having no coordinates and
            // is skipped.
            if (store.latitude != 0.0d && store.longitude != 0.0d) {
                boolean externalIdEnabled = false;
                // Without a key or a JSON source the flag stays false.
                if (requestKey != null && store.jsonOrXmlSource != null) {
                    externalIdEnabled = hasExternalId(requestKey, store.jsonOrXmlSource);
                }

                // zsId becomes the store name, and storeNumber is left null.
                StoreInfo storeInfo = new StoreInfo(storeId,
                        store.zsId,
                        new LatLng(store.latitude, store.longitude),
                        store.addressLine1,
                        store.city,
                        store.state,
                        store.postalCode,
                        store.country,
                        store.phoneNumber,
                        null,
                        externalIdEnabled,
                        currentLocation);

                stores.add(storeInfo);
            }
        }
        // Orders by distance from currentLocation; when that was null all distances are 0.
        sortByDistance(stores);
        Log.e(TAG, "Number stores:" + stores.size());
    }

    public static void updateSearchDistances(ArrayList<StoreInfo> stores, LatLng searchLocation) {
        // Each store's searchDistance becomes its distance in meters from searchLocation, and the
        // list is then reordered by it. The distance field is left unchanged.
        Location currentLocation = new Location("");
        currentLocation.setLatitude(searchLocation.latitude);
        currentLocation.setLongitude(searchLocation.longitude);
        Log.e(TAG, "search " + searchLocation.latitude + "," + searchLocation.longitude);
        Log.e(TAG, "search " + currentLocation.getLatitude() + "," + currentLocation.getLongitude());
        for (StoreInfo store : stores) {
            Location storeLocation = new Location("");
            storeLocation.setLatitude(store.location.latitude);
            storeLocation.setLongitude(store.location.longitude);
            store.searchDistance = (float) currentLocation.distanceTo(storeLocation);
        }
        sortBySearchDistance(stores);
    }

    private static boolean hasExternalId(String requestKey, JSONObject jsonStore) {
        boolean isEnabled = false;
        // Looks for the first externalIds entry whose type equals requestKey. That entry enables
        // the store unless its "disabled" flag is true. A missing array, or no matching entry,
        // gives false.
        JSONArray externalIds = jsonStore.optJSONArray("externalIds");
        if (externalIds != null) {
            for (int i = 0; i < externalIds.length(); i++) {
                JSONObject externalId = externalIds.optJSONObject(i);
                if (externalId != null) {
                    String type = externalId.optString("type");
                    if (type != null && type.equals(requestKey)) {
                        isEnabled = !externalId.optBoolean("disabled");
                        break;
                    }
                }
            }
        }
        return isEnabled;
    }

    private static void sortBySearchDistance(ArrayList list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                // Same sign-based ascending comparison as sortByDistance, applied to
                // searchDistance.
                float distance = ((StoreInfo) object1).searchDistance - ((StoreInfo) object2).searchDistance;
                return distance == 0 ? 0 : (distance < 0 ? -1 : 1);
            }
        });
    }
}
