/*
 * Sends live photo responses and uploads bitmaps. sendLiveItem builds an XML message, posts it
 * synchronously and reads the shared Session response code. uploadImage builds a per-store upload
 * path and hands the bitmap to this instance's ImageUploader.
 */
package com.welvelia.activities.live;

import android.content.Context;
import android.graphics.Bitmap;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.download.UrlBuilder;
import com.welvelia.model.Session;
import com.welvelia.net.ImageUploader;
import com.welvelia.net.PostResponseThread;
import com.welvelia.xml2.LivePhotoMessage;

public class ImageLiveSender {

    private static final String TAG = ImageLiveSender.class.getSimpleName();

    private Session settings = Session.getInstance();

    /**
     * One uploader per sender instance, reused by every uploadImage call on it.
     */
    private ImageUploader uploader = new ImageUploader();
    
    public ImageLiveSender() {
    }
    
    public boolean sendLiveItem(Context context, String itemTitle, String extra1, String extra2, String extra3, 
                                String extra4, long cid, String uh) {

        String xmlRequestBuf = LivePhotoMessage.buildLivePhotoResponse(itemTitle, extra1, extra2, extra3, extra4, cid, uh);
        if (xmlRequestBuf != null) {
            String postData = LivePhotoMessage.wrapPostLivePhotoRequest(xmlRequestBuf);

            PostResponseThread prt = new PostResponseThread(UrlBuilder.getInstance().getLivePhotoResponseUrl(), postData);
            // A direct run() keeps the post on the calling thread, so responseCode is settled
            // before the check below.
            prt.run();
        }

        boolean result = false;
        if (settings.responseCode.startsWith("OK")) {
            result = true;
        }
        return result; 
    }
    
    /**
     * The target joins the upload server URL, the active store's code and the file name with "/":
     * server U, store code S and "a.jpg" give "U/S/a.jpg". Session.activeStore must be set before
     * calling.
     */
    public boolean uploadImage(String fileName, Bitmap bitmap) {
        StringBuilder uri = new StringBuilder();
        uri.append(SystemSettings.getUploadServerUrl()).append("/");
        uri.append(Session.getInstance().activeStore.getStoreCode()).append("/");
        uri.append(fileName);
        return uploader.uploadBitmap(uri.toString(), fileName, bitmap);
    }
}
