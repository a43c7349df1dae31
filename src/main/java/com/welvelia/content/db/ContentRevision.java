/*
 * Tracks the download revision of one content component for one program. setRevision or
 * setRevisionWithGroup picks the component, program and content type: type 1 without a group, type
 * 2 with one. loadRevisions then reads the matching CM_CS2REVISIONCONTROL row into this record and
 * copies its revision counters into revisionNumber, chunkIndex and chunkSize. getFileName and
 * getSimpleFileName build the XML file name from those counters. The calls must come in that
 * order, because each step reads fields the earlier step wrote. getProgramIds is a separate static
 * lookup.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.model.Session;
import com.welvelia.model.TrackingRecord;
import com.welvelia.database.tables.RevisionControlTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class ContentRevision extends TrackingRecord {
    private static final String TAG = ContentRevision.class.getSimpleName( );

    /**
     * Filters OrganizationID by the value of sessionState.getExpiresIn(). Rows whose first column
     * is null are skipped, and a query with no rows gives an empty vector.
     */
    public static Vector<Long> getProgramIds(){
        Vector<Long> result = new Vector<>();
        String sql = "SELECT distinct(programID) FROM CM_CS2REVISIONCONTROL WHERE " +
                "OrganizationID=" + Session.getInstance().sessionState.getExpiresIn();
        KeyValue[][] instResults = TableGateway.queryRows( sql );
        if ( instResults != null ) {
            for ( int i = 0; i < instResults.length; i++ ) {
                if ( instResults[i][0].value != null ) {
                    result.add( new Long( instResults[i][0].value.toString() ) );
                }
            }
        }
        return result;
    }

    public String getFileName( boolean allOnly, String objectName ) {
        // initialize variables.
        String result = null;

        // Derive the filename, depending on whether it's a revision file or an
        // all concatenated file.

        if (allOnly)
            result = componentName + "_"+ objectName +"_Android_" + "ALL" + "_" + allFilenameSignature + ".xml";
        else {
             // Uses the plain name when chunking doesn't apply: chunkSize is 0, chunkIndex is at
             // most 1, or the gap to the latest revision exceeds chunkSize. Example:
             // revisionNumber 10, chunkIndex 8, chunkSize 5 gives a gap of 2, which is not above
             // 5. With componentName menu and objectName items, the name is then
             // menu_items_Android_10_5_ followed by the signature and .xml.
             if ((chunkSize == 0) || (chunkIndex <= 1) || (revisionNumber -
                            chunkIndex) > chunkSize) {
                result = componentName + "_"+ objectName +"_Android_" + revisionNumber + "_" +
                    filenameSignature + ".xml";
             } else {
                result = componentName + "_"+ objectName +"_Android_" + revisionNumber + "_" +
                    chunkSize + "_" + filenameSignature + ".xml";
             }
        }
        return result;
    }

    public void setRevision(String componentName1, long requestedRevision1, long programId1) {
        componentName = componentName1;
        requestedRevision = requestedRevision1;
        programId = programId1;
        // Clearing the group matters here. loadRevisions adds a ContentGroup filter whenever
        // contentGroup is non-null, so a group left over from setRevisionWithGroup would narrow
        // the query.
        this.contentGroup = null;
        this.contentType = 1;
    }

    public void setRevisionWithGroup(String componentName1, long requestedRevision1, long programId1, String contentGroup1) {
        componentName = componentName1;
        requestedRevision = requestedRevision1;
        programId = programId1;
        this.contentGroup = contentGroup1;
        this.contentType = 2;
    }

    public void loadRevisions( ) {
        String revSql = "SELECT * FROM CM_CS2REVISIONCONTROL WHERE ComponentName='" +
            String.valueOf(componentName).replace("'", "''") + "' AND ProgramID=" + programId +
            " AND ContentType=" + contentType;
        if ( contentGroup != null )
            revSql += " AND ContentGroup='" + contentGroup.replace("'", "''") + "'";
        (new RevisionControlTable()).setEntity(this).loadById(revSql);
        // The file to fetch is the latest revision; the chunk rule of getFileName compares it with
        // the revision held (chunkIndex) and the number of revisions the server keeps (chunkSize).
        revisionNumber = latestRevisionNumber;
        chunkIndex = currentRevisionNumber;
        chunkSize = numRevisionsAvailable;
        Log.i(TAG, componentName + " AllFilenamesignature:" + allFilenameSignature);

    }

    public String getSimpleFileName() {
        String result = null;

        // Applies the same chunk rule as getFileName, but the name holds only componentName, with
        // no object name or platform part.
        if ((chunkSize == 0) || (chunkIndex <= 1) || (revisionNumber -
                chunkIndex) > chunkSize) {
            result = componentName + "_" + revisionNumber + "_" +
                filenameSignature + ".xml";
        } else {
            result = componentName + "_" + revisionNumber + "_" +
                chunkSize + "_" + filenameSignature + ".xml";

        }

        return result;
    }
    public long chunkIndex;
    public long chunkSize;
    public long requestedRevision;
    public int revisionId;
    public long revisionNumber;
}
