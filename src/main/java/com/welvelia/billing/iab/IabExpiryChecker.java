/*
 * Each instance runs one asynchronous billing check. The constructor starts setup, and a
 * successful setup queries the inventory for the single SKU. The inventory callback then either
 * records the option state in SystemSettings or consumes an expired purchase. Every path ends in
 * dispose, which nulls iabHelper, so a late callback finds no helper and returns. The context
 * object is only logged.
 */
package com.welvelia.billing.iab;

import android.app.Activity;
import android.util.Log;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.errors.common.IabHelper;
import com.welvelia.errors.common.IabResult;
import com.welvelia.errors.common.Inventory;
import com.welvelia.errors.common.Purchase;
import com.welvelia.errors.common.Security;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Checks a subscription against the store's inventory (BaseMenuItem's periodic expiry task).
 * Kind 2 (check): the option stays selected only while the store holds a verified purchase of the
 * SKU whose expiry has not passed; otherwise the option is cleared. Kind 1 (expired): the expired
 * purchase is consumed so that it can be bought again.
 */
public class IabExpiryChecker {

	private static final String TAG = IabExpiryChecker.class.getSimpleName();
	/**
	 * Any kind other than KIND_CHECK takes the consume path.
	 */
	public static final int KIND_EXPIRED = 1;
	public static final int KIND_CHECK = 2;

	/**
	 * Not final because dispose sets it to null; null marks the check as finished.
	 */
	private IabHelper iabHelper;
	private final IabSubscription subscription;
	private final int kind;
	private final Object context;

	public IabExpiryChecker(Activity activity, IabSubscription subscription, int kind, Object context) {
		this.subscription = subscription;
		this.kind = kind;
		this.context = context;
		iabHelper = new IabHelper(activity, subscription.key);
		iabHelper.enableDebugLogging(false);
		// Setup finishes asynchronously. The inventoryListener field initialiser runs before this
		// constructor body, so the listener is ready when setup calls back.
		iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					dispose();
					return;
				}
				List<String> skus = new ArrayList<String>();
				skus.add(IabExpiryChecker.this.subscription.sku);
				iabHelper.queryInventoryAsync(true, skus, inventoryListener);
			}
		});
	}

	private final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// The checker may already be disposed by an earlier failure when this callback
			// arrives.
			if (iabHelper == null) return;
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				dispose();
				return;
			}
			Purchase purchase = inventory.getPurchase(subscription.sku);
			// A missing purchase, one not in purchased state, or one without a readable payload
			// all count as unverified, and therefore expired.
			boolean valid = Security.verifyPurchase(purchase);
			Date expiry = valid ? new Security(purchase).getExpiryDate() : null;
			// Expired means unverified, or an expiry at or before now (an expiry an hour ago
			// compares negative). A verified purchase with no expiry date never expires here.
			boolean expired = !valid || (expiry != null && expiry.compareTo(new Date()) <= 0);
			Log.d(TAG, "Subscription " + subscription.sku + " kind:" + kind + " valid:" + valid + " expired:" + expired + " context:" + context);
			if (kind == KIND_CHECK) {
				if (expired) {
					SystemSettings.setOptionExpiry(false, null);
				} else {
					// The stored date is null when the payload carries no expiry.
					SystemSettings.setOptionExpiry(true, expiry);
				}
				dispose();
			} else if (purchase != null && expired) {
				iabHelper.consumeAsync(purchase, new IabHelper.ConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase p, IabResult r) {
						Log.d(TAG, "Expired subscription consumed: " + r);
						dispose();
					}
				});
			} else {
				dispose();
			}
		}
	};

	/**
	 * Idempotent: a second call finds null and does nothing.
	 */
	private void dispose() {
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}
}
