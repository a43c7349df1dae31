package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.database.tables.LiveParticipantTable;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.Session;

/**
 * Parses the LiveParticipants reply for the current user (its ResponseStatus into the session, its LiveParticipant elements into CT_LIVEPARTICIPANT for the current program).
 */
public class LiveFeedParser extends XmlValueHandler {

	private static final String TAG = LiveFeedParser.class.getSimpleName();

	private Session session = Session.getInstance();
	private ItemDetails currentParticipant = null;
	private Vector<ItemDetails> participants = new Vector<ItemDetails>();
	private StringBuffer textBuffer = null;
	private boolean inStatus = false;
	private long programId;
	private String userInfo;

	public LiveFeedParser(Context context, String userInfo) {
		super(context);
		this.userInfo = userInfo;
		this.programId = session.getValidProgramId();
	}

	private void saveParticipants() {
		LiveParticipantTable table = new LiveParticipantTable();
		for (int i = 0; i < participants.size(); i++) {
			ItemDetails p = participants.elementAt(i);
			p.programId = programId;
			if (table.insertLiveParticipant(p) < 0) {
				table.updateLiveParticipant(p);
			}
		}
		Log.i(TAG, "Saved participants:" + participants.size());
		participants.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("LiveParticipant")) {
			currentParticipant = new ItemDetails();
		} else if (localName.equalsIgnoreCase("ResponseStatus")) {
			inStatus = true;
		}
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
				session.responseCode = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("ErrorMessage")) {
				session.errorMessage = bufferToString(textBuffer);
			}
			if (localName.equalsIgnoreCase("ResponseStatus")) {
				inStatus = false;
			}
		} else if (currentParticipant != null) {
			if (localName.equalsIgnoreCase("LiveParticipant")) {
				participants.addElement(currentParticipant);
				currentParticipant = null;
			} else if (localName.equalsIgnoreCase("ParticipantID")) {
				currentParticipant.participantId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("FirstName")) {
				currentParticipant.firstName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("LastName")) {
				currentParticipant.lastName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Company")) {
				currentParticipant.company = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Title")) {
				currentParticipant.title = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("PhoneNumber")) {
				currentParticipant.phoneNumber = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("EmailAddress")) {
				currentParticipant.emailAddress = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Type")) {
				currentParticipant.type = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("IsParticipantAtEvent")) {
				currentParticipant.isParticipantAtEvent = bufferToBoolean(textBuffer);
			} else if (localName.equalsIgnoreCase("IsParticipantInfoPrivate")) {
				currentParticipant.isParticipantInfoPrivate = bufferToBoolean(textBuffer);
			} else if (localName.equalsIgnoreCase("PrivateActivities")) {
				currentParticipant.privateActivities = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("RevisionNumber")) {
				currentParticipant.revisionNumber = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("NotIncludedInAllParticipants")) {
				currentParticipant.notIncludedInAllParticipants = bufferToBoolean(textBuffer);
			}
		}
		if (localName.equalsIgnoreCase("CS2Payload")) {
			saveParticipants();
			finished = true;
		}
	}

	@Override
	public void endDocument() {
		if (!finished) {
			saveParticipants();
		}
	}
}
