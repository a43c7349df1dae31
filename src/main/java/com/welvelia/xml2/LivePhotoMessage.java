/*
 * Builds the XML for posting a live photo entry. buildLivePhotoResponse describes one photo with
 * its comment, votes, category, response set and email, and wrapPostLivePhotoRequest encloses that
 * body in a PostLivePhoto_Request behind the common header.
 */
package com.welvelia.xml2;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;

public class LivePhotoMessage {
	/**
	 * Header content matches the other Post requests in this package: app key, message set
	 * version, device identifier, next message reference, GMT send time and the page index when it
	 * is neither 0 nor -1.
	 */
	public static String wrapPostLivePhotoRequest(String body) {
		StringBuffer xml = new StringBuffer();
		Session session = Session.getInstance();
		xml.append("<PostLivePhoto_Request>").append("<Header>")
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

		if ((Session.getInstance().getCurrentPageIndex() != 0)
				&& (Session.getInstance().getCurrentPageIndex() != -1)) {
			xml.append("<E>").append(session.getCurrentPageIndex())
					.append("</E>");
		}

		xml.append("</Header>");
		xml.append("<OID>").append(session.appConfig.getOid()).append("</OID>");
		xml.append(body).append("</PostLivePhoto_Request>");

		return xml.toString();
	}

	/**
	 * FN, GPID and DT are always written; Comment is left out only when null, while UVS, Cat and
	 * RSID are also left out when empty. Only the comment and the email are XML-escaped.
	 */
	public static String buildLivePhotoResponse(String fn, String comment,
			String userVotes, String cat, String responseSetId, long gpid,
			String dt) {

		StringBuffer xml = new StringBuffer();
		xml.append("<LivePhotoResponse>");
		xml.append("<FN>" + fn + "</FN>");
		if (comment != null) {
			xml.append("<Comment>" + XmlEscaper.escape(comment) + "</Comment>");
		}
		if ((userVotes != null) && (userVotes.length() > 0)) {
			xml.append("<UVS>" + userVotes + "</UVS>");
		}
		if ((cat != null) && (cat.length() > 0)) {
			xml.append("<Cat>" + cat + "</Cat>");
		}
		if ((responseSetId != null) && (responseSetId.length() > 0)) {
			xml.append("<RSID>" + responseSetId + "</RSID>");
		}
		xml.append("<GPID>" + gpid + "</GPID>");
		xml.append("<DT>" + dt + "</DT>");
		// The email setting is read on each call rather than passed in, so EA follows whatever
		// SystemSettings holds when the element is built.
		xml.append("<EA>"
				+ XmlEscaper.escape(String.valueOf(SystemSettings
						.getSystemString("EMailAddress"))) + "</EA>");

		xml.append("</LivePhotoResponse>");

		return xml.toString();
	}
}
