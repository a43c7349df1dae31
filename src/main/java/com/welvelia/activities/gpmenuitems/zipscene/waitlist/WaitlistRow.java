/*
 * Holds one store's waitlist status and paints it as an hourglass icon with wait text. A static
 * registry from getAllRows shares rows between screens. A row is found either by its store name,
 * kept in status.url, or by its list position, kept in status.retryCount. A row either owns its
 * views through bindViews, or borrows them from a ListView set with attachListView; in that case
 * it finds the visible child at its position and looks up the views by the given ids. updateStatus
 * stores a new reply and repaints, and canShowWaitInfo allows a repaint only with a received
 * timestamp, no pending request and an unexpired status.
 */
package com.welvelia.activities.gpmenuitems.zipscene.waitlist;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.edgellhtf.R;
import com.welvelia.model.RequestState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class WaitlistRow {

	private static final String TAG = WaitlistRow.class.getSimpleName();		
	/**
	 * Created lazily by getAllRows and shared by every caller for as long as the class is loaded.
	 */
	private static ArrayList<WaitlistRow> allRows;
	
	private boolean usesOwnViews;
	public RequestState status = null;
	/**
	 * Held weakly, so a row in the shared registry does not keep a finished screen's ListView
	 * alive.
	 */
	private WeakReference<ListView> listViewRef;
	public TextView waitText = null;
	public ImageView icon = null;
	public ProgressBar progressBar = null;
	private int iconId, waitTextId, progressId;

	public WaitlistRow(String name) {

		status = new RequestState();
		status.url = name;  // The unique name of the store
		usesOwnViews = false;
		
	}

	private View getViewAtPosition(int position) {

		// Used to change correct row view at position

		Log.e(TAG,"Get view for position:"+position);
		if (listViewRef != null && listViewRef.get() != null) {
			// Only visible rows have child views. For example, first 5 with 4 children gives last
			// 8, so position 7 maps to child 2 and position 9 yields null.
			int first = listViewRef.get().getFirstVisiblePosition();
			int last = first + listViewRef.get().getChildCount() - 1;

			if (position >= first && position <= last ) {

				return listViewRef.get().getChildAt(position - first);

			} else {

				return null;

			}

		} else {

			return null;

		}
	}

	public static WaitlistRow findByPosition(int position, ArrayList<WaitlistRow> list) {
		for (WaitlistRow listItem : list) {

			// Matches the position that attachListView stored in status.retryCount; after
			// clearPositions every row holds -1.
			if (listItem.status.retryCount == position) {
				return listItem;
			}			
		}
		return null; // Not found
	}

 	public static WaitlistRow findByPartyName(String name, ArrayList<WaitlistRow> list) {

		for (WaitlistRow listItem : list) {

			// Names are matched exactly, case included.
			if (listItem.status.url.equals(name)) {

				return listItem;

			}
		}
		return null; // Not found
	}
	
	public static void clearPositions(ArrayList<WaitlistRow> list) {

		if (list != null) {

			for (WaitlistRow listItem : list) {
				// -1 matches no list position, and clearing the pending flag lets the next reply
				// be shown.
				listItem.status.retryCount = -1;
				listItem.status.requestPending = false;
			}
		}
	}

	/**
	 * Returns false without touching any view in three cases: the status cannot be shown, the
	 * row's list child is not visible, or the icon or text view is missing.
	 */
	private boolean updateWaitText(Context context, boolean usesOwnViews) {

		int imageId = 0; // Gray

		boolean updated;
	
		if (canShowWaitInfo()) {
			
			Log.e(TAG,"UseViewObjects:"+usesOwnViews);
			// In list mode the views are looked up on each paint, because the ListView can hand
			// the child to another position.
			if (!usesOwnViews) { // If waitlist row is NOT using its own views
			
				View view = getViewAtPosition(status.retryCount);
				if (view != null) {
					Log.e(TAG,"Get icon for id:"+iconId);
					icon = (ImageView)view.findViewById(iconId);
					waitText = (TextView)view.findViewById(waitTextId);
					progressBar = (ProgressBar) view.findViewById(progressId);
				} else {
					return false;
				}
			}
	
			if (icon != null && waitText != null) {

 				Log.i(TAG,"Set waitlist line, locationClosed:" + status.locationClosed + " Wait:" + status.token);
				
				icon.setVisibility(View.VISIBLE);
				waitText.setVisibility(View.VISIBLE);
				
				// A closed location keeps imageId 0 and so is drawn gray, as are the "Wait not
				// available" and "Wait info not found" replies.
				if (status.locationClosed) {

					waitText.setText("Location currently closed");
						
				} else if (status.token != null 
			               && !status.token.equalsIgnoreCase("0") 
			               && !status.token.startsWith("Seating Now!")){

					if (status.token.startsWith("Wait not available")) {
						// Only the prefix is kept, both in the shown text and in the stored token.
						status.token = "Wait not available"; // Get rid of extra info
						waitText.setText(status.token);

					} else if (status.token.startsWith("Wait info not found")) {

						status.token = "Wait info not found"; // Get rid of extra info
						waitText.setText(status.token);
						
					} else {
						// If we get here, we believe it is a valid wait list reply

						StringBuffer sb = new StringBuffer();
						// Only leading digits count. "45 minutes" gives 45, which is yellow; "25"
						// is green and "75" is red. A token that starts with a non-digit parses
						// nothing and stays at 0, so it is green.
						for (int x = 0; x < status.token.length(); x++) {
							char c = status.token.charAt(x);
							if (Character.isDigit(c)) {
								sb.append(c);
							} else {
								break;
							}
						}
						int waitTime = 0;
						try {
							waitTime = Integer.parseInt(sb.toString());
						} catch (NumberFormatException nfe) {
							Log.e(TAG, "Could not parse " + nfe);
						}
						if (waitTime < 30) {
							imageId = 1; // Green
						} else if (waitTime < 60) {
							imageId = 2; // Yellow
						} else {
							imageId = 3; // Red
						}
						// The whole token is shown followed by " min", so "25" becomes "25 min".
						waitText.setText(status.token + " min");
					} 
				} else {
					// This is "Seating Now" or empty string or 0
					status.token = "Seating Now!"; // Just in case it is empty or 0
					waitText.setText(status.token);
					imageId = 1; // Green
				}

				// Case 1 and any other value fall through to the green default.
				switch (imageId) {

					case 0:

						waitText.setTextColor(Color.parseColor("#999999"));
						icon.setImageDrawable(context.getResources().getDrawable(R.drawable.zshourglass_gray));
						break;

					case 2:

						waitText.setTextColor(Color.parseColor("#d8b150"));
						icon.setImageDrawable(context.getResources().getDrawable(R.drawable.zshourglass_yellow));
						break;

					case 3:

						waitText.setTextColor(Color.parseColor("#d9534f"));
						icon.setImageDrawable(context.getResources().getDrawable(R.drawable.zshourglass_red));
						break;

					default:

						waitText.setTextColor(Color.parseColor("#81Bd41"));
						icon.setImageDrawable(context.getResources().getDrawable(R.drawable.zshourglass_green));
						break;

				}
				
				if (progressBar != null) {
					// The spinner is hidden only after a successful paint.
					progressBar.setVisibility(View.GONE);
				}

				updated = true;
				
			} else {
				Log.e(TAG,"Wait list view objects are null");
				updated = false;
			}
		} else {
			updated = false;
		}

		return updated;
	}


	/* The following is static */

	public static ArrayList<WaitlistRow> getAllRows() {

		if (allRows == null) {
			allRows = new ArrayList<WaitlistRow>();
		}
		return allRows;
	}
	/**
	 * After this call, rows in list mode find no view, so their updates return false until
	 * attachListView is called again.
	 */
	public static void clearListViewRefs() {
		
		if (allRows != null) {
			for (WaitlistRow wlistRow : allRows) {
				wlistRow.listViewRef = null;
			}
		}
	}

	/**
	 * requestPending is cleared before painting, so canShowWaitInfo passes whenever the timestamp
	 * is set and the status has not expired.
	 */
	public void updateStatus(Context context, String waitTime, boolean locationClosed, Date timeStamp) {
		
		status.token = waitTime;
		status.locationClosed = locationClosed;
		status.timestamp = timeStamp;
		status.requestPending = false;

		updateWaitText(context, usesOwnViews);
	}

	/**
	 * Switches the row to its own views and resets them to a blank icon, empty text and a visible
	 * spinner until the next paint.
	 */
	public void bindViews(ImageView iconView, TextView textView, ProgressBar progBar) {
		
		usesOwnViews = true;
			
		icon = iconView;			
		icon.setVisibility(View.VISIBLE);
		icon.setImageDrawable(null);
		
		waitText = textView;
		waitText.setVisibility(View.VISIBLE);
		waitText.setText("");
	
		progressBar = progBar;
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * The position goes into status.retryCount, and the three ids are resolved inside the visible
	 * row view each time the row paints.
	 */
	public void attachListView(ListView listView, int position , int waitIcon, int waitList, int progressBar) {
		
		usesOwnViews = false;
		listViewRef = new WeakReference<ListView>(listView); // To be used to refresh only certain rows
		status.retryCount = position;
		Log.e(TAG,"Set List View and Position:"+position);

		iconId = waitIcon;
		waitTextId = waitList;
		progressId = progressBar;
		
	}

	public boolean canShowWaitInfo() {

		boolean canShowWaitInfo = true;
		// The checks run in order, so a null timestamp is reported before a pending request or an
		// expired status.
		if (status.timestamp == null) {

			Log.e(TAG, "Set waitlist line not available because rxdDT is null");
			canShowWaitInfo = false;
				
		} else if (status.requestPending) {
	
			Log.e(TAG, "Set waitlist line not available because request is pending");
			canShowWaitInfo = false;
				
		} else if (status.isExpired()) {
	
			Log.e(TAG, "Set waitlist line not available because wait list has expired");

			canShowWaitInfo = false;
			
		}
		return canShowWaitInfo;
	}

	public boolean refreshViews(Context context) {

		return updateWaitText(context, usesOwnViews);

	}
	
	/**
	 * Passes true for this call only. The usesOwnViews field is unchanged, so a later refreshViews
	 * still follows the earlier mode.
	 */
	public boolean bindAndRefresh(Context context, ImageView iconView, TextView waitTextView, ProgressBar progBar) {

		icon = iconView;			
		waitText = waitTextView;
		progressBar = progBar;
		return updateWaitText(context, true);
	}

	public boolean isRequestPending() {
		Log.e(TAG, "Position:" + status.retryCount + " Request pending:" + status.requestPending);
		return status.requestPending;
	}

	/**
	 * Reads the displayed text, so waitText must already be set and painted.
	 */
	public boolean isSeatingNow() {
		return waitText.getText().toString().startsWith("Seating Now!");
	}
}
