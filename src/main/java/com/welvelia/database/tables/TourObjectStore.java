/*
 * Writes tour-to-object link rows into CMMZA_TOUR_CMMZA_OBJECT from Zone objects, through
 * insert-or-replace only, with no update clause. readRow is empty, so rows read through this store
 * are dropped.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Zone;

public class TourObjectStore extends TableGateway implements RowBinding {

    private static final String NO_CLAUSE = null;
    // Private storer variables
    private Zone zone;

    public TourObjectStore() {
        super.setTableInfo(
                0L,
                "CMMZA_TOUR_CMMZA_OBJECT",
                "TourID",
                "TourID, ObjectID, TargetSequence, DoNotShowInTourObjectList",
                "(TourID, ObjectID, TargetSequence, DoNotShowInTourObjectList) values(?,?,?,?)",
                NO_CLAUSE); }

    /**
     * Binds ObjectID, TargetSequence and DoNotShowInTourObjectList from endId, priority and
     * active. startId is used only as rowId in save.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int index) {
        super.bindId    (index++, stmt, zone.endId);
        super.bindInt   (index++, stmt, zone.priority);
        super.bindBoolean(index++, stmt, zone.active);
        return index; }

    public void save(Zone zone){
        this.zone=zone;
        rowId=this.zone.startId;
        super.insertOrReplaceRow(this); }

    @Override
    public void readRow(CursorReader cursor) { }

}
