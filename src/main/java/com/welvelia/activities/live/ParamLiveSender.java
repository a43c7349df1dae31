/*
 * Builds a live game message from a device id, a device, push and location status, a long cts
 * value and two extra strings. It posts the message synchronously and reports success when
 * Session.responseCode starts with "OK".
 */
package com.welvelia.activities.live;

import android.content.Context;

import com.welvelia.download.UrlBuilder;
import com.welvelia.model.Session;
import com.welvelia.net.PostResponseThread;
import com.welvelia.xml2.LiveGameMessage;

public class ParamLiveSender {

    private static final String TAG = ParamLiveSender.class.getSimpleName();

    private Session settings = Session.getInstance();

    public ParamLiveSender() {
    }
    
    public boolean sendRequest(Context context, String deviceId, String device, int pushStatus, int locationStatus, long cts, 
                               String extra1, String extra2) {
        
        String xmlRequestBuf = LiveGameMessage.buildLiveGameResponse(deviceId, device, pushStatus, locationStatus, cts, extra1, extra2);
        // A null message skips the post, leaving the result to whatever responseCode already
        // holds.
        if (xmlRequestBuf != null) {
            String postData = LiveGameMessage.wrapPostLiveGameRequest(xmlRequestBuf);

            PostResponseThread prt = new PostResponseThread(UrlBuilder.getInstance().getLiveGameResponseUrl(), postData);
            // Synchronous run(), so responseCode is set before the check below.
            prt.run();
        }

        boolean result = false;
        // startsWith is case-sensitive, so "ok" counts as failure.
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result; 
    }
    
}
