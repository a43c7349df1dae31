/*
 * Shows a waitlist banner inside a container supplied by the home screen, choosing one of four
 * layouts from the user's stored or fetched waitlist status. loadWaitState reads saved settings,
 * then either calls the server for the user's status or redraws at once; refreshBanner turns the
 * inline and canJoinLine flags into a layout. In the store-list layout, each nearby store becomes
 * a page of a ViewFlipper, with a PageControlView showing the current page; swipes change pages
 * and taps open the join page. Every server reply comes back through requestCompleted, keyed by a
 * string. UI work from replies goes through runOnUiThread. userStatus and the two line flags are
 * static, so all instances share them.
 */
package com.welvelia.activities.gpmenuitems.zipscene.waitlist;

import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welvelia.activities.common.PageControlView;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.GetEmailAddressMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSHomePageMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.storelocator.ZSStoreLocatorMenuItem;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.database.tables.StoreTable;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.AppConfig;
import com.welvelia.model.CustomFont;
import com.welvelia.model.MenuItemData;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.network.request.WaitlistRequest;
import com.welvelia.utilities.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every WaitlistRequest it starts names this object as listener, so all replies arrive in
 * requestCompleted or requestFailedToExecute and are told apart by their key string.
 */
public class WaitBannerController implements ResponseListener {
	private static final String TAG = WaitBannerController.class.getSimpleName();
	private ZSHomePageMenuItem menuItem;
	private RelativeLayout bannerView;
	private GestureDetector gestureDetector;

	private int storeIndex;
	/**
	 * fetchWaitStatus and leaveWaitList share this one field, so dismissProgress closes whichever
	 * dialog was created last.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Cleared on every refresh and set only by showOnWaitListBanner; the Leave button reads it
	 * when clicked, not when the banner is built.
	 */
	private String locationId;
	/**
	 * Non-null only while the store-list banner is shown; refreshBanner resets it, and the swipe
	 * handlers check it for null.
	 */
	private ViewFlipper storeFlipper;
	private RelativeLayout container;
	private PageControlView pageControl;
	private AppConfig appSettings;
	/**
	 * Shared by all instances; holds the last status JSON taken from settings or the server, and
	 * null stands for no visit.
	 */
	static private JSONObject userStatus = null;
	private static boolean inLine;
	private static boolean canJoinLine;
	/**
	 * Taken from the settings' itemsJson; each element is read for storeId, distance and
	 * waitlistEnabled, and its index is meant to match the flipper page index.
	 */
	private JSONArray stores;

	public WaitBannerController(ZSHomePageMenuItem activity, AppConfig ac, RelativeLayout container) {
		this.menuItem = activity;
		appSettings = ac;
		this.container = container;
		// One detector serves all store pages; each page's touch listener feeds it events.
		gestureDetector = new GestureDetector(menuItem, new WaitBannerGestures());
	}

