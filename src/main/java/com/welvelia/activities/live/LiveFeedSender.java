/*
 * Two requests for live participant data. sendLiveFeed posts a participant's privacy opt-in or
 * opt-out and waits for it on a separate thread, and refreshLiveNews parses the participants feed
 * for a username. Both judge success by Session.responseCode starting with "OK", read once the
 * work has finished.
 */
package com.welvelia.activities.live;

import android.content.Context;
import android.util.Log;

import com.welvelia.download.UrlBuilder;
import com.welvelia.model.Session;
import com.welvelia.net.PostResponseThread;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;
import com.welvelia.xml.LiveFeedParser;
import com.welvelia.xml2.LiveParticipantPrivacyMessage;

public class LiveFeedSender {

    private static final String TAG = LiveItemRefresher.class.getSimpleName();

    private Session settings = Session.getInstance();

    public LiveFeedSender() {
    }
    
    public boolean sendLiveFeed(Context context, long participantId, boolean optIn) {
        String xmlRequestBuf = LiveParticipantPrivacyMessage.buildParticipantPrivacyResponse(participantId, optIn);
        // If the privacy message cannot be built, nothing is posted and the result comes from
        // whatever responseCode already holds.
        if (xmlRequestBuf != null) {
            String postData = LiveParticipantPrivacyMessage.wrapPostParticipantPrivacyRequest(xmlRequestBuf);
            PostResponseThread prt = new PostResponseThread(UrlBuilder.getInstance().getParticipantPrivacyUrl(), postData);
            // start() posts in the background; wait for it so the status checked below belongs to
            // this request.
            prt.start();
            try {
                prt.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted wait restores the interrupt flag and reports failure without
                // reading responseCode, since the post may still be running.
                return false;
            }
        }


        boolean result = false;
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result;
    }
    
    
    
    public boolean refreshLiveNews(Context context, String username) {
        // A fresh ANDROID_SAX loader and parser are created on each call.
        XmlFeedLoader loader = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
        String url = UrlBuilder.getInstance().getLiveParticipantsUrl(username);
        try {
            // The parser is constructed with the session's userInfo object along with the context.
            loader.parse(url, new LiveFeedParser(context, settings.userInfo), context);
        } catch (Exception ex) {
            Log.e(TAG, "Refresh exception: " + ex.toString());
            return false;
        }
        
        boolean result = false;
        // An exception reports failure; otherwise the outcome is whatever responseCode holds.
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result;
    }
}
