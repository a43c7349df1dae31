/*
 * Writes program scores-menu entries into CMTEAM_PROGRAM_SCORESMENU from a Counters object, keyed
 * by ProgramID and registered with 0 in place of a session id. insertEntity records the object,
 * takes rowId from its programId and calls insertRow with this instance as the RowBinding; readRow
 * is empty.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Counters;

///////////////////////////////////////////////////////////////////////////////
public class TeamProgramScoresMenuTable extends TableGateway implements RowBinding {

    private static final String sortOrder = null;

    private Counters entity;

    /////////////////////////////////////////////////////////////////////////////
    public TeamProgramScoresMenuTable() {
        super.setTableInfo( 0, "CMTEAM_PROGRAM_SCORESMENU", "ProgramID",
                "ProgramID, GPMenuItemID, ParentGPMenuItemID, targetSequence",
                "(ProgramID, GPMenuItemID, ParentGPMenuItemID, targetSequence) values(?,?,?,?)",
                sortOrder);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds GPMenuItemID, ParentGPMenuItemID and targetSequence, in the order the insert text
        // lists them after ProgramID; starting at i = 2 the method returns 5.
        super.bindId(i++, statement, entity.menuItemId);
        super.bindId(i++, statement, entity.parentMenuItemId);
        super.bindInt(i++, statement, entity.targetSequence);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) { }

    /////////////////////////////////////////////////////////////////////////////
    public long insertEntity(Counters entity) {
        this.entity = entity;
        this.rowId = entity.programId;
        return super.insertRow(this);
    }
}
