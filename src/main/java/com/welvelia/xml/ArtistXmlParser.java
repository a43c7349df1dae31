/*
 * A SAX handler that builds Artist objects from Artist elements and saves them when the payload
 * element closes. startElement and endElement drive a two-value state: 0 outside an Artist, 1
 * inside one. While inside, each element start creates a fresh text buffer, characters fills it,
 * and the element's end copies it into the matching field. The CS2Payload end tag stores all
 * collected artists through ArtistTable and marks the handler finished.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.model.Artist;
import com.welvelia.model.Session;
import com.welvelia.database.tables.ArtistTable;
import com.welvelia.download.FileSaver;

public class ArtistXmlParser extends XmlValueHandler {
	Artist				artist		= new Artist();	
	/**
	 * Created on the first Artist start tag, so it stays null when the payload has no artists.
	 */
	private Vector<Artist>	artists	= null;	

	/**
	 * Replaced at every element start inside an Artist, so it holds only the text of the element
	 * being read.
	 */
	StringBuffer		text		= null;
	private int			state		= 0;
	Session			settings	= Session.getInstance();	
	

	public ArtistXmlParser(Context context) {
		super(context);
	}

	/**
	 * Returns before creating a table when no artists were collected. The catch sits outside the
	 * loop, so one failing artist stops the remaining ones, but finishBatch in the finally block
	 * still closes the batch.
	 */
	private void initDefaults() {
		if (null == artists || 0 == artists.size()) {
			return;
		}

		ArtistTable p1 = new ArtistTable();
		p1.prepareInsertStatement();
		try {
			for (int i = 0; i < artists.size(); i++) {
				Artist p = artists.elementAt(i);
				if (null != p.otherInfo && p.otherInfo.length() > 0) {
					int length = p.otherInfo.length();
					// Text starting with that marker and longer than 14 characters loses its first 9
					// and last 3 characters. For example, a 20-character string keeps 8
					// characters.
					if (p.otherInfo.startsWith("<![CDATA]") && length > 14) {
						p.otherInfo = p.otherInfo.substring(9, length - 3);
					}
					// otherInfo is written to a file named after the artist id, and otherInfo is then
					// replaced by writeString's return value before the row is saved.
					p.otherInfo = FileSaver.writeString(p.otherInfo, p.artistId + ".htm", "HtmlPage");
				}
				p1.updateFromObject(p);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Save exception:" + e.getMessage());
		} finally {
			p1.finishBatch();
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Text outside an Artist, or arriving before any buffer exists, is dropped.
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
	public void endElement(String namespaceURI, String localName,
			String qName) {
		// Field tags are only read while inside an Artist. Outside, the switch does nothing and
		// only the payload check below applies.
		switch (state) {
		case 1:
			if (localName.equalsIgnoreCase("ID")) {
				artist.artistId = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("OID")) {
				artist.oid = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("AN")) {
				artist.artistName = bufferToString(text);
			} else if (localName.equalsIgnoreCase("BD")) {
				artist.birthDate = bufferToString(text);
			} else if (localName.equalsIgnoreCase("DD")) {
				artist.diedDate = bufferToString(text);
			} else if (localName.equalsIgnoreCase("CY")) {
				artist.country = bufferToString(text);
			} else if (localName.equalsIgnoreCase("HT")) {
				artist.hometown = bufferToString(text);
			} else if (localName.equalsIgnoreCase("Tags")) {
				artist.tags = bufferToString(text);
			} else if (localName.equalsIgnoreCase("GID")) {
				artist.guideId = bufferToLong(text);
			} else if (localName.equalsIgnoreCase("IFN")) {
				artist.thumbnailImageFN = bufferToString(text);
			} else if (localName.equalsIgnoreCase("OI")) {
				artist.otherInfo = bufferToString(text);
			} else if (localName.equalsIgnoreCase("SDL")) {
				artist.suppressDefaultLabels = bufferToBoolean(text);
			} else if (localName.equalsIgnoreCase("PCT")) {
				artist.percent = bufferToString(text);
			} else if (localName.equalsIgnoreCase("Artist")) {
				// Closing an Artist adds it to the list and returns to state 0, so tags that
				// follow outside it are ignored until the next Artist starts.
				state = 0;
				artists.addElement(artist);
				artist = null;
			} else {
				// An unknown child tag is only logged, and the artist is still kept.
				Log.e(getClass().getName(), "Element name<" + localName + "> not found");
			}
			break;
		}

		// This is checked in every state, so closing the payload saves whatever has been collected
		// so far.
		if (localName.equalsIgnoreCase("CS2Payload")) {
			initDefaults();
			finished = true;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		switch (state) {
		case 0:
			// A new Artist object is made for each element, so fields left out by one artist keep
			// the values that a new Artist starts with.
			if (localName.equalsIgnoreCase("Artist")) {
				state = 1;
				if (null == artists) {
					artists = new Vector<Artist>();
				}
				artist = new Artist();
			}
			break;
		}

		if (0 != state) {
			text = new StringBuffer();
		}
	}
}
