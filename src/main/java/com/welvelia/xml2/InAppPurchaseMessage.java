/*
 * Builds the XML for reporting in-app purchases: buildPurchaseEntry makes one InAppPurchase
 * element from a purchase configuration and its dates, and wrapPostInAppPurchaseRequest places
 * such a body inside a PostInAppPurchase_Request with the shared device and session header.
 */
package com.welvelia.xml2;

import com.welvelia.errors.common.IABConfig;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;

import java.util.Date;

public class InAppPurchaseMessage {
	/**
	 * Name, reference, tag and price go in unescaped; T and EDT are left out when tag or
	 * dateExpiration is null, while TDT is written on every call.
	 */
	public static String buildPurchaseEntry(IABConfig config, String tag,
			Date dateTransaction, Date dateExpiration) {
		StringBuffer xml = new StringBuffer();
		xml.append("<InAppPurchase>");
		xml.append("<N>" + config.name + "</N>");
		xml.append("<R>" + config.reference + "</R>");
		if (tag != null) {
			xml.append("<T>" + tag + "</T>");
		}
		xml.append("<P>" + config.price + "</P>");
		xml.append("<TDT>" + DateUtils2.formatIso (dateTransaction)
				+ "</TDT>");
		if (dateExpiration != null) {
			xml.append("<EDT>" + DateUtils2.formatIso (dateExpiration)
					+ "</EDT>");
		}
		xml.append("</InAppPurchase>");
		return xml.toString();
	}

	/**
	 * Unlike the customer response header, this one has no GCMRegId; E is added only when the page
	 * index is neither 0 nor -1.
	 */
	public static String wrapPostInAppPurchaseRequest(String body) {
		StringBuffer xml = new StringBuffer();
		Session session = Session.getInstance();
		xml.append("<PostInAppPurchase_Request>").append("<Header>")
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
		xml.append(body).append("</PostInAppPurchase_Request>");
		return xml.toString();
	}
}
