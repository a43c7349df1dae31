/*
 * A SAX handler that turns Banner elements into PageItem objects and saves them when the payload
 * ends. A state of 0 means outside a Banner and 1 means inside. Inside, every element start resets
 * the text buffer, and each end tag copies the buffered text into the matching field. A GPS child
 * supplies coordinates from its attributes instead of its text. When CS2Payload closes, the
 * collected banners are written through BannerTable and the handler is marked finished.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.model.PageItem;
import com.welvelia.model.Session;
import com.welvelia.database.tables.BannerTable;

public class BannerXmlParser extends XmlValueHandler {

	private static final String TAG = BannerXmlParser.class.getSimpleName();
	
	PageItem			banner		= new PageItem();
	private Vector<PageItem>	banners	= null;
	StringBuffer		text		= null;
	private long		startTime	= 0;
	private long		endTime		= 0;
	private int			state		= 0;
	Session			settings	= Session.getInstance();

	public BannerXmlParser(Context context) {
		super(context);
	}

	/**
	 * Does nothing when no banners were parsed. An exception from setEntity skips the banners
	 * after it, but the batch is still finished in the finally block.
	 */
	private void initDefaults() {
		if (null == banners || 0 == banners.size()) {
			return;
		}

		BannerTable p1 = new BannerTable();
		p1.prepareInsertStatement();
		try {
			for (int i = 0; i < banners.size(); i++) {
				PageItem p = banners.elementAt(i);
				p1.setEntity(p);
			}

		} catch (Exception e) {
			Log.e(getClass().getName(), "Save exception:" + e.getMessage());
		} finally {
			p1.finishBatch();
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Characters are kept only inside a Banner and only after a start tag has created the
		// buffer.
		if (0 == state || null == ch || 0 == length || null == text) {
			return;
		}
		try {
			text.append(ch, start, length);
		} catch (Exception e) {
			Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// Text-based fields are read only in state 1. Outside a Banner, the switch has no effect.
		switch (state) {
		case 1:
			if (localName.equalsIgnoreCase("ID")) {
				banner.bannerId = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("OID")) {
				banner.oid = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("SN")) {
				banner.sponsorName = bufferToString(text);
			} else if (localName.equalsIgnoreCase("BIFN")) {
				banner.bannerImageFileName = bufferToString(text);
			} else if (localName.equalsIgnoreCase("Type")) {
				banner.type = bufferToInt(text);
			} else if (localName.equalsIgnoreCase("UEB")) {
				banner.useEmbeddedBrowser = bufferToBoolean(text);
			} else if (localName.equalsIgnoreCase("CURL")) {
				banner.clickThruUrl = bufferToString(text);
			} else if (localName.equalsIgnoreCase("DR")) {
				banner.displayRules = bufferToString(text);
			} else if (localName.equalsIgnoreCase("EFD")) {
				banner.effectiveFromDate = bufferToString(text);
			} else if (localName.equalsIgnoreCase("ETD")) {
				banner.effectiveToDate = bufferToString(text);
			} else if (localName.equalsIgnoreCase("AZR")) {
				banner.activeZoneRadius = bufferToInt(text);
			} else if (localName.equalsIgnoreCase("ET")) {
				banner.eventType = bufferToInt(text);
			} else if (localName.equalsIgnoreCase("SOVLT")) {
				banner.showOnVersionsLowerThan = bufferToString(text);
			} else if (localName.equalsIgnoreCase("GID")) {
				banner.guideId = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("ObID")) {
				banner.objectId = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("IID")) {
				banner.introPageId = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("GPID")) {
				banner.menuItemId = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("HID")) {
				banner.htmlPageId = bufferToLong(text);
			}  else if (localName.equalsIgnoreCase("SMAT")) {
				banner.socialMediaActionType = bufferToInt(text);
			}  else if (localName.equalsIgnoreCase("GAEL")) {
				banner.googleAnalyticsEventLabel = bufferToString(text);
			}	else if (localName.equalsIgnoreCase("Banner")) {
				// The finished banner is added to the list, and the state returns to 0 until the
				// next Banner start tag.
				state = 0;
				banners.addElement(banner);
				banner = null;
			} else if (!localName.equalsIgnoreCase("GPS")) {
				Log.e(getClass().getName(), "Element name<" + localName + "> not found");
			}
			break;
		}

		// This is tested regardless of state, so the payload's closing tag triggers the save even
		// if the last Banner never closed.
		if (localName.equalsIgnoreCase("CS2Payload")) {
			initDefaults();
			finished = true;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		switch (state) {
		case 0:
			if (localName.equalsIgnoreCase("Banner")) {
				state = 1;
				// The list is created lazily on the first Banner, so the save step can detect an
				// empty payload by a null list.
				if (null == banners) {
					banners = new Vector<PageItem>();
				}
				banner = new PageItem();
			}
			break;
		case 1:
			// Latitude and longitude are taken from the Lat and Lon attributes of a GPS element
			// inside a Banner.
			if (localName.equalsIgnoreCase("GPS")) {
				banner.latitude = stringToDouble(atts.getValue("Lat"));
				banner.longitude = stringToDouble(atts.getValue("Lon"));
			}
			break;
		}

		// A new buffer is created for every element start while inside a Banner, including the
		// Banner and GPS tags, so text never carries over from one field to the next.
		if (0 != state) {
			text = new StringBuffer();
		}
	}

}