	class WaitBannerGestures extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "On down");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean handled = false;

			try {
				// The larger axis wins. Example: diffX -120, diffY 30, velocityX -800: horizontal,
				// both past 50, negative, so swipeLeft shows the next store.
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							swipeRight();
						} else {
							swipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0) {
							swipeDown();
						} else {
							swipeUp();
						}
					}
				}
				// Set whenever no exception occurs, even if the fling was too short or slow to
				// move a page.
				handled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return handled;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "On Long Press");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d(TAG, "On Scroll");
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.d(TAG, "On Show Press");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The shown page's index is used as the position in stores, which relies on pages
			// having been added in stores order.
			int index = storeFlipper.getDisplayedChild();
			JSONObject storeJson = null;
			try {
				storeJson = stores.getJSONObject(index);
				Log.e(TAG, "Index:" + index + " Store json:" + storeJson.toString());
			} catch (JSONException e2) {
			}
			String storeId = storeJson.optString("storeId");
			if (storeId != null) {
				// If the cached row for this store is seating now, a message dialog is shown
				// instead of the join page.
				ArrayList<WaitlistRow> rows = WaitlistRow.getAllRows();
				WaitlistRow row = WaitlistRow.findByPartyName(storeId, rows);
				if (row != null && row.isSeatingNow()) {
					menuItem.showMessageDialog(menuItem, menuItem.getResources().getString(R.string.txtZSWLComeOnIn),
							menuItem.getResources().getString(R.string.txtZSWLRestaurantNotOnWait));
				} else {
					SystemRecord sr = new SystemRecord();
					MenuItemData md = sr.selectSystem().getSettings();
					// When the settings are not locked, the user goes to the email intro instead
					// of the join page.
					if (md.isLocked) {
						// Go to Join the Wait List page for this store
						StoreQuery query = new StoreQuery();
						// Fills the query with this store's address and phone so they can travel
						// as extras to the join screen.
						query.loadFirstStore(storeId);
						Intent i = new Intent(menuItem, ZSGetOnWaitlist.class);
						i.putExtra("ZSStoreId", storeId);
						i.putExtra("AddressLine1", query.addressLine1);
						i.putExtra("StorePhoneNumber", query.phoneNumber);
						menuItem.startActivity(i);
						// Must follow startActivity to apply the slide animation to that
						// transition.
						menuItem.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
					} else {
						GetEmailAddressMenuItem.launchFirstIntro(menuItem, false);
					}

				}
			}
			return true;
		}

		/**
		 * Vertical flings reach these empty handlers, so they are consumed without effect.
		 */
		public void swipeUp() {
		}

		public void swipeDown() {
		}

		public void swipeLeft() {
			if (storeFlipper != null) {

				int index = storeFlipper.getDisplayedChild();
				// Swiping left on the last store opens the store locator. Example: 3 stores give
				// pages 0 to 2 and 4 dots; a left swipe on page 2 launches the locator rather than
				// lighting dot 3.
				if (index >= storeFlipper.getChildCount() - 1) {
					ZSStoreLocatorMenuItem.start2(menuItem, "waitlistBanner");
				} else {

					Log.e(TAG, "swipe left");
					// The dot is moved to the next index before showNext, so indicator and page
					// stay in step.
					pageControl.setActivePagePosition(storeFlipper.getDisplayedChild() + 1);
					pageControl.invalidate();
					storeFlipper.setInAnimation(menuItem, R.anim.in_from_right);
					storeFlipper.setOutAnimation(menuItem, R.anim.out_to_left);
					storeFlipper.showNext();
				}
			}
		}

		public void swipeRight() {
			if (storeFlipper != null) {
				int index = storeFlipper.getDisplayedChild();
				// On the first page a right swipe does nothing.
				if (index != 0) {
					Log.e(TAG, "Swipe right");
					pageControl.setActivePagePosition(storeFlipper.getDisplayedChild() - 1);
					pageControl.invalidate();
					storeFlipper.setInAnimation(menuItem, R.anim.in_from_left);
					storeFlipper.setOutAnimation(menuItem, R.anim.out_to_right);
					storeFlipper.showPrevious();
				}
			}
		}
	}

	static public JSONObject getUserStatus() {
		return userStatus;
	}

	/**
	 * Both are compared with MotionEvent distances in pixels and fling velocities in pixels per
	 * second.
	 */
	private static final int SWIPE_THRESHOLD = 50;
	private static final int SWIPE_VELOCITY_THRESHOLD = 50;

	private void notifyWaitUpdate(final WaitlistRow row, final String waitText, final boolean locationClosed,
			final Date waitUpdated) {
		// row.updateStatus changes views, so it is posted to the UI thread.
		menuItem.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				row.updateStatus(menuItem, waitText, locationClosed, waitUpdated);
			}
		});
	}

	private void leaveWaitList(String storeId) {
		progressDialog = new ProgressDialog(menuItem, R.style.ProgressDialog);
		progressDialog.setMessage("leaving");
		progressDialog.setCancelable(true);
		progressDialog.show();
		// The reply is handled under the removeUser key of requestCompleted.
		new WaitlistRequest().removeUserFromWaitlist(storeId, this, "removeUser", 0);
	}

	public static void setUserStatus(JSONObject us) {
		userStatus = us;
	}

	public static void setLineFlags(boolean il, boolean cjl) {
		inLine = il;
		canJoinLine = cjl;
	}

	private void refreshBanner() {

		locationId = null;

		// The old banner is removed first, or each refresh would add another one to the container.
		if (bannerView != null) {
			ViewGroup parent = (ViewGroup) bannerView.getParent();
			parent.removeView(bannerView);
			bannerView = null;
		}
		storeFlipper = null;
		boolean il;
		boolean cjl;
		// With no status the user counts as not in line and able to join.
		if (userStatus != null) {
			il = userStatus.optBoolean("inline");
			cjl = userStatus.optBoolean("canJoinLine", false);
		} else {
			il = false;
			cjl = true;
		}

		setLineFlags(il, cjl);

		storeIndex = 0;
		Log.e(TAG, "Refresh Appearance, inLine:" + il + " canJoinLine:" + cjl);

		// inline without canJoinLine shows the on-waitlist banner, neither flag shows the
		// different-restaurant banner, and canJoinLine alone shows stores. When both are true, no
		// branch matches and no banner is added.
		if (il && !cjl) {
			showOnWaitListBanner();
		} else if (!il && !cjl) {
			showDifferentRestaurantBanner();
		} else if (!il && cjl) {
			// Without a store list, the generic find-a-restaurant banner is shown.
			if (stores == null) {
				showGetOnWaitListBanner();
			} else {
				// Create a scrolling list of nearby stores
				showStoreBanners();
			}
		}
	}

	private void showOnWaitListBanner() {
		Log.e(TAG, "createBannerA_youAreOnAWaitList");

		// optInt gives 0 when partiesAhead is absent, so the banner reads "0 Parties".
		int numParties = userStatus.optInt("partiesAhead");

		locationId = userStatus.optString("locationId");

		StoreQuery query = new StoreQuery();

		query.loadFirstStore(locationId);

		LayoutInflater inflater = (LayoutInflater) menuItem.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bannerView = (RelativeLayout) inflater.inflate(R.layout.zswaitlistbannera_youareonawaitlist, null);

		// Every banner variant uses full width and a fixed 120dp height.
		container.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScreenDims.dp2px(120)));
		bannerView.setBackgroundColor(appSettings.textColor);

		TextView address = (TextView) bannerView.findViewById(R.id.tvwlbannerA_addressLine1);
		address.setText(query.addressLine1);

		TextView parties = (TextView) bannerView.findViewById(R.id.tvwlbannerA_numparties);
		parties.setText(numParties + " Parties");

		Button btn = (Button) bannerView.findViewById(R.id.btnwlbannerA_leave);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				leaveWaitList(locationId);
			}
		});

		// The button's background must be a GradientDrawable, or this cast throws
		// ClassCastException.
		GradientDrawable lv = (GradientDrawable) btn.getBackground();
		lv.setColor(Color.TRANSPARENT);
		lv.setStroke(1, Color.parseColor("#FFFFFF"));
		btn.setTextColor(Color.WHITE);

	}

	private void showDifferentRestaurantBanner() {
		Log.e(TAG, "createBannerB_youAreInLineAtDifferentRestaurant");
		LayoutInflater inflater = (LayoutInflater) menuItem.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bannerView = (RelativeLayout) inflater.inflate(R.layout.zswaitlistbannerb_differentrestaurant, null);

		container.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScreenDims.dp2px(120)));
		bannerView.setBackgroundColor(appSettings.textColor);

	}

	private void showGetOnWaitListBanner() {
		Log.e(TAG, "createBannerC_getOnWaitListAndSelectStore");
		LayoutInflater inflater = (LayoutInflater) menuItem.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bannerView = (RelativeLayout) inflater.inflate(R.layout.zswaitlistbannerc_getonwaitselectstore, null);
		container.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScreenDims.dp2px(120)));
		bannerView.setBackgroundColor(appSettings.textColor);
		Button btn = (Button) bannerView.findViewById(R.id.btnwl_findarestaurant);
		GradientDrawable lv = (GradientDrawable) btn.getBackground();
		lv.setColor(Color.BLACK);
		lv.setStroke(1, Color.parseColor("#FFFFFF"));
		btn.setTextColor(Color.WHITE);
		btn.setText(appSettings.payload.getWaitlistButtonTitle());
		// The custom font is optional; without it the button keeps the layout's typeface.
		if (appSettings.payload.getWaitlistFont() != null) {
			CustomFont cf = appSettings.payload.getWaitlistFont();
			cf.loadTypeface(menuItem, appSettings.programId);
			btn.setTypeface(cf.getTypeface());

		}
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ZSStoreLocatorMenuItem.start2(menuItem, "waitlistBanner");
			}
		});
	}

	private void showStoreBanners() {
		Log.e(TAG, "createBannerD_showStores");
		LayoutInflater inflater = (LayoutInflater) menuItem.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View child;

		JSONObject location;
		bannerView = (RelativeLayout) inflater.inflate(R.layout.zswaitlistbannerd_showstores, null);
		container.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScreenDims.dp2px(120)));
		bannerView.setBackgroundColor(appSettings.textColor);

		storeFlipper = (ViewFlipper) bannerView.findViewById(R.id.vfwlbannerD_storeviews);
		storeFlipper.setBackgroundColor(Color.WHITE);

		// One dot more than there are stores, so the last dot belongs to the locator that a final
		// left swipe opens.
		pageControl = new PageControlView(menuItem, ScreenDims.dp2px(200), stores.length() + 1);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ScreenDims.dp2px(200), ScreenDims.dp2px(20));
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// A 98dp top margin places the 20dp-high dots near the bottom of the 120dp banner.
		layout.topMargin = ScreenDims.dp2px(98);
		bannerView.addView(pageControl, layout);

		StoreQuery query = new StoreQuery();
		// Get cached wait ranges if available for each store.
		ArrayList<WaitlistRow> rows = WaitlistRow.getAllRows();

		for (int index = 0; index < stores.length(); index++) {

			TextView tv;
			ImageView iv;
			String storeId;
			try {
				if (stores.length() <= index) {
					Log.e(TAG, "Position greater than number of stores");
					break;
				}
				location = stores.getJSONObject(index);
				Log.e(TAG, "Index:" + index + " Store json:" + location.toString());
				storeId = location.optString("storeId");
				// One StoreQuery is reused, so each loadFirstStore refills its fields for the
				// current store.
				query.loadFirstStore(storeId);

				double distance = location.optDouble("distance");
				boolean enabled = location.optBoolean("waitlistEnabled");

				child = inflater.inflate(R.layout.zswaitlistbanner_storeview, null);

				tv = (TextView) child.findViewById(R.id.tvwaitlistbanner_storeRowAddressLine1);
				TextView city = (TextView) child.findViewById(R.id.tvwaitlistbanner_storeRowCityStateZip);
				TextView distanceView = (TextView) child.findViewById(R.id.tvwaitlistbanner_storeRowStoreDistance);
				iv = (ImageView) child.findViewById(R.id.ivwaitlistbanner_storeRowWaitlistIcon);
				TextView waitText = (TextView) child.findViewById(R.id.tvwaitlistbanner_storeRowWaitlistText);
				ProgressBar pb = (ProgressBar) child.findViewById(R.id.pbwaitlistbanner_storeRowWaitlistActIndic);

				child.setTag(storeId);

				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setText(query.addressLine1);
				city.setEllipsize(TextUtils.TruncateAt.END);
				city.setText(formatAddress(query));

				distanceView.setText(AppUtils.formatDistance(distance));

				// Stores with the waitlist enabled get a WaitlistRow; a missing row is created and
				// appended to the list from getAllRows.
				if (enabled) {
					WaitlistRow row = WaitlistRow.findByPartyName(storeId, rows);
					if (row == null) {
						row = new WaitlistRow(storeId);
						rows.add(row);
					}
					// The page index stored in retryCount becomes the position that
					// scheduleWaitRefresh puts in the request tag and that requestCompleted passes
					// to findByPosition.
					row.status.retryCount = index;
					row.bindViews(iv, waitText, pb);
					// When refreshViews returns false, a wait-range request is started for this
					// row.
					if (!row.refreshViews(menuItem)) {
						scheduleWaitRefresh(row);
					}
				} else {
					// Stores without the waitlist show a gray hourglass and fixed gray text, with
					// the spinner hidden.
					iv.setVisibility(View.VISIBLE);

					waitText.setVisibility(View.VISIBLE);

					iv.setImageDrawable(menuItem.getResources().getDrawable(R.drawable.zshourglass_gray));
					waitText.setText("Online waitlist not available");
					waitText.setTextColor(Color.parseColor("#999999"));
					pb.setVisibility(View.GONE);

				}

				// Each page hands its touches to the shared gestureDetector, whose result decides
				// whether the event is consumed.
				child.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Log.e(TAG, "on touch:" + event.toString());
						return gestureDetector.onTouchEvent(event);
					}

				});
				storeFlipper.addView(child);

			} catch (JSONException e) {
			}
		}

		// A fresh flipper shows child 0, so the first dot is lit.
		pageControl.setActivePagePosition(storeFlipper.getDisplayedChild());
		pageControl.invalidate();

	}

	private void fetchWaitStatus() {
		progressDialog = new ProgressDialog(menuItem, R.style.ProgressDialog);
		progressDialog.setMessage("getting wait info");
		progressDialog.setCancelable(true);
		progressDialog.show();
		// The reply is handled under the getUserStatus key, which saves the status and redraws the
		// banner.
		new WaitlistRequest().fetchUserStatus(this, "getUserStatus", 0);
	}

	private void dismissProgress() {
		// Every reply passes through here, including wait-range replies that opened no dialog. The
		// null check covers a reply that arrives before any dialog was created.
		menuItem.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	public String formatAddress(StoreQuery query) {
		String addr;
		addr = formatCityLine(query);
		// Example: city Austin, state TX, country null, addressLine2 "Suite 5" gives "Austin, TX
		// Suite 5".
		addr += query.addressLine2 != null ? " " + query.addressLine2 : "";
		return addr;
	}

	public void scheduleWaitRefresh(WaitlistRow row) {
		// The row is marked pending and its spinner shown before the request goes out.
		row.status.requestPending = true;
		if (row.progressBar != null) {
			row.progressBar.setVisibility(View.VISIBLE);
		}
		// The tag is the row's position plus 2000; the "refreshWaitRange" branch of
		// requestCompleted subtracts 2000 to find the row again, so both offsets must change
		// together.
		new WaitlistRequest().getCurrentWaitRange(row.status.url, this, "refreshWaitRange", row.status.retryCount
				+ 2000);
	}

	public String formatCityLine(StoreQuery query) {

		String city = null;

		// A null or US country gives "city, state"; otherwise Toronto, ON, CA gives "Toronto, ON
		// CA", and a null state gives "Toronto, CA".
		if (query.country == null || query.country.equalsIgnoreCase("US")) {
			city = query.city + ", " + query.state;
		} else {
			city = query.city + ", ";
			city += query.state != null ? query.state + " " : "";
			city += query.country;
		}
		return city;
	}

	public void loadWaitState() {
		SystemRecord sr = new SystemRecord();
		MenuItemData md = sr.selectSystem().getSettings();

		// A null itemsJson leaves any store list already held in place.
		if (md.itemsJson != null) {
			stores = md.itemsJson;
		}

		// When the settings are not locked, any stored visit is ignored and the banner draws as
		// not in line.
		userStatus = md.isLocked ? md.waitlistVisitJson : null;
		if (md.isLocked) {
			// When locked, the banner is drawn only after the status reply arrives; a failed
			// request shows an error dialog and no banner.
			fetchWaitStatus();
		} else {
			refreshBanner();
		}
	}

	@Override
	public void requestCompleted(String key, int responseCode, String responseString, Response response, int tag) {
		String errorMessage = null;
		JSONObject responseObject = null;
		// Runs first for every key, so the dialog closes whether the reply succeeds or fails.
		dismissProgress();

		if (key.equals("removeUser")) {
			if (responseCode == 200 && responseString != null) {
				try {
					responseObject = new JSONObject(responseString);

					boolean success = responseObject.optBoolean("success");
					// On success the stored visit and the static status are cleared, then
					// loadWaitState runs on the UI thread and, while settings stay locked, fetches
					// a new status.
					if (success) {
						SystemRecord sr = new SystemRecord();
						MenuItemData md = sr.selectSystem().getSettings();
						md.waitlistVisitJson = null;
						sr.saveSettings(md);
						WaitBannerController.setUserStatus(null);

						menuItem.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadWaitState();

							}
						});
					}
				} catch (JSONException e) {
				}
				// Any 200 reply returns here, so a false success flag or an unparsable body shows
				// no error dialog.
				return;
			} else if (responseString != null) {
				try {
					responseObject = new JSONObject(responseString);
					errorMessage = responseObject.optString("message");
				} catch (JSONException e) {
				}
			}
		} else if (key.equals("getUserStatus")) {
			if (responseCode == 200 && responseString != null) {

				try {
					responseObject = new JSONObject(responseString);
					SystemRecord sr = new SystemRecord();
					MenuItemData md = sr.selectSystem().getSettings();
					// Saved as waitlistVisitJson, which loadWaitState reads back into userStatus
					// on the next load.
					md.waitlistVisitJson = responseObject;
					sr.saveSettings(md);
					WaitBannerController.setUserStatus(responseObject);

					menuItem.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WaitBannerController.this.refreshBanner();
						}
					});
					// Only a parsed body returns here; a parse failure falls through to the
					// generic error dialog.
					return;

				} catch (JSONException e) {
				}

			} else if (responseString != null) {
				try {
					responseObject = new JSONObject(responseString);
					errorMessage = responseObject.optString("message");
				} catch (JSONException e) {
				}
			}
		} else if (key.equals("refreshWaitRange")) {
			Log.e(TAG, "Process wait range for tag:" + tag);
			JSONObject json = null;
			String waitText = null;
			boolean closed = false;
			ArrayList<WaitlistRow> rows = WaitlistRow.getAllRows();
			// Reverses the offset from scheduleWaitRefresh: tag 2002 finds the row at position 2.
			WaitlistRow row = WaitlistRow.findByPosition(tag - 2000, rows);
			// A reply with no matching row is dropped without a dialog.
			if (row == null) {
				Log.e(TAG, "Ignore wait response for tag:" + tag);
				return;
			}
			// A body that is not JSON counts as a failed request.
			if (responseCode == 200 && responseString != null) {
				try {
					json = new JSONObject(responseString);
				} catch (JSONException e) {
				}
			}
			if (json != null) {
				waitText = json.optString("wait");
				closed = json.optBoolean("locationClosed");
			} else {
				// Shown for non-200 replies, empty bodies or bad JSON.
				waitText = "Wait not available";
			}
			Log.i(TAG, "updated wait range for location:" + row.status.url);

			StoreQuery query = new StoreQuery();
			// The row's status.url is used as the store id for both the lookup and the update.
			boolean found = query.loadFirstStore(row.status.url);
			if (!found) {
				Log.e(TAG, "StoreId:" + row.status.url + " Not found");
				return;
			}
			query.waitlistTime = waitText;
			query.waitlistLocationClosed = closed;
			Log.e(TAG, "locId:" + row.status.url + " store:" + query.addressLine1);
			// Records when this wait value was received, and that time is passed on to the row.
			query.waitlistTimeRxdDT = new Date();
			StoreTable storeTable = new StoreTable();
			// The update runs between prepareInsertStatement and finishBatch.
			storeTable.prepareInsertStatement();
			storeTable.updateStore(query);
			storeTable.finishBatch();
			// Views are updated only after the store row has been written.
			notifyWaitUpdate(row, query.waitlistTime, query.waitlistLocationClosed, query.waitlistTimeRxdDT);
			return;
		}

		// Reached by removeUser and getUserStatus failures; a missing message falls back to the
		// generic invalid-response text.
		if (errorMessage == null) {
			errorMessage = menuItem.getResources().getString(R.string.txtZSInvalidResponse);
		}
		menuItem.showErrorDialog(menuItem, menuItem.getTitle().toString(), errorMessage);
	}

	@Override
	public void requestFailedToExecute(String key, Request originalRequest, IOException exception, int tag) {
		dismissProgress();
		menuItem.showErrorDialog(menuItem, menuItem.getTitle().toString(), "Request Failed");
	}
}
