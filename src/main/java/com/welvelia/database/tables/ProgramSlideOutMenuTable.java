/*
 * Writes program slide-out menu entries into CM_PROGRAM_SLIDEOUTMENU from a Viewport, keyed by
 * ProgramID and registered with 0 in place of a session id. insertEntity records the object and
 * takes rowId from its programId, then calls insertRow with this instance as the RowBinding.
 * readRow is empty, so rows are not loaded back here.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Viewport;

///////////////////////////////////////////////////////////////////////////////
public class ProgramSlideOutMenuTable extends TableGateway implements RowBinding {

    private static final String sortOrder = null;

    private Viewport entity;

    /////////////////////////////////////////////////////////////////////////////
    public ProgramSlideOutMenuTable() {
        super.setTableInfo( 0, "CM_PROGRAM_SLIDEOUTMENU", "ProgramID",
                "ProgramID, MenuPosition, GPMenuItemID, ParentGPMenuItemID, targetSequence",
                "(ProgramID, MenuPosition, GPMenuItemID, ParentGPMenuItemID, targetSequence) values(?,?,?,?,?)",
                sortOrder);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds four values from index i, in this order: menuPosition as an int, menuItemId,
        // parentMenuItemId, then targetSequence as an int. Returns i + 4.
        super.bindInt(i++, statement, entity.menuPosition);
        // The two menu identifiers go to GPMenuItemID and ParentGPMenuItemID, which follow
        // MenuPosition in the insert text, so the order of these lines has to track that column
        // list.
        super.bindId(i++, statement, entity.menuItemId);
        super.bindId(i++, statement, entity.parentMenuItemId);
        super.bindInt(i++, statement, entity.targetSequence);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) { }

    /////////////////////////////////////////////////////////////////////////////
    public long insertEntity(Viewport entity) {
        this.entity = entity;
        this.rowId = entity.programId;
        return super.insertRow(this);
    }
}
