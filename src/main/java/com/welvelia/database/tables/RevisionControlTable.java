package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.TrackingRecord;

import java.util.Vector;

/**
 * RevisionControlTable is the Table class for the the CM_CS2REVISIONCONTROL table
 * It extends TableGateway, and is a RowBinding for SQLiteStatement
 * It fills a TrackingRecord entity object with data loaded from a Cursor
 * and binds entity objects for INSERT or UPDATE
 */
public class RevisionControlTable extends TableGateway implements RowBinding {

    private static final String TAG = RevisionControlTable.class.getSimpleName();

    /**
     * Holds the record being bound or read; insert, update and insertOrReplace replace it with their
     * argument.
     */
    private TrackingRecord entity;
    /**
     * Nothing in this class assigns this list, so readRow keeps each row in entity and the last
     * row read wins.
     */
    private Vector<TrackingRecord> revisions;

    /**
     * Constructor simply fills correct table name in superclass
     */
    public RevisionControlTable() {
        // The insert list has 12 placeholders; the update list leaves out RevisionControlID and
        // organizationID, giving 10.
        super.setTableInfo(
                Session.getInstance().sessionState.getId(),
                "CM_CS2REVISIONCONTROL",  // the table name
                "RevisionControlID",  // the primary key field name
                "RevisionControlID, organizationID, programID, componentName, ContentType, ContentGroup, " +
                        "CurrentRevisionNumber, LatestRevisionNumber, NumRevisionsAvailable, " +
                        "FilenameSignature, AllFilenameSignature, lastUpdatedDateTime",
                "(RevisionControlID, organizationID, programID, componentName, ContentType, ContentGroup, " +
                        "CurrentRevisionNumber, LatestRevisionNumber, NumRevisionsAvailable, " +
                        "FilenameSignature, AllFilenameSignature, lastUpdatedDateTime) " +
                        "values(?,?,?,?,?,?,?,?,?, ?,  ?,?)",
                "programID=?, componentName=?, ContentType=?, ContentGroup=?, " +
                        "CurrentRevisionNumber=?, LatestRevisionNumber=?, NumRevisionsAvailable=?, " +
                        "FilenameSignature=?, AllFilenameSignature=?, lastUpdatedDateTime=?"
        );
    }

    /**
     * Method required by the RowBinding interface, for INSERT or UPDATE operations
     * @param s
     * @param i  The starting index
     *           The caller is responsible for managing indexes after the call is returned
     * @return   The next free index
     */
    @Override
    public int bindValues(SQLiteStatement s, int i) {
        // Binds the columns from programID onwards, in the order of the UPDATE column list

        // Index   1  //
        super.bindId(i++, s, entity.programId);
        // Index   2  //
        super.bindString(i++, s, entity.componentName);
        // Index   3  //
        super.bindInt(i++, s, entity.contentType);
        // Index   4  //
        super.bindString(i++, s, entity.contentGroup);
        // Index   5  //
        super.bindLong(i++, s, entity.currentRevisionNumber);
        // Index   6  //
        super.bindLong(i++, s, entity.latestRevisionNumber);
        // Index   7  //
        super.bindInt(i++, s, entity.numRevisionsAvailable);
        // Index   8  //
        super.bindString(i++, s, entity.filenameSignature);
        // Index   9  //
        super.bindString(i++, s, entity.allFilenameSignature);
        // Index  10  //
        super.bindString(i++, s, entity.lastUpdatedDateTime);
        // Returns one past the last bound index, for example 1 + 10 = 11 when starting at 1.
        return i;
    }

    /**
     * Reads the rows of a Cursor and sets the cursor fields in this object
     * @param c The cursor object
     * @return this The same object, for chaining
     */
    public RevisionControlTable fromCursor(Cursor c) {
        // Without a list, each row overwrites the fields of the same entity, so only the last row
        // remains.
        super.fillFromCursor(c, this);
        // afterwards, this table gateway will have the entity set
        return this;
    }

    /**
     * Only stores the record and writes nothing; insert and update write it.
     */
    public RevisionControlTable setEntity(TrackingRecord ofs) {
        this.entity = ofs;
        return this;
    }
    /**
     * Query the db table and set the fields of this object loading the row related to a specified ID
     * @param id The primary key of the row that must be loaded in this object
     * @return this The same object, for chaining
     */
    public RevisionControlTable loadById(String id) {
        // When the id matches no row, entity keeps its earlier value, which may be null.
        this.fromCursor(super.queryCursor(id));
        return this;
    }

    @Override
    public void readRow(CursorReader c) {
        if (this.entity == null) {
            this.entity = new TrackingRecord();
        }
        this.entity.revisionControlId = c.getLong("RevisionControlID");
        this.entity.organizationId = c.getLong("OrganizationID");
        this.entity.programId = c.getLong("ProgramID");
        this.entity.componentName = c.getString("ComponentName");
        this.entity.contentType = c.getInt("ContentType");
        this.entity.contentGroup = c.getString("ContentGroup");
        this.entity.currentRevisionNumber = c.getLong("CurrentRevisionNumber");
        this.entity.latestRevisionNumber = c.getLong("LatestRevisionNumber");
        this.entity.numRevisionsAvailable = c.getInt("NumRevisionsAvailable");
        this.entity.filenameSignature = c.getString("FilenameSignature");
        this.entity.allFilenameSignature = c.getString("AllFilenameSignature");
        this.entity.lastUpdatedDateTime = c.getString("LastUpdatedDateTime");
        if (revisions != null) {
            revisions.addElement(this.entity);
            this.entity = null;
        }
    }

    // Inserts the record, falling back to an update when the insert fails
    public boolean saveOrUpdate(Object obj) {
        // A negative insert result means failure and leads to an update, and the result is true if
        // either changed a row.
        return insert(obj) >= 0 || update(obj) > 0;
    }

    public long insert(Object obj) {
        entity = (TrackingRecord) obj;
        // rowId has to be set before insertRow because the key is read from it, not bound in
        // bindValues.
        this.rowId = entity.revisionControlId;
        return super.insertRow(this);
    }

    public int update(Object obj) {
        entity = (TrackingRecord) obj;
        // Passes the key directly, so rowId is left unchanged.
        return super.updateRow(this, entity.revisionControlId);
    }

    /**
     * The same write as setEntity in BannerTable.
     */
    public void insertOrReplace(Object obj) {
        entity = (TrackingRecord) obj;
        this.rowId = entity.revisionControlId;
        super.insertOrReplaceRow(this);
    }
}
