/*
 * Contract for the table classes: bindValues binds statement values from index i and returns the
 * next index, and readRow takes one cursor row.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

///////////////////////////////////////////////////////////////////////////////
public interface RowBinding {
    int bindValues(SQLiteStatement statement, int i);
    void readRow(CursorReader cursor);

}
