/*
 * Writes program-to-banner links into CM_PROGRAM_CM_BANNER from a TimeWindow, with ProgramID as
 * the key column and 0 where session-bound tables pass a session id. insertEntity sets the object
 * and takes rowId from its programId, then calls insertRow with this instance as the RowBinding;
 * readRow does nothing.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.TimeWindow;

///////////////////////////////////////////////////////////////////////////////
public class ProgramBannerTable extends TableGateway implements RowBinding {

    private static final String sortOrder = null;

    private TimeWindow entity;

    /////////////////////////////////////////////////////////////////////////////
    public ProgramBannerTable() {
        super.setTableInfo(0, "CM_PROGRAM_CM_BANNER", "ProgramID",
                "ProgramID, BannerID","(ProgramID, BannerID) values(?,?)",
                sortOrder);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Only BannerID is bound, at index i, which is the placeholder after ProgramID; the method
        // returns i + 1.
        super.bindId(i++, statement, entity.bannerId);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) { }

    /////////////////////////////////////////////////////////////////////////////
    public long insertEntity(TimeWindow entity) {
        this.entity = entity;
        this.rowId = entity.programId;
        return super.insertRow(this);
    }
}
