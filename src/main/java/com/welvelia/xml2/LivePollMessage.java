/*
 * Builds the XML for answering a live poll: buildLivePollResponse makes one LivePollResponse, and
 * wrapPostLivePollRequest wraps it in a PostLivePollResponse_Request with the shared header and
 * OID.
 */
package com.welvelia.xml2;

import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;

public class LivePollMessage {
	/**
	 * eaid is unboxed, so it must not be null; a value of 0 drops the EAID element. otr, when
	 * present, is escaped into OTR. For lpid 7, eaid 0 and otr null the result is
	 * <LivePollResponse><LPID>7</LPID></LivePollResponse>.
	 */
	public static String buildLivePollResponse(long lpid, Long eaid, String otr) {

		StringBuffer xml = new StringBuffer();

		xml.append("<LivePollResponse>").append("<LPID>").append(lpid)
				.append("</LPID>");
		if (eaid.longValue() != 0) {
			xml.append("<EAID>").append(eaid).append("</EAID>");
		}
		if (otr != null) {
			xml.append("<OTR>").append(XmlEscaper.escape(otr))
					.append("</OTR>");
		}
		xml.append("</LivePollResponse>");
		return xml.toString();
	}

	public static String wrapPostLivePollRequest(String body) {
		StringBuffer xml = new StringBuffer();
		Session session = Session.getInstance();
		xml.append("<PostLivePollResponse_Request>").append("<Header>")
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

		// E is added only for page indexes other than 0 and -1.
		if ((Session.getInstance().getCurrentPageIndex() != 0)
				&& (Session.getInstance().getCurrentPageIndex() != -1)) {
			xml.append("<E>").append(session.getCurrentPageIndex())
					.append("</E>");
		}

		xml.append("</Header>").append("<OID>").append(session.appConfig.getOid())
				.append("</OID>").append(body)
				.append("</PostLivePollResponse_Request>");
		return xml.toString();

	}
}
