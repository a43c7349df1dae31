/*
 * Collects Location elements into RouteSettings objects and writes them to the database in one
 * batch when the CS2Payload element closes. Unlike the ReplyXmlHandler parsers, it handles the SAX
 * callbacks itself and reads no ResponseStatus. startElement opens a RouteSettings at each
 * Location and resets the text buffer for every element, and characters gathers the text.
 * endElement maps each known child into the open object, queues it at the Location end tag and
 * saves the whole queue at the end of CS2Payload.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.database.tables.LocationTable;
import com.welvelia.model.RouteSettings;

/**
 * Parses the LOCATIONS content section (Location elements, one child element per CM_LOCATION
 * column) and writes the locations to CM_LOCATION when the payload ends.
 */
public class LocationParser extends XmlValueHandler {

	private static final String TAG = LocationParser.class.getSimpleName();

	/**
	 * Null outside a Location element; endElement relies on this to ignore elements that are not
	 * inside one.
	 */
	private RouteSettings currentLocation = null;
	private Vector<RouteSettings> locations = new Vector<RouteSettings>();
	/**
	 * Replaced at every element start, so at an end tag it holds only the text read since the most
	 * recent start tag.
	 */
	private StringBuffer textBuffer = null;

	public LocationParser(Context context) {
		super(context);
	}

	/**
	 * Writes every queued location through one prepared insert statement. finishBatch is in a
	 * finally block so the batch is closed even when a save throws. An empty queue returns before
	 * any statement is prepared.
	 */
	private void saveLocations() {
		if (locations.size() == 0) return;
		LocationTable table = new LocationTable();
		table.prepareInsertStatement();
		try {
			for (int i = 0; i < locations.size(); i++) {
				table.save(locations.elementAt(i));
			}
		} finally {
			table.finishBatch();
		}
		Log.i(TAG, "Saved locations:" + locations.size());
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("Location")) {
			currentLocation = new RouteSettings();
		}
		textBuffer = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so each chunk is appended. Text
		// before the first start tag is dropped because the buffer is still null then.
		if (textBuffer != null && ch != null && length != 0) {
			textBuffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (currentLocation != null) {
			if (localName.equalsIgnoreCase("Location")) {
				locations.addElement(currentLocation);
				currentLocation = null;
			} else if (localName.equalsIgnoreCase("LocationID")) {
				currentLocation.startTime = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("TargetTitle")) {
				currentLocation.title = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("TargetDescription")) {
				currentLocation.subtitle = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("PublicReference")) {
				currentLocation.publicReference = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("BuildingName")) {
				currentLocation.buildingName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("FloorName")) {
				currentLocation.floorName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("RoomName")) {
				currentLocation.roomName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("OtherName")) {
				currentLocation.otherName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Latitude")) {
				currentLocation.latitude = bufferToDouble(textBuffer);
			} else if (localName.equalsIgnoreCase("Longitude")) {
				currentLocation.longitude = bufferToDouble(textBuffer);
			} else if (localName.equalsIgnoreCase("ActiveZoneRadius")) {
				currentLocation.activeZoneRadius = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("GuideID")) {
				currentLocation.guideId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("EntityID")) {
				currentLocation.entityId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("PinImageFN")) {
				currentLocation.pinImageFn = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("GPMenuItemID")) {
				currentLocation.gpMenuItemId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("Tags")) {
				currentLocation.tags = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("LinkToMapMenuItemID")) {
				currentLocation.linkToMapMenuItemId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("LinkToMapLevel")) {
				currentLocation.linkToMapLevel = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("ObjectID")) {
				currentLocation.objectId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("Options")) {
				currentLocation.optionsText = bufferToString(textBuffer);
			}
		}
		// Checked outside the currentLocation test, so the save runs even when no Location was
		// ever opened. saveLocations then returns at once for the empty queue, and finished is set
		// either way.
		if (localName.equalsIgnoreCase("CS2Payload")) {
			saveLocations();
			finished = true;
		}
	}
}
