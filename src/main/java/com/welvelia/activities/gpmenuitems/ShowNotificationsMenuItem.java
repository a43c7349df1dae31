/*
 * Shows the notification history in a ListView. onCreate loads the menu item named by the intent
 * and runs base setup, closing the page if either throws. It then adds the list, shows a
 * cancelable loading dialog, fetches history from NotificationQueue and asks for a live refresh of
 * each LIVE_NEWS entry. configurePage dismisses the dialog, creates the NotificationAdapter on
 * first use and refreshes it on the UI thread.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.live.LiveItemRefresher;
import com.welvelia.activities.live.NotificationQueue;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.StatusInfo;
import com.welvelia.model.TransactionItem;

import java.util.ArrayList;
import java.util.List;

public class ShowNotificationsMenuItem extends BaseMenuItem {
	private final static String logTag = ShowNotificationsMenuItem.class.getSimpleName();

	private TransactionItem menuItem;
	private List<StatusInfo> notifications;
	private Options options;
	NotificationAdapter adapter;
	private ProgressDialog loadingDialog;
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		long activityId = getIntent().getExtras().getLong("MenuItemID");
		
		// When this page is a tab's only menu item, the flag also enables sync and hides the back
		// button.
		showNotificationChecks =  getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");

		menuItem = new GpMenuItem(activityId);

		try {
			if (menuItem != null && menuItem.gpMenuItemId != 0) {
				super.loadMenuItemData(menuItem);
			}

			// Set before super.onCreate so base setup runs with the flag already in place.
			syncEnabled = showNotificationChecks;
			super.onCreate(savedInstanceState);

		} catch (Exception e) {
			
			// Any failure while loading the menu data or during base initialisation is logged and
			// closes this page.
			Log.e(logTag, "Failed to create page", e);
			finish();
			return;
		}

		super.setTitle4(menuItem.targetTitle, 0);

		if(showNotificationChecks){
			super.hideBackButton(); 
		}

		options = new Options(menuItem.options);

		listView = new ListView(this);

		middleLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		loadingDialog = new ProgressDialog(this, R.style.ProgressDialog);
		loadingDialog.setMessage("Loading notifications..");
		loadingDialog.setCancelable(true);
		loadingDialog.show();

		NotificationQueue queue = new NotificationQueue(this);
		notifications = queue.fetchHistory();

		// A null history becomes an empty list, so the loop in onPlaybackStopped runs zero times
		// instead of failing.
		if (notifications == null) {
			notifications = new ArrayList<StatusInfo>();
		}

		onPlaybackStopped();

		configurePage();
	}

	private void onPlaybackStopped() {
		for (StatusInfo item : notifications) {
			// The type is compared ignoring case, so "live_news" also triggers a refresh.
			if (item.type.equalsIgnoreCase("LIVE_NEWS")) {
				LiveItemRefresher refresher = new LiveItemRefresher();
				refresher.refreshLive(this, item.id);
			}
		}
	}

	private void configurePage() {
		Log.i(logTag, "Configure Page");

		// Because onCreate runs on the UI thread, runOnUiThread executes this block at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();

				// The adapter is created and attached only on the first call; later calls reuse it
				// and just refresh.
				if (adapter == null) {
					adapter = new NotificationAdapter(ShowNotificationsMenuItem.this, options);
					listView.setAdapter(adapter);
				}

				adapter.refresh();
			}
		});
	}
}
