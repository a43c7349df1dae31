/*
 * Reads LiveParticipant elements into ItemDetails objects and stores them under the program given
 * at construction. ReplyXmlHandler sends each non-status element to startItem and endItem; endItem
 * fills the open participant and queues it. The queue is written when CS2Payload closes or, if
 * that element never comes, when the document ends.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import com.welvelia.database.tables.LiveParticipantTable;
import com.welvelia.model.ItemDetails;

/**
 * Parses the PARTICIPANTS section (LiveParticipant elements) of a program into CT_LIVEPARTICIPANT.
 */
public class ParticipantListParser extends ReplyXmlHandler {

	private static final String TAG = ParticipantListParser.class.getSimpleName();

	private ItemDetails currentParticipant = null;
	private Vector<ItemDetails> participants = new Vector<ItemDetails>();
	/**
	 * Copied into every participant just before it is stored, since endItem maps no program
	 * element into a participant.
	 */
	private long programId;

	public ParticipantListParser(Context context, long programId) {
		super(context);
		this.programId = programId;
	}

	/**
	 * Tries an insert first and falls back to an update when insertLiveParticipant returns a
	 * negative value. The queue is cleared afterwards, so a second call writes nothing again.
	 */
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
	protected void startItem(String localName) {
		if (localName.equalsIgnoreCase("LiveParticipant")) {
			currentParticipant = new ItemDetails();
		}
	}

	@Override
	protected void endItem(String localName) {
		if (currentParticipant != null) {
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
		// Sits outside the participant check, so the save runs at the payload's end even when no
		// participant element is open.
		if (localName.equalsIgnoreCase("CS2Payload")) {
			saveParticipants();
			finished = true;
		}
	}

	@Override
	public void endDocument() {
		// finished is set only after the CS2Payload save, so this saves the queue only for
		// documents without that element. Together with the clear in saveParticipants, no
		// participant is written twice.
		if (!finished) {
			saveParticipants();
		}
	}
}
