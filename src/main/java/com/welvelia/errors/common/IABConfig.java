/*
 * The constructor splits the product string on '|' into the public fields, and getExpiryDate turns
 * the hour count into a date. Missing parts fall back: name to the product id, price to empty,
 * hours to 0.
 */
package com.welvelia.errors.common;

import java.util.Calendar;
import java.util.Date;

/**
 * One in-app product as configured on a page or menu item: store (vendor), public key, the product
 * entry and the item type. The product entry is "productId[|title[|price[|expiryPeriodInHours]]]",
 * the same four values the program publishes to pages in XCOIAPValues.js. Item type "subs" (or mode
 * 1) marks a subscription.
 */
public class IABConfig {

	public String storeName;
	public String publicKey;
	public String productId;
	/** Posted as N, R and P in the purchase record (InAppPurchaseMessage). */
	public String name;
	public String reference;
	public String price;
	public int expiryPeriodInHours;
	public boolean isSubscription;

	public IABConfig(String storeName, String publicKey, String products, String itemType) {
		this.storeName = storeName;
		this.publicKey = publicKey;
		this.isSubscription = "subs".equalsIgnoreCase(itemType);
		// A null string is treated as empty, giving one empty part and an empty productId instead
		// of an exception. Example: 'gold|Gold pack|1.99|48' gives id 'gold', name 'Gold pack',
		// price '1.99' and 48 hours. split drops trailing empty parts, so 'gold||' yields name
		// 'gold'.
		String[] parts = (products == null ? "" : products).split("\\|");
		// Only the id and the hour count are trimmed; name and price keep any surrounding spaces.
		this.productId = parts[0].trim();
		this.reference = this.productId;
		this.name = parts.length > 1 ? parts[1] : this.productId;
		this.price = parts.length > 2 ? parts[2] : "";
		if (parts.length > 3) {
			try {
				this.expiryPeriodInHours = Integer.parseInt(parts[3].trim());
			} catch (NumberFormatException e) {
				// A non-numeric hour count leaves no expiry period.
				this.expiryPeriodInHours = 0;
			}
		}
	}

	public IABConfig(String storeName, String publicKey, String products, int mode) {
		// Mode 1 maps to 'subs'; every other mode maps to 'inapp'.
		this(storeName, publicKey, products, mode == 1 ? "subs" : "inapp");
	}

	/**
	 * End of the period bought now: now plus the expiry period. A subscription, or a product with no
	 * period, has no expiry date (null), which the store then governs.
	 */
	public Date getExpiryDate(boolean subscription) {
		if (subscription || expiryPeriodInHours <= 0) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over days and months, so 48 hours from noon on one day gives noon two
		// days later.
		c.add(Calendar.HOUR_OF_DAY, expiryPeriodInHours);
		return c.getTime();
	}
}
