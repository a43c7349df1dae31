/*
 * startItem opens a poll or answer object. endItem fills the open object from each closing child
 * element's text and moves the object into a list when its own element closes. endDocument writes
 * all polls, then all answers, and sets finished. Nothing reaches the tables before endDocument,
 * so a parse that never reaches it stores nothing.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import com.welvelia.database.tables.LivePollEnumAnswerTable;
import com.welvelia.database.tables.LivePollTable;
import com.welvelia.model.Branch;
import com.welvelia.model.Tally;

/**
 * Parses the LivePollsConfig reply: its ResponseStatus into the session, its LivePoll elements (with their LivePollEnumAnswer children) into CT_LIVEPOLL and CT_LIVEPOLLENUMANSWER.
 */
public class LiveMenuParser extends ReplyXmlHandler {

	private static final String TAG = LiveMenuParser.class.getSimpleName();

	/**
	 * The poll being filled; null between LivePoll elements.
	 */
	private Branch currentPoll = null;
	private Tally currentAnswer = null;
	/**
	 * Both lists collect objects in document order and are saved only in endDocument.
	 */
	private Vector<Branch> polls = new Vector<Branch>();
	private Vector<Tally> answers = new Vector<Tally>();

	@Override
	protected void startItem(String localName) {
		if (localName.equalsIgnoreCase("LivePoll")) {
			currentPoll = new Branch();
		} else if (localName.equalsIgnoreCase("LivePollEnumAnswer")) {
			currentAnswer = new Tally();
			// The poll id is copied when the answer opens, so LivePollID must close before the
			// answers. With LivePollID 7 read first, every answer gets 7. An answer before it gets
			// whatever the poll held then, and an answer outside any poll gets 0.
			currentAnswer.livePollId = (currentPoll != null) ? currentPoll.livePollId : 0;
		}
	}

	/**
	 * The lists are never cleared here, so reusing one parser for a second reply would save the
	 * first reply's polls again.
	 */
	public LiveMenuParser(Context context) {
		super(context);
	}

	@Override
	protected void endItem(String localName) {
		// The open answer takes precedence. A child such as Type inside an answer is therefore
		// ignored rather than overwriting the poll's Type.
		if (currentAnswer != null) {
			if (localName.equalsIgnoreCase("LivePollEnumAnswer")) {
				// The answer stays in the list by reference after the field is cleared.
				answers.addElement(currentAnswer);
				currentAnswer = null;
			} else if (localName.equalsIgnoreCase("LivePollEnumAnswerID")) {
				currentAnswer.startTime = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("EnumAnswer")) {
				currentAnswer.enumAnswer = bufferToString(textBuffer);
			}
		} else if (currentPoll != null) {
			if (localName.equalsIgnoreCase("LivePoll")) {
				// Closing LivePoll ends the poll. Answers read inside it stay in the answers list;
				// they are not attached to the poll object.
				polls.addElement(currentPoll);
				currentPoll = null;
			} else if (localName.equalsIgnoreCase("LivePollID")) {
				currentPoll.livePollId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("TargetTitle")) {
				currentPoll.targetTitle = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("TargetDescription")) {
				currentPoll.targetDescription = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("State")) {
				currentPoll.state = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("Type")) {
				currentPoll.type = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("EventType")) {
				currentPoll.eventType = bufferToInt(textBuffer);
			} else if (localName.equalsIgnoreCase("CorrectAnswerOpenText")) {
				currentPoll.correctAnswerOpenText = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CorrectAnswerEnumAnswerID")) {
				currentPoll.correctAnswerEnumAnswerId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("LiveDateTime")) {
				currentPoll.liveDateTime = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("ClosedDateTime")) {
				currentPoll.closedDateTime = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("WinnersAudioID")) {
				currentPoll.winnersAudioId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("WinnersPromoIntroPageID")) {
				currentPoll.winnersPromoIntroPageId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("UserRegistrationRequired")) {
				currentPoll.userRegistrationRequired = bufferToBoolean(textBuffer);
			} else if (localName.equalsIgnoreCase("NumSecsPromoValid")) {
				currentPoll.numSecsPromoValid = bufferToInt(textBuffer);
			}
		}
	}

	@Override
	public void endDocument() {
		// Polls are saved one by one through saveOrUpdate before any answer, each in document
		// order.
		LivePollTable pollTable = new LivePollTable();
		for (int i = 0; i < polls.size(); i++) {
			pollTable.saveOrUpdate(polls.elementAt(i));
		}
		LivePollEnumAnswerTable answerTable = new LivePollEnumAnswerTable();
		for (int i = 0; i < answers.size(); i++) {
			answerTable.saveOrUpdate(answers.elementAt(i));
		}
		Log.i(TAG, "Saved live polls:" + polls.size() + " answers:" + answers.size());
		// Set only after both tables are written, so it signals that the data is stored.
		finished = true;
	}
}
