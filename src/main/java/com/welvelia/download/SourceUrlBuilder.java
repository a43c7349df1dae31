/*
 * Builds content-server URLs of the form server/CS2/cloudId/[programOrgId/contentDir/]filename.
 * Control-file URLs get a millisecond timestamp in a query parameter, so every request URL
 * differs. The server base comes from SystemSettings and falls back to the app properties.
 */
package com.welvelia.download;

import android.util.Log;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.Session;

import java.util.Date;

public class SourceUrlBuilder {

    private static final String TAG = SourceUrlBuilder.class.getSimpleName();
    /**
     * Static, so the directory computed for the first qualifying call is shared by all instances
     * for the life of the process.
     */
    private static String contentDirPrefix = null;
    /**
     * When true, the content directory segment is left out after programOrgId.
     */
    public boolean flatPaths = false;

    /**
     * This function builds the control file url using cloudId/filename.
     */
    public String getSourceUrl(String filename, long cloudId) {
        // Passes programOrgId 0, so the path has no program segment, and builds a control-file URL
        // with the timestamp.
        return getControlFileUrl(filename, cloudId, 0);
    }

    /**
     * This function builds the source url using cloudId/programOrgId/filename.
     */
    public String getSourceUrl(String filename, long cloudId, long programOrgId) {
        return getSourceUrl(filename, cloudId, programOrgId, true);
    }

    /**
     * When dyn is true the base comes from getStaticContentServerUrl, and when false from
     * getDynamicContentServerUrl.
     */
    public String getSourceUrl(String filename, long cloudId, long programOrgId, boolean dyn) {
        String source = null;
        if (dyn) {
            source = SystemSettings.getStaticContentServerUrl();
        } else {
            source = SystemSettings.getDynamicContentServerUrl();
        }
        // A base that is null or shorter than 10 characters is replaced by the content server URL
        // from the app properties.
        if (source == null || source.length() < 10) {
            //fallback on properties
            source = Session.getInstance().appProperties.getContentServerUrl();
        }
        //contentserver/CS2/cloudId/programOrgId/contentDir/filename
        if (contentDirPrefix == null && !flatPaths && programOrgId != 0) {
            contentDirPrefix = "/" + ScreenDims.getCS2ContentDirectory() + "/";
        }
        // With base S, cloudId 7, programOrgId 3 and content directory D, "f.xml" becomes
        // S/CS2/7/3/D/f.xml. With flatPaths set it becomes S/CS2/7/3/f.xml, and with programOrgId
        // 0 it becomes S/CS2/7/f.xml.
        String sourceurl = source + "/CS2/" + cloudId + "/" + (programOrgId != 0 ? programOrgId + (flatPaths ? "/" : contentDirPrefix) : "") + filename;
        Log.i(TAG, "SourceURL:" + sourceurl);
        return sourceurl;
    }

    public String getControlFileUrl(String filename, long cloudId, long programOrgId) {
        // The appended value is the current time in milliseconds, so two calls in different
        // milliseconds produce different URLs.
        String sourceurl = getSourceUrl(filename, cloudId, programOrgId, false) + "?dummy=" + new Date().getTime();
        Log.i(TAG, "Control File URL:" + sourceurl);
        return sourceurl;
    }
}
