/*
 * Adapts the list of live-news notifications to a list view. The ids are read once when the
 * adapter is built, and each row loads its LiveNews record when it is drawn. When there are no
 * ids, the adapter reports one placeholder row saying there are none. A disclosure arrow marks
 * rows that lead somewhere. Tapping a row opens, in order of preference, its URL, menu item,
 * object or HTML page through MenuItemNavigator.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.LiveNews;
import com.welvelia.model.Schedule;
import com.welvelia.edgellhtf.R;

import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * List view adapter that retrieves the list of notifications.
 * Disclosure arrows if there is a URL, menu item, object or
 * page for the notification.
 * 
 *
 */

public class NotificationAdapter extends BaseAdapter {

	private static final String logTag = NotificationAdapter.class.getSimpleName();
	
	static class ViewHolder {
		TextView titleView, descriptionView, dateView;
		ImageView disclosureView;
		RelativeLayout row;
	}
	
    private Activity activity;
    private SimpleDateFormat dateFormat;
    /**
     * Filled only in the constructor; refresh redraws rows but does not reread the ids.
     */
    private Vector<Long> notificationIds;
    private Schedule currentItem;
    
    public NotificationAdapter(Activity activity, Options options) {
        this.activity = activity;

        dateFormat = new SimpleDateFormat("MMM d");
		notificationIds = LiveNews.getAllLiveNewsIds();
    }

    public void refresh() {
    	notifyDataSetChanged();
    }

    /**
     * Reports one row when the list is empty, so the placeholder message can be shown.
     */
    public int getCount() {
    	if(notificationIds == null || notificationIds.size() == 0) {
    		return 1;
    	} else {
    		return notificationIds.size();
    	}
    }

    /**
     * Rows are identified by position alone; getView looks the record up itself.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public View getView(int position, View covertView, ViewGroup parent) {

    	String title = "", description = "", date = "";
		// Reset for each row so the placeholder row shows no disclosure arrow.
		currentItem = null;
		
		Log.i(logTag,"Show position:" + position + ", number of live news rows:" + notificationIds.size());
		
		// The placeholder row leaves title and date empty.
		if(notificationIds.size() == 0) {
			description = "There are no notifications";
		} else {
			
			long lookupId = notificationIds.get(position);
			currentItem = new LiveNews(lookupId);
			
			title = currentItem.targetTitle;
			description = currentItem.targetDescription;
						
			// Shows "today " for same-day items; otherwise uses the "MMM d" pattern, such as "Mar
			// 5".
			if(DateUtils.isToday(currentItem.liveDateTime.getTime())) {
				date = "today ";
			} else {
				try {
					date = dateFormat.format(currentItem.liveDateTime);
				} catch (Exception e) {
					Log.e(logTag, "Exception parsing date:" + e.getLocalizedMessage());
					date = "";
				}
			}
		}
		
		ViewHolder holder;
		
		// Inflates the layout once per recycled view and caches its child views in the tag, so
		// reused views skip the findViewById lookups.
		if (covertView == null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			covertView = inflater.inflate(R.layout.notification_row, parent, false);
			
			holder = new ViewHolder();
			
			holder.row = (RelativeLayout)covertView.findViewById(R.id.rlNotifRow);
			holder.titleView = (TextView)covertView.findViewById(R.id.tvNotifRowTitle);
			holder.descriptionView = (TextView)covertView.findViewById(R.id.tvNotifRowDescription);
			holder.dateView = (TextView)covertView.findViewById(R.id.tvNotifRowDate);
			holder.disclosureView = (ImageView)covertView.findViewById(R.id.ivNotifRowDisclosure);
			
			covertView.setTag(holder);
		} else {
			holder = (ViewHolder)covertView.getTag();
		}
		
		// The row id carries the position, which the click handler uses to find the notification
		// id.
		holder.row.setId(position);
		holder.titleView.setText(title);
		holder.descriptionView.setText(description);
		holder.dateView.setText(date);
		
		// Determine if has a record (then check, url, menu item, object)
		holder.disclosureView.setVisibility(ImageView.GONE);
		
		// The arrow shows when the notification has any target. If it names a menu item, that item
		// must also be present on the device.
		if(currentItem != null) {
			if(currentItem.webPageUrl != null ||
				currentItem.menuItemId > 0 ||
				currentItem.objectId > 0 ||
				currentItem.htmlPageId > 0) {
			
				// First check is for if there is no menu item id or specified, null
				//   otherwise check if the menu item id is present on the device
				if(currentItem.menuItemId == 0 || GpMenuItem.isMenuItemPresent(currentItem.menuItemId)) {
					holder.disclosureView.setVisibility(ImageView.VISIBLE);
				}
			}
		}

		holder.row.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				int index = arg0.getId();
				
				Schedule menuItem;
				
				// Taps on the placeholder row do nothing.
				if(notificationIds == null || notificationIds.size() == 0) {
					return;
				}
				
				long lookupId = notificationIds.get(index);
				menuItem = new LiveNews(lookupId);
					
				// A URL wins over a menu item, which wins over an object, which wins over an HTML
				// page; only the first target found is opened.
				if(menuItem.webPageUrl != null) {
					MenuItemNavigator.openUrlOrBrowser(activity, true, menuItem.webPageUrl, 1, true);
				} else if(menuItem.menuItemId > 0) {
					MenuItemNavigator.launchMenuItem(activity, menuItem.menuItemId, 1, false);
				} else if(menuItem.objectId > 0) {
					MenuItemNavigator.openObjectDetail(activity, menuItem.objectId, 1);
				} else if(menuItem.htmlPageId > 0) {
					MenuItemNavigator.openPushHtmlPage(activity, menuItem.targetTitle, menuItem.htmlPageId, 1);
				}
			}
			
		});

		return covertView;
	}

}
