/*
 * Turns a streamed XML payload of Object records into PoiDetails rows and their TimeSlot guide
 * links, then stores them when the payload ends. The SAX callbacks share the depth flag and
 * textBuffer. startElement opens a record and starts a fresh buffer for each child element,
 * characters fills that buffer, and endElement copies it into the matching field of currentObject.
 * Guide links are built from ObjectGuide attributes as each one opens, tied to the object being
 * read. Closing CS2Payload calls initDefaults, which writes the objects and then the guides in two
 * batches, and sets finished.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.content.db.ObjectDao;
import com.welvelia.database.tables.ObjectGuideWriter;
import com.welvelia.database.tables.ObjectWriter;
import com.welvelia.model.PoiDetails;
import com.welvelia.model.Session;
import com.welvelia.model.TimeSlot;
import com.welvelia.download.FileSaver;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Parse objects list.
 */
public class ObjectListParser extends XmlValueHandler {

	/**
	 * Record being filled. It is replaced when each Object element opens and set to null once the
	 * record is queued, so child elements are read only between those two events.
	 */
	PoiDetails currentObject = new PoiDetails();
    /**
     * Scratch holder for one guide link. It is filled and queued within a single startElement
     * call, so after the first link it is null between calls.
     */
    TimeSlot currentGuide = new TimeSlot();
    
    /**
     * Parsed objects in document order. The list is created at the first Object element, so it
     * stays null when the payload holds none.
     */
    private Vector<PoiDetails> objects = null;
    /**
     * Guide links gathered from every object. It is null until the first ObjectGuide element
     * opens.
     */
    private Vector<TimeSlot> guides = null;
    
    /**
     * Text of the element opened most recently inside a record. A new buffer starts at every
     * element opening while depth is 1, so each field sees only its own text.
     */
    StringBuffer textBuffer = null;
    /**
     * 1 while inside an Object record and 0 outside it; only at depth 1 are closing elements
     * routed to fields.
     */
    private int depth = 0;
    Session settings = Session.getInstance();


	public ObjectListParser(Context context) {
		super(context);
	}
	
