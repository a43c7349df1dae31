/*
 * Builds the XML that reports whether a live participant wants privacy: one
 * LiveParticipantPrivacyResponse element, placed inside a PostParticipantPrivacy_Request that
 * carries the common session and device header.
 */
package com.welvelia.xml2;

import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;

public class LiveParticipantPrivacyMessage {
	public static String buildParticipantPrivacyResponse(long pid,
			boolean wantsPrivacy) {
		StringBuffer xml = new StringBuffer();
		xml.append("<LiveParticipantPrivacyResponse>");
		{
			xml.append("<ID>").append(pid).append("</ID>");
			// The flag is sent as a number: true gives <PR>1</PR>, false gives <PR>0</PR>.
			xml.append("<PR>").append(wantsPrivacy ? 1 : 0).append("</PR>");
		}
		xml.append("</LiveParticipantPrivacyResponse>");

		return xml.toString();
	}

	public static String wrapPostParticipantPrivacyRequest(String body) {
		StringBuffer xml = new StringBuffer();
		Session session = Session.getInstance();
		xml.append("<PostParticipantPrivacy_Request>").append("<Header>")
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

		// Page index 0 and -1 both leave E out; any other index, such as 4, adds <E>4</E>.
		if ((Session.getInstance().getCurrentPageIndex() != 0)
				&& (Session.getInstance().getCurrentPageIndex() != -1)) {
			xml.append("<E>").append(session.getCurrentPageIndex())
					.append("</E>");
		}

		// The OID from the app configuration follows the header and comes before the caller's
		// body.
		xml.append("</Header>").append("<OID>").append(session.appConfig.getOid())
				.append("</OID>").append(body)
				.append("</PostParticipantPrivacy_Request>");

		return xml.toString();
	}
}
