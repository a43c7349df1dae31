/*
 * Reads the label texts of an XCOStoreConfiguration element into a LabelStrings and publishes it
 * to SearchForStoreIntroPage.selectedStore when that element closes. startElement creates the
 * holder on the opening tag and clears the text buffer on every tag. characters fills the buffer,
 * and endElement copies it into the field that matches the closing child tag.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.activities.intropages.SearchForStoreIntroPage;
import com.welvelia.model.LabelStrings;

import org.xml.sax.Attributes;

/**
	XML handler for the XCOStoreConfiguration labels
 */
public class StoreConfigXmlHandler extends XmlValueHandler {
	private static final String TAG = StoreConfigXmlHandler.class.getSimpleName();

	/**
	 * 0 until XCOStoreConfiguration opens, then 1; nothing sets it back to 0, so a later opening
	 * tag of that name does not replace config.
	 */
	private int state =0;

	private LabelStrings config = null;
	
	StringBuffer text = null;
	
	public StoreConfigXmlHandler(Context ctx) {
		super(ctx);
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
		// Text before the configuration element opens is ignored.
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
		case 1://store configuration
			// Child tags not listed here are ignored, and their text is lost at the next buffer
			// reset.
			if (localName.equalsIgnoreCase("NoStoreSelectedText"))
				config.noStoreSelectedText = text.toString();
			else if (localName.equalsIgnoreCase("ChangeStoreButtonText"))
				config.changeStoreButtonText = text.toString();
			else if (localName.equalsIgnoreCase("SelectStoreButtonText"))
				config.selectStoreButtonText = text.toString();
			else if (localName.equalsIgnoreCase("FindNearbyLabelText"))
				config.findNearbyLabelText = text.toString();
			else if (localName.equalsIgnoreCase("FindByCityStateLabelText"))
				config.findByCityStateLabelText = text.toString();
			else if (localName.equalsIgnoreCase("FindByPostalCodeLabelText"))
				config.findByPostalCodeLabelText = text.toString();
			break;
		default:
			break;
		}		
		// Checked outside the switch, so it runs in any state.
		if (localName.equalsIgnoreCase("XCOStoreConfiguration"))
			SearchForStoreIntroPage.selectedStore = config;
	}

	/***
	 * Handles start element action
	 */
	@Override
	public void startElement(String uri, String localName, String qName,	Attributes attributes) {
		text = new StringBuffer();
		
		switch (state) {
		case 0:
			if (localName.equalsIgnoreCase("XCOStoreConfiguration")) {
				state = 1;
				config = new LabelStrings();
			}
			break;
		}		
	}
}
