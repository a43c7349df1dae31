/*
 * Fetches a store's full or active menu unless the locally cached one can be reused, and stores
 * the result through MenuParser. The cache check compares the store id and refresh time saved in
 * the system settings row. On reuse, getMenu and getActiveMenu return true and send nothing, so no
 * callback follows. Otherwise the request goes out with this object as listener, which parses the
 * menu and records the refresh, then forwards the outcome to the caller's listener.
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

import org.json.JSONObject;

public class MenuRequest extends BaseRequest implements ResponseListener
{
	private static final String TAG = MenuRequest.class.getSimpleName();

	private ResponseListener callerListener;
	private String storeId;
	
	/**
	 * Returns true only when the cached menu may be reused. The saved and current store ids must
	 * match case-insensitively or both be null, and the last refresh must be under 24 hours
	 * (86,400,000 ms) old. Any id mismatch, including one side null, or a missing refresh time
	 * gives false.
	 */
	private boolean isMenuStale(String currentStoreId)
	{
		boolean isStale = false;
		SystemRecord systemTable = new SystemRecord();
		MenuItemData settings = systemTable.selectSystem().getSettings();
		Log.i(TAG, "Current StoreId:" + currentStoreId + " Last refresh storeId:" + settings.menuStoreId);
		
		if (currentStoreId == null && settings.menuStoreId == null)
		{
			
		}else if (currentStoreId != null && settings.menuStoreId == null)
		{
			return false;//menu data doesn't exist
			
		}else if (currentStoreId == null && settings.menuStoreId != null)
		{
			return false;//menu data doesn't exist
			
		}else if (currentStoreId == null || !settings.menuStoreId.equalsIgnoreCase(currentStoreId))
		{
			return false;//menu belongs to a different store
		}
		
		// A refresh 2 hours ago gives a diff of 7,200,000, below the limit, so the method returns
		// true.
		if (settings.menuRefreshTime != null)
		{
			Date lastRefresh = DateUtils2.parseIso(settings.menuRefreshTime);
			long diff = (new Date()).getTime() - lastRefresh.getTime();
			Log.i(TAG, "Number of ms since last menu refresh:" + (diff));
			isStale = (diff < 86400000L) ? true : false;
		}
		
		return isStale;
	}
	
	private void updateMenuRefreshTime(String storeId)
	{
		SystemRecord systemTable = new SystemRecord();
		MenuItemData settings = systemTable.selectSystem().getSettings();
		settings.menuRefreshTime = DateUtils2.nowIso();
		// The store id is saved with the time, so a later call for a different store sends a new
		// request.
		settings.menuStoreId = storeId;
    	systemTable.saveSettings(settings);
	}
	
	public boolean getMenu(String storeId, ResponseListener listener, String requestName, int requestCode)
	{
		boolean refreshed = false;
		this.requestName = (requestName != null) ? requestName : "getMenu";
		this.callerListener = listener;
		this.listener = this;
		this.storeId = storeId;
		this.requestCode = requestCode;
		
		//find out if menu items are older than 24 hours
		if (isMenuStale(storeId))
		{
			refreshed = true;
			
		}else{//refresh menu
			ApiClient client = new ApiClient();
			client.requestMenu(storeId);
			
			execute(client);
		}
		
		return refreshed;
	}
	
	public boolean getActiveMenu(String storeId, ResponseListener listener, String requestName, int requestCode)
	{
		boolean refreshed = false;
		this.requestName = (requestName != null) ? requestName : "getActiveMenu";
		this.callerListener = listener;
		this.listener = this;
		this.requestCode = requestCode;
		this.storeId = storeId;
		
		//find out if menu items are older than 24 hours
		if (isMenuStale(storeId))
		{
			refreshed = true;
			
		}else{//refresh menu
			ApiClient client = new ApiClient();
			client.requestActiveMenu(storeId);
			
			execute(client);
		}
		
		return refreshed;
	}

	@Override
	public void requestCompleted(String url, int statusCode, String response, Response localResponse, int requestCode)
	{
		if (statusCode == 200 && response != null)
		{
	        try 
	        {
                JSONObject json = new JSONObject(response);
	        	MenuParser menuParser = new MenuParser();
	        	// Categories go in before items. The boolean results are not checked, so the
	        	// refresh time and store id are recorded even when the response has neither
	        	// section; only an exception skips that step.
	        	menuParser.parseCategories(json);
	        	menuParser.parseItems(json);
	        	
	        	updateMenuRefreshTime(storeId);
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
