/*
 * Reads and writes include-file rows of CM_PROGRAM_CM_INCLUDEFILE as DownloadItem objects, keyed
 * by ProgramID and registered with 0 in place of a session id. insertEntity stores the object,
 * takes rowId from its programId and calls insertRow with this instance as the RowBinding, whose
 * bindValues binds the seven columns after programID. Loading goes through loadByKey or
 * loadFromCursor into readRow. Calling reset beforehand gives a fresh private list that collects
 * every row, which getEntities then returns.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.DownloadItem;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
public class ProgramIncludeFileTable extends TableGateway implements RowBinding {
    private static final String TAG = ProgramIncludeFileTable.class.getSimpleName();

    private static final String sortOrder = null;

    private DownloadItem entity;
    /**
     * Null until reset is called; while it is null, readRow keeps only the latest row in entity.
     */
    private Vector<DownloadItem> entities;

    /////////////////////////////////////////////////////////////////////////////
    public ProgramIncludeFileTable() {
        super.setTableInfo( 0, "CM_PROGRAM_CM_INCLUDEFILE", "ProgramID",
                "programID, IncludeFN, ReferenceFN, IncludeInAllHTMLPages, OverrideAppEmbeddedImage, WebFolderID, SubDirectory, FontFullName",
                "(programID, IncludeFN, ReferenceFN, IncludeInAllHTMLPages, OverrideAppEmbeddedImage, WebFolderID, SubDirectory, FontFullName) values(?,?,?,?,?,?,?,?)",
                sortOrder);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds the seven columns that follow programID in the insert text, in the same order;
        // with i = 2 they fill 2 through 8 and the method returns 9.
        super.bindString(i++, statement, entity.includeFileName);
        super.bindString(i++, statement, entity.referenceFileName);
        // The two flags go through bindBoolean, and readRow reads them back with getBoolean.
        super.bindBoolean(i++, statement, entity.includeInAllHtmlPages);
        super.bindBoolean(i++, statement, entity.overrideAppEmbeddedImage);
        // WebFolderID is bound with bindLong, not the bindId the other program link tables use for
        // identifiers.
        super.bindLong(i++, statement, entity.webFolderId);
        super.bindString(i++, statement, entity.subDirectory);
        super.bindString(i++, statement, entity.fontFullName);

        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) {
        if (this.entity == null)
            this.entity = new DownloadItem();

        // ProgramID is read back here, although bindValues does not bind it.
        entity.programId = cursor.getLong("ProgramID");
        entity.includeFileName = cursor.getString("IncludeFN");
        entity.referenceFileName = cursor.getString("ReferenceFN");
        entity.includeInAllHtmlPages = cursor.getBoolean("IncludeInAllHTMLPages");
        entity.overrideAppEmbeddedImage = cursor.getBoolean("OverrideAppEmbeddedImage");
        entity.webFolderId = cursor.getLong("WebFolderID");
        entity.subDirectory = cursor.getString("SubDirectory");
        entity.fontFullName = cursor.getString("FontFullName");

        // Appending the object and clearing entity gives each row its own DownloadItem.
        if (entities != null) {
            entities.addElement(entity);
            entity = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    public long insertEntity(DownloadItem entity) {
        this.entity = entity;
        this.rowId = entity.programId;
        return super.insertRow(this);
    }

    /////////////////////////////////////////////////////////////////////////////
    public ProgramIncludeFileTable reset() {
        // Unlike PlayerTable.reset, this creates a new Vector on every call, so a list returned
        // earlier by getEntities keeps its rows.
        this.entities = new Vector<DownloadItem>();
        return this;
    }

    /////////////////////////////////////////////////////////////////////////////
    public Vector<DownloadItem> getEntities() {
        // Null if reset was never called.
        return this.entities;
    }

    /////////////////////////////////////////////////////////////////////////////
    public ProgramIncludeFileTable loadFromCursor(Cursor cursor) {
        super.fillFromCursor(cursor, this);
        return this;
    }

    /////////////////////////////////////////////////////////////////////////////
    public ProgramIncludeFileTable loadByKey(String joined) {
        // queryCursor builds a cursor from the given string; parsing then runs as in
        // loadFromCursor.
        loadFromCursor(queryCursor(joined));
        return this;
    }

}
