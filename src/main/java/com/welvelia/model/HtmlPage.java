/*
 * Describes an HTML page and builds a copy of it on disk that can be opened. prepareHtml copies
 * the page file from CacheDirs.htmlDir into the folder that CacheDirs gives for htmlPageId, then
 * passes the page id and that folder to ImageAssetLoader. Next it copies the chosen program
 * include files beside the page and calls XCOJavascript.createJavascriptPersistedValuesIncludeFile
 * with this page, and it returns the page path. copyFileIntoPage adds one more file to the folder
 * and depends on the tempDir that prepareHtml set. readFileAsString is a standalone helper that
 * reads a file into a string and strips CDATA markers.
 */
package com.welvelia.model;

import android.content.Context;
import android.util.Log;

import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.content.db.IncludeFileQueries;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

public class HtmlPage {
    private static final String TAG = HtmlPage.class.getSimpleName();
    public long id;
    public String title;

    public long timestamp;
    public String fileName;

    public String description;
    public String htmlPath;
    public String imageList;
    public long revision;

    /**
     * A comma-separated list of file names that prepareHtml matches against include file names.
     */
    public String excludedFiles;
    /**
     * Set by prepareHtml to the page's cache folder; copyFileIntoPage writes into it.
     */
    public String tempDir;

    public HtmlPage() {
        this.id = 0;
        this.title = null;
        this.timestamp = 0;
        this.fileName = null;
        this.description = null;
        this.htmlPath = null;
        this.imageList = null;
        this.revision = 0;

        this.excludedFiles = null;
        this.tempDir = null;
    }

    /**
     * Throws if the path does not exist. Otherwise it reads the file in 8096-byte chunks, decodes
     * each chunk with the platform default charset and appends it. An IOException is caught and
     * ends the read, so whatever text was gathered up to that point is returned.
     */
    public static String readFileAsString(String filePath) throws Exception {
        File fl = new File(filePath);
        if(!fl.exists()) {
            throw new Exception("File does not exist.");
        }
        int bytesRead;
        byte[] buffer = new byte[8096];
        InputStream in;
        String data = "";

        try {
            in = new FileInputStream(fl);

            bytesRead = in.read(buffer);

            while (bytesRead > 0) {
                String temp = new String(buffer, 0, bytesRead);

                data += temp;

                bytesRead = in.read(buffer);
            }
            in.close();
        } catch (IOException e) {

        }

        if (data.startsWith("<![CDATA[")) {
            data = data.substring("<![CDATA[".length(), data.length());
        }

        // Markers are replaced only when the text ends with ]]>, and then every ]]> in the text is
        // replaced. For example, "<![CDATA[a]]>" becomes "a " after both steps.
        if (data.endsWith("]]>")) {
            data = data.replace("]]>", " ");
        }
        return data;
    }
    /**
     * Needs htmlPageId and fileName set first. If the source page is missing from
     * CacheDirs.htmlDir, it throws before anything is copied. Each call overwrites tempDir and
     * htmlPath, which copyFileIntoPage later reads.
     */
    public String prepareHtml(Context context, long programId) throws Exception {
        tempDir =  CacheDirs.htmlPageFolder(this.htmlPageId);
        // tempDir is joined to fileName with no separator added, and the same is done for each
        // include file name below.
        htmlPath = tempDir + this.fileName;
        Log.e(TAG, "Temp Dir:" + tempDir + " HTML Path:" + htmlPath);
        File imageAsset = new File(CacheDirs.htmlDir + fileName);
        if(!imageAsset.exists()) {
            Log.e(TAG, "File does not exist:" + CacheDirs.htmlDir + fileName);
            throw new Exception("File does not exist.");
        }
        FileUtils.copyFile(imageAsset, new File(htmlPath));
        ImageAssetLoader loader = new ImageAssetLoader(context);
        loader.copyPageImages(this.htmlPageId, tempDir);
        // imageList is optional. When it is null, only the images that copyPageImages handles are
        // copied.
        if(imageList != null) {
            loader.copyImageList(imageList);
        }
        // If getIncludeFiles returns null, no include files are copied and the method goes
        // straight to the JavaScript step.
        Vector<DownloadItem> includeFiles = IncludeFileQueries.getIncludeFiles(programId);
        if(includeFiles != null) {
            String[] parts = null;
            // Names are compared exactly, with no trimming. For example, with "a.js, b.js" the
            // second entry is " b.js" and does not match an item named b.js, so the list must have
            // no spaces.
            if(excludedFiles != null) {
                parts = excludedFiles.split(",");
            }
            Iterator<DownloadItem> iterator = includeFiles.iterator();
            OtherAssetLoader programLoader = new OtherAssetLoader(context);
            while(iterator.hasNext()) {
                DownloadItem item = iterator.next();
                // An item is copied when its included flag is true or its fileName appears in
                // excludedFiles. All other items are skipped.
                boolean ignore = item.included;
                if(!ignore) {
                    if(parts != null) {
                        for(int i = 0; i < parts.length; i++) {
                            if(parts[i].equals(item.fileName)) {
                                ignore = true;
                            }
                        }
                    }
                }
                if(ignore) {
                    // Items with no local file path are skipped without a message. An existing
                    // file of the same name is deleted first, so the copy replaces it.
                    String filePath = programLoader.getFilePath(item.assetId);
                    if(filePath != null) {
                        File destFile = new File(tempDir + item.fileName);
                        destFile.delete();
                        FileUtils.copyFile(new File(filePath), destFile);
                    }
                }
            }
        }
        XCOJavascript xcoJavascript = new XCOJavascript();
        xcoJavascript.createJavascriptPersistedValuesIncludeFile(this);
        return htmlPath;
    }
    /**
     * Copies the file at path fileName into tempDir under destFileName, replacing any file already
     * there. Failures are logged, not thrown, so the caller gets no sign that the copy did not
     * happen.
     */
    public void copyFileIntoPage(String destFileName, String fileName) {
        try {
            File destFile = new File(tempDir + destFileName);
            destFile.delete();
            FileUtils.copyFile(new File(fileName), destFile);
        }
        catch(Exception e) {
            Log.e(TAG, "Failure copying file:" + destFileName + " into HTML page:" + e.getLocalizedMessage());
        }
    }
    public String backgroundFile;
    public String backgroundImage;
    public String backgroundImageFn;
    public String backgroundImagePath;
    public String directory;
    public String htmlData;
    public String htmlFilePath;
    /**
     * Selects the cache folder and the page images that prepareHtml uses. prepareHtml never reads
     * id.
     */
    public long htmlPageId;
    public String imageFolder;
    public String imageUrl;
    public String images;
    public long oid;
    public long organizationId;
    public String includeFiles;
}
