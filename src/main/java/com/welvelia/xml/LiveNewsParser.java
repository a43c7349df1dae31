/*
 * Reads a live news configuration response through SAX callbacks, tracking the current section in
 * state: ResponseStatus sets 1, LiveNews sets 2 and HTMLPage sets 3. In state 1 the code and error
 * message go to the shared Session. In state 2 fields fill a Schedule, which is added to
 * Session.liveNewsItems when LiveNews closes. In state 3 fields fill an HtmlPage and its IFN image
 * names are collected. On the closing GetLiveNewsConfig_Response tag, the pages and images go to
 * ContentParser.saveContents, and the items are written to LiveNewsTable in one transaction.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.database.tables.LiveNewsTable;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.PageId;
import com.welvelia.model.Schedule;
import com.welvelia.model.Session;
import com.welvelia.utilities.GeneralUtils;

public class LiveNewsParser extends XmlValueHandler {

	private static final String TAG = LiveNewsParser.class.getSimpleName();
	
	private int state = 0; /* 0 (idle), 1 (ResponseStatus), 2 (LiveNews), 3 (HTMLPage) */ 

	private Session config;
	
	private Schedule currentLiveNews = null;
	private HtmlPage currentHtmlPage = null;
	private Vector<HtmlPage> htmlPages = null;

	StringBuffer textBuffer = null;
	private Vector<PageId> pageImages = null;
	private String imageIds = null;

	/**
	 * The constructor sets the session's liveNewsItems to null. Items from an earlier parse are
	 * therefore not saved again unless a LiveNewsItems tag creates the list anew.
	 */
	public LiveNewsParser(Context context) {

		super(context);
		
		config = Session.getInstance();
		config.liveNewsItems = null;
	}
	
	/**
	 * Saves each item with saveOrUpdate inside one transaction. commitTransaction is reached only
	 * if no exception occurs, and endTransaction2 always runs. Exceptions are not caught here, so
	 * they pass to the caller.
	 */
	private void initDefaults() {

		if(config.liveNewsItems != null && config.liveNewsItems.size() != 0) {
			
			LiveNewsTable  table = new LiveNewsTable();
			Schedule item = null;
			int size;
			try {
			
				table.beginTransaction2();
				if(config.liveNewsItems != null) {
					size = config.liveNewsItems.size();
					for(int i = 0; i < size; i++) {
						item = (Schedule)config.liveNewsItems.elementAt( i );
						Log.i(TAG, "Save Live NewsID" + item.id + " " + item.titleText);
						table.saveOrUpdate(item);
					}
				}
				
				table.commitTransaction();
				
			}
			finally {
					
				table.endTransaction2();
			}
		} 
	}


	@Override
	public void characters(char[] ch, int start, int length) {

		// Text is collected only inside one of the three tracked sections.
		if(state != 0) {
			
			if(ch != null && length != 0 && textBuffer != null) {
				try {
					textBuffer.append(ch, start, length);
				} catch (Exception e){
					Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
				}
			}
		}
	}


	@Override
	/**
	 * This is the general dispatch method to update XML tags
	 */
	public void endElement(String uri, String localName, String qName) {

		switch(state){
		
		case 1: /* Response Status */
			
			// These values are written straight into the shared Session, where other code can read
			// the server's reply.
			if(localName.equalsIgnoreCase("Code")){
				config.responseCode = bufferToString(textBuffer);
			}
			else if(localName.equalsIgnoreCase("ErrorMessage")){
				config.errorMessage = bufferToString(textBuffer);
			}
			
			/* End of the response status */
			if(localName.equalsIgnoreCase("ResponseStatus")){
				
				state = 0;
			}
            
			break;
			
		case 2: /* LiveNewsItems->LiveNews */

			// Tags such as ID and OID also appear in state 3; there they go to the HtmlPage, not
			// the Schedule.
			if(localName.equalsIgnoreCase("ID")){
				currentLiveNews.liveNewsId = bufferToLong(textBuffer);
			}
			else if(localName.equalsIgnoreCase("OID")) {
				currentLiveNews.oid = bufferToLong(textBuffer);
			}
			else if(localName.equalsIgnoreCase("TT")) {
				currentLiveNews.targetTitle = bufferToString(textBuffer);                       				
			}
			else if(localName.equalsIgnoreCase("TD")) {
				currentLiveNews.targetDescription = bufferToString(textBuffer);
			}			
			else if(localName.equalsIgnoreCase("ET")){
				currentLiveNews.eventType = bufferToInt(textBuffer);
			}
			else if(localName.equalsIgnoreCase("MID")) {
				currentLiveNews.menuItemId = bufferToLong(textBuffer);
			}
			else if(localName.equalsIgnoreCase("ObID")) {
				currentLiveNews.objectId = bufferToLong(textBuffer);
			}
			else if(localName.equalsIgnoreCase("LDT")) {
				currentLiveNews.liveDateTime = bufferToDate(textBuffer);
			}
			else if(localName.equalsIgnoreCase("RR")) {
				currentLiveNews.userRegistrationRequired = bufferToBoolean(textBuffer);
			}
			else if(localName.equalsIgnoreCase("IR")) {
				currentLiveNews.isUserRegistered = bufferToBoolean(textBuffer);
			}
			else if(localName.equalsIgnoreCase("PRN")) {
				currentLiveNews.programRevisionNumber = bufferToLong(textBuffer);
			}	
			else if(localName.equalsIgnoreCase("URL")) {
				currentLiveNews.webPageUrl = bufferToString(textBuffer);
			}	
			else if(localName.equalsIgnoreCase("BID")) {
				currentLiveNews.bannerId = bufferToLong(textBuffer);
			}	
			else if(localName.equalsIgnoreCase("BEDT")) {
				currentLiveNews.bannerExpirationDateTime = bufferToDate(textBuffer);
			}	
			else if(localName.equalsIgnoreCase("HID")){
				
				/* An HtmlPage may follow the HID tag of a LiveNews item */
				currentLiveNews.htmlPageId = bufferToLong(textBuffer);

				// Once HID is read, parsing moves to the HTMLPage state. The LiveNews closing tag
				// is also matched in state 3, so the item is added even if no HTMLPage follows.
				state = 3;
			} /* If HtmlPage is absent, must close this tag */
			else if(localName.equalsIgnoreCase("LiveNews")) {
				
				// This branch handles a LiveNews item closed without an HID tag.
				config.liveNewsItems.addElement(currentLiveNews);
				currentLiveNews = null;
				state = 0;
			}
			
			break;
			
		case 3: /* LiveNewsItems->LiveNews->HtmlPage */
			
			// A new page ID clears any image names left over from a previous page.
			if(localName.equalsIgnoreCase("ID")) {
				currentHtmlPage.htmlPageId = bufferToLong(textBuffer);
				imageIds = null;
			}
			else if(localName.equalsIgnoreCase("OID")) {
				currentHtmlPage.oid = bufferToLong(textBuffer);
			}
			else if(localName.equalsIgnoreCase("BIFN")) {
				currentHtmlPage.backgroundImageFn = bufferToString(textBuffer);
			}
			else if(localName.equalsIgnoreCase("IF")) {
				currentHtmlPage.includeFiles = bufferToString(textBuffer);
			}
			else if(localName.equalsIgnoreCase("FileName")) {
				currentHtmlPage.fileName = bufferToString(textBuffer);
			}			
			else if(localName.equalsIgnoreCase("HTMLData")) {
				currentHtmlPage.htmlData = bufferToString(textBuffer);
			}
			else if(localName.equalsIgnoreCase("IFN")){
				// Repeated IFN tags are joined, so a.png then b.png gives "a.png,b.png", which is
				// split again when the page closes.
				if(imageIds == null)imageIds = bufferToString(textBuffer);
				else imageIds += "," + bufferToString(textBuffer);  
            } else if(localName.equalsIgnoreCase("HTMLPage")) {
            	
            	/* On the terminator tag, must save the current object */
            	
            	currentHtmlPage.htmlData = GeneralUtils.replaceAll(currentHtmlPage.htmlData, "", "<title/>");
            	// Only a value that both starts and ends with the markers is unwrapped, so
            	// "<![CDATA[<p>x</p>]]>" becomes "<p>x</p>".
            	if(currentHtmlPage.htmlData.startsWith("<![CDATA[") && currentHtmlPage.htmlData.endsWith("]]>"))
            		currentHtmlPage.htmlData = currentHtmlPage.htmlData.substring( "<![CDATA[".length(), currentHtmlPage.htmlData.length() - "]]>".length() );
            			
            	htmlPages.addElement(currentHtmlPage);
				
				String[] imgIds = null;
				if(imageIds != null)imgIds = GeneralUtils.split(imageIds, ",");
				
				if(imgIds != null) {
					for(int i = 0; i < imgIds.length; i++) {
						PageId pi = new PageId();
						// Each image entry is tied to the page's id, so ContentParser can link the
						// file to its page.
						pi.htmlPageId = currentHtmlPage.htmlPageId;
						try {
							pi.imageFn = imgIds[ i ];
						}
						catch(Exception e) {
							Log.e(getClass().getName(), "imageID parse long:" + e.getMessage());
						}

						if(pi.imageFn != null) {							
							if(pageImages == null) pageImages = new Vector<PageId>();
							pageImages.addElement( pi );
						}
					}
				}
				
				currentHtmlPage = null; imageIds = null;
				// Going back to state 2 lets later LiveNews fields and the closing LiveNews tag be
				// read for the same item.
				state = 2; /* Switch back to LiveNews */
			}
			else if(localName.equalsIgnoreCase("LiveNews")) {
				
				// Closing LiveNews while still in state 3 adds the item even when no HTMLPage
				// followed its HID.
				config.liveNewsItems.addElement(currentLiveNews);
				currentLiveNews = null;
				state = 0;
			}
			
			break;
		}
		
		/* At the end of the response, save the parsed contents and items */

		if(localName.equalsIgnoreCase("GetLiveNewsConfig_Response")){
			
			if(htmlPages != null && htmlPages.size() > 0)
			{
				// Runs before initDefaults, so page contents are saved before the live news rows.
				new ContentParser( this.context ).saveContents(htmlPages, pageImages);
			}
			
			initDefaults();
		}

	}

	/**
	 * This is the start tag dispatcher
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {		
		
		// LiveNewsItems does not change state. It only makes the list ready, and an existing list
		// is cleared, so each response replaces the previous items.
		if(localName.equalsIgnoreCase("LiveNewsItems")){
			
			/* Now prepare the live news list */
			if(config.liveNewsItems == null) {
				config.liveNewsItems = new Vector<Schedule>();
			}
			else {
				config.liveNewsItems.clear();
			}
			
			if(htmlPages == null) 
				htmlPages = new Vector<HtmlPage>();
			
		} else if(localName.equalsIgnoreCase("LiveNews")) {
			
			currentLiveNews = new Schedule();
			// A new Schedule is made for each LiveNews tag, even while another section is open.
			state = 2;
		} else if(localName.equalsIgnoreCase("HTMLPage")) {
			
			currentHtmlPage = new HtmlPage();
			state = 3;
		}
		else if(localName.equalsIgnoreCase("ResponseStatus")) {
			
			// The flag records that the response held a status block, whatever its contents.
			config.hasResponseStatus = true;
			state = 1;
		}
	
		/* Remember to reset the buffer */
		if(state != 0){
			// The buffer is reset at every start tag in a tracked state, so nested tags each read
			// only their own text.
			textBuffer = new StringBuffer();
		}
	}
}
