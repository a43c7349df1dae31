/*
 * Maps captured photo and movie records between the CT_LIVEPHOTOMOVIECAPTURE table and
 * MediaRecord2 objects. Reads come from loadById, from a key through loadByKey, or from a ready
 * Cursor. In each case readRow parses the rows into either the single livePhotoMovieCapture field
 * or, after beginBatch, the list. insertLivePhotoMovieCapture sets the single field before the
 * gateway fills the placeholders from bindValues. The order of calls matters: beginBatch must come
 * before a load for that load to collect all rows.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.MediaRecord2;
import com.welvelia.model.Session;

import java.util.Vector;

public class LivePhotoMovieCaptureTable extends TableGateway implements RowBinding {
    private static final String TAG = LivePhotoMovieCaptureTable.class.getSimpleName();

    public LivePhotoMovieCaptureTable() {
        // There are 15 columns in the select and insert lists, with 15 placeholders (10+5). The
        // update clause lists the 13 columns after the key and OrganizationID, which is the order
        // bindValues follows.
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CT_LIVEPHOTOMOVIECAPTURE",
                "LivePhotoMovieCaptureID",
                "LivePhotoMovieCaptureID, " +
                        "OrganizationID, " +
                        "Name, " +
                        "IsMovie, " +
                        "PhotoOrMoviePath, " +
                        "ThumbnailImagePath, " +
                        "Comments, " +
                        "SavedDateTime, " +
                        "Uploaded, " +
                        "UploadedDateTime, " +
                        "Selected, " +
                        "PhotoOrMovieSize, " +
                        "UserValueString, " +
                        "Category, " +
                        "PhotoGalleryMenuItemID",
                "(LivePhotoMovieCaptureID, " +
                        "OrganizationID, " +
                        "Name, " +
                        "IsMovie, " +
                        "PhotoOrMoviePath, " +
                        "ThumbnailImagePath, " +
                        "Comments, " +
                        "SavedDateTime, " +
                        "Uploaded, " +
                        "UploadedDateTime, " +
                        "Selected, " +
                        "PhotoOrMovieSize, " +
                        "UserValueString, " +
                        "Category, " +
                        "PhotoGalleryMenuItemID" +
                        ") " +
                        "values(?,?,?,?,?,?,?,?,?,?, " +
                        "  ?,?,?,?,?)",
                "Name=?, " +
                        "IsMovie=?, " +
                        "PhotoOrMoviePath=?, " +
                        "ThumbnailImagePath=?, " +
                        "Comments=?, " +
                        "SavedDateTime=?, " +
                        "Uploaded=?, " +
                        "UploadedDateTime=?, " +
                        "Selected=?, " +
                        "PhotoOrMovieSize=?, " +
                        "UserValueString=?, " +
                        "Category=?, " +
                        "PhotoGalleryMenuItemID=?");
    }

    /**
     * Binds the 13 update columns and returns the index after the last one; a start of 1 returns
     * 14. It reads the field declared further down, which must be set, as
     * insertLivePhotoMovieCapture does, before the gateway calls this method.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int position) {
        super.bindString(position++, stmt, livePhotoMovieCapture.name);
        super.bindBoolean(position++, stmt, livePhotoMovieCapture.isMovie);
        super.bindString(position++, stmt, livePhotoMovieCapture.photoOrMoviePath);
        super.bindString(position++, stmt, livePhotoMovieCapture.thumbnailImagePath);
        super.bindString(position++, stmt, livePhotoMovieCapture.comments);
        // Both date-times are stored as plain strings through bindString, and readRow reads them
        // back with getString. No date conversion happens in either direction.
        super.bindString(position++, stmt, livePhotoMovieCapture.savedDateTime);
        super.bindBoolean(position++, stmt, livePhotoMovieCapture.uploaded);
        super.bindString(position++, stmt, livePhotoMovieCapture.uploadedDateTime);
        super.bindBoolean(position++, stmt, livePhotoMovieCapture.selected);
        // The size is bound as a long and read back with getLong, so file sizes above the int
        // range keep their full value.
        super.bindLong(position++, stmt, livePhotoMovieCapture.photoOrMovieSize);
        super.bindString(position++, stmt, livePhotoMovieCapture.userValueString);
        super.bindString(position++, stmt, livePhotoMovieCapture.category);
        super.bindId(position++, stmt, livePhotoMovieCapture.photoGalleryMenuItemId);
        return position;
    }

    /**
     * Single record. It is cleared after each row when a batch list exists.
     */
    private MediaRecord2 livePhotoMovieCapture;
    /**
     * Stays null until beginBatch creates it. Once created, it remains set, so every later load
     * appends to it.
     */
    private Vector<MediaRecord2> livePhotoMovieCaptureList;

    /**
     * Holds the given record, takes its livePhotoMovieCaptureId as rowId, and returns insertRow's
     * long result.
     */
    public long insertLivePhotoMovieCapture(MediaRecord2 liveFarePhotoMovieCapture) {
        this.livePhotoMovieCapture = liveFarePhotoMovieCapture;
        rowId = this.livePhotoMovieCapture.livePhotoMovieCaptureId;
        return insertRow(this);
    }

    /**
     * Replaces any earlier list with a new empty one. Rows read after this call are collected, and
     * previously collected rows are dropped from the table.
     */
    public LivePhotoMovieCaptureTable beginBatch() {
        livePhotoMovieCaptureList = new Vector<>();
        return this;
    }

    /**
     * Passes an existing cursor to the gateway's fillFromCursor, with this object as the row
     * reader. Whether the rows land in the field or the list depends on whether beginBatch ran
     * first.
     */
    public LivePhotoMovieCaptureTable loadFromCursor(Cursor cursor) {
        super.fillFromCursor(cursor, this);
        return this;
    }

    /**
     * Obtains a cursor for key from the gateway's queryCursor and parses it through
     * loadFromCursor, so the same batch rules apply.
     */
    public LivePhotoMovieCaptureTable loadByKey(String key) {
        return loadFromCursor(queryCursor(key));
    }

    /**
     * Runs the select for recordID and returns this for chaining. In batch mode, the matching row
     * ends up in the list rather than in the field.
     */
    public LivePhotoMovieCaptureTable loadById(long recordID) {
        super.queryAndParse(buildSelectQuery(recordID), this);
        return this;
    }

    /**
     * Copies one row by column name into the held record, allocating a MediaRecord2 only if none
     * is held.
     */
    @Override
    public void readRow(CursorReader cursor) {
        // lazy load
        if (livePhotoMovieCapture == null) {
            livePhotoMovieCapture = new MediaRecord2();
        }
        livePhotoMovieCapture.livePhotoMovieCaptureId = cursor.getLong("LivePhotoMovieCaptureID");
        livePhotoMovieCapture.organizationId = cursor.getLong("OrganizationID");
        livePhotoMovieCapture.name = cursor.getString("Name");
        livePhotoMovieCapture.isMovie = cursor.getBoolean("IsMovie");
        livePhotoMovieCapture.photoOrMoviePath = cursor.getString("PhotoOrMoviePath");
        livePhotoMovieCapture.thumbnailImagePath = cursor.getString("ThumbnailImagePath");
        livePhotoMovieCapture.comments = cursor.getString("Comments");
        livePhotoMovieCapture.savedDateTime = cursor.getString("SavedDateTime");
        livePhotoMovieCapture.uploaded = cursor.getBoolean("Uploaded");
        livePhotoMovieCapture.uploadedDateTime = cursor.getString("UploadedDateTime");
        livePhotoMovieCapture.selected = cursor.getBoolean("Selected");
        livePhotoMovieCapture.photoOrMovieSize = cursor.getLong("PhotoOrMovieSize");
        livePhotoMovieCapture.userValueString = cursor.getString("UserValueString");
        livePhotoMovieCapture.category = cursor.getString("Category");
        livePhotoMovieCapture.photoGalleryMenuItemId = cursor.getLong("PhotoGalleryMenuItemID");
        // In batch mode, the row object moves into the list and the field is reset. For example,
        // beginBatch().loadById(5) leaves the list with one element and the field null.
        if (livePhotoMovieCaptureList != null) {
            livePhotoMovieCaptureList.addElement(livePhotoMovieCapture);
            livePhotoMovieCapture = null;
        }
    }

    /**
     * Returns null when nothing is held or the held record has id 0. After a batch load the field
     * has been cleared, so this returns null, and the rows must be taken from the list instead.
     */
    public MediaRecord2 getLivePhotoMovieCapture() {
        if (livePhotoMovieCapture != null && livePhotoMovieCapture.livePhotoMovieCaptureId == 0) return null;

        return livePhotoMovieCapture;
    }

    /**
     * Returns the table's own list without copying it. It is null if beginBatch was never called.
     */
    public Vector<MediaRecord2> getLivePhotoMovieCaptureList() {
        return livePhotoMovieCaptureList;
    }
}
