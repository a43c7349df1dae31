/*
 * Reads the ParticipantsPrivacyControl block of a payload and applies its two ID lists as each one
 * closes. The ParticipantIDs text goes to ParticipantDao.setInfoPrivate and the
 * PublicParticipantIDs text goes to clearInfoPrivate, each together with the lastUpdated value
 * given to the constructor. Nothing is gathered for later: each write happens inside endElement,
 * and closing CS2Payload only sets finished.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.content.db.ParticipantDao;

import org.xml.sax.Attributes;

public class ParticipantsParser extends XmlValueHandler
{
	@SuppressWarnings("unused")
	private static final String TAG = ParticipantsParser.class.getSimpleName();
	
	StringBuffer textBuffer = null;
	/**
	 * 1 between the opening and closing ParticipantsPrivacyControl tags; child elements are
	 * handled only then.
	 */
	private int depth = 0;

	public ParticipantsParser(final Context context, final long lastUpdated) {
		super(context, lastUpdated);
	}

	@Override
	public void characters(char ch[], int start, int length)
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
			if (localName.equalsIgnoreCase("ParticipantIDs")) {
				// The buffer's full text is passed through unparsed, so splitting the list is left
				// to ParticipantDao.
				ParticipantDao.setInfoPrivate(textBuffer.toString(), lastUpdated);
			} else if (localName.equalsIgnoreCase("PublicParticipantIDs")) {
				ParticipantDao.clearInfoPrivate(textBuffer.toString(), lastUpdated);
			} else if (localName.equalsIgnoreCase("ParticipantsPrivacyControl")) {
                depth = 0;
			}
			else {
				Log.e(getClass().getName(), "Element name <" + localName + "> not found");
			}
			break;
		}
		
		if (localName.equalsIgnoreCase("CS2Payload")) {
			finished = true;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
	{
		switch (depth) {
		case 0:
			if (localName.equalsIgnoreCase("ParticipantsPrivacyControl")) {
				depth = 1;
			}
			break;
		}
		if (depth != 0) {
			textBuffer = new StringBuffer();
		}
	}
}
