/*
 * Parses a Search4Stores_Response. Each Store element becomes a Store object in a list, and the
 * ResponseStatus element fills the session's status code and error message. The closing
 * Search4Stores_Response tag writes the list to the store table and marks the handler finished. A
 * state value steers all three callbacks: startElement picks the state and creates objects,
 * characters collects text only while the state is not 0, and endElement maps each closing tag's
 * text into the current Store or the session. Coordinates come from the GPS tag's attributes and
 * every other field from element text.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.model.Session;
import com.welvelia.model.Store;
import com.welvelia.database.tables.StoreTable;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * XML handler for retailer search
 */
public class StoreSearchXmlHandler extends XmlValueHandler {
	private static final String TAG = StoreSearchXmlHandler.class.getSimpleName();
	
	/**
	 * Each Store start tag replaces this instance, so only objects created there reach the list.
	 */
	Store store = new Store();

	private Vector<Store> stores = null;
	
	StringBuffer text = null;

	private long firstTimestamp = 0;
	private long lastTimestamp = 0;
	private int state =0;	
	
	/**
	 * Fetched once at construction; status values are written to this instance.
	 */
	Session session = Session.getInstance();

	/**
	 * Constructor
	 *
	 */
	public StoreSearchXmlHandler(Context ctx) {
		super(ctx);
	}

	/**
	 * Does nothing for a null or empty list. updateStore runs for each store inside one batch; an
	 * exception skips the remaining stores, and finishBatch in finally still closes the batch.
	 */
	private void saveStores() {
		if (stores == null || stores.size() == 0) return;
		//SAVE all stores
		StoreTable db = new StoreTable();
		db.prepareInsertStatement();
		try {
			for(int i = 0; i<stores.size(); i++) {
				db.updateStore(stores.elementAt(i));
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Save exception:" + e.getMessage());
		} finally {
			db.finishBatch();
		}
	}


	/***
	 * Retrieves all characters within an element
	 * 
	 * @param ch		array of characters to read
	 * @param start		start index in array
	 * @param length	length of element to read
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// Text is kept only inside a Store or ResponseStatus element.
		if (state == 0) return;
		if (ch == null || length == 0 || text == null) return; 
		
		try {
			text.append(ch, start, length);
		} catch (Exception e) {
			Log.e(getClass().getName(), "XML ch[] appending exception:"+ e.getMessage());
		}
	}

	/***
	 * Checks for end elements
	 */
	@Override
	public void endElement(String uri, String localName, String qNameStr) {
		switch (state) {
		case 1://store entry
			if (localName.equalsIgnoreCase("ID"))
				store.storeId = bufferToLong(text);
			else if (localName.equalsIgnoreCase("OID"))
				store.organizationId = bufferToLong(text);
			else if (localName.equalsIgnoreCase("SI"))
				store.storeIdentifier = bufferToString(text);
			else if (localName.equalsIgnoreCase("SN"))
				store.storeName = bufferToString(text);
			else if (localName.equalsIgnoreCase("AD1"))
				store.addressLine1 = bufferToString(text);
			else if (localName.equalsIgnoreCase("AD2"))
				store.addressLine2 = bufferToString(text);
			else if (localName.equalsIgnoreCase("AD3"))
				store.addressLine3 = bufferToString(text);
			else if (localName.equalsIgnoreCase("City"))
				store.city = bufferToString(text);
			else if (localName.equalsIgnoreCase("ST"))
				store.state = bufferToString(text);
			else if (localName.equalsIgnoreCase("PC"))
				store.postalCode = bufferToString(text);
			else if (localName.equalsIgnoreCase("Country"))
				store.country = bufferToString(text);
			else if (localName.equalsIgnoreCase("PH"))
				store.phoneNumber = bufferToString(text);
			else if (localName.equalsIgnoreCase("EM"))
				store.emailAddress = bufferToString(text);
			else if (localName.equalsIgnoreCase("MSA"))
				store.msa= bufferToBoolean(text);
			else if (localName.equalsIgnoreCase("AEM"))
				store.appointmentEmailAddress = bufferToString(text);
			else if (localName.equalsIgnoreCase("HR")) {
				store.hours = bufferToString(text);
				// A SAX parser normally strips CDATA markers, so this covers hours that arrive
				// with the markers as plain text: "<![CDATA[9-17]]>" becomes "9-17".
				if (store.hours.startsWith("<![CDATA[") && store.hours.endsWith("]]>"))
					store.hours = store.hours.substring("<![CDATA[".length(), store.hours.length() - "]]>".length());
			}
			else if (localName.equalsIgnoreCase("SFN"))
				store.imageFN = bufferToString(text);
			else if (localName.equalsIgnoreCase("TFN"))
				store.thumbnailImageFN = bufferToString(text);
			else if (localName.equalsIgnoreCase("Dis"))
				store.distance = bufferToString(text);
			else if (localName.equalsIgnoreCase("Dis_M"))
				store.distanceInMeters = bufferToInt(text);
			else if (localName.equalsIgnoreCase("Store")) {//end store
				// Closing Store returns to state 0 so the next Store or ResponseStatus start tag
				// is recognised.
				state =0;
				stores.addElement(store);
				store = null;
			}
			else if (!localName.equalsIgnoreCase("GPS")){
				Log.e(getClass().getName(), "Element name<" + localName + "> not found");				
			}

			break;
		case 2://response status
			if (localName.equalsIgnoreCase("Code"))
				session.statusCode = bufferToString(text);
			else if (localName.equalsIgnoreCase("ErrorMessage"))
				session.errorMessage = bufferToString(text);
			else if (localName.equalsIgnoreCase("ResponseStatus"))
				state = 0;
			break;
		default:
			break;
		}		
		// Outside the switch, so saving and the finished flag happen whatever the state.
		if (localName.equalsIgnoreCase("Search4Stores_Response")) {
			saveStores();
			finished = true;
		}
	}

	/***
	 * Handles start element action
	 */
	@Override
	public void startElement(String uri, String localName, String qName,	Attributes attributes) {
		switch (state) {
		case 0:
			if (localName.equalsIgnoreCase("Store")) {
				state = 1;
				if (stores == null) {
					stores = new Vector<Store>();
				}
				store = new Store();
			} else if (localName.equalsIgnoreCase("ResponseStatus")) {
				state = 2;
			}
			break;
		case 1://store entry
			if (localName.equalsIgnoreCase("GPS")) {//location
				// A missing attribute makes stringToDouble parse null, which throws and yields
				// 0.0.
				store.latitude = stringToDouble(attributes.getValue("Lat"));
				store.longitude = stringToDouble(attributes.getValue("Lon"));
			}
			break;
		default:
			break;
		}		
		// The buffer is reset after the switch, so the Store and ResponseStatus start tags
		// themselves get a fresh buffer; in state 0 the old buffer stays, but characters ignores
		// it.
		if (state != 0) {
			text = new StringBuffer();
		}
	}
}
