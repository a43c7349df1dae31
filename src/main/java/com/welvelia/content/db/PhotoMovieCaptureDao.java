/*
 * Manages captured photos and movies in CT_LIVEPHOTOMOVIECAPTURE through their selected and
 * uploaded flags and their files on disk. Capture ids come from direct queries, whole records come
 * from LivePhotoMovieCaptureTable, and deleteCapture removes both the files and the row.
 * markUploaded clears selection and stamps the upload time, which deleteExpiredUploads later
 * measures age from.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.LivePhotoMovieCaptureTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.MediaRecord2;
import com.welvelia.utilities.KeyValue;

import java.io.File;
import java.util.Vector;

/**
 * Photos or movies captured and pending upload to the server. Uploaded captures are retained
 * for five days, after which the record and its files are removed.
 */
public class PhotoMovieCaptureDao {

    private static final String TAG = PhotoMovieCaptureDao.class.getSimpleName();


    public Vector<Long> listSelectedCaptureIds() { // Ids of all photo captures that are selected for upload
        Vector<Long> records = new Vector<Long>();
        // Only the selected column is checked, so uploaded captures that are still selected are
        // included.
        String query = "SELECT Distinct LivePhotoMovieCaptureID FROM CT_LIVEPHOTOMOVIECAPTURE WHERE selected=1";
        KeyValue[][] rowSet = TableGateway.queryRows(query);
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    records.add(new Long(rowSet[i][0].value.toString()));
                }
            }
        }
        return records;
    }

    public Vector<Long> listCaptureIdsByUploaded(boolean uploaded) {// Ids of photoCaptures list by uploaded
        Vector<Long> records = new Vector<Long>();
        // Results are ordered by SavedDateTime, oldest first.
        StringBuilder query =new StringBuilder()
                .append("SELECT Distinct LivePhotoMovieCaptureID FROM CT_LIVEPHOTOMOVIECAPTURE WHERE Uploaded=")
                .append(uploaded ? "1" : "0")
                .append(" ORDER BY SavedDateTime");
        KeyValue[][] rowSet = TableGateway.queryRows(query.toString());
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    records.add(new Long(rowSet[i][0].value.toString()));
                }
            }
        }
        return records;
    }

// Mark a captured record as uploaded
    public boolean markUploaded(long livePhotoMovieCaptureId) {
        // Clearing selected here keeps uploaded captures out of selection-based lists. The quoted
        // nowIso time is what deleteExpiredUploads reads back as uploadedDateTime.
        String query = "UPDATE CT_LIVEPHOTOMOVIECAPTURE set uploaded=1, selected=0, uploadedDateTime=\"" + DateUtils2.nowIso() + "\" " +
                "WHERE LivePhotoMoviecaptureID=" + livePhotoMovieCaptureId;
       return (TableGateway.executeSql(query));
    }

    public boolean setSelected(boolean selected, long livePhotoMovieCaptureId) {
        StringBuilder query = new StringBuilder()
                .append("UPDATE CT_LIVEPHOTOMOVIECAPTURE set selected=")
                .append(selected? "1": "0")
                .append(" WHERE LivePhotoMoviecaptureID=")
                .append(livePhotoMovieCaptureId);
        return TableGateway.executeSql(query.toString());
    }

// List all captured records pending upload, latest first
    public Vector<MediaRecord2> listPendingCaptures() {
        // The query matches rows not yet uploaded, whatever their selection.
        Vector<MediaRecord2> records = new LivePhotoMovieCaptureTable().beginBatch()
                .loadByKey("SELECT * FROM CT_LIVEPHOTOMOVIECAPTURE " +
                        "WHERE Uploaded=0 ORDER BY SavedDateTime DESC")
                .getLivePhotoMovieCaptureList();
        return records;
    }

    public void deleteCapture(long livePhotoMovieCaptureId) {
        // When the record cannot be loaded, neither the files nor the row are deleted.
        MediaRecord2 rec = new LivePhotoMovieCaptureTable().loadById(livePhotoMovieCaptureId).getLivePhotoMovieCapture();
        if (rec != null) {
            try {
                // The result of File.delete is ignored, so a missing file is not an error. The
                // thumbnail is removed only when its path is set.
                File f = new File(rec.photoOrMoviePath);
                if (f != null) {
                    f.delete();
                }
                if (rec.thumbnailImagePath != null) {
                    f = new File(rec.thumbnailImagePath);
                    if (f != null) {
                        f.delete();
                    }
                }
                Log.i(TAG, "Deleted photo or movie capture:" + rec.photoOrMoviePath);
            } catch (Exception e) {
                // A failure while deleting files is logged, and the row is still deleted below.
                Log.e(TAG, "Exception deleting purged photo or movie capture:" + e.getMessage());
            }
            TableGateway.executeSql("DELETE FROM CT_LIVEPHOTOMOVIECAPTURE WHERE LivePhotoMovieCaptureID=" + livePhotoMovieCaptureId);
        }
    }

// List all selected captured records pending upload, oldest first
    public Vector<MediaRecord2> listSelectedPendingCaptures() {
        Vector<MediaRecord2> records = new LivePhotoMovieCaptureTable().beginBatch()
                .loadByKey("SELECT * FROM CT_LIVEPHOTOMOVIECAPTURE " +
                        "WHERE Uploaded=0 AND Selected=1 ORDER BY SavedDateTime")
                .getLivePhotoMovieCaptureList();
        return records;
    }

// Remove selection status of all captured photos
    public void clearSelection() {
        String query = "UPDATE CT_LIVEPHOTOMOVIECAPTURE set selected=0";
        TableGateway.executeSql(query);
    }

// Delete all selected photo captures
    public void deleteAllSelectedCaptures() {
        // This deletes the files and rows of every selected capture, whether uploaded or not.
        Vector<Long> photoCaptureIds = listSelectedCaptureIds();
        for (Long id: photoCaptureIds) {
            deleteCapture(id.longValue());
        }
    }

    // Remove uploaded captures uploaded more than five days ago
    public void deleteExpiredUploads() {
        Vector<Long> photoCaptureIds = listCaptureIdsByUploaded(true);   // Look over all uploaded Photo Captures
        for (Long id: photoCaptureIds) {
            long recordId = id.longValue();
            MediaRecord2 rec = new LivePhotoMovieCaptureTable().loadById(recordId).getLivePhotoMovieCapture();   // Uploaded Photo Captures
            if (rec != null) {
                // millisUntil gives the time until a moment, so negating it gives the time since
                // upload. An upload six days ago gives 518,400,000 ms.
                long millisElapsed = -DateUtils2.millisUntil(rec.uploadedDateTime);
                // 432,000,000 ms is 5 × 24 × 3600 × 1000. A capture exactly at the limit is kept
                // because the test is strictly greater.
                if (millisElapsed > 432000000L) { // Remove record and file as this is too old
                    deleteCapture(recordId);
                }
            }
        }
    }
}
