/*
 * Fetches the promo feed for a promo intro page id through a SAX loader and LivePromoParser. It
 * returns true only when no exception occurs and Session.responseCode starts with "OK".
 * NotificationRouter calls it before loading the promo with PromoDao.
 */
package com.welvelia.activities.live;

import android.content.Context;
import android.util.Log;

import com.welvelia.download.UrlBuilder;
import com.welvelia.model.Session;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;
import com.welvelia.xml.LivePromoParser;

public class LivePromoRefresher {

    private static final String TAG = LivePromoRefresher.class.getSimpleName();

    private Session settings = Session.getInstance();

    public LivePromoRefresher() {
    }
    
    public boolean refreshLivePromo(Context context, long promoIntroPageID) {
        XmlFeedLoader loader = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
        String url = UrlBuilder.getInstance().getLivePromosUrl(promoIntroPageID);
        try {
            // Exceptions are logged and reported as failure; otherwise responseCode decides.
            loader.parse(url, new LivePromoParser(context), context);
        } catch (Exception ex) {
            Log.e(TAG, "Refresh exception: " + ex.toString());
            return false;
        }
        
        boolean result = false;
        // A code such as "OK" or "OK:2" passes; "ok" fails because startsWith is case-sensitive.
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result;
    }
}
