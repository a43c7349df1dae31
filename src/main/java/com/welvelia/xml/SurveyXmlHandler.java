/*
 * Parses a survey feed from SAX events and, when the closing CS2Payload element arrives, replaces
 * the stored surveys together with their pages, questions and enum answers. startElement moves
 * parseState between 0 (outside a survey), 1 (inside Survey), 2 (SurveyPage), 3 (SurveyQuestion)
 * and 4 (SurveyEnumAnswer), creating a new model object and a new textBuffer each time. characters
 * appends element text to that buffer. endElement copies the buffered text into the matching field
 * of the current object and, on a closing record tag, adds the object to its list and returns to
 * the parent state.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.SurveyEnumAnswerTable;
import com.welvelia.database.tables.SurveyPageStore;
import com.welvelia.database.tables.SurveyQuestionStore;
import com.welvelia.database.tables.SurveyStore;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Link;
import com.welvelia.model.Notice;
import com.welvelia.model.Reminder;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;

import java.util.Vector;

import org.xml.sax.Attributes;

public class SurveyXmlHandler extends XmlValueHandler {

	/**
	 * Lists of parsed records, each created on the first start tag of its kind; null means no such
	 * element was seen, and initDefaults checks this before saving.
	 */
	private Vector<Link>			surveys;
	private Vector<Reminder>		surveyPages;
	private Vector<SurveyQuestion>	surveyQuestions;
	private Vector<Notice>			surveyEnumAnswers;

	/**
	 * The record being filled: startElement replaces each with a new object, and endElement sets
	 * it to null once it has been added to its list.
	 */
	Link							currentSurvey			= new Link();
	com.welvelia.model.Reminder	currentSurveyPage		= new Reminder();
	SurveyQuestion					currentSurveyQuestion	= new SurveyQuestion();
	Notice							currentSurveyEnumAnswer	= new Notice();

	/**
	 * Holds the text of the element now open; it is recreated on every start tag while parseState
	 * is nonzero, so each field is read only from its own element's text.
	 */
	StringBuffer					textBuffer				= null;

	/**
	 * 0 outside any survey, 1 inside Survey, 2 inside SurveyPage, 3 inside SurveyQuestion, 4
	 * inside SurveyEnumAnswer.
	 */
	private int						parseState				= 0;

	/*
	 * Stores parameters of a new session
	 */
	Session	settings	= Session.getInstance();

	public SurveyXmlHandler(Context environment) {
		super(environment);
	}

	/**
	 * Writes the parsed records to the database, but only when at least one Survey element was
	 * closed; with no completed survey, nothing is deleted or saved, including any pages,
	 * questions or answers collected.
	 */
	private void initDefaults() {
		if (surveys != null && surveys.size() != 0) {
			if (surveys != null && surveys.size() > 0) {
				// Save all the surveys to the database
				int i;
				// Begin processing of all new entries.
				// Remove old entries
				String surveyIdString = null;
				Link tempSurvey;
				for (i = 0; i < surveys.size(); i++) {
					tempSurvey = surveys.elementAt(i);
					// Builds the comma-separated id list used in the SQL IN clauses below; for
					// surveys with ids 5 and 7 it becomes " 5,7", with the leading space added
					// before the first id.
					surveyIdString = (surveyIdString == null) ? " " + tempSurvey.id
							: surveyIdString + "," + tempSurvey.id;
				}
				// Now perform bulk delete of all enum answers for the questions associated
				// with these surveys!
				TableGateway.executeSql("DELETE FROM CM_SURVEYENUMANSWER WHERE SurveyQuestionID IN (Select SurveyQuestionID FROM CM_SURVEYQUESTION Q INNER JOIN CM_SURVEYPAGE P ON Q.SurveyPageID=P.SurveyPageID WHERE P.surveyID in ("
						+ surveyIdString + ")) AND OrganizationID=" + settings.account.getOrganizationId());

				// Now perform bulk delete of all questions associated with these surveys!
				TableGateway.executeSql("DELETE FROM CM_SURVEYQUESTION WHERE SurveyPageID IN (Select SurveyPageID FROM CM_SURVEYPAGE where surveyID in ("
						+ surveyIdString + ")) AND OrganizationID=" + settings.account.getOrganizationId());

				// Now perform bulk delete of all survey pages associated with these surveys!
				TableGateway.executeSql("DELETE FROM CM_SURVEYPAGE WHERE SurveyID in ("
						+ surveyIdString + ") AND OrganizationID = " + settings.account.getOrganizationId());

				// The deletes above run children first: the enum answer delete finds its questions
				// through CM_SURVEYQUESTION and CM_SURVEYPAGE, and the question delete finds its
				// pages through CM_SURVEYPAGE, so deleting pages earlier would leave those rows
				// behind. Each delete is limited to the session's organization id. The surveys
				// themselves are not deleted but are saved over by saveOrUpdate.
				SurveyStore surveyStore = new SurveyStore();
				for (i = 0; i < surveys.size(); i++) {
					tempSurvey = surveys.elementAt(i);
					// insert new item or replace if exists
					surveyStore.saveOrUpdate(tempSurvey);
				}
				// Now populate the survey pages!
				if (surveyPages != null && surveyPages.size() > 0) {
					// Each page is saved with whatever surveyId its SID element set; pages are not
					// tied back to the survey object they were parsed under.
					SurveyPageStore surveyPageStore = new SurveyPageStore();
					com.welvelia.model.Reminder tempSurveyPage;
					for (i = 0; i < surveyPages.size(); i++) {
						tempSurveyPage = surveyPages.elementAt(i);
						// insert new item or replace if exists
						surveyPageStore.saveOrUpdate(tempSurveyPage);
					}
				}
				// Now populate the survey questions!
				if (surveyQuestions != null && surveyQuestions.size() > 0) {
					SurveyQuestionStore surveyQuestionStore = new SurveyQuestionStore();
					SurveyQuestion tempSurveyQuestion;
					for (i = 0; i < surveyQuestions.size(); i++) {
						tempSurveyQuestion = (SurveyQuestion) surveyQuestions
							.elementAt(i);
						// insert new item or replace if exists
						surveyQuestionStore.saveOrUpdate(tempSurveyQuestion);
					}
				}
				// Now populate the survey enum answers!
				if (surveyEnumAnswers != null && surveyEnumAnswers.size() > 0) {
					// Enum answers are inserted rather than saved over, so this step depends on
					// the bulk delete above having cleared the answers already stored for these
					// surveys' questions.
					SurveyEnumAnswerTable surveyEnumAnswerTable = new SurveyEnumAnswerTable();
					Notice tempSurveyEnumAnswer;
					for (i = 0; i < surveyEnumAnswers.size(); i++) {
						tempSurveyEnumAnswer = surveyEnumAnswers.elementAt(i);
						// insert new item
						surveyEnumAnswerTable.insertSurveyEnumAnswer(tempSurveyEnumAnswer);
					}
				}
			}
		} // else there were no updates to perform.
	}

	/**
	 * SAX parser methods
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

		// Text that arrives outside a tracked element, or before any start tag has created the
		// buffer, is dropped. SAX may split one element's text across several calls, which is why
		// the text is appended and not replaced.
		if (parseState == 0) {
			return;
		}
		else if (ch == null || length == 0) {
			return;
		}
		else if (textBuffer == null) {
			return;
		}
		try {
			textBuffer.append(ch, start, length);
		}
		catch (Exception ex) {

			Log.e(getClass().getName(), "XML ch[] appending exception:" + ex.getMessage());
		}
	}

	@Override
	public void endElement(String uri, String sName, String qName) {

		// Each case copies the closing element's buffered text into the current record, using the
		// bufferTo conversions inherited from XmlValueHandler. A tag not known in that state is
		// logged and otherwise ignored.
		switch (parseState) {
			// inside survey element
			case 1:
				if (sName.equalsIgnoreCase("ID")) {
					currentSurvey.id = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("OID")) {
					currentSurvey.organizationId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TT")) {
					currentSurvey.targetTitle = bufferToString(textBuffer);

				}
				else if (sName.equalsIgnoreCase("TD")) {
					currentSurvey.targetDescription = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("PR")) {
					currentSurvey.publicReference = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("GID")) {
					currentSurvey.guideId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("EFD")) {
					currentSurvey.effectiveFromDate = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("ETD")) {
					currentSurvey.effectiveToDate = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("EFL")) {
					currentSurvey.excludeFromList = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Survey")) {
					// exit reading survey item
					surveys.addElement(currentSurvey);
					// Once the record is in the list, clearing the reference keeps later tags from
					// changing it. Returning to state 0 means any page, question or answer tag
					// that appears after the Survey close is ignored.
					currentSurvey = null;
					parseState = 0;
				}
				else {
					Log.e(getClass().getName(), "Element name <" + sName
							+ "> not found");
				}
				break;

			// inside survey page element
			case 2:
				if (sName.equalsIgnoreCase("ID")) {
					currentSurveyPage.id = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("OID")) {
					currentSurveyPage.organizationId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TT")) {
					currentSurveyPage.targetTitle = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TD")) {
					currentSurveyPage.targetDescription = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("PS")) {
					currentSurveyPage.pageSequence = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SID")) {
					currentSurveyPage.surveyId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SurveyPage")) {
					// exit reading survey page item
					surveyPages.addElement(currentSurveyPage);
					currentSurveyPage = null;
					// Pages, questions and answers close back to state 1 because they sit inside a
					// Survey element; the Survey close then returns the state to 0.
					parseState = 1;
				}
				else {
					Log.e(getClass().getName(), "Element name <" + sName
							+ "> not found");
				}
				break;

			// inside survey question element
			case 3:
				if (sName.equalsIgnoreCase("ID")) {
					currentSurveyQuestion.id = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("OID")) {
					currentSurveyQuestion.organizationId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TT")) {
					currentSurveyQuestion.targetTitle = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("TD")) {
					currentSurveyQuestion.targetDescription = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("PR")) {
					currentSurveyQuestion.publicReference = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("EPR")) {
					currentSurveyQuestion.exportPublicReference = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Type")) {
					currentSurveyQuestion.type = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SubType")) {
					currentSurveyQuestion.subType = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("FormatStyle")) {
					currentSurveyQuestion.formatStyle = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MinAnswer")) {
					currentSurveyQuestion.minAnswer = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MinAnswerLabel")) {
					currentSurveyQuestion.minAnswerLabel = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MaxAnswer")) {
					currentSurveyQuestion.maxAnswer = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("MaxAnswerLabel")) {
					currentSurveyQuestion.maxAnswerLabel = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("QS")) {
					currentSurveyQuestion.questionSequence = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("JumpOnAnswers")) {
					currentSurveyQuestion.jumpOnAnswers = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("JumpToSPID")) {
					currentSurveyQuestion.jumpToSurveyPageId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("JumpToSQID")) {
					currentSurveyQuestion.jumpToSurveyQuestionId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SkipButtonLabel")) {
					currentSurveyQuestion.skipButtonLabel = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SkipToSPID")) {
					currentSurveyQuestion.skipToSurveyPageId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SkipToSQID")) {
					currentSurveyQuestion.skipToSurveyQuestionId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SPID")) {
					currentSurveyQuestion.surveyPageId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("GID")) {
					currentSurveyQuestion.guideId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("EFD")) {
					currentSurveyQuestion.effectiveFromDate = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("ETD")) {
					currentSurveyQuestion.effectiveToDate = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("Opt")) {
					currentSurveyQuestion.options = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SurveyQuestion")) {
					// exit reading survey question item
					surveyQuestions.addElement(currentSurveyQuestion);
					currentSurveyQuestion = null;
					parseState = 1;
				}
				else {
					Log.e(getClass().getName(), "Element name <" + sName
							+ "> not found");
				}
				break;

			// inside survey enum answer element
			case 4:
				if (sName.equalsIgnoreCase("ID")) {
					currentSurveyEnumAnswer.surveyEnumAnswerId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("OID")) {
					currentSurveyEnumAnswer.organizationId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("EnumAnswer")) {
					currentSurveyEnumAnswer.enumAnswer = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("PreviousResponseCondition")) {
					currentSurveyEnumAnswer.previousResponseCondition = bufferToString(textBuffer);
				}
				else if (sName.equalsIgnoreCase("ResponseNumber")) {
					currentSurveyEnumAnswer.responseNumber = bufferToInt(textBuffer);
				}
				else if (sName.equalsIgnoreCase("JumpOnAnswer")) {
					currentSurveyEnumAnswer.jumpOnAnswer = bufferToBoolean(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SQID")) {
					currentSurveyEnumAnswer.surveyQuestionId = bufferToLong(textBuffer);
				}
				else if (sName.equalsIgnoreCase("SurveyEnumAnswer")) {
					// exit reading survey enum answer item
					surveyEnumAnswers.addElement(currentSurveyEnumAnswer);
					currentSurveyEnumAnswer = null;
					parseState = 1;
				}
				else {
					Log.e(getClass().getName(), "Element name <" + sName
							+ "> not found");
				}
				break;
		}

		// This check runs in every state, after the switch. The payload close triggers the
		// database update and then sets the inherited finished flag.
		if (sName.equalsIgnoreCase("CS2Payload")) {
			// OK, we've reached the end of this file. Now save all the parsed items.
			initDefaults();
			finished = true;
		}
	}

	// Event for the beginning of an XML element
	@Override
	public void startElement(String uri, String sName, String qName,
			Attributes attrs) {

		// A record tag is recognised only in its parent's state: Survey from 0, and SurveyPage,
		// SurveyQuestion and SurveyEnumAnswer from 1. Any other tag leaves the state unchanged.
		switch (parseState) {
			case 0:
				if (sName.equalsIgnoreCase("Survey")) {
					parseState = 1;
					if (null == surveys) {
						surveys = new Vector<Link>();
					}
					currentSurvey = new Link();
				}
				break;
			// application survey element
			case 1:
				if (sName.equalsIgnoreCase("SurveyPage")) {
					parseState = 2;
					if (null == surveyPages) {
						surveyPages = new Vector<com.welvelia.model.Reminder>();
					}
					currentSurveyPage = new Reminder();
				}
				else if (sName.equalsIgnoreCase("SurveyQuestion")) {
					parseState = 3;
					if (null == surveyQuestions) {
						surveyQuestions = new Vector<SurveyQuestion>();
					}
					currentSurveyQuestion = new SurveyQuestion();
				}
				else if (sName.equalsIgnoreCase("SurveyEnumAnswer")) {
					parseState = 4;
					if (null == surveyEnumAnswers) {
						surveyEnumAnswers = new Vector<Notice>();
					}
					currentSurveyEnumAnswer = new Notice();
				}
				break;
			default:
				break;
		}

		// The buffer is reset for every element opened inside a survey, including the element that
		// just changed the state, so a field's value never includes text from a sibling element.
		if (parseState != 0) {
			textBuffer = new StringBuffer();
		}

	}

}
