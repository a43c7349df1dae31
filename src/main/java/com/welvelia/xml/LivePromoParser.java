/*
 * Turns a live promo reply into Quota objects and stores them. ReplyXmlHandler routes each element
 * outside ResponseStatus to startItem and endItem. startItem opens a Quota at each LivePromo, and
 * endItem copies the text of each known child element into it, queuing it at the LivePromo end
 * tag. endDocument then saves the queue through LivePromoTable.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import com.welvelia.database.tables.LivePromoTable;
import com.welvelia.model.Quota;

/**
 * Parses the LivePromosConfig reply: its ResponseStatus into the session, its LivePromo elements into CT_LIVEPROMO.
 */
public class LivePromoParser extends ReplyXmlHandler {

	private static final String TAG = LivePromoParser.class.getSimpleName();

	/**
	 * The promo being filled, or null outside a LivePromo element, so endItem ignores child
	 * elements met anywhere else.
	 */
	private Quota currentPromo = null;
	/**
	 * Completed promos in document order, held until endDocument writes them all at once.
	 */
	private Vector<Quota> promos = new Vector<Quota>();

	@Override
	protected void startItem(String localName) {
		if (localName.equalsIgnoreCase("LivePromo")) {
			currentPromo = new Quota();
		}
	}

	public LivePromoParser(Context context) {
		super(context);
	}

	@Override
	protected void endItem(String localName) {
		if (currentPromo != null) {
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
		// Each promo goes through saveOrUpdate one at a time. With no LivePromo elements the loop
		// does nothing, and only the log line and the finished flag remain.
		LivePromoTable table = new LivePromoTable();
		for (int i = 0; i < promos.size(); i++) {
			table.saveOrUpdate(promos.elementAt(i));
		}
		Log.i(TAG, "Saved live promos:" + promos.size());
		finished = true;
	}
}
