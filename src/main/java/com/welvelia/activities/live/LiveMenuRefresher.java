/*
 * Handles live polls. refreshLiveItem fetches up to recordLimit poll records for a poll id through
 * LiveMenuParser. The two send methods store the menu item id in the session, build a poll answer
 * message and post it, either on a separate thread that is joined or on the caller's thread. Apart
 * from exceptions and interrupts, which return false, success is judged by Session.responseCode
 * starting with "OK" once the work is done.
 */
package com.welvelia.activities.live;

import android.content.Context;
import android.util.Log;

import com.welvelia.download.UrlBuilder;
import com.welvelia.model.Session;
import com.welvelia.net.PostResponseThread;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;
import com.welvelia.xml.LiveMenuParser;
import com.welvelia.xml2.LivePollMessage;

public class LiveMenuRefresher {

    private static final String TAG = LiveMenuRefresher.class.getSimpleName();

    private Session settings = Session.getInstance();

    public LiveMenuRefresher() {
    }
    
    public boolean refreshLiveItem(Context context, long pollId, int recordLimit) {
        XmlFeedLoader loader = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
        String url = UrlBuilder.getInstance().getLivePollsUrl(pollId, recordLimit);
        try {
            loader.parse(url, new LiveMenuParser(context), context);
        } catch (Exception ex) {
            Log.e(TAG, "Refresh exception: " + ex.toString());
            return false;
        }
        
        boolean result = false;
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result;
    }
    
    public boolean sendLiveMenuItem(Context context, long gpMenuItemId, long liveMenuItemId, String liveMenuItemValue) {
        // Stored in the shared session before the message is built, so it changes even when
        // nothing ends up being posted.
        settings.liveMenuItemId = gpMenuItemId;

        String xmlRequestBuf = LivePollMessage.buildLivePollResponse(gpMenuItemId, liveMenuItemId, liveMenuItemValue);
        if (xmlRequestBuf != null) {
            String postData = LivePollMessage.wrapPostLivePollRequest(xmlRequestBuf);

            PostResponseThread prt = new PostResponseThread(UrlBuilder.getInstance().getLivePollResponseUrl(), postData);
            // start() posts in the background; wait for it so the status checked below belongs to
            // this request.
            prt.start();
            try {
                prt.join();
            } catch (InterruptedException e) {
                // An interrupt restores the thread's flag and returns false at once; the post
                // thread is not stopped and may still finish.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        boolean result = false;
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result;
    }
    
    /**
     * backgroundThread true posts on a thread of its own and waits for it; false posts on the
     * caller's thread. Either way the result matches this request.
     */
    public boolean sendLiveMenuItemWithFlag(Context context, long gpMenuItemId, long liveMenuItemId, String liveMenuItemValue, boolean backgroundThread) {
        if (backgroundThread) {
            // The threaded path delegates to sendLiveMenuItem, so both paths set liveMenuItemId
            // and build the same message.
            return sendLiveMenuItem(context, gpMenuItemId, liveMenuItemId, liveMenuItemValue);
        } else {
            // Repeats sendLiveMenuItem's steps without the extra thread, so any change to the
            // message or URL has to be made in both places.
            settings.liveMenuItemId = gpMenuItemId;
            
            String xmlRequestBuf = LivePollMessage.buildLivePollResponse(gpMenuItemId, liveMenuItemId, liveMenuItemValue);
            if (xmlRequestBuf != null) {
                String postData = LivePollMessage.wrapPostLivePollRequest(xmlRequestBuf);
                
                PostResponseThread prt = new PostResponseThread(UrlBuilder.getInstance().getLivePollResponseUrl(), postData);
                // run() rather than start() keeps the post on this thread, which blocks the caller
                // until the post returns.
                prt.run();
            }
            
            boolean result = false;
            if (settings.responseCode.startsWith("OK")) {
                result = true;
            }
            return result;
        }
    }
    
}
