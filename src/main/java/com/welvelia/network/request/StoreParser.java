/*
 * Turns a JSON array of locations into Store rows. saveStores numbers each object element from 1,
 * maps it through buildStore, and inserts it inside one batch between prepareInsertStatement and
 * finishBatch.
 */
package com.welvelia.network.request;

import android.util.Log;

import com.welvelia.database.tables.StoreTable;
import com.welvelia.model.Store;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreParser
{
	private static final String TAG = StoreParser.class.getSimpleName();
	
	long chainId;
	StoreTable storeTable;
	
	public StoreParser(long chainId)
	{
		this.chainId = chainId;
		storeTable = new StoreTable();
		// deleteRow(0) clears the whole table before inserting; stores are written with ids from 1.
		storeTable.deleteRow(0);
	}
	
	private void saveStore(long timestamp, JSONObject locationJson)
	{
		Store store = buildStore(timestamp, locationJson);
		storeTable.updateStore(store);
	}
	
	private Store buildStore(long timestamp, JSONObject locationJson)
	{
		Store store = new Store();
        
		// The running number is the row key (StoreID); the location's own id is its ZS id.
		store.id = timestamp;
		store.storeId = (int) timestamp;
		// chainId is stored on the Store as text, although it is passed in as a number.
		store.chainId = String.valueOf(chainId);
		// optString returns "" for a missing key, so absent text fields become empty strings, not
		// null.
		store.zsId = locationJson.optString("id");
		Log.i(TAG, "Update ZSstoreID:" + store.zsId);
		store.storeIdentifier = locationJson.optString("brandChainId");
		Log.i(TAG, "Update storeIdentifier:" + store.storeIdentifier);
		store.storeName = locationJson.optString("name");
		
		JSONObject address = locationJson.optJSONObject("address");
		if (address != null)
		{
			store.addressLine1 = address.optString("address1");
			store.addressLine2 = address.optString("address2");
			store.addressLine3 = null;
			store.city = address.optString("city");
			store.state = address.optString("region");
			store.postalCode = address.optString("zip");
			store.country = address.optString("country");
			
			//loc is [longitude, latitude]
			JSONArray loc = address.optJSONArray("loc");
			// Coordinates are set only when there are exactly two entries. For [-73.9, 40.7],
			// latitude becomes 40.7 and longitude -73.9; otherwise neither is set here.
			if (loc != null && loc.length() == 2)
			{
				store.latitude = loc.optDouble(1);
				store.longitude = loc.optDouble(0);
			}
		}
		
		store.phoneNumber = locationJson.optString("phone1");
		store.emailAddress = locationJson.optString("email");
		
		// Fields the location JSON does not supply are cleared here; the raw JSON kept below still
		// holds everything the server sent.
		store.closed = false;
		store.hours = null;
		store.fax = null;
		store.website = null;
		store.timezone  = null;
		store.distance = null;
		store.description = null;
		store.serviceType = null;
		store.facilities = null;
		store.openingHours = null;
		store.closingHours = null;
		store.deliveryZone = null;
		store.status = null;
		store.imageUrl = null;
		
		store.jsonOrXmlSource = locationJson;
		
		return store;
	}
	
	public boolean saveStores(JSONArray locationArray)
	{
		long timestamp = 1;
		 
		JSONObject obj;
		storeTable.prepareInsertStatement();
		for (int i=0; i < locationArray.length(); i++)
		{
			// Non-object elements are skipped without using a number, so the ids stay consecutive.
			obj = locationArray.optJSONObject(i);
			
			if (obj != null)
			{
				saveStore(timestamp, obj);
				timestamp++;
			}
		}
		
		storeTable.finishBatch();
		
		return (timestamp > 1) ? true : false;
	}
}
