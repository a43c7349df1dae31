/*
 * Collects PhotoGalleryImage records from a payload as TourInfo objects and, when CS2Payload
 * closes, replaces the stored images of one program with them. startElement opens a record and
 * gives each child element a fresh text buffer, characters fills that buffer, and endElement
 * stores its text in the field named by the element. The lastUpdated value passed to the
 * constructor serves as the program id throughout.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.content.db.PhotoGalleryQueries;
import com.welvelia.database.tables.PhotoGalleryImageTable;
import com.welvelia.model.Session;
import com.welvelia.model.TourInfo;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Parses photo gallery, one record.
 *
 */
public class PhotoGalleryParser extends XmlValueHandler {
	private static final String TAG = PhotoGalleryParser.class.getSimpleName();

	/**
	 * Record under construction. A new one is made both when a record opens and right after one is
	 * queued, so it is never null.
	 */
	TourInfo currentPhotoGallery = new TourInfo();
	
    /**
     * Queued records. The list is null until the first PhotoGalleryImage element, which makes
     * initDefaults skip everything when no image arrives.
     */
    private Vector<TourInfo> photoGalleries = null;

    StringBuffer textBuffer = null;
    private int depth = 0;
    Session settings = Session.getInstance();


	public PhotoGalleryParser(final Context context, final long lastUpdated) {
		super(context, lastUpdated);
	}

	/**
	 * lastUpdated holds the program id: it is passed to deleteByProgram and is the programId of every image.
	 * Existing images are deleted only when at least one new image was parsed, so an empty payload
	 * leaves old rows in place.
	 */
	public void initDefaults()
	{	   
        if (photoGalleries == null || photoGalleries.size() == 0) {
	    	return;
	    }

    	// Old rows are deleted before any insert, so if a save fails part way through the loop,
    	// the program keeps only the images saved before the failure.
    	PhotoGalleryQueries.deleteByProgram(lastUpdated);

	    ///////////////////////////////////////////////////////
		///  record the photo gallery and save in its required format
		PhotoGalleryImageTable table = new PhotoGalleryImageTable();
		
		// The insert statement is prepared once and reused for every image. finishBatch in the
		// finally block closes the batch even when setEntity throws, and the exception is only
		// logged.
		table.prepareInsertStatement();

	    try {
	        for (int i = 0; i < photoGalleries.size(); ++i) {
	            TourInfo imageInfo = photoGalleries.elementAt(i);
	            table.setEntity(imageInfo);
	        }
	    } catch (Exception e) {
	    	Log.e(getClass().getName(), "Save exception:" + e.getMessage());
	    } finally {
	    	table.finishBatch();
	    }

	}


	@Override
	public void characters(char[] ch, int start, int length)  {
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
	public void endElement(String namespaceURI, String localName, String qName) {
		switch (depth) {
		case 1:
			if (localName.equalsIgnoreCase("ID")) {
				currentPhotoGallery.id = bufferToLong(textBuffer);
				// Each image is stamped with the program id given to the constructor (lastUpdated)
				// when its id is read.
				currentPhotoGallery.programId = lastUpdated;
			} else if (localName.equalsIgnoreCase("OID")) {
				currentPhotoGallery.ownerId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("GPID")) {
				currentPhotoGallery.menuItemId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("ObID")) {
				currentPhotoGallery.objectId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("GID")) {
				currentPhotoGallery.guideId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("IFN")) {	
				currentPhotoGallery.imageFileName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("D")) {
				currentPhotoGallery.datePosted = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Cap")) {
				currentPhotoGallery.caption = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("TS")) {
				// TS is read as an int into targetSequence. A record without a given element
				// leaves that field as the new TourInfo holds it.
				currentPhotoGallery.targetSequence = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("PhotoGalleryImage")) {
				// Closing the record returns to depth 0, so later elements are ignored until the
				// next PhotoGalleryImage opens.
				depth = 0;
				photoGalleries.addElement(currentPhotoGallery);
				currentPhotoGallery = new TourInfo();
			} else	{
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
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)	{
		switch (depth) {
		case 0:
			if (localName.equalsIgnoreCase("PhotoGalleryImage")) {
				depth = 1;
				if (photoGalleries == null) {
					photoGalleries = new Vector<TourInfo>();
				}
				currentPhotoGallery = new TourInfo();
			}
			break;
		}
		// A buffer is started for each element opened at depth 1, including the record element
		// itself.
		if (depth != 0) {
			textBuffer = new StringBuffer();
		}
	}
}
