/*
 * Looks up a menu item by its ItemId string. findMenuItemIds queries ZS_MENU_ITEM for the matching
 * ids. hasMenuItem loads the first match into this record through MenuItemRecord and treats a
 * non-zero timestamp as found.
 */
package com.welvelia.content.db;

import com.welvelia.model.DataRecord;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.database.tables.MenuItemRecord;

import java.util.Vector;

public class MenuItemLookup extends DataRecord {

    public Vector<Long> findMenuItemIds(String itemId){
        Vector<Long> result;
        if ( itemId == null )
            result = new Vector<Long>();
        else {
            SessionState state = Session.getInstance().sessionState;
            // Double quotes in the id are doubled to keep it inside the quoted SQL string; a null
            // id returns an empty vector without querying.
            String sql = "SELECT xcoMenuItemID FROM ZS_MENU_ITEM WHERE ItemId=\"" +
                    itemId.replace("\"", "\"\"") + "\"";
            result = QueryUtils.queryLongIds(sql);
        }
        return result;

    }

    public boolean hasMenuItem( String itemId ) {
        boolean result = false;
        Vector<Long> menuItemIds = findMenuItemIds( itemId );
        if ( menuItemIds.size() != 0 ) {
            // Only the first matching id is loaded.
            long menuItemId = menuItemIds.get(0).longValue();
            ( new MenuItemRecord() ).setItem(this).selectById( menuItemId );
            if ( timestamp != 0 )
                result = true;
        }
        return result;
    }
    public String itemId;
}
