/*
 * Shared SAX base for the reply parsers: every start tag resets textBuffer and characters fills
 * it. End tags inside a ResponseStatus block update the Session singleton, while every other
 * element is passed to the subclass through startItem and endItem. Subclasses therefore read an
 * element's text from textBuffer in endItem and never handle the status themselves.
 */
package com.welvelia.xml;

import android.content.Context;

import org.xml.sax.Attributes;

import com.welvelia.model.Session;

/**
 * Base of the live reply and section parsers: collects each element's text into textBuffer and reads a
 * reply's ResponseStatus (Code, ErrorMessage) into the session; every other element goes to startItem/endItem.
 */
public abstract class ReplyXmlHandler extends XmlValueHandler {

	protected StringBuffer textBuffer = null;
	/**
	 * True between the ResponseStatus start and end tags. While it is set no end tag reaches
	 * endItem, so a subclass never sees Code or ErrorMessage.
	 */
	private boolean inStatus = false;

	public ReplyXmlHandler(Context context) {
		super(context);
	}

	/** An element outside ResponseStatus starts. */
	protected abstract void startItem(String localName);

	/** An element outside ResponseStatus ends; its text is in textBuffer. */
	protected abstract void endItem(String localName);

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("ResponseStatus")) {
			inStatus = true;
		} else {
			startItem(localName);
		}
		// Reset after startItem has run, so startItem still sees the previous element's text.
		// endItem gets only the text since the latest start tag.
		textBuffer = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (textBuffer != null && ch != null && length != 0) {
			textBuffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (inStatus) {
			if (localName.equalsIgnoreCase("Code")) {
				Session.getInstance().responseCode = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("ErrorMessage")) {
				Session.getInstance().errorMessage = bufferToString(textBuffer);
			}
			if (localName.equalsIgnoreCase("ResponseStatus")) {
				inStatus = false;
			}
		} else {
			endItem(localName);
		}
	}
}
