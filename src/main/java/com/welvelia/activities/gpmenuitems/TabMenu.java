/*
 * Root page of the selected tab. It reads that tab's PanelRow, loading tab bar properties first if
 * the tabs are not yet loaded, and takes options, page name and banner settings from it. It then
 * runs base setup and either exits the process when the intent carries EXIT, or hides the back
 * button and loads the tab's menu.
 */
package com.welvelia.activities.gpmenuitems;

import android.os.Bundle;
import android.util.Log;

import com.welvelia.activities.common.MenuFormatType;
import com.welvelia.activities.common.Options;
import com.welvelia.model.PanelRow;

public class TabMenu extends BaseTabOrSubMenu {
	private static final String logTag = TabMenu.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		hasHeader = true;
		int tabIndex = TabBarController.getInstance().selectedIndex;
		if (appState.tabs == null) {
			TabBarController.getInstance().loadTabBarProperties(this,
					appState.getProgram(this));
		}
		// tabIndex comes from TabBarController and must be a valid index into tabs.
		PanelRow tab = appState.tabs.elementAt(tabIndex);
		options = new Options(tab.label);
		pageName = tab.kind;
		bannerAllowed = tab.visible;
		bannerId = tab.updated;

		applyOptions(options);
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e(logTag, "BaseTabOrSubMenu exception will exit. Exception:"
					+ e.getLocalizedMessage());
			e.printStackTrace();
			finish();
		}

		boolean mustExit = getIntent().getBooleanExtra("EXIT", false);

		// EXIT set to true finishes the page and then ends the whole process with System.exit(0).
		if (mustExit) {
			finish();
			System.exit(0);
		} else {
			onSourceReady();
			super.hideBackButton();
			loadTabMenu(tabIndex, 0, tab.title, tab.subtitle, tab.text,
					tab.visible, tab.updated,
					MenuFormatType.convertTabMFT2MenuFormatType(tab.count), 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
