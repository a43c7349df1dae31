/*
 * Maps rows of the CM_PHOTOGALLERYIMAGE table to and from a TourInfo object through the inherited
 * TableGateway routines. The constructor registers the table name, key column, select list, insert
 * text and update assignment list, and tags them with the current session state's id. setEntity
 * stores the object and its id, then passes this instance to insertOrReplaceRow as the RowBinding
 * whose bindValues supplies the column values. readRow fills a TourInfo from one cursor row.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.TourInfo;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
public class PhotoGalleryImageTable extends TableGateway implements RowBinding {
    private static final String TAG = PhotoGalleryImageTable.class.getSimpleName();

    /**
     * Holds the object being written, or the last row read; bindValues reads its fields, so it
     * must be set before any write.
     */
    private TourInfo entity;
    /**
     * When non-null, readRow appends each row here and clears entity; when null, each row
     * overwrites the single entity.
     */
    private Vector<TourInfo> entities;

    /////////////////////////////////////////////////////////////////////////////
    public PhotoGalleryImageTable() {
        super.setTableInfo(
                Session.getInstance().sessionState.getId(),
                "CM_PHOTOGALLERYIMAGE",
                "PhotoGalleryImageID",
                "PhotoGalleryImageID, organizationID, GPMenuItemID, GuideID, ObjectID, DatePosted, ImageFN, Caption, TargetSequence, ProgramID",
                "(PhotoGalleryImageID, organizationID, GPMenuItemID, GuideID, ObjectID, DatePosted, ImageFN, Caption, TargetSequence, ProgramID) values(?,?,?,?,?,?,?,?,?,?)",
                "GPMenuItemID=?, GuideID=?, ObjectID=?, DatePosted=?, ImageFN=?, Caption=?, TargetSequence=?, ProgramID=?"
        );
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds the eight values of the update assignment list in that same order, starting at i;
        // the key and organizationID placeholders at the front of the insert text are not bound
        // here. With i = 3 the values take 3 through 10 and the method returns 11.
        super.bindId(i++, statement, entity.menuItemId);
        super.bindId(i++, statement, entity.guideId);
        super.bindId(i++, statement, entity.objectId);
        super.bindString(i++, statement, entity.datePosted);
        super.bindString(i++, statement, entity.imageFileName);
        super.bindString(i++, statement, entity.caption);
        super.bindInt(i++, statement, entity.targetSequence);
        super.bindId(i++, statement, entity.programId);

        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    public void setEntity(TourInfo entity) {
        // entity is assigned before insertOrReplaceRow runs because bindValues reads its fields;
        // rowId is taken from the object's id.
        this.entity = entity;
        this.rowId = entity.id;
        super.insertOrReplaceRow(this);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) {
        if (this.entity == null)
            this.entity = new TourInfo();

        // organizationID is read back here even though bindValues never binds it.
        entity.id = cursor.getLong("PhotoGalleryImageID");
        entity.organizationId = cursor.getLong("OrganizationID");
        entity.menuItemId = cursor.getLong("GPMenuItemID");
        entity.objectId = cursor.getLong("ObjectID");
        entity.guideId = cursor.getLong("GuideID");
        entity.imageFileName = cursor.getString("ImageFN");
        entity.datePosted = cursor.getString("DatePosted");
        entity.caption = cursor.getString("Caption");
        entity.targetSequence = cursor.getInt("TargetSequence");
        entity.programId = cursor.getLong("ProgramID");

        if (entities != null) {
            entities.addElement(entity);
            entity = null;
        }
    }
}
