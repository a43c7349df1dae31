/*
 * Shows one level of nested sub menus and keeps a static stack of StackEntry records so earlier
 * levels can be rebuilt when the user goes back. Started with extras, it trims the stack to
 * subMenuOpenCount-1 entries and pushes the current item. Started without extras, it restores the
 * entry at subMenuOpenCount-1. Both the back button and the hardware back key finish the page and
 * decrement subMenuOpenCount. They then start TabMenu when the count reaches 0, or otherwise a new
 * SubMenuMenuItem without extras, which reads its level from the stack.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welvelia.activities.common.MenuFormatType;
import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.Options;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.PanelRow;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;

import java.util.ArrayList;
import java.util.List;

public class SubMenuMenuItem extends BaseTabOrSubMenu {

	private static final String logTag = SubMenuMenuItem.class.getSimpleName();

	private class StackEntry {
		TransactionItem item = null;
		int position = 0;
		long itemId = 0;
		String title = null;
		String subtitle = null;
		String previousTitle = null;
	}

	/**
	 * Shared by every instance; entry k-1 holds the level opened while subMenuOpenCount was k.
	 */
	private static List stack = null;

	private long previousMenuId;
    private Session appState11 = Session.getInstance();

	@Override
	public void onCreate(Bundle bundle) {

		previousTitle = null;
		previousSubtitle = null;
		TransactionItem menuItem = null;

		/*
		 * If menu item has to be presented, cache it first so that it can be
		 * used in a stack back navigation
		 */
		if (getIntent().getExtras() != null) {
			Bundle data = getIntent().getExtras();

			// If this is first sub menu, then create new stack
			if (subMenuOpenCount <= 1) {
				// A count of 0 or 1 means this is the first level, so any earlier stack is
				// discarded.
				stack = new ArrayList();
			}

			long activityId = getIntent().getExtras().getLong("MenuItemID");

			menuItem = new GpMenuItem(activityId);

			pageName = menuItem.googleAnalyticsScreenName;

			previousTitle = data.getString("PreviousTitle");
			previousSubtitle = data.getString("PreviousSubtitle");

			String previousPreviousTitle = data.getString("PreviousTitle");
			canSkipLoad = data.getBoolean("IsSlideOutMenuMenuItem");

			tabMode = data.getBoolean("BannerPushNotifOrIB");
			tabIndex2 = data.getInt("BannerPushNotifOrIB_TabIndex");

			/*
			 * Cache the current activity detail in stack for back navigation
			 */
			while (subMenuOpenCount > 0 && stack.size() >= subMenuOpenCount) {
				stack.remove(stack.size() - 1);
			}
			if (subMenuOpenCount > stack.size()) {
				StackEntry loop = new StackEntry();
				loop.item = menuItem;
                loop.position = TabBarController.getInstance().selectedIndex;

				loop.itemId = previousMenuId;
				loop.title = previousTitle;
				loop.subtitle = previousSubtitle;

				loop.previousTitle = previousPreviousTitle;
				stack.add(loop);
			}
		} else {
			/*
			 * This activity was loaded by using back navigation, read menu item
			 * detail from stack
			 */
			System.gc();

			if (stack != null) {
				if (subMenuOpenCount == 0) {
					Log.i("Submenu", "Stack is 0");
				}

				// A count of 0 falls back to the first entry instead of index -1.
				int index = (subMenuOpenCount > 0) ? (subMenuOpenCount - 1) : 0;
				StackEntry loop = (StackEntry) stack.get(index);
				menuItem = loop.item;

				previousMenuId = loop.itemId;
				previousTitle = loop.title;
				previousSubtitle = loop.subtitle;

				String previousPreviousTitle = loop.previousTitle;

			}
		}

		/* Load menu item detail */
		if (menuItem != null && menuItem.gpMenuItemId != 0) {
			super.loadMenuItemData(menuItem);
			secondaryImageName = menuItem.image2Fn;
			options = new Options(menuItem.options);
		}

		// Set before super.onCreate so base setup sees the banner enabled.
		showBanner = true;

		super.onCreate(bundle);

		// Restarted without extras after the process was killed, the stack is gone and there is no
		// menu item to show, so this page closes.
		if (menuItem == null) {
			finish();
			return;
		}

		MiscFormatter fmter = new MiscFormatter();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceInfo.popRequested = true;

				SubMenuMenuItem.this.finish();

				// Clamped at 0 so repeated back presses cannot drive the level count negative.
				subMenuOpenCount--;

				if (subMenuOpenCount < 0)
					subMenuOpenCount = 0;

				Log.e(logTag, "Stack:" + subMenuOpenCount);

				// At level 0 the tab root reopens with the selected tab's selected and enabled
				// flags as its suppress extras. Otherwise a new instance without extras rebuilds
				// the previous level from the stack.
				if (subMenuOpenCount == 0) {
					PanelRow tmpPanelRow = appState11.tabs
							.elementAt(TabBarController.getInstance().selectedIndex);
					Intent intent = new Intent(SubMenuMenuItem.this, TabMenu.class);

					intent.putExtra("SuppressTitleSubtitleText",
							tmpPanelRow.selected);
					intent.putExtra("SuppressSubtitleLine", tmpPanelRow.enabled);

					startActivity(intent);
				} else {
					Intent intent = new Intent(SubMenuMenuItem.this,
							SubMenuMenuItem.class);
					startActivity(intent);

				}
				overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
			}
		});

		TextView subtitle2TextView = new TextView(this);

		super.setTitle4(menuItem.targetTitle, 0);

		if (!menuItem.suppressSubtitleLine) {
			super.setSubtitle(menuItem.targetDescription);
		} else {
			super.hideSubtitleLayout();
		}

		lastUpdateTime = menuItem.gpMenuItemId;
		menuFormat = MenuFormatType
				.convertSubMenuMFT2MenuFormatType(menuItem.type2,
						menuItem.htmlPageId, menuItem.image2Fn);

		int upperAreaPageHeight = options
				.getIntValue("UpperAreaHTMLPageHeight");

		loadTabMenu(TabBarController.getInstance().selectedIndex, menuItem.htmlPageId, menuItem.targetTitle, menuItem.targetDescription, menuItem.subType, menuItem.showBanner, menuItem.bannerId, 0, upperAreaPageHeight);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bHandledFlag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			DeviceInfo.popRequested = true;

			SubMenuMenuItem.this.finish();

			subMenuOpenCount--;

			// Same navigation as the back button, except that the tab root also receives
			// ShowTabMenu.
			if (subMenuOpenCount <= 0) {
				subMenuOpenCount = 0;

				Log.i(logTag, "Back to tab menu");

				PanelRow tmpPanelRow = appState11.tabs
						.elementAt(TabBarController.getInstance().selectedIndex);
				Intent intent = new Intent(SubMenuMenuItem.this, TabMenu.class);
				intent.putExtra("ShowTabMenu", true);
				intent.putExtra("SuppressTitleSubtitleText",
						tmpPanelRow.selected);
				intent.putExtra("SuppressSubtitleLine", tmpPanelRow.enabled);

				startActivity(intent);
			} else {
				Log.e(logTag, "Back to sub menu");

				Intent intent = new Intent(SubMenuMenuItem.this,
						SubMenuMenuItem.class);
				startActivity(intent);
			}

			bHandledFlag = true;
		} else {
			// Keys other than back go to the base class, and its result is returned.
			bHandledFlag = super.onKeyDown(keyCode, event);
		}

		return bHandledFlag;
	}
}
