/*
 * Looks up a menu category by its CategoryId string. findMenuCategoryIds queries ZS_MENU_CATEGORY
 * for the matching ids. hasMenuCategory loads the first match into this record through
 * MenuCategoryRecord and reports whether the loaded timestamp is non-zero.
 */
package com.welvelia.content.db;

import com.welvelia.model.DataEntry;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.database.tables.MenuCategoryRecord;

import java.util.Vector;

public class MenuCategoryLookup extends DataEntry {

    public Vector<Long> findMenuCategoryIds( String categoryId ){
        Vector<Long> result;
        if ( categoryId == null )
            result = new Vector<Long>();
        else {
            SessionState state = Session.getInstance().sessionState;
            // Double quotes in the id are doubled so it stays inside the quoted SQL string. A null
            // id skips the query and yields an empty vector.
            String sql = "SELECT xcoMenuCategoryID FROM ZS_MENU_CATEGORY WHERE CategoryId=\"" +
                      categoryId.replace("\"", "\"\"") + "\"";
            result = QueryUtils.queryLongIds(sql);
        }
        return result;

    }

    public boolean hasMenuCategory( String categoryId ) {
        boolean result = false;
        Vector<Long> menuCategoryIds = findMenuCategoryIds( categoryId );
        if ( menuCategoryIds.size() != 0 ) {
            // Only the first id is loaded, even when several rows match.
            long menuCategoryId = menuCategoryIds.get(0).longValue();
            ( new MenuCategoryRecord() ).setCategory(this).selectById( menuCategoryId );
            if ( timestamp != 0 )
                    result = true;
        }
        return result;
    }
    public String categoryId;
}
