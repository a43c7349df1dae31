/*
 * Looks up menu items in CM_GPMENUITEM for the current organization, by type or by intro page, and
 * loads one item into the inherited fields through GPMenuItemTable. The list methods return IDs
 * from column 0 in query order, skipping nulls. isMenuItemPresent checks whether an ID exists at
 * all through QueryUtils.hasRows.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.GPMenuItemTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class GpMenuItem extends TransactionItem {
	private static final String TAG = GpMenuItem.class.getSimpleName();
	public GpMenuItem() {
		super();
	}

	public GpMenuItem(long menuItemID) {
		loadMenuItem(menuItemID);
	}

	public static Vector<Long> getMenuItemIdsByType(int type) {
		Vector<Long> menuItemIds = new Vector<Long>();
		// The organization filter uses sessionState.getExpiresIn(), as the other organization
		// lookups here do.
		String sqlQuery = "SELECT gpMenuItemID FROM CM_GPMENUITEM Where Type="+type+" AND OrganizationID="+Session.getInstance().sessionState.getExpiresIn();

		KeyValue[][] rows = TableGateway.queryRows(sqlQuery);
		if(rows != null) {
			for(int i=0; i < rows.length; i++) {
				if( rows[i][0].value != null)
					menuItemIds.add(new Long(rows[i][0].value.toString()));
			}
		}
		return menuItemIds;
	}

	public static boolean isMenuItemPresent(long menuItemId) {
		// This check has no organization filter, so an item from any organization counts as
		// present.
		boolean isPresent = QueryUtils.hasRows("SELECT * from CM_GPMENUITEM where GPMenuItemID = " + menuItemId);
		return isPresent;
	}

	public static Vector<Long> getMenuItemIdsByIntroPage(long pageId) {
		Vector<Long> menuItemIds = new Vector<Long>();
		String sqlQuery = "SELECT gpMenuItemID FROM CM_GPMENUITEM Where IntroPageID="+pageId+" AND OrganizationID="+Session.getInstance().sessionState.getExpiresIn();
		KeyValue[][] rows = TableGateway.queryRows(sqlQuery);
		if(rows != null) {
			for(int i=0; i < rows.length; i++) {
				if( rows[i][0].value != null)
					menuItemIds.add(new Long(rows[i][0].value.toString()));
			}
		}

		return menuItemIds;
	}

	public boolean loadMenuItem(long id) {
		GPMenuItemTable gt = new GPMenuItemTable();
		gt.setRecord(this).loadById(id);

		Log.i(TAG,"MenuItemRow: menuItemID:"+gpMenuItemId);
		// The ID is logged before the result is judged; success means a non-zero gpMenuItemId.
		return gpMenuItemId != 0;
	}
    public int mapId;
}
