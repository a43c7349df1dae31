/*
 * Fetches one live news item by id through a SAX feed loader and LiveNewsParser, and reports
 * success when Session.responseCode starts with "OK". NotificationRouter calls it before reading
 * the item through LiveNews.
 */
package com.welvelia.activities.live;

import android.content.Context;
import android.util.Log;

import com.welvelia.download.UrlBuilder;
import com.welvelia.model.Session;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;
import com.welvelia.xml.LiveNewsParser;

public class LiveItemRefresher {

    private static final String TAG = LiveItemRefresher.class.getSimpleName();

    private Session settings = Session.getInstance();

    public LiveItemRefresher() {
    }
    
    public boolean refreshLive(Context context, long liveItemId) {
        XmlFeedLoader loader = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
        String url = UrlBuilder.getInstance().getLiveNewsUrl(liveItemId);  
        try {
            // Parse errors are logged and reported as failure; otherwise responseCode decides.
            loader.parse(url, new LiveNewsParser(context), context);
        } catch (Exception ex) {
            Log.e(TAG, "Refresh exception: " + ex.toString());
            return false;
        }
        
        boolean result = false;
        // A code of "OK" returns true, while "FAIL" or a lowercase "ok" returns false, since
        // startsWith is case-sensitive.
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result;
    }
    
}
