/*
 * Loads a menu response into two local tables, one for categories and one for items. The
 * constructor calls deleteRow(0) on both tables. Each parse method then walks one keyed object of
 * the response and inserts every object value as a row, between prepareInsertStatement and
 * finishBatch.
 */
package com.welvelia.network.request;

import android.util.Log;

import com.welvelia.database.tables.MenuCategoryRecord;
import com.welvelia.database.tables.MenuItemRecord;
import com.welvelia.model.DataEntry;
import com.welvelia.model.DataRecord;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuParser
{
	private static final String TAG = MenuParser.class.getSimpleName();
	
	MenuCategoryRecord categoryTable;
	MenuItemRecord itemTable;
	
	public MenuParser()
	{
		categoryTable = new MenuCategoryRecord();
		itemTable= new MenuItemRecord();
		categoryTable.deleteRow(0);
		itemTable.deleteRow(0);
	}
	
	public boolean parseItems(JSONObject appJson)
	{
		long timestamp = 1;
		Log.e(TAG, "Parse items:" + appJson.toString());
		JSONObject jsonObj = appJson.optJSONObject("items");
		// An empty object is rejected here, which also keeps names() from returning null below.
		if (jsonObj == null || jsonObj.length() == 0) return false;
		Log.e(TAG, "Parse # items:" + jsonObj.length());
		
		itemTable.prepareInsertStatement();
		JSONArray dict = jsonObj.names();
		for (int i=0; i < dict.length(); i++)
		{
			// Row numbers count only object values. For {"a":{...},"b":5,"c":{...}}, a gets 1, b
			// is skipped and c gets 2, leaving timestamp at 3.
			String key = dict.optString(i);
			if (key != null)
			{
				JSONObject itemJson = jsonObj.optJSONObject(key);
				if (itemJson != null)
				{
					DataRecord dataRecord = new DataRecord();
					dataRecord.timestamp = timestamp;
					dataRecord.name = itemJson.optString("id");
					dataRecord.payloadJson = itemJson;
					itemTable.update(dataRecord);
					Log.i(TAG, "insert itemid:" + dataRecord.name);
					timestamp++;
				}
			}
		}
		
		itemTable.finishBatch();
		Log.i(TAG, "inserted " + timestamp + " items");
		// True when at least one row was inserted, that is, when the counter moved past its start
		// of 1.
		return (timestamp > 1) ? true : false;
	}
	
	public boolean parseCategories(JSONObject appJson)
	{
		long timestamp = 1;
		Log.e(TAG, "Parse categories:" + appJson.toString());
		JSONObject jsonObj = appJson.optJSONObject("categories");
		if (jsonObj == null || jsonObj.length() == 0) return false;
		
		categoryTable.prepareInsertStatement();
		JSONArray dict = jsonObj.names();
		for (int i=0; i < dict.length(); i++)
		{
			String key = dict.optString(i);
			if (key != null)
			{
				JSONObject categoryJson = jsonObj.optJSONObject(key);
				if (categoryJson != null)
				{
					DataEntry dataEntry = new DataEntry();
					dataEntry.timestamp = timestamp;
					dataEntry.name = categoryJson.optString("id");
					dataEntry.payloadJson = categoryJson;
					categoryTable.update(dataEntry);
					Log.i(TAG, "insert categoryid:" + dataEntry.name);
					timestamp++;
				}
			}
		}
		
		categoryTable.finishBatch();
		Log.i(TAG, "inserted " + timestamp + " categoriesi");
		return (timestamp > 1) ? true : false;
	}
}
