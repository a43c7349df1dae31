/*
 * Builds the XML for posting live game results. buildLiveGameResponse makes one LiveGameResponse
 * element, and wrapPostLiveGameRequest wraps a body in a PostLiveGame_Request. Its header carries
 * the app key, message set version, device identifier, message reference, send time and optional
 * page index.
 */
package com.welvelia.xml2;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;

public class LiveGameMessage {
	/**
	 * The body is inserted unchanged, so callers pass elements already built, such as those from
	 * buildLiveGameResponse.
	 */
	public static String wrapPostLiveGameRequest (String body) {
		StringBuffer xml = new StringBuffer();
		Session session = Session.getInstance();
		xml.append("<PostLiveGame_Request>").append("<Header>")
				.append("<AppKey>").append(session.appConfig.getAppKey()).append("</AppKey>")
				.append("<MessageSetVersion>").append(session.appConfig.getMessageSetVersion())
				.append("</MessageSetVersion>")
				.append("<DeviceIdentifier>")
				.append(DeviceInfo.buildDisplay)
				.append("</DeviceIdentifier>")
				.append("<MessageRef>").append(DeviceInfo.nextId())
				.append("</MessageRef>")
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
		xml.append(body).append("</PostLiveGame_Request>");
		return xml.toString();
	}

	public static String buildLiveGameResponse(String gameType, String gameName, 
						int status, int score, long gpid, String inventory, String dateTime) {
		StringBuffer xml = new StringBuffer();
		xml.append("<LiveGameResponse>"); 
		// The stored EMailAddress setting becomes EA; a missing setting yields an empty EA element
		// rather than leaving it out.
		String eMail = SystemSettings.getSystemString("EMailAddress");
		if (eMail == null) {
			eMail = "";
		}
		xml.append("<EA>" + XmlEscaper.escape(eMail) + "</EA>");
		// A null gameType gives an empty N element; gameName, inventory and dateTime get no such
		// default, and only the email is escaped.
		if (gameType == null) {
			gameType = "";
		}
		xml.append("<N>" + gameType + "</N>"); 
		xml.append("<S>" + status + "</S>");
		xml.append("<T>" + score + "</T>");
		xml.append("<GPID>" + gpid + "</GPID>");
		xml.append("<IN>" + inventory + "</IN>");  
		xml.append("<DT>" + dateTime + "</DT>"); 
		xml.append("<GN>" + gameName + "</GN>");
		xml.append("</LiveGameResponse>"); 
		return xml.toString();
	}
}
