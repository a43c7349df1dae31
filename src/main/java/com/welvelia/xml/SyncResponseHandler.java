/*
 * Reads a sync response as a SAX stream and turns selected elements into system settings, server
 * URL columns, an organization record and a list of content revision tracking records.
 * startElement sets parseState from the element name and starts a fresh textBuffer whenever the
 * state is not WORKING. characters fills that buffer. endElement writes the buffered text for the
 * current state and returns to WORKING when the matching tag closes. Tracking records and the
 * organization stay in fields until CS2Payload closes; then initDefaults writes the records, the
 * organization is saved and finished is set.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.content.db.ContentRevision;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.OrganizationWriter;
import com.welvelia.database.tables.RevisionControlTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.download.ContentRefreshTask;
import com.welvelia.model.OrganizationRecord;
import com.welvelia.model.Session;
import com.welvelia.model.TrackingRecord;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.IdGenerator;

import java.util.Vector;

import org.xml.sax.Attributes;

public class SyncResponseHandler extends XmlValueHandler
{
	/**
	 * Copied into every TrackingRecord built from an RC element; because it is static, all handler
	 * instances share its value.
	 */
	public static int revisionCounter; 
    private static final String TAG = SyncResponseHandler.class.getSimpleName();

	/**
	 * Record being filled from the current RC element's attributes; it is appended to records when
	 * that RC element closes.
	 */
	private TrackingRecord pendingRecord = new TrackingRecord();
    
	/**
	 * Created on the first CRC or TORC start tag; if neither appears it stays null, and
	 * initDefaults then writes nothing.
	 */
	private Vector<TrackingRecord> records = null;
	/**
	 * Replaced by an empty buffer on every start tag seen while parseState is not WORKING, so it
	 * holds only the text after the most recent such start tag.
	 */
	private StringBuffer textBuffer = null;
	
	/**
	 * Filled from the Org start tag's attributes, but written to storage only when CS2Payload
	 * closes.
	 */
	private OrganizationRecord organization = null;
	
	/**
	 * Sync timestamp read once from the session; initDefaults uses it both in the revision lookup
	 * key and as the timestamp stored on newly inserted records.
	 */
	private long timestamp = 0;

    public SyncResponseHandler(Context ctx)
    {
        super(ctx);

        timestamp = Session.getInstance().syncSettings.getTimestamp();
    }
    
	/**
	 * WORKING means no tracked element is open; each other state names the element whose closing
	 * tag endElement is waiting for.
	 */
	private static final int WORKING				= 0;
	private static final int IN_OGRANIZATION 		= 1;
	private static final int IN_NOTIFICATION 		= 2;
	private static final int IN_SCREEN_RESOLUTION 	= 3;
	private static final int IN_AUTHDEVS			= 4;
	private static final int IN_REFRESHINTERVAL		= 5;
	private static final int IN_STATIC_SERVER	 	= 6;
	private static final int IN_DYNAMIC_SERVER		= 7;
	private static final int IN_RTSP_SERVER 		= 8;
	private static final int IN_HLS_SERVER			= 9;
	private static final int IN_MEDIA_ONDEMAND_SERVER = 10;
	private static final int IN_UPLOAD_SERVER		= 11;
	private static final int IN_SYNC_TRACKING_RECORD = 12;
	private static final int IN_RSS_URL_PREFIX		= 13;
	
	private int parseState = WORKING;

	
	
    /**
     * Writes every parsed tracking record in one transaction. A record that matches a stored row
     * by component name, timestamp, program id and, when present, content group updates that row's
     * revision fields; otherwise the record itself is inserted with a new id and current revision
     * 0. The commit is reached only if the whole loop finishes; an exception is logged, and
     * endTransaction2 runs in either case.
     */
    private void initDefaults()
    {
    	// With no records, no transaction is opened at all.
    	if (records == null || records.size() == 0) return;
    	RevisionControlTable revisionControlTable = new RevisionControlTable();
    
    	revisionControlTable.beginTransaction2();
    	try {
    		for (int i=0; i < records.size(); i++)
    		{
    			TrackingRecord rec = records.elementAt(i);
    			// A fresh lookup record per entry, so a row found for one entry is never reused
    			// for the next.
    			ContentRevision contentRevision = new ContentRevision();
    			// Look up an existing revision tracking record
    			if (rec.contentGroup == null) 
    				contentRevision.setRevision(rec.componentName, timestamp, rec.programId);
    			else
    				contentRevision.setRevisionWithGroup(rec.componentName, timestamp, rec.programId, rec.contentGroup);
    			
    			// loadRevisions leaves revisionControlId at 0 when no stored row matches, which
    			// selects the insert branch below.
    			contentRevision.loadRevisions();
    			
    			if (contentRevision.revisionControlId != 0) {
    				// Only the server-supplied revision fields and the update time are copied onto
    				// the loaded row; its other columns keep their loaded values.
    				contentRevision.latestRevisionNumber = rec.latestRevisionNumber;
    				contentRevision.numRevisionsAvailable = rec.numRevisionsAvailable;
    				contentRevision.filenameSignature = rec.filenameSignature;
    				contentRevision.allFilenameSignature = rec.allFilenameSignature;
    				contentRevision.lastUpdatedDateTime = DateUtils2.nowIso();
    				revisionControlTable.saveOrUpdate(contentRevision);
					Log.i(TAG,"Update:" + rec.componentName + "  group:"+ rec.contentGroup);
    			} 
    			else {
    				rec.revisionControlId = IdGenerator.nextRevisionControlId();
    				rec.timestamp = timestamp;
    				// The content type is taken from the lookup object, because the RC attributes
    				// carry none.
    				rec.contentType = contentRevision.contentType;
    				rec.currentRevisionNumber = 0;
    				rec.lastUpdatedDateTime = DateUtils2.nowIso();
    				revisionControlTable.saveOrUpdate(rec);
    				Log.i(TAG,"Insert:" + rec.componentName + " ID:" + rec.revisionControlId + " ProgramID:" + rec.programId + " LatestRevNum:" + rec.latestRevisionNumber + " Group:" + rec.contentGroup);

    			}
    		}
    		revisionControlTable.commitTransaction();
    	} 
    	catch (Exception e) {
            Log.e(getClass().getName(), "RC Save exception:" + e.getMessage());
    	} 
    	finally {
    		revisionControlTable.endTransaction2();
    	}
    	return;
    }
    
    
    
	/**
	 * Stores the organization and then copies its name into the session state; a failure in either
	 * step is logged and not rethrown.
	 */
	private void saveOrganization() {
        try {
            OrganizationWriter organizationWriter = new OrganizationWriter();
            organizationWriter.saveOrUpdate(organization);
            Session.getInstance().sessionState.setName(organization.name);
        } catch (Exception e) {
            Log.e(getClass().getName(), "ORG Save exception:" + e.getMessage());
        } 
    }
	
	@Override
	public void characters(char[] ch, int start, int length)
    {
		// Text outside a tracked element is ignored, and the null check covers characters that
		// arrive before any buffer has been created.
		if (parseState == WORKING) return;
        if (ch == null || length == 0) return;
        if (textBuffer == null) return;
        try
        {
            textBuffer.append(ch, start, length);               
        }
        catch(Exception e)
        {
            Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
        }
            
        return;
    }
    
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
    {
    	// Most cases act only when the closing tag matches their own element, so closing a nested
    	// element leaves the state unchanged while the buffer holds that nested element's text.
    	switch (parseState) {
    		case IN_OGRANIZATION:
    		{
    			if (localName.equalsIgnoreCase("Org")){
    				parseState = WORKING;
    			}
    			break;
    		}
    		case IN_SYNC_TRACKING_RECORD:
    		{
    			if (localName.equalsIgnoreCase("RC")) {
    				// Records are appended in document order; pendingRecord is cleared so that the
    				// next RC start tag builds a new object.
    				records.addElement(pendingRecord);
    				pendingRecord = null;
    			}
    			else if (localName.equalsIgnoreCase("CRC") || localName.equalsIgnoreCase("TORC") ) {
    				parseState = WORKING;
    			}
    			else Log.e(getClass().getName(), "Element name <" + localName + "> not found");

    			break;
    		}
    		case IN_NOTIFICATION:
    		{
    			if (localName.equalsIgnoreCase("Not")){
    				// Example: text 7 with a stored NotificationRevision of 5 raises the stored
    				// revision to 7.
    				int rev = bufferToInt(textBuffer);
    				Log.i(TAG,"NotificationRev:"+rev);
    				if (rev > 0) {
    					if (SystemSettings.getSystemInt("NotificationRevision") < rev)
    						SystemSettings.setNotificationRevision(rev);
    					// Revision changed less than 12 hours ago
    					if (DateUtils2.millisUntil(SystemSettings.getSystemString("LastNoteRevChangeDateTime")) > -43200000) {
    						ContentRefreshTask.requestLiveRefresh();
    						Log.i(TAG,"Initiate Get Notifications");
    					}
    				}
    				// The raw text is written whatever value was parsed, so a zero or negative
    				// revision is still stored as text.
    				SystemSettings.updateStringField("NotificationRevision", bufferToString(textBuffer));
    				parseState = WORKING;    			
    			}
    			break;
    		}
    		case IN_AUTHDEVS:
    		{
       	  		if (localName.equalsIgnoreCase("AuthDevs"))
           	  		parseState = WORKING;
    			break;
    		}	
    		case IN_SCREEN_RESOLUTION:
    		{                    
       	  		if (localName.equalsIgnoreCase("ScrnRes"))
           	  	{
           	  		SystemSettings.updateStringField("CS2Directories", bufferToString(textBuffer));
           	  		parseState = WORKING;
           	  	}
    			break;
    		}
    		case IN_REFRESHINTERVAL:
    		{
       	  		if (localName.equalsIgnoreCase("Rfrsh"))
       	  		{
            		SystemSettings.updateStringField("RefreshIntervalInSecs", bufferToString(textBuffer));
           	  		parseState = WORKING;
       	  		}
    			break;
    		}			                    
    		case IN_STATIC_SERVER:
    		{
    			// Both the plain and the s-prefixed closing tags store into the same
    			// StaticContentServerURL setting.
    			if (localName.equalsIgnoreCase("StaticServerURL")) {
           	  		SystemSettings.updateStringField("StaticContentServerURL", bufferToString(textBuffer));
           	  		parseState = WORKING;
    			}
    			if (localName.equalsIgnoreCase("sStaticServerURL")) {
           	  		SystemSettings.updateStringField("StaticContentServerURL", bufferToString(textBuffer));
           	  		parseState = WORKING;
    			}
    			break;
    		}
    		case IN_DYNAMIC_SERVER:
    		{
    			// As with the static server, either spelling of the tag updates
    			// DynamicContentServerURL.
    			if (localName.equalsIgnoreCase("DynamicServerURL")) {
            		SystemSettings.updateStringField("DynamicContentServerURL", bufferToString(textBuffer));
           	  		parseState = WORKING;   				
    			}
    			if (localName.equalsIgnoreCase("sDynamicServerURL")) {
            		SystemSettings.updateStringField("DynamicContentServerURL", bufferToString(textBuffer));
           	  		parseState = WORKING;   				
    			}
    			break;
    		}
    		case IN_RTSP_SERVER:    		{
    			
    			// The RTSP, HLS and media-on-demand cases all write the same
    			// MediaOnDemandServerURL column, and each one is gated on its own Android version
    			// check.
    			if (AndroidVersion.isBeforeIceCreamSandwich() && localName.equalsIgnoreCase("RTSPServerURL")) 
    			{
    				String newUrl = bufferToString(textBuffer);
    				String sql;
    				DatabaseHelper.openDatabase();
    				// When bufferToString yields null, the column is set to NULL instead of being
    				// given a string literal.
    				if (newUrl == null)
    					sql = "UPDATE XCO_SYSTEM SET MediaOnDemandServerURL = NULL WHERE SystemID = 1";
    				else
    					sql = "UPDATE XCO_SYSTEM SET MediaOnDemandServerURL = '" + newUrl.replace("'", "''") + "' WHERE SystemID = 1";

    				TableGateway.executeSql(sql);
           	  		
    			}
       	  		// Unlike the settings cases, the state returns to WORKING on any closing tag here,
       	  		// whether or not the URL was written.
       	  		parseState = WORKING;
    			break;
    		}
    		case IN_HLS_SERVER:
    		{
    			if (AndroidVersion.isIceCreamSandwichToKitKat() && localName.equalsIgnoreCase("HLSServerURL")) 
    			{
    				String newUrl = bufferToString(textBuffer);
    				String sql;
    				DatabaseHelper.openDatabase();
    				if (newUrl == null)
    					sql = "UPDATE XCO_SYSTEM SET MediaOnDemandServerURL = NULL WHERE SystemID = 1";
    				else
    					sql = "UPDATE XCO_SYSTEM SET MediaOnDemandServerURL = '" + newUrl.replace("'", "''") + "' WHERE SystemID = 1";

    				TableGateway.executeSql(sql);
           	  		
    			}
       	  		parseState = WORKING;
    			break;
    		}             
    		case IN_MEDIA_ONDEMAND_SERVER:                  
    		{               
    			if (AndroidVersion.isAtLeastKitKat() && localName.equalsIgnoreCase("MediaOnDemandServerURL")) {
    				String newUrl = bufferToString(textBuffer);
    				String sql;
    				DatabaseHelper.openDatabase();

    				if (newUrl == null)
    					sql = "UPDATE XCO_SYSTEM SET MediaOnDemandServerURL = NULL WHERE SystemID = 1";
    				else
    					sql = "UPDATE XCO_SYSTEM SET MediaOnDemandServerURL = '" + newUrl.replace("'", "''") + "' WHERE SystemID = 1";

    				TableGateway.executeSql(sql);	      
    			}
       	  		parseState = WORKING;
    			break;
    		}   
    		case IN_UPLOAD_SERVER:
    		{
    			// Either spelling of the upload tag updates UploadServerURL.
    			if (localName.equalsIgnoreCase("UploadServerURL") || localName.equalsIgnoreCase("sUploadServerURL")) {
    				String newUrl = bufferToString(textBuffer);
    				String sql;
    				DatabaseHelper.openDatabase();

    				if (newUrl == null)
    					sql = "UPDATE XCO_SYSTEM SET UploadServerURL = NULL WHERE SystemID = 1";
    				else
    					sql = "UPDATE XCO_SYSTEM SET UploadServerURL = '" + newUrl.replace("'", "''") + "' WHERE SystemID = 1";

    				TableGateway.executeSql(sql);	      
    			}
       	  		parseState = WORKING;
    			break;
    		}
    		case IN_RSS_URL_PREFIX:
    		{
    			if (localName.equalsIgnoreCase("RSSURLPrefix")) {
           	  		SystemSettings.updateStringField("RSSURLPrefix", bufferToString(textBuffer));
           	  		parseState = WORKING;
    			}
    			break;
    		}
    		default: {
            	break;
    		}
    	}
    	// Closing CS2Payload triggers the deferred writes whatever parseState is. Records are
    	// written first, then the organization if an Org element was seen, and finished marks the
    	// response as handled.
    	if (localName.equalsIgnoreCase("CS2Payload")) {
    		initDefaults();
    		if (organization!=null)
        		saveOrganization();
    		finished = true;
    	}
    }
    
    
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)	
    { 
    	// New states are entered only from WORKING, so a tracked element that opens inside another
    	// one does not change the state.
    	if (parseState == WORKING) {
    		if (localName.equalsIgnoreCase("CRC") || localName.equalsIgnoreCase("TORC")){
    			parseState = IN_SYNC_TRACKING_RECORD;
    			if (records == null)
    				records = new Vector<TrackingRecord>();
    		}	
    		else if (localName.equalsIgnoreCase("Org")) {
				parseState = IN_OGRANIZATION;
				organization = new OrganizationRecord();
				// Only the Org start tag's attributes are used; text inside Org is buffered but
				// never read.
				organization.organizationId = stringToLong(atts.getValue("ID"));
				organization.name = atts.getValue("N");
				organization.zsXcoUsername = atts.getValue("ZN");
				organization.zsXcoPassword = atts.getValue("ZP");
				organization.zsBrandId = atts.getValue("ZBID");
				organization.zsNamespace = atts.getValue("ZNS");
				organization.zsServiceToken = atts.getValue("ZST");
				organization.zsLoyaltyId = atts.getValue("ZLID");
				organization.zsWaitlistType = atts.getValue("ZWLT");
				organization.zsUrl = atts.getValue("ZURL");
    		}	
    		else if (localName.equalsIgnoreCase("Not")) {
				parseState = IN_NOTIFICATION;
    		}	
    		else if (localName.equalsIgnoreCase("AuthDevs")) {
				parseState = IN_AUTHDEVS;
    		}	
    		else if (localName.equalsIgnoreCase("ScrnRes")) {
				parseState = IN_SCREEN_RESOLUTION;
    		}	
    		else if (localName.equalsIgnoreCase("Rfrsh")) {
				parseState = IN_REFRESHINTERVAL;
    		}	
    		else if (localName.equalsIgnoreCase("StaticServerURL") || localName.equalsIgnoreCase("sStaticServerURL")) {
				parseState = IN_STATIC_SERVER;
    		}	
    		else if (localName.equalsIgnoreCase("DynamicServerURL") || localName.equalsIgnoreCase("sDynamicServerURL")) {
				parseState = IN_DYNAMIC_SERVER;
    		}	
    		else if (localName.equalsIgnoreCase("RTSPServerURL")) {
				parseState = IN_RTSP_SERVER;
    		}       		
    		else if (localName.equalsIgnoreCase("HLSServerURL")) {
				parseState = IN_HLS_SERVER;
    		}			    		
    		else if (localName.equalsIgnoreCase("MediaOnDemandServerURL")) {
				parseState = IN_MEDIA_ONDEMAND_SERVER;
    		}
    		else if (localName.equalsIgnoreCase("UploadServerURL") || localName.equalsIgnoreCase("sUploadServerURL")) {
        			parseState = IN_UPLOAD_SERVER;
    		}	
    		else if (localName.equalsIgnoreCase("RSSURLPrefix")) {
				parseState = IN_RSS_URL_PREFIX;
    		}	
    	}
    	
    	// RC elements are read inside CRC or TORC, or at top level. An RC at top level still
    	// builds pendingRecord, but the state stays WORKING, so endElement never appends it.
    	if (parseState == WORKING || parseState == IN_SYNC_TRACKING_RECORD)
    		if (localName.equalsIgnoreCase("RC")) {
    			pendingRecord = new TrackingRecord();
    			pendingRecord.componentName = atts.getValue("n");
    			pendingRecord.contentGroup = atts.getValue("g");
    			// Each record is stamped with the static counter's value at the moment its RC
    			// start tag is read.
    			pendingRecord.revisionCounter = revisionCounter;
    			pendingRecord.programId = stringToLong(atts.getValue("pid"));
    			pendingRecord.latestRevisionNumber = stringToLong(atts.getValue("lr"));
    			pendingRecord.numRevisionsAvailable = stringToInt(atts.getValue("ra"));
    			pendingRecord.filenameSignature = atts.getValue("sig");
    			pendingRecord.allFilenameSignature = atts.getValue("asig");
    		}	

    	// The buffer is created after any state change above, so the element that opens a tracked
    	// state starts with an empty buffer.
    	if (parseState != WORKING)
    		textBuffer = new StringBuffer();
    }
}
