/*
 * Reads RevisionControl entries inside a ParticipantsRevisionControl block, each from the
 * attributes of one element, and merges them into the revision control table when CS2Payload
 * closes. startElement builds a TrackingRecord from the name, latestRev, revsAvail, signature and
 * pid attributes, and endElement queues it when it closes. initDefaults then looks up each entry
 * through ContentRevision and either updates the stored row or inserts a new one. Each row is
 * saved on its own, not in a batch.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.content.db.ContentRevision;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.database.tables.RevisionControlTable;
import com.welvelia.model.Session;
import com.welvelia.model.TrackingRecord;
import com.welvelia.download.ParticipantsRefreshTask;
import com.welvelia.utilities.IdGenerator;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Parse revision control metadata.
 */
public class RevisionParser extends XmlValueHandler
{
    private static final String TAG = RevisionParser.class.getSimpleName();
    
    /**
     * Entry being read; it is created in startElement and set to null once queued.
     */
    private TrackingRecord currentRevision = new TrackingRecord();
    /**
     * Entries in document order. The list is created when the ParticipantsRevisionControl block
     * opens.
     */
    private Vector<TrackingRecord> revisions = null;

    private StringBuffer textBuffer = null;
    /**
     * The program id. It becomes programId on newly created revision rows.
     */
    private long programId = 0;
    /**
     * User whose revision rows are looked up and created. It is taken from the session's account
     * at construction, so that account must be set before the parser is built.
     */
    private long currentUserId = 0;
    private int depth = 0;
    

    public RevisionParser(Context context) {
        super(context);
        
	    // Both ids are captured once here and applied to every entry saved later.
	    programId = ParticipantsRefreshTask.getProgramId();
	    currentUserId = Session.getInstance().account.getUserId();
    }

    private void initDefaults()
    {	    
        if (revisions == null || revisions.size() == 0) {
	    	return;
	    }
        RevisionControlTable table = new RevisionControlTable();
        
        for (int i = 0; i < revisions.size(); ++i) {
			TrackingRecord revision = revisions.elementAt(i);

	        // A fresh ContentRevision per entry, so a row found for one entry is never reused for
	        // the next.
	        ContentRevision item = new ContentRevision();
	        // The lookup key uses the entry's pid attribute, while a new row gets the
	        // constructor's programId instead.
	        item.setRevision(revision.componentName, currentUserId, revision.programId);
	        item.loadRevisions();
	        
	        // A revisionControlId of 0 means no stored row matched.
	        if (item.revisionControlId != 0) {
	        	// update existing record
	        	item.latestRevisionNumber = revision.latestRevisionNumber;
	        	item.numRevisionsAvailable = revision.numRevisionsAvailable;
	        	item.filenameSignature = revision.filenameSignature;
	        		        		        	
	            // Matched rows are marked with state 1 and the current ISO time, and their id,
	            // content type and user stay as loaded.
	            item.state = 1;
	            item.lastUpdatedDateTime = DateUtils2.nowIso();

	        	table.saveOrUpdate(item);
	        } else {
	        	// save into database as a new record
		        revision.revisionControlId = IdGenerator.nextRevisionControlId();
		        // A new row takes a freshly generated id, the content type that loadRevisions left
		        // on the unmatched item, the session user, the constructor's program id and a
		        // lastSyncTime of 0.
		        revision.contentType = item.contentType;
		        revision.userId = currentUserId;
		        revision.programId = programId;
		        revision.lastSyncTime = 0;
		        revision.state = 1;
		        revision.lastUpdatedDateTime = DateUtils2.nowIso();
		        		        	
		        // No try block surrounds these saves, so an exception from the lookup or a save
		        // leaves endElement and skips the later entries.
		        table.saveOrUpdate(revision);
	        }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (depth == 0) {
            return;
        }
        if (null == ch || 0 == length) {
            return;
        }
        if (textBuffer == null) {
            return;
        }

        try {
            textBuffer.append(ch, start, length);
        } catch (Exception e) {
        	Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
    {
        switch (depth) {
        case 1:
            if (localName.equalsIgnoreCase("RevisionControl")) {
                // The element's text is not read here, because every value was taken from
                // attributes when the element opened.
                revisions.addElement(currentRevision);
                currentRevision = null;
            } else if (localName.equalsIgnoreCase("ParticipantsRevisionControl")) {
                depth = 0;
            } else {
            	Log.e(getClass().getName(), "Element name <" + localName + "> not found");
            }
            break;
        }
        
        if (localName.equalsIgnoreCase("CS2Payload")) {
        	initDefaults();
            finished = true;
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
        switch (depth) {
        case 0:
            if (localName.equalsIgnoreCase("ParticipantsRevisionControl")) {
                depth = 1;
                if (revisions == null) {
                    revisions = new Vector<TrackingRecord>();
                }
            }
            // RevisionControl is also read at depth 0
        case 1:
            if (localName.equalsIgnoreCase("RevisionControl")) {
                currentRevision = new TrackingRecord();
                currentRevision.componentName = atts.getValue("name");
                currentRevision.latestRevisionNumber = stringToLong(atts.getValue("latestRev"));
                currentRevision.numRevisionsAvailable = stringToInt(atts.getValue("revsAvail"));
                currentRevision.filenameSignature = atts.getValue("signature");
                currentRevision.programId = stringToLong(atts.getValue("pid"));
            }
            break;
        }
        // A buffer is started for each element at depth 1, though endElement never reads it.
        if (depth != 0) {
            textBuffer = new StringBuffer();
        }
    }
}
