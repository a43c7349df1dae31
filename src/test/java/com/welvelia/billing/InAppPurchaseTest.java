/*
 * Drives IABHelper from a WebView page and IabExpiryChecker against SystemSettings' option flags,
 * idling the main looper after each step so posted billing work runs. The helper reports results
 * by loading javascript URLs into the page, which the tests read back as the WebView's last loaded
 * URL. The option's selected and expired state lives in SystemSettings. The owned purchase comes
 * from IabHelper.setOwnedPurchaseForTest and is cleared after each test so it does not carry into
 * the next.
 */
package com.welvelia.billing;

import com.welvelia.database.TestDatabase;

import android.app.Application;
import android.content.Context;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.CacheDirs;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.welvelia.billing.iab.IabExpiryChecker;
import com.welvelia.billing.iab.IabSubscription;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.errors.common.IABConfig;
import com.welvelia.errors.common.IABHelper;
import com.welvelia.errors.common.IabHelper;
import com.welvelia.errors.common.Purchase;
import com.welvelia.errors.common.Security;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Purchases from a page through IABHelper and the periodic option expiry check, over the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppPurchaseTest {

    @Before
    public void installDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        CacheDirs.createDirectories("");
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    /**
     * One hour in milliseconds, used to put expiry dates just ahead of or just behind now.
     */
    private static final long HOUR = 3600 * 1000L;

    @After
    public void nothingOwned() {
        // Clears the static owned purchase after each test so later tests see a store with nothing
        // owned.
        IabHelper.setOwnedPurchaseForTest(null);
    }

    /**
     * Runs everything queued on the main looper. The assertions after each call depend on that
     * posted work having finished.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseFromAPageIsRefusedWhenTheStoreDoesNotPay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView page = new WebView(activity);
        // The config lists a single product, tour.pass, which is the only ID startPurchase
        // accepts. setupDone turns true only after the looper is idled.
        IABHelper helper = new IABHelper(activity, new IABConfig("Google", "key", "tour.pass|Tour pass|1.99|24", "inapp"), 0, false);
        idle();
        assertTrue(helper.setupDone);

        // An ID not in the config fails at once, before any idling, with the mismatch message
        // loaded into the page.
        helper.startPurchase("other.product", page);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("xcoIAPFailed(\"IAP Product Indentifier <other.product> does not match\")"));

        // The configured product still fails once the purchase flow runs, and the option stays
        // unselected.
        helper.startPurchase("tour.pass", page);
        idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:xcoIAPFailed("));
        assertFalse(SystemSettings.isOptionSelected());

        // With no owned purchase set, restoring reports that the product was not previously
        // purchased.
        helper.restorePurchase("tour.pass", page);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("not previously purchased"));
    }

    /**
     * Builds an owned tour.pass purchase with purchaseState 0, whose developer payload comes from
     * a Security built for the given expiry.
     */
    private static Purchase owned(Date expiry) throws Exception {
        JSONObject json = new JSONObject().put("productId", "tour.pass").put("purchaseState", 0)
                .put("developerPayload", new Security(expiry).payload);
        return new Purchase("inapp", json.toString(), "");
    }

    @Test
    public void expiryCheckKeepsTheOptionOnlyWhileAPaidPeriodRuns() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabSubscription subscription = new IabSubscription("key", "tour.pass", "", "Tour pass");

        // Selected locally, but the store holds no purchase: the option is withdrawn
        SystemSettings.setOptionExpiry(true, new Date(System.currentTimeMillis() + HOUR));
        // The checker does its work through the looper, so its effect shows only after idle().
        new IabExpiryChecker(activity, subscription, 2, null);
        idle();
        assertFalse(SystemSettings.isOptionSelected());

        // A purchase whose period has ended does not keep it either
        IabHelper.setOwnedPurchaseForTest(owned(new Date(System.currentTimeMillis() - HOUR)));
        // The option is selected again, so this check starts from the same state as the first one.
        SystemSettings.setOptionExpiry(true, new Date(System.currentTimeMillis() + HOUR));
        new IabExpiryChecker(activity, subscription, 2, null);
        idle();
        assertFalse(SystemSettings.isOptionSelected());

        // A purchase still in its period does
        IabHelper.setOwnedPurchaseForTest(owned(new Date(System.currentTimeMillis() + HOUR)));
        new IabExpiryChecker(activity, subscription, 2, null);
        idle();
        assertTrue(SystemSettings.isOptionSelected());
        assertFalse(SystemSettings.isOptionExpired());
    }
}
