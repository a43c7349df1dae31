/*
 * Builds an in-app purchase entry for a product and a date range, posts it on the caller's thread,
 * and reports success from the shared Session response code.
 */
package com.welvelia.activities.live;

import android.content.Context;

import com.welvelia.errors.common.IABConfig;
import com.welvelia.download.UrlBuilder;
import com.welvelia.model.Session;
import com.welvelia.net.PostResponseThread;
import com.welvelia.xml2.InAppPurchaseMessage;

import java.util.Date;

public class DateRangeLiveSender {

    private static final String TAG = DateRangeLiveSender.class.getSimpleName();

    private Session settings = Session.getInstance();

    public DateRangeLiveSender() {
    }
    
    public boolean sendDateRangeRequest(Context context, IABConfig config, String productId, Date startDate, Date endDate) {
        String purchaseEntry = InAppPurchaseMessage.buildPurchaseEntry(config, productId, startDate, endDate);
        if (purchaseEntry != null) {
            String postData = InAppPurchaseMessage.wrapPostInAppPurchaseRequest(purchaseEntry);
            PostResponseThread prt = new PostResponseThread(UrlBuilder.getInstance().getInAppPurchaseUrl(), postData);
            // run() is called directly, so the post finishes on this thread before responseCode is
            // read; if the entry comes back null, nothing is posted.
            prt.run();
        }

        // Any code that begins with "OK" counts as success, e.g. "OK" or "OK_SAVED", while "ERROR"
        // fails.
        return settings.responseCode.startsWith("OK"); 
    }
}
