/*
 * Persists up to five named map locations in a private SharedPreferences file called
 * "SearchResults" and reads them back into a caller's list. saveResults writes a count and then a
 * name, latitude and longitude for each index. loadResults reads the count and rebuilds that many
 * entries. Coordinates are stored as floats, so they come back with less precision than the LatLng
 * held.
 */
package com.welvelia.activities.gpmenuitems.zipscene.storelocator;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class SearchResult
{
	public String name;
	public LatLng location;

	public static boolean saveResults(Context context, ArrayList<SearchResult> results)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("SearchResults", Context.MODE_PRIVATE).edit();
		// Only the first 5 results are stored
		editor.putInt("GSR_size", Math.min(results.size(), 5));
		// The loop always visits five slots, but only writes the slots that have a result. Higher
		// slots keep older values, and GSR_size stops loadResults from reading them.
		for (int index=0; index<5; index++ )
		{
			editor.remove("GSR_"+index);
			if (index < results.size())
			{
				SearchResult result = results.get(index);
				editor.putString("GSR_name_"+index, result.name);
				editor.putFloat("GSR_lat_"+index, (float) result.location.latitude);
				editor.putFloat("GSR_lng_"+index, (float) result.location.longitude);
			}
		}
		// commit writes synchronously and returns whether the write succeeded, which is what the
		// caller receives.
		return editor.commit();
	}
	
	public static void loadResults(Context context, ArrayList<SearchResult> results)
	{
		SharedPreferences pref = context.getSharedPreferences("SearchResults", Context.MODE_PRIVATE);
		// The caller's list is emptied first, so with nothing saved (size defaults to 0) it ends
		// up empty.
		results.clear();
		int size = pref.getInt("GSR_size", 0);
		for (int index=0; index<size; index++ )
		{
			SearchResult result = new SearchResult();
			// A missing key falls back to the literal "name" and to 0 coordinates.
			result.name = pref.getString("GSR_name_"+index, "name");
			double lat = pref.getFloat("GSR_lat_"+index, 0f);
			double lng = pref.getFloat("GSR_lng_"+index, 0f);
			result.location = new LatLng(lat, lng);
			
			results.add(result);
		}
	}
}
