/*
 * Writes links between a program and an activity into CM_PROGRAM_CM_ACTIVITY from a SyncStamp,
 * keyed by ProgramID, and registers 0 where session-bound tables pass the session state's id.
 * insertEntity stores the object and its programId, then calls insertRow with this instance as the
 * RowBinding. readRow is empty, so rows are never loaded into objects here.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.SyncStamp;

///////////////////////////////////////////////////////////////////////////////
public class ProgramActivityTable extends TableGateway implements RowBinding {

    /**
     * Null is passed as the last setTableInfo argument, which is the slot where PlayerTable passes
     * its update assignment list.
     */
    private static final String sortOrder = null;

    private SyncStamp entity;

    /////////////////////////////////////////////////////////////////////////////
    public ProgramActivityTable() {
        super.setTableInfo( 0, "CM_PROGRAM_CM_ACTIVITY", "ProgramID",
                "ProgramID, ActivityID, TargetSequence",
                "(ProgramID, ActivityID, TargetSequence) values(?,?,?)",
                sortOrder);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds two values starting at i: activityId, then targetSequence. The return value is the
        // index after them.
        super.bindId(i++, statement, entity.activityId);
        // targetSequence fills the last placeholder of the insert text, after ProgramID and
        // ActivityID.
        super.bindInt(i++, statement, entity.targetSequence);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) { }

    /////////////////////////////////////////////////////////////////////////////
    public long insertEntity(SyncStamp entity) {
        this.entity = entity;
        this.rowId = entity.programId;
        return super.insertRow(this);
    }
}
