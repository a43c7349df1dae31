/*
 * Collects unsent customer response rows from OA_CUSTOMERRESPONSE and turns each into an SR
 * record. It wraps the records in a ResponsesV2 body inside a PostCustomerResponses_Request header
 * and posts the result on a PostResponseThread. sendPendingResponses drives the flow: it decides
 * whether enough rows are waiting, marks the chosen rows sent, then starts the post, whose thread
 * marks them unsent again if no acknowledgement arrives. The static batchSize, changed through
 * setBatchSize or resetBatchSize, is the shared threshold of waiting rows needed when sending is
 * not forced. Header fields come from the Session singleton and DeviceInfo.
 */
package com.welvelia.xml2;

import android.util.Log;

import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.download.UrlBuilder;
import com.welvelia.net.PostResponseThread;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class CustomerResponseSender {
	private static final String logTag = CustomerResponseSender.class
			.getSimpleName();
	/**
	 * Threshold of pending rows needed before a post is made when the caller does not force
	 * sending; zero means use the default of 5, which sendPendingResponses writes back into this
	 * field.
	 */
	private static int batchSize;

	/**
	 * While false, the request header carries the stored C2DMRegistrationID as GCMRegId whenever
	 * that setting exists.
	 */
	private static boolean gcmDisabled;

	/**
	 * The body is inserted as is, so it should already hold SR records built by
	 * buildResponseRecord.
	 */
	public static String wrapInResponsesV2(String body) {
		StringBuffer xml = new StringBuffer();
		xml.append("<ResponsesV2>").append(body).append("</ResponsesV2>");

		return xml.toString();
	}

	/**
	 * Only the value is XML-escaped; the other fields are inserted as given. The E element with
	 * eventState is written whenever the session's current page index is non-zero, so an index of
	 * -1 still includes it, unlike the request header.
	 */
	public static String buildResponseRecord(String id, String pid,
			String eventState, String preferenceName, String preferenceValue,
			String timeStamp) {
		StringBuffer xml = new StringBuffer();
		xml.append("<SR>");
		{
			xml.append("<ID>").append(id).append("</ID>");
			xml.append("<PID>").append(pid).append("</PID>");
			if (Session.getInstance().getCurrentPageIndex() != 0) {
				xml.append("<E>").append(eventState).append("</E>");
			}
			xml.append("<N>").append(preferenceName).append("</N>");
			xml.append("<V>")
					.append(XmlEscaper.escape(preferenceValue))
					.append("</V>");
			xml.append("<DT>").append(timeStamp).append("</DT>");
		}
		xml.append("</SR>");

		return xml.toString();

	}

	/**
	 * After a reset, the next sendPendingResponses call turns the zero back into the default of 5.
	 */
	public static void resetBatchSize() {
		CustomerResponseSender.batchSize = 0;
	}

	public static void setBatchSize(int size) {
		CustomerResponseSender.batchSize = size;
	}

	/**
	 * Posts pending responses in one of three cases: an unsent NEW_SESSION row exists, at least
	 * batchSize unsent rows are waiting, or isSending is true and at least one row is waiting.
	 * With batchSize 5 and three waiting rows, nothing is sent unless isSending is true. At most
	 * ten rows go in one post, lowest ID first.
	 */
	public static void sendPendingResponses(boolean isSending) {
		// CustomerResponseID, ProgramID, EventState, Name, Value,
		// ResponseDateTime
		String[] vals = new String[6];
		StringBuffer responses = new StringBuffer();
		String sent = new String();
		final Vector<String> postedIds = new Vector<String>();
		boolean canSend = false;

		// If batch size is 0, default it to 5.
		if (CustomerResponseSender.batchSize == 0) {
			CustomerResponseSender.batchSize = 5;
		}

		KeyValue[][] newSessions = TableGateway
				.queryRows("SELECT customerResponseID FROM OA_CUSTOMERRESPONSE where (SentStatus = 0 OR SentStatus is NULL) AND name='NEW_SESSION'");
		// A pending NEW_SESSION row allows a post whatever the number of other waiting rows.
		if (newSessions != null && newSessions.length > 0) {
			canSend = true;
		} else {
			KeyValue[][] rows = TableGateway
					.queryRows("SELECT customerResponseID FROM OA_CUSTOMERRESPONSE where (SentStatus = 0 OR SentStatus is NULL) ORDER BY CustomerResponseID LIMIT 5");

			// This query is capped at 5 rows, so the count compared with batchSize is never above
			// 5.
			if (rows != null && rows.length > 0
					&& rows.length >= CustomerResponseSender.batchSize) {
				canSend = true;
			} else if (isSending) {
				if (rows != null && rows.length > 0) {
					canSend = true;
				}
			}
		}

		// A post is started only while no earlier PostResponseThread has running set.
		if (canSend && !PostResponseThread.running) {
			KeyValue[][] rows = TableGateway
					.queryRows("select CustomerResponseID, ProgramID, EventState, Name, Value, ResponseDateTime from OA_CUSTOMERRESPONSE where (SentStatus = 0 OR SentStatus is NULL)"
							+ " ORDER BY CustomerResponseID LIMIT 10");

			if (rows != null) {
				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					// Each column is read as text; a NULL column becomes an empty string.
					vals[0] = columnText(rows[rowIndex][0]);
					vals[1] = columnText(rows[rowIndex][1]);
					vals[2] = columnText(rows[rowIndex][2]);
					vals[3] = columnText(rows[rowIndex][3]);
					vals[4] = columnText(rows[rowIndex][4]);
					vals[5] = columnText(rows[rowIndex][5]);

					responses.append(buildResponseRecord(vals[0], vals[1],
							vals[2], vals[3], vals[4], vals[5]));
					sent = "UPDATE OA_CUSTOMERRESPONSE SET SentStatus = 1 WHERE CustomerResponseID="
							+ vals[0];
					// Rows are marked sent as they are read, before the post is made; a post that
					// gets no acknowledgement marks them unsent again.
					TableGateway.execSql(sent);
					// These IDs let the thread below reset exactly the rows of this post.
					postedIds.add(vals[0]);
				}

				String postRequest = wrapPostRequest(wrapInResponsesV2(responses
						.toString()));
				// The log line holds the whole request, including every posted value.
				Log.i(logTag, postRequest);

				( new PostResponseThread(UrlBuilder.getInstance()
						.getCustomerResponsesUrl(), postRequest) {
					@Override
					public void run() {
						// super.run makes the post, so the running check must come after it to
						// reflect that post's outcome.
						super.run();
						// An acknowledgement clears running; without one the post failed, and
						// its rows are left to be sent again.
						if (PostResponseThread.running) {
							for (String id : postedIds)
								DatabaseHelper.getDatabase().execSQL("UPDATE OA_CUSTOMERRESPONSE SET SentStatus = 0 WHERE CustomerResponseID = ?", new Object[] { id });
						}
					}
				}).start();
			}
		}
	}

	/**
	 * The KeyValue itself is dereferenced, so only its value may be null.
	 */
	private static String columnText(KeyValue column) {
		return column.value == null ? "" : column.value.toString();
	}

	/**
	 * Header order is AppKey, MessageSetVersion, DeviceIdentifier, optional GCMRegId, MessageRef
	 * from DeviceInfo.nextId, SentTimeStamp, optional E; then OID and the body.
	 */
	public static String wrapPostRequest(String body) {
		StringBuffer xml = new StringBuffer();
		Session session = Session.getInstance();
		xml.append("<PostCustomerResponses_Request>").append("<Header>")
				.append("<AppKey>").append(session.appConfig.getAppKey()).append("</AppKey>")
				.append("<MessageSetVersion>").append(session.appConfig.getMessageSetVersion())
				.append("</MessageSetVersion>")
				.append("<DeviceIdentifier>")
				.append(DeviceInfo.buildDisplay)
				.append("</DeviceIdentifier>");

		if (!gcmDisabled) {
			String deviceId = SystemSettings.getSystemString("C2DMRegistrationID");
			if (deviceId != null)
				xml.append("<GCMRegId>" + deviceId + "</GCMRegId>");
		}
		xml.append("<MessageRef>").append(DeviceInfo.nextId())
				.append("</MessageRef>").append("<SentTimeStamp>")
				.append(DeviceInfo.currentGmtTimestamp())
				.append("</SentTimeStamp>");

		// E is sent only for a page index other than 0 and -1; for index 3 the header gains
		// <E>3</E>.
		if ((Session.getInstance().getCurrentPageIndex() != 0)
				&& (Session.getInstance().getCurrentPageIndex() != -1)) {
			xml.append("<E>").append(session.getCurrentPageIndex())
					.append("</E>");
		}
		xml.append("</Header>").append("<OID>").append(session.appConfig.getOid())
				.append("</OID>").append(body)
				.append("</PostCustomerResponses_Request>");

		return xml.toString();

	}

}
