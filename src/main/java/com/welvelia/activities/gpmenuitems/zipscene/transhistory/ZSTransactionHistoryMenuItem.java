/*
 * Loads the user's transaction history from the loyalty service and lists it on this screen.
 * onCreate sets up the base page, adds a ListView and shows a progress dialog, then sends the
 * request with this activity as listener. requestCompleted parses a successful body into the
 * transactions array and hands off to onSourceReady. onSourceReady creates the adapter once, on
 * the UI thread, and feeds it the array. Service and network errors are shown in a dialog titled
 * with the menu item's target title.
 */
package com.welvelia.activities.gpmenuitems.zipscene.transhistory;

import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;
import com.welvelia.network.request.LoyaltyRequest;
import com.welvelia.network.request.ResponseListener;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSTransactionHistoryMenuItem extends BaseMenuItem implements ResponseListener {
	
	private static final String TAG = ZSTransactionHistoryMenuItem.class.getSimpleName();
	
	TransactionHistoryAdapter adapter;
	ListView listView;
	private TransactionItem menuItemInfo;
	private ProgressDialog loadingDialog;
	private Options options;
	private JSONArray transactions;

	/**
	 * With no parsed array nothing is shown. Otherwise the list and dialog changes are posted to
	 * the UI thread, so this can be called from the request callbacks.
	 */
	private void onSourceReady() {
		if (transactions == null) {
			Log.e(TAG, "No transaction history");
		} else {
			Log.i(TAG, "Configure Page");
			runOnUiThread(new Runnable() { 
					
				public void run() { 					
					loadingDialog.dismiss();
					// The adapter is created on the first data only; later calls reuse it and just
					// replace its array.
					if (adapter == null) {
						adapter = new TransactionHistoryAdapter(ZSTransactionHistoryMenuItem.this,options);
						listView.setAdapter(adapter);
					}
					adapter.setTransactions(transactions);
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		long menuItemId =  getIntent().getExtras().getLong("MenuItemID");
		showNotificationChecks = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");

		menuItemInfo = new GpMenuItem(menuItemId);
		try {
			// Menu item data is loaded only for a nonzero id, but the base onCreate runs either
			// way.
			if (menuItemInfo != null && menuItemInfo.gpMenuItemId != 0) {
				super.loadMenuItemData(menuItemInfo);
			}
			super.onCreate(savedInstanceState);
        }catch(Exception e){
        	// Any failure while loading or creating the base activity is logged and closes this
        	// page.
        	Log.e(TAG, "Failed to create page", e);
        	finish();
        	return;
        }

		super.setTitle4(menuItemInfo.targetTitle,0);

		options = new Options(menuItemInfo.options);

		// The list fills the base page's middleLayout.
		listView = new ListView(this);
		middleLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loadingDialog = new ProgressDialog(this, R.style.ProgressDialog);
		
		loadingDialog.setMessage("Loading transactions..");
		// Cancelable, so the user can close the dialog before the response arrives.
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		
		LoyaltyRequest ll;
		ll = new LoyaltyRequest();
		// The response is delivered to this activity's requestCompleted or requestFailedToExecute.
		ll.getTransactions(this,null,0);
	}

	@Override
	public void requestCompleted(String tag, int statusCode, String jsonData, Response response, int stringId) {			
		loadingDialog.dismiss();
		if (statusCode == 200 && jsonData != null) {
			try {
				// On a parse error, transactions keeps its previous value, so onSourceReady either
				// shows earlier data again or only logs.
				transactions = new JSONArray(jsonData);
			} catch (JSONException je) {
				Log.e(TAG,"Failure building transaction json array:"+je.getLocalizedMessage());
			}
			onSourceReady();
		} else {

			// The message field is read from a JSON error body. The resource fallback applies only
			// when the body is absent or is not a JSON object, because optString returns an empty
			// string for a missing field.
			String errMsg = null;
			if (jsonData != null) {
				JSONObject jo;
				try {
					jo = new JSONObject(jsonData);
					errMsg = jo.optString("message");
				} catch (JSONException je) {
				}
			}
			if (errMsg == null) {
				errMsg = getResources().getString(R.string.txtZSInvalidResponse);
			}
			showErrorDialog(this, menuItemInfo.targetTitle, errMsg);
		}
	}

	@Override
	public void requestFailedToExecute(String tag, Request request, IOException exception, int stringId) {
		loadingDialog.dismiss();
		showErrorDialog(this,menuItemInfo.targetTitle,"Request Failed");

		// Shows again any transactions from an earlier successful load; with none, it only logs.
		onSourceReady();
		
	}		
		
}
