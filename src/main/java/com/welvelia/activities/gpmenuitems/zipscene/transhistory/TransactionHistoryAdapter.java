/*
 * Adapts a JSON array of transactions into list rows, each showing a title, an amount with a store
 * or location, and a short date. setTransactions swaps in a new array and notifies the list, and
 * getCount reports the array's length. getView turns each entry into display strings, then writes
 * them into a recycled or newly inflated row reached through ViewHolder. Options can supply a
 * fixed title, and one StoreQuery helper is reused across rows to turn location ids into an
 * address.
 */
package com.welvelia.activities.gpmenuitems.zipscene.transhistory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.edgellhtf.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionHistoryAdapter extends BaseAdapter {

	private static final String			TAG	= TransactionHistoryAdapter.class.getSimpleName();

	private Activity					activity;
	private JSONArray					transactions;
	private SimpleDateFormat			inputDateFormat;
	private SimpleDateFormat			displayDateFormat;
	private StoreQuery						locationHelper;
	private String						overrideTitle, textColor;

	public TransactionHistoryAdapter(Activity a, Options options) {
		activity = a;

		textColor = options.getStringValue("TextColor");	
		overrideTitle = options.getStringValue("OverrideTitle");	

		locationHelper = new StoreQuery();
		// The pattern treats T and Z as literal characters, so the UTC zone has to be set here for
		// the parsed time to be read as UTC.
		inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Output is the abbreviated month and the day number, in the default time zone.
		displayDateFormat = new SimpleDateFormat("MMM d");

	}

	public void setTransactions(JSONArray trans) {
		transactions = trans;
		notifyDataSetChanged();
	}

	/**
	 * With no array set yet this reports zero rows, so getView is not asked for any position.
	 */
	public int getCount() {
		int numTrans = 0;
		if (transactions != null) {
			numTrans = transactions.length();
			Log.e(TAG,"Num trans:"+numTrans);
		}
		return numTrans;
	}

	/**
	 * Returns the position itself, not the JSON entry.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		JSONObject jo;
		// optJSONObject yields null when the entry is missing or is not an object, and that
		// selects the placeholder text below.
		jo = transactions.optJSONObject(position);
		
		Log.e(TAG,"Show position:"+position);
		String title, description;
		String date = "";
		
		if (jo == null) {
			description = "You have no transactions";
			title = "";
			date = "";
		} else {
			
			if (overrideTitle == null) {
				title = "In-Store Purchase";
			} else {
				title = overrideTitle;
			}			
			
			String location = "";
			// storeId takes precedence over locationId. A location id becomes the address line and
			// city only when loadFirstStore reports a match; otherwise the raw id is shown.
			if (!jo.optString("storeId").isEmpty()) {
				location = "Store: " + jo.optString("storeId");
			} else if (!jo.optString("locationId").isEmpty()) {
				location = "Location: " + jo.optString("locationId");
				if (locationHelper.loadFirstStore(jo.optString("locationId"))) {
					location = locationHelper.addressLine1 + ", " + locationHelper.city;
				}
			}
			// The amount string is shown as given after a dollar sign. For example, amount 12.50
			// with store 7 gives "$12.50 Store: 7".
			description = "$" + jo.optString("amount") + " " + location;
			date = "";
			// A missing or malformed itemDate leaves the date blank instead of failing the row.
			try {
				Date dt = inputDateFormat.parse(jo.optString("itemDate"));
				date = displayDateFormat.format(dt);
			} catch (Exception ee) {
				Log.e(TAG, "Exception parsing date:" + ee.getLocalizedMessage());
			}
		}

		View vi = convertView;
		// Only a new row is inflated and given a holder; recycled rows reuse the holder kept in
		// their tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.zstransaction_row, parent, false);

			holder = new ViewHolder();
			holder.row = (RelativeLayout) vi.findViewById(R.id.rlTransRow);
			holder.title = (TextView) vi.findViewById(R.id.tvTransRowTitle);
			holder.description = (TextView) vi.findViewById(R.id.tvTransRowDescription);
			holder.date = (TextView) vi.findViewById(R.id.tvTransRowDate);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The id and background are set on every bind because a recycled view keeps whatever was
		// set for its previous position.
		holder.row.setId(position);		
		holder.row.setBackgroundColor(Color.TRANSPARENT);

		holder.title.setText(title);
		holder.description.setText(description);
		holder.date.setText(date);

		return vi;
	}

	static class ViewHolder {

		RelativeLayout		row;	
		TextView			title;
		TextView			description;
		TextView			date;

	}
}
