/*
 * Gives two helpers over TableGateway: one collects the first column of each row as a Long, and
 * the other reports whether a query returns any row.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class QueryUtils {
    public static Vector<Long> queryLongIds(String sql) {
        Vector<Long> result = new Vector<Long>();
        
        KeyValue[][] rows = TableGateway.queryRows(sql);
        if (rows != null) {
            for (int i=0; i<rows.length; i++) {
                // Null first-column values are skipped; non-numeric text makes the Long
                // constructor throw NumberFormatException.
                if (rows[i][0].value != null)
                    result.add(new Long(rows[i][0].value.toString()));
            }
        }

        return result;
    }
    
    public static boolean hasRows(String sql) {
        boolean result = false;
        
        KeyValue[][] rows = TableGateway.queryRows(sql);
        // A null result from the gateway counts as no rows.
        if ((rows != null) && (rows.length > 0)) {
            result = true;
        }
        return result;
    }
}
