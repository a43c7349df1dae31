// Stand-in for Google Play in-app billing (the IAB v3 helper IabHelper with its listeners): Play billing is not
// available here. Plain, and it answers UNPAID: setup succeeds on a device with nothing owned, inventory holds no
// purchase, every purchase flow fails with "billing unavailable". Only a test may make a purchase owned.
package com.welvelia.errors.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Results reach the listeners on the main thread, as with the real helper. Nothing here decides
 * whether the app is paid: the app's own IABHelper, Security and expiry checks do.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Set only by a test's own call (setOwnedPurchaseForTest); null in the app. */
    private static Purchase ownedPurchaseForTest;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * TEST ONLY: makes the store report this purchase as owned (null: nothing owned). Nothing in
     * the app calls it.
     */
    public static synchronized void setOwnedPurchaseForTest(Purchase purchase) {
        ownedPurchaseForTest = purchase;
    }

    private static synchronized Purchase ownedPurchase() {
        return ownedPurchaseForTest;
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Setup always succeeds, even when called again. The real helper binds to the Play billing
     * service, reports a failure when that service is missing, and throws when it is already set
     * up.
     */
    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        setupDone = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** An inventory with no SKU details and no purchase, unless a test set an owned one. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Unlike the real helper, this does not refuse a query while another asynchronous
        // operation is running, and it looks nothing up, so querySkuDetails and moreSkus are
        // ignored.
        checkSetupDone();
        final Inventory inventory = new Inventory();
        Purchase owned = ownedPurchase();
        if (owned != null)
            inventory.addPurchase(owned);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener,
            String extraData) {
        failPurchase(listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            PurchaseFinishedListener listener, String extraData) {
        failPurchase(listener);
    }

    private void failPurchase(final PurchaseFinishedListener listener) {
        checkSetupDone();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."), null);
            }
        });
    }

    /** Consuming the owned purchase removes it from the store. */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        checkSetupDone();
        // Any purchase is reported as consumed here. The real helper asks the store to consume it,
        // and reports failure for an item that is not an in-app purchase or that has no purchase
        // token.
        synchronized (IabHelper.class) {
            if (ownedPurchaseForTest == purchase)
                ownedPurchaseForTest = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /** No purchase activity is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void endAsyncOperation() {
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }

    private void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone() {
        checkNotDisposed();
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up.");
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