	/**
	 * Runs once, when the payload closes. Objects and guides use separate writers, each prepared
	 * before its loop and finished in a finally block, so the batch is closed even when a save
	 * throws. An exception ends that loop, leaves the later entries of that list unsaved, and is
	 * only logged. Guides are stored only if at least one object was parsed, because the empty
	 * check on objects returns first.
	 */
	private void initDefaults()
	{	   
        if (objects == null || objects.size() == 0) {
	    	return;
	    }

	    ///////////////////////////////////////////////////////
		///  record the objects and save in its required format
		
		ObjectWriter objectWriter = new ObjectWriter();
		objectWriter.prepareInsertStatement();
		
	    try {
	        for (int i = 0; i < objects.size(); ++i) {
	        	PoiDetails object = objects.elementAt(i);
	            if (null != object.htmlContent && object.htmlContent.length() > 0) {
                    int length = object.htmlContent.length();
                    // Strips a wrapper from stored markup by cutting the nine prefix characters
                    // and the last three. A 20-character value keeps characters 9 through 16,
                    // while values of 14 characters or fewer are kept whole.
                    if (object.htmlContent.startsWith("<![CDATA]") && length > 14) {
                    	object.htmlContent = object.htmlContent.substring(9, length - 3);
                    }
	            	
                    // The page is saved under the object id, for example 1234.htm, and htmlContent
                    // is replaced by the value writeString returns.
                    String fileName = object.objectId + ".htm";
                    object.htmlContent = FileSaver.writeString(object.htmlContent, fileName, "HtmlPage");
	            }
	            
	            objectWriter.saveObject(object);
	        }
	    } catch (Exception e) {
	    	Log.e(getClass().getName(), "Save exception:" + e.getMessage());
	    } finally {
			objectWriter.finishBatch();
	    }
	   
	    if (guides == null || guides.size() == 0) {
	    	return;
	    }
	    
	    ///////////////////////////////////////////////////////////////////////////
	    /// fill the infoGuid table
	    
		ObjectGuideWriter objectGuideWriter = new ObjectGuideWriter();
		objectGuideWriter.prepareInsertStatement();
		
	    try {
	        for (int i = 0; i < guides.size(); ++i) {
	        	objectGuideWriter.setGuide(guides.elementAt(i));
	        }
	    } catch (Exception e) {
	    	Log.e(getClass().getName(), "Save exception:" + e.getMessage());
	    } finally {
	    	objectGuideWriter.finishBatch();
	    }
	}

	
	@Override
	public void characters(char[] ch, int start, int length)  {
		// Text outside a record, or text arriving before any buffer exists, is dropped. SAX may
		// deliver one element's text in several calls, and all of them append to the same buffer.
		if (depth == 0)	{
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
		}
		catch (Exception e) {
			Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName)	{
		switch (depth) {
		case 1:
			if (localName.equalsIgnoreCase("ID")) {
				// Reading the id also asks ObjectDao whether the object is in my tour, so each ID
				// element costs one lookup.
				currentObject.objectId = bufferToLong(textBuffer);
				currentObject.isInMyTour = new ObjectDao().isObjectInMyTour(currentObject.objectId);
			} else if (localName.equalsIgnoreCase("OID")) {
				currentObject.originalId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("TT")) {
				currentObject.targetTitle = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("TD")) {
				currentObject.targetDescription = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("PR")) {
				currentObject.publicReference = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Tags")) {
				currentObject.tags = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("AZR")) {
				currentObject.activeZoneRadius = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("GID")) {
				currentObject.guideId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("LID")) {
				currentObject.locationId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("AID")) {
				currentObject.artistId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("Dates")) {
				currentObject.dates = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Medium")) {
				currentObject.medium = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Size")) {
				currentObject.size = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("TIFN")) {
				currentObject.thumbnailImageFn = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("IFN")) {
				currentObject.imageFn = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("OI")) {
				currentObject.otherInfo = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("SDL")) {
				currentObject.suppressDefaultLabels = bufferToBoolean(textBuffer);
			} else if (localName.equalsIgnoreCase("PCT")) {
				currentObject.percentage = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("AFN")) {
				currentObject.alternateImageFn = bufferToString(textBuffer);
			}
			else if (localName.equalsIgnoreCase("HID")) {
				currentObject.htmlPageId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("Dir")) {
				currentObject.directions = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("SB")) {
				currentObject.sortBy = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("PDFFN")) {
				currentObject.pdfFn = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("OFN")) {
				currentObject.originalFileName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("BC")) {
				currentObject.backgroundColor = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CTIFN")) {
				currentObject.customTitleBackgroundImageFn = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CTIFNiOS7")) {
				currentObject.coverThumbFileName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("SSL")) {
				currentObject.suppressSubtitleLine = bufferToBoolean(textBuffer);
			} else if (localName.equalsIgnoreCase("MID")) {
				currentObject.movieId = bufferToLong(textBuffer);				
			} else if (localName.equalsIgnoreCase("AuID")) {
				currentObject.audioId = bufferToLong(textBuffer);				
			} else if (localName.equalsIgnoreCase("APA")) {
				currentObject.autoPlayAudio = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("APM")) {
				currentObject.autoPlayMovie = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("Opt")) {
				currentObject.options = bufferToString(textBuffer);				
			} else if (localName.equalsIgnoreCase("SPT")) {
				currentObject.suppressPageTitleText = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("RIFP")) {	
				currentObject.rifpEnabled = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("RNC")) {	
				currentObject.reverseNavBarColor = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("SSS")) {
				currentObject.startSlideShow = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("OAFT")) {
				currentObject.onlyAllowFlickThru = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("OSD")) {
				currentObject.overrideSlideShowDelay = bufferToDouble(textBuffer);				
			} else if (localName.equalsIgnoreCase("AAR")) {
				currentObject.allowAutoRotate = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("ST")) {
				currentObject.searchTerms = bufferToString(textBuffer);				
			} else if (localName.equalsIgnoreCase("DNIL")) {
				currentObject.doNotIncludeInMapObjectList = bufferToBoolean(textBuffer);				
			} else if (localName.equalsIgnoreCase("GAEL")) {
				currentObject.googleAnalyticsEventLabel = bufferToString(textBuffer);				
			} else if (localName.equalsIgnoreCase("CBIFN")) {
				currentObject.coverBackFileName = bufferToString(textBuffer);				
			} else if (localName.equalsIgnoreCase("Object")) {
				// A record without an SB element sorts by its TT title.
				if (null == currentObject.sortBy) {
					currentObject.sortBy = currentObject.targetTitle;
				}
				// Leaving depth 1 ends the record, and later elements are ignored until the next
				// Object element opens.
				depth = 0;
				objects.addElement(currentObject);
				currentObject = null;
			}  else if (localName.equalsIgnoreCase("GPS")) {
				//nothing to do
			} else	{
				Log.e(getClass().getName(), "Element name <" + localName + "> not found");
			}
			break;
		}
		
		// This check runs after the depth switch at any depth, so storing starts whenever the root
		// element closes.
		if (localName.equalsIgnoreCase("CS2Payload")) {
			initDefaults();
			finished = true;
		}
	}
	@Override

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)	{
		switch (depth) {
		case 0:
			if (localName.equalsIgnoreCase("Object")) {
				depth = 1;
				if (objects == null) {
					objects = new Vector<PoiDetails>();
				}
				currentObject = new PoiDetails();
			}
			break;
		case 1:
			if (localName.equalsIgnoreCase("GPS")) {
				// Coordinates come from the Lat and Lon attributes when the GPS element opens,
				// which is why its closing tag needs no handling.
				currentObject.latitude = stringToDouble(atts.getValue("Lat"));
				currentObject.longitude = stringToDouble(atts.getValue("Lon"));
			} else if (localName.equalsIgnoreCase("ObjectGuide")) {
				if (guides == null) {
					guides = new Vector<TimeSlot>();
				}
				currentGuide = new TimeSlot();
				// startId takes whatever objectId holds at this moment, so it is this object's id
				// only if the ID element closed before ObjectGuide opened. The ID attribute gives
				// endId and the TS attribute gives slot.
				currentGuide.startId = currentObject.objectId;
				currentGuide.endId = stringToLong(atts.getValue("ID"));
				currentGuide.slot = stringToInt(atts.getValue("TS"));
				guides.addElement(currentGuide);
				currentGuide = null;
			}
			break;
		}
		// Every element opened inside a record gets a new empty buffer, including the Object
		// element itself. Outside records the old buffer stays, but characters ignores it.
		if (depth != 0) {
			textBuffer = new StringBuffer();
		}
	}
}
