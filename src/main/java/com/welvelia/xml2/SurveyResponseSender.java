/*
 * Sends completed survey responses that have not been sent yet. sendPendingResponses reads them
 * joined with their answered questions and builds one SurveyResponse element per survey, with one
 * QR element per answer. It wraps the lot in a PostSurveyResponses_Request header and posts it on
 * a PostResponseThread. The comma-separated survey ids go into SurveyIntroPage.responseId so the
 * acknowledgement can mark those surveys sent.
 */
package com.welvelia.xml2;

import android.util.Log;

import com.welvelia.activities.intropages.survey.SurveyIntroPage;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.download.UrlBuilder;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.net.PostResponseThread;
import com.welvelia.utilities.KeyValue;

/**
 * Builds the survey response XML and sends the completed surveys of OA_SURVEYRESPONSE that were
 * never sent, with their answered rows of OA_SURVEYQUESTIONRESPONSE, through PostResponseThread.
 * ResponseAckXmlHandler marks them sent on PostSurveyResponses_Response.
 */
public class SurveyResponseSender {
	private static final String logTag = SurveyResponseSender.class
			.getSimpleName();

	/**
	 * Opens a SurveyResponse element from columns 0 to 7 of a query row and leaves it open, so the
	 * caller can append QR elements and then close it. Only the public reference is escaped.
	 */
	public static String buildResponseRecord(KeyValue[] row) {
		StringBuffer xml = new StringBuffer();
		xml.append("<SurveyResponse>");
		{
			xml.append("<ID>").append(row[0].value).append("</ID>");
			xml.append("<SID>").append(row[1].value).append("</SID>");
			// The public reference is left out when the survey has none.
			if (row[2].value != null) {
				xml.append("<SPR>").append(XmlEscaper.escape((String) row[2].value)).append("</SPR>");
			}
			xml.append("<BDT>").append(row[3].value).append("</BDT>");
			xml.append("<CDT>").append(row[4].value).append("</CDT>");
			xml.append("<Lat>").append(row[5].value).append("</Lat>");
			xml.append("<Lon>").append(row[6].value).append("</Lon>");
			xml.append("<E>").append(row[7].value).append("</E>");
		}
		return xml.toString();
	}

	/**
	 * Builds one complete QR element from the question columns 8 to 12 of a row. The two text
	 * columns are escaped and the others are written as they are.
	 */
	public static String buildAnswerRecord(KeyValue[] row) {
		StringBuffer xml = new StringBuffer();
		xml.append("<QR>");
		{
			xml.append("<QID>").append(row[8].value).append("</QID>");
			xml.append("<QPR>").append(XmlEscaper.escape((String) row[9].value)).append("</QPR>");
			xml.append("<QT>").append(row[10].value).append("</QT>");
			xml.append("<RN>").append(row[11].value).append("</RN>");
			xml.append("<RT>").append(XmlEscaper.escape((String) row[12].value)).append("</RT>");
		}
		xml.append("</QR>");
		return xml.toString();
	}

	/**
	 * Posts every completed survey that has no LastSentDateTimeInMillis yet; SurveyIntroPage.responseId
	 * names them for the acknowledgement.
	 */
	public static void sendPendingResponses() {
		// No new post starts while a PostResponseThread is running, so surveys are not posted twice.
		if (PostResponseThread.running) {
			return;
		}
		// One row per answered question, or one row with null answer columns for a survey without
		// answers; ordered so that the rows of one survey follow each other.
		KeyValue[][] rows = TableGateway
				.queryRows("SELECT R.SurveyResponseID, R.SurveyID, R.SurveyPublicRef, R.BegunDateTime, R.CompletedDateTime, R.Latitude, R.Longitude, R.EventState,"
						+ " Q.SurveyQuestionID, Q.QuestionPublicRef, Q.QuestionType, Q.ResponseNumber, Q.ResponseText"
						+ " FROM OA_SURVEYRESPONSE R LEFT JOIN OA_SURVEYQUESTIONRESPONSE Q ON Q.SurveyResponseID = R.SurveyResponseID AND Q.ResponseStatus = 2"
						+ " WHERE R.ResponseStatus = 2 AND (R.LastSentDateTimeInMillis IS NULL OR R.LastSentDateTimeInMillis = '')"
						+ " ORDER BY R.SurveyResponseID, Q.SurveyQuestionResponseID");

		if (rows != null) {
			StringBuffer responses = new StringBuffer();
			String responseIds = "";
			String currentId = null;
			for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
				String id = rows[rowIndex][0].value.toString();
				// Rows arrive grouped by SurveyResponseID, so a change of id starts a new survey:
				// the previous element is closed (none before the first) and the id list grows.
				// For example, ids 5, 5, 7 give two SurveyResponse elements and responseIds "5,7".
				if (!id.equals(currentId)) {
					if (currentId != null) {
						responses.append("</SurveyResponse>");
						responseIds += ",";
					}
					responses.append(buildResponseRecord(rows[rowIndex]));
					responseIds += id;
					currentId = id;
				}
				// The left join gives a survey without answered questions one row with null
				// question columns, so it gets a SurveyResponse element with no QR inside.
				if (rows[rowIndex][8].value != null) {
					responses.append(buildAnswerRecord(rows[rowIndex]));
				}
			}
			// Closes the last survey element, which the loop always leaves open.
			responses.append("</SurveyResponse>");

			// The acknowledgement marks the surveys of this list as sent.
			SurveyIntroPage.responseId = responseIds;

			String postRequest = wrapPostRequest("<SurveyResponses>" + responses.toString() + "</SurveyResponses>");
			Log.i(logTag, postRequest);

			(new PostResponseThread(UrlBuilder.getInstance()
					.getSurveyResponsesUrl(), postRequest)).start();
		}
	}

	/**
	 * Puts the header (app key, message set version, device identifier, a message reference and
	 * the GMT send time) and the OID in front of the body. Each call takes its message reference
	 * from DeviceInfo.nextId.
	 */
	public static String wrapPostRequest(String body) {
		StringBuffer xml = new StringBuffer();
		Session session = Session.getInstance();
		xml.append("<PostSurveyResponses_Request>").append("<Header>")
				.append("<AppKey>").append(session.appConfig.getAppKey()).append("</AppKey>")
				.append("<MessageSetVersion>").append(session.appConfig.getMessageSetVersion())
				.append("</MessageSetVersion>")
				.append("<DeviceIdentifier>")
				.append(DeviceInfo.buildDisplay)
				.append("</DeviceIdentifier>").append("<MessageRef>")
				.append(DeviceInfo.nextId()).append("</MessageRef>")
				.append("<SentTimeStamp>")
				.append(DeviceInfo.currentGmtTimestamp())
				.append("</SentTimeStamp>");
		xml.append("</Header>").append("<OID>").append(session.appConfig.getOid())
				.append("</OID>").append(body)
				.append("</PostSurveyResponses_Request>");

		return xml.toString();
	}
}
