/*
 * Writes program intro page links into CM_PROGRAM_INTROPAGE from a RetryState, keyed by ProgramID
 * and registered with 0 in place of a session id. insertEntity records the object and takes rowId
 * from its programId, then calls insertRow with this instance as the RowBinding. readRow is empty,
 * so nothing is loaded back here.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.RetryState;

///////////////////////////////////////////////////////////////////////////////
public class ProgramIntroPageTable extends TableGateway implements RowBinding {

    private static final String sortOrder = null;

    private RetryState entity;

    /////////////////////////////////////////////////////////////////////////////
    public ProgramIntroPageTable() {
        super.setTableInfo( 0, "CM_PROGRAM_INTROPAGE", "ProgramID",
                "ProgramID, IntroPageID, targetSequence, MenuItemOnly",
                "(ProgramID, IntroPageID, targetSequence, MenuItemOnly) values(?,?,?,?)",
                sortOrder);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds three values starting at i: introPageId, targetSequence as an int, then the menu-item-only flag.
        // Returns the index after them.
        super.bindId(i++, statement, entity.introPageId);
        // These two values follow IntroPageID in the insert text, targetSequence first and then
        // MenuItemOnly, so swapping the two lines would put each value in the other's column.
        super.bindInt(i++, statement, entity.targetSequence);
        super.bindBoolean(i++, statement, entity.mioFlag);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) { }

    /////////////////////////////////////////////////////////////////////////////
    public long insertEntity(RetryState entity) {
        this.entity = entity;
        this.rowId = entity.programId;
        return super.insertRow(this);
    }
}
