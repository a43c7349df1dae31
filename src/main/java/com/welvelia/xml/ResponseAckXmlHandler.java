package com.welvelia.xml;

import android.util.Log;

import com.welvelia.activities.intropages.survey.SurveyIntroPage;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.net.PostResponseThread;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/***
 * SAX parser handler for response acknowledgement
 * 
 */

public class ResponseAckXmlHandler extends DefaultHandler {
	private static final String TAG = ResponseAckXmlHandler.class.getSimpleName();

	private String currentElement;
	private boolean success = false;	
	private String consumerNotification = null;

	public ResponseAckXmlHandler() {

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Element name is remembered so characters() knows which field the text belongs to.
		currentElement = localName;

		// Verify if entry received is response acknowledgment element, if it is
		// then reset the running flag to let other process continue
		if (localName.equalsIgnoreCase("PostCustomerResponses_Response")) {
			PostResponseThread.running=false;
		} else if (localName.equalsIgnoreCase("PostSurveyResponses_Response")) {
			PostResponseThread.running=false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// characters() may deliver one element's text in several chunks; the consumer notification
		// is joined across chunks, the other values hold only the current chunk.
		String element = currentElement;
		Log.i(TAG, currentElement+":"+new String(ch, start, length));
		// characters() before any start element would fail here because currentElement is still
		// null.
		if (element.equalsIgnoreCase("Code")) {
			String value = new String(ch, start, length);
			
			Session.getInstance().responseCode = value;
			Session.getInstance().consumerNotification = null;//consumer notification
			// Any code starting with "OK" marks success; endElement only writes the database on
			// success.
			if (value.startsWith("OK")) {
				success = true;
			}
		}
		else if (element.equalsIgnoreCase("ErrorMessage")) {
			String value = new String(ch, start, length);
			
			Log.e(TAG, "Error message:"+ value);
			
			// An error message releases the posting thread even though no rows are marked as sent.
			PostResponseThread.running=false;
		}
		else if (element.equalsIgnoreCase("ConsumerNotification")) {
			consumerNotification = (consumerNotification == null ? "" : consumerNotification) + new String(ch, start, length);
			
			Log.i(TAG, "Consumer Notification:"+ consumerNotification);
			
			Session.getInstance().consumerNotification = consumerNotification;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qNameStr) {
		currentElement = "";
		// Marks every still-unsent customer response for the current organization and program as
		// sent.
		if (localName.equalsIgnoreCase("PostCustomerResponses_Response") && success) {
			TableGateway.execSql(
				"UPDATE OA_CUSTOMERRESPONSE " +
					"SET SentStatus = 1, " +
						"SentDateTime = '" + DeviceInfo.currentGmtTimestamp() + "', "+
						"SentDateTimeInMillis = '" + new Date().getTime() + "' "+
					"WHERE (SentStatus = '0' OR SentStatus IS NULL) " +
						"and OrganizationID = " + Session.getInstance().organization.getId() +
						" AND ProgramID = "+ Session.getInstance().programId
			);
			PostResponseThread.running=false;
		}
		else if (localName.equalsIgnoreCase("PostSurveyResponses_Response") && success) {
			// NumTimesSent takes one more than the maximum for the session's survey response;
			// SurveyIntroPage.responseId is inserted unescaped as an IN list.
			TableGateway.execSql(
				"UPDATE OA_SURVEYRESPONSE " +
					"SET NumTimesSent = (select (max(NumTimesSent)+1) from OA_SURVEYRESPONSE WHERE SurveyResponseID = " + 
						Session.getInstance().surveyResponseId + " ), " +
						"LastSentDateTime ='" + DeviceInfo.currentGmtTimestamp() + "', " +"LastSentDateTimeInMillis = '" + new Date().getTime() + "' "+
					"WHERE SurveyResponseID IN ( "+ SurveyIntroPage.responseId +" )"
			);
			PostResponseThread.running=false;
		}
		else if (localName.equalsIgnoreCase("PostLivePollResponse_Response") && success) {
			// quotes in the server text are doubled so they stay inside the SQL literal
			String sql = "UPDATE CT_LIVEPOLL " +
					"SET ResponseSentDateTime = '" + DeviceInfo.currentGmtTimestamp() + "' "+
						(consumerNotification!=null? ",exceptionDescription='"+consumerNotification.replace("'", "''")+"' ":"") + 
					" WHERE OrganizationID = " + Session.getInstance().organization.getId() +
					" AND LivePollID = " + Session.getInstance().livePollId;
			Log.i(TAG,sql);
			
			TableGateway.execSql(sql
			);
			PostResponseThread.running=false;
		}
	}
}
