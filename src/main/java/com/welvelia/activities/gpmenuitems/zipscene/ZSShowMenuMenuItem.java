package com.welvelia.activities.gpmenuitems.zipscene;

import android.app.Activity;
import android.content.Intent;

import com.welvelia.activities.gpmenuitems.CordovaWebViewMenuItem;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

/**
 * Uses the cordova web view menu item.
 */
public class ZSShowMenuMenuItem extends CordovaWebViewMenuItem
{
    /* ------------------------------------ Private Methods ----------------------------------- */

    /**
     * Checks the database for a menu item that can be used as the menu item id for this user
     * interface.  If this menu item cannot be found, then null is returned.
     *
     * @return the transaction item, else null.
     */
    private static TransactionItem fetchMenuItem()
    {
        TransactionItem menuItem = null;
        // Only items of type 72 qualify; the first one found is used.
        Vector<Long> ids = GpMenuItem.getMenuItemIdsByType(72);

        // Just get the first id of the list (if there is one) and load the menu item with that id.
        if ((ids != null) && (ids.size() != 0))
        {
            // A null list or an empty one leaves menuItem null, and the caller then opens nothing.
            menuItem = new GpMenuItem(ids.get(0));
        }

        return menuItem;
    }

    /* ------------------------------------ Static Methods ------------------------------------ */

    /**
     * Opens this menu item.
     *
     * @param currentActivity   the originator.
     * @param invokedBy         passed on as the "InvokedBy" extra.
     */
    public static void launchInvokedBy(Activity currentActivity, String invokedBy)
    {
        TransactionItem menuItem = fetchMenuItem();

        // Nothing is launched when no item matches; the caller gets no indication.
        if (menuItem != null)
        {
            Intent menu = new Intent(currentActivity, ZSShowMenuMenuItem.class);
            menu.putExtra("MenuItemID", menuItem.gpMenuItemId);
            menu.putExtra("InvokedBy", invokedBy);
            currentActivity.startActivity(menu);
            currentActivity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        }
    }
}
