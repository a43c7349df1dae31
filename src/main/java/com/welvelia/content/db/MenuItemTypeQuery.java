/*
 * Finds which child-menu table holds entries under a parent menu item, returning that table's code
 * from 0 to 5, or -1 when there is none.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;

public class MenuItemTypeQuery {
	private final static String TAG = MenuItemTypeQuery.class.getSimpleName();
	           
    public static int getMenuItemType(long menuItemId) {
        int result = -1;
        
        // Each UNION ALL branch labels its rows with a constant: 0 for the scores menu table, 1
        // news, 2 team, 3 search, 4 more and 5 slide-out. Only the first row's code is read, so
        // when a parent has children in several tables the result depends on which row comes
        // first.
        String sql = "SELECT 0, GPMenuItemID FROM CMTEAM_PROGRAM_SCORESMENU WHERE ParentGPMenuItemID  = " + menuItemId + " " +
                     "Union All " +
                     "SELECT 1, GPMenuItemID FROM CM_PROGRAM_NEWSMENU WHERE ParentGPMenuItemID  = " + menuItemId + " " +
                     "Union All " +
                     "SELECT 2, GPMenuItemID FROM CMTEAM_PROGRAM_TEAMMENU WHERE ParentGPMenuItemID  = " + menuItemId + " " +
                     "Union All " +
                     "SELECT 3, GPMenuItemID FROM CM_PROGRAM_SEARCHMENU WHERE ParentGPMenuItemID  = " + menuItemId + " " +
                     "Union All " +
                     "SELECT 4, GPMenuItemID FROM CM_PROGRAM_MOREMENU WHERE ParentGPMenuItemID  = " + menuItemId + " " +
                     "Union All  " +
                     "SELECT 5, GPMenuItemID FROM CM_PROGRAM_SLIDEOUTMENU WHERE ParentGPMenuItemID  = " + menuItemId;
                 
        KeyValue[][] rows = TableGateway.queryRows(sql);  
        // Column 0 holds the constant code. A value that fails to parse is logged and leaves the
        // result at -1.
        if ((rows != null) && (rows.length > 0) && (rows[0].length > 0)) {
            String val = rows[0][0].value.toString();
            try {
            result = Integer.parseInt(val);
            }
            catch (NumberFormatException nfe) {
                Log.e(TAG, "Could not parse " + nfe);
            }           
        }
        return result;
    }
}
