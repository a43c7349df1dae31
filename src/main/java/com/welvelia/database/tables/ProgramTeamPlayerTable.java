/*
 * Writes program-to-player links into CM_PROGRAM_CMTEAM_PLAYER from a Range, keyed by ProgramID
 * and registered with 0 in place of a session id. insertEntity stores the object, takes rowId from
 * its programId and calls insertRow with this instance as the RowBinding; readRow does nothing.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Range;

///////////////////////////////////////////////////////////////////////////////
public class ProgramTeamPlayerTable extends TableGateway implements RowBinding {

    private static final String sortOrder = null;

    private Range entity;

    /////////////////////////////////////////////////////////////////////////////
    public ProgramTeamPlayerTable() {
        super.setTableInfo( 0, "CM_PROGRAM_CMTEAM_PLAYER", "ProgramID",
                "ProgramID, PlayerID",
                "(ProgramID, PlayerID) values(?,?)",
                sortOrder);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds playerId alone at index i, the PlayerID placeholder after ProgramID, and returns i
        // + 1.
        super.bindId(i++, statement, entity.playerId);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) { }

    /////////////////////////////////////////////////////////////////////////////
    public long insertEntity(Range entity) {
        this.entity = entity;
        this.rowId = entity.programId;
        return super.insertRow(this);
    }
}
