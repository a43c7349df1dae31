/*
 * Decides whether the cached store list needs a refresh and, if so, fetches it and writes it to
 * the local store table. requestLocations checks a timestamp kept in the system settings row; when
 * that is under a day old, it returns true and no request or callback follows. Otherwise it sends
 * the request with itself as listener, saves the stores on success, and forwards every outcome to
 * the caller's listener.
 */
package com.welvelia.network.request;

import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import com.welvelia.content.db.DateUtils2;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.model.MenuItemData;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;

public class LocationRequest2 extends BaseRequest implements ResponseListener
{
	private static final String TAG = LocationRequest2.class.getSimpleName();
	
	private long chainId;
	private ResponseListener callerListener;
	
	/**
	 * True when the last refresh is under 24 hours old: the cached locations can be reused and no
	 * request is needed.
	 */
	private boolean isLocationCacheFresh()
	{
		boolean isFresh = false;
		SystemRecord systemTable = new SystemRecord();
		MenuItemData settings = systemTable.selectSystem().getSettings();
		
		// With no stored time the cache counts as stale. 86,400,000 ms is 24 hours, so a refresh
		// 90 minutes ago gives a diff of 5,400,000 and counts as fresh.
		if (settings.locationsRefreshTime != null)
		{
			Date lastRefresh = DateUtils2.parseIso(settings.locationsRefreshTime);
			long diff = (new Date()).getTime() - lastRefresh.getTime();
			Log.e(TAG, "Number of mins since last location refresh:" + (diff/60000));
			isFresh = (diff < 86400000L) ? true : false;
		}
		
		return isFresh;
	}
	
	private void updateRefreshTime()
	{
		SystemRecord systemTable = new SystemRecord();
		MenuItemData settings = systemTable.selectSystem().getSettings();
		settings.locationsRefreshTime = DateUtils2.nowIso();
    	systemTable.saveSettings(settings);
	}
	
	public boolean requestLocations(long chainId, ResponseListener listener, String requestName, int requestCode)
	{
		boolean isRefreshed = false;
		this.chainId = chainId;
		this.requestName = (requestName != null) ? requestName : "getLocationList";
		this.callerListener = listener;
		this.listener = this;
		this.requestCode = requestCode;
		
		//find out if locations were refreshed within the last 24 hours
		if (isLocationCacheFresh())
		{
			isRefreshed = true;
			
		}else{//refresh locations
			ApiClient client = new ApiClient();
			client.requestLocationList();
			
			execute(client);
		}
		
		return isRefreshed;
	}

	@Override
	public void requestCompleted(String url, int statusCode, String response, Response localResponse, int requestCode)
	{
		if (statusCode == 200 && response != null)
		{
	        try 
	        {
                // The body is parsed before StoreParser is created, because that constructor
                // clears the store table. A malformed body therefore leaves the old stores and the
                // old time in place, and the next call requests again.
                JSONArray json = new JSONArray(response);
	        	StoreParser parser = new StoreParser(chainId);
	        	// The refresh time moves only when at least one store object was saved; an empty
	        	// array keeps the old time.
	        	if (parser.saveStores(json))
	        	{
	        		updateRefreshTime();
	        	}
	        } catch (Exception e2) {
	        	Log.e(TAG, "Exception handling requestToken response:" + e2.getLocalizedMessage());
	        }
		}
		
		//pass on response
		if (callerListener != null)
		{
			callerListener.requestCompleted(url, statusCode, response, localResponse, requestCode);
		}
	}

	@Override
	public void requestFailedToExecute(String url, Request request, IOException exception, int requestCode)
	{
		//pass on response
		if (callerListener != null)
		{
			callerListener.requestFailedToExecute(url, request, exception, requestCode);
		}
	}
}
