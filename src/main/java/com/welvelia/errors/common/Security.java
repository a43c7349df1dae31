/*
 * Writes and reads the 'deviceId|expiryMillis' payload. One constructor builds it for the current
 * device, the other parses a purchase's payload, and verifyPurchase combines the purchase state
 * with that parse.
 */
package com.welvelia.errors.common;

import com.welvelia.model.DeviceInfo;

import java.util.Date;

/**
 * The developer payload the app attaches to a purchase: the buying device and the expiry of the
 * bought period ("deviceId|expiryMillis", expiry empty when there is none). A purchase is taken as
 * this app's own only when it is in the purchased state and carries such a payload.
 */
public class Security {

	private static final String SEPARATOR = "|";

	public String payload;
	private String deviceId;
	private Date expiryDate;

	public Security(Date expiry) {
		this.deviceId = DeviceInfo.buildDisplay;
		this.expiryDate = expiry;
		// Example: an expiry of 5000 millis gives '<device id>|5000'. No expiry gives '<device
		// id>|'.
		this.payload = deviceId + SEPARATOR + (expiry == null ? "" : String.valueOf(expiry.getTime()));
	}

	public Security(Purchase purchase) {
		this.payload = purchase == null ? null : purchase.getDeveloperPayload();
		parse();
	}

	private void parse() {
		if (payload == null) {
			return;
		}
		int i = payload.indexOf(SEPARATOR);
		// When there is no separator (-1) or the device part is empty (0), deviceId stays null,
		// which verifyPurchase rejects.
		if (i <= 0) {
			return;
		}
		String expiry = payload.substring(i + 1);
		try {
			// An empty expiry after the separator is allowed and means no expiry. deviceId is
			// assigned only after the number parses, so a bad number leaves both fields null.
			this.expiryDate = expiry.length() == 0 ? null : new Date(Long.parseLong(expiry));
			this.deviceId = payload.substring(0, i);
		} catch (NumberFormatException e) {
			this.deviceId = null;
			this.expiryDate = null;
		}
	}

	public static boolean verifyPurchase(Purchase purchase) {
		// Purchase state 0 is the only accepted state.
		if (purchase == null || purchase.getPurchaseState() != 0) {
			return false;
		}
		// This parses the payload again. Callers that need the expiry date build their own
		// Security from the purchase.
		return new Security(purchase).deviceId != null;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
