/*
 * Mutable value object. The expiry checker passes key to the billing helper and queries the
 * inventory by sku.
 */
package com.welvelia.billing.iab;

/**
 * The subscription a menu screen checks for expiry: store key, SKU, developer payload and subject.
 */
public class IabSubscription {

	public String key;
	public String sku;
	public String developerPayload;
	public String subject;

	public IabSubscription(String key, String sku, String developerPayload, String subject) {
		this.key = key;
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.subject = subject;
	}
}
