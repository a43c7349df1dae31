package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.database.tables.LivePromoTable;
import com.welvelia.model.Quota;
import com.welvelia.model.Session;

/**
 * Parses the LivePromosConfig reply: its ResponseStatus into the session, its LivePromo elements into CT_LIVEPROMO.
 */
public class LivePromoParser extends XmlValueHandler {

	private static final String TAG = LivePromoParser.class.getSimpleName();

	private Session session = Session.getInstance();
	private StringBuffer textBuffer = null;
	private boolean inStatus = false;
	private Quota currentPromo = null;
	private Vector<Quota> promos = new Vector<Quota>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("LivePromo")) {
			currentPromo = new Quota();
		} else if (localName.equalsIgnoreCase("ResponseStatus")) {
			inStatus = true;
		}
		textBuffer = new StringBuffer();
	}

	public LivePromoParser(Context context) {
		super(context);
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
				session.responseCode = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("ErrorMessage")) {
				session.errorMessage = bufferToString(textBuffer);
			}
			if (localName.equalsIgnoreCase("ResponseStatus")) {
				inStatus = false;
			}
		} else if (currentPromo != null) {
			if (localName.equalsIgnoreCase("LivePromo")) {
				promos.addElement(currentPromo);
				currentPromo = null;
			} else if (localName.equalsIgnoreCase("LivePromoID")) {
				currentPromo.livePromoId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("TargetTitle")) {
				currentPromo.targetTitle = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("TargetDescription")) {
				currentPromo.targetDescription = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("EventType")) {
				currentPromo.eventType = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("PromoIntroPageID")) {
				currentPromo.promoIntroPageId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("NumSecsPromoValid")) {
				currentPromo.numSecsPromoValid = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("LiveDateTime")) {
				currentPromo.liveDateTime = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("UserRegistrationRequired")) {
				currentPromo.userRegistrationRequired = bufferToBoolean(textBuffer);
			} else if (localName.equalsIgnoreCase("ProgramRevisionNumber")) {
				currentPromo.programRevisionNumber = bufferToLong(textBuffer);
			}
		}
	}

	@Override
	public void endDocument() {
		LivePromoTable table = new LivePromoTable();
		for (int i = 0; i < promos.size(); i++) {
			table.saveOrUpdate(promos.elementAt(i));
		}
		Log.i(TAG, "Saved live promos:" + promos.size());
		finished = true;
	}
}
