/*
 * Turns a SAX stream of Content records into HtmlPage objects and page-to-image links, then saves
 * them when the closing CS2Payload element arrives. startElement enters the Content state and
 * creates the shared vectors. characters fills textBuffer, and endElement copies each child's text
 * into currentContent or adds image names to imageIds. Closing a Content completes the page and
 * its PageId rows. Closing CS2Payload runs saveContents, which writes each page's HTML to a file
 * under the cache html directory and stores pages and image links through their tables, and then
 * sets finished.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.HtmlPageImageTable;
import com.welvelia.database.tables.HtmlPageTable;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.PageId;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.GeneralUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;

public class ContentParser extends XmlValueHandler {
    private static final String TAG = ContentParser.class.getSimpleName();
    /**
     * Holds the text of the element being read; startElement replaces it at every element start,
     * so each child's text is read on its own.
     */
    private StringBuffer textBuffer = null;
    /**
     * 0 means outside a Content record and 1 means inside one; characters only buffers text in
     * state 1.
     */
    private int state = 0;

    private HtmlPage currentContent = new HtmlPage();
    /**
     * Both vectors are created on the first Content element; with no Content in the payload they
     * stay null, and saveContents then returns at once.
     */
    private Vector<HtmlPage> contents = null;
    private Vector<PageId> images = null;

    /**
     * Comma-joined image names from the IFN children of the current Content, e.g. IFN elements
     * a.png and b.png give "a.png,b.png"; it is cleared at each Content start and at each ID.
     */
    private String imageIds = null;

    public ContentParser(Context context) {
        super(context);
    }

    /**
     * Writes each page's HTML to its own file, records the pages, then records the image links.
     * Each table is used in one insert batch whose finishBatch runs in finally, even after an
     * exception. If contents is null, the images are not saved either, because of the early
     * return.
     */
    public void saveContents(Vector<HtmlPage> contents, Vector<PageId> images) {
        if (contents == null) return;
        HtmlPageTable htmlPageTable = new HtmlPageTable();
        htmlPageTable.prepareInsertStatement();
        try {
            int iCount = contents.size();
            String tmpData = null;
            for (int i = 0; i < iCount; i++) {
                HtmlPage htmlpage = contents.elementAt(i);
                boolean result = false;
                // Pages with null or empty HTML get no file and are passed to update unchanged.
                if (htmlpage.htmlData != null && htmlpage.htmlData.length() > 0) {
                    int dataInDb = 12;
                    int length = htmlpage.htmlData.length();
                    // The wrapper is cut only when the text is longer than 14 characters; the
                    // first 9 and last 3 characters are dropped, so a 20-character string keeps
                    // indices 9 to 16.
                    if (htmlpage.htmlData.startsWith("<![CDATA]") && length > dataInDb + 2) {
                        htmlpage.htmlData = htmlpage.htmlData.substring(9, length - 3);
                    }
                    String tmp = CacheDirs.htmlDir + htmlpage.fileName;
                    File file = new File(tmp);
                    // A fileName that resolves outside the html directory, for example through ../
                    // segments, is neither written nor stored in the table.
                    if (!isInHtmlDir(file)) {
                        Log.e(TAG, "HtmlImages - Skiping saving of page outside html dir: " + htmlpage.fileName);
                        continue;
                    }
                    // A failed create only sets result; the write below still goes ahead, since
                    // FileWriter creates the file itself when it can.
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = true;
                        }
                    }
                    FileWriter fw = null;
                    try {
                        fw = new FileWriter(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the FileWriter cannot be opened, this page is skipped and the loop
                        // goes on with the next page.
                        Log.e(TAG, "HtmlImages - Skiping saving of page: " + htmlpage.fileName);
                        continue;
                    }
                    BufferedWriter out = new BufferedWriter(fw);
                    try {
                        out.write(htmlpage.htmlData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = true;
                    }
                    // Closing flushes the buffered text, so a failure here can leave the file
                    // incomplete; it only sets result.
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = true;
                    }
                    // the table stores the file path instead of the HTML itself
                    tmpData = htmlpage.htmlData;
                    htmlpage.htmlData = tmp;
                }
                // The row is stored even when result is set; result only adds the log line below.
                htmlPageTable.update(htmlpage);
                // After the row is stored with the path, the in-memory page gets its HTML text
                // back.
                htmlpage.htmlData = tmpData;
                if (result) {
                    Log.e(TAG, "HtmlImages - Skiping saving of image in db: " + htmlpage.fileName);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Save exception:" + e.getMessage());
        } finally {
            // Runs however the loop ended, so an exception skips the remaining pages but still
            // closes the batch.
            htmlPageTable.finishBatch();
        }
        if (images == null) return;
        HtmlPageImageTable imageTable = new HtmlPageImageTable();
        imageTable.prepareInsertStatement();
        try {
            for (int i = 0, count = images.size(); i < count; i++)
                imageTable.update(images.elementAt(i));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Save exception:" + e.getMessage());
        } finally {
            imageTable.finishBatch();
        }
    }

    /**
     * Compares canonical paths, so . and .. segments and symbolic links are resolved first. The
     * trailing separator keeps a sibling such as html2 from passing as inside html. A null or
     * empty htmlDir is taken as the current directory, and any IOException counts as outside.
     */
    private static boolean isInHtmlDir(File file) {
        String dir = CacheDirs.htmlDir;
        if (dir == null || dir.length() == 0) dir = ".";
        try {
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    StringBuffer contentBuffer;

    // SAX parsing handling --------------------------------------------------
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text outside a Content record is ignored, as are empty or null chunks.
        if (state != 0 && ch != null && length != 0 && textBuffer != null) {
            try {
                textBuffer.append(ch, start, length);
            } catch (Exception e) {
                Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // State 0 ignores element ends; in state 1 the closed child's buffered text goes to the
        // matching page field.
        switch (state) {
            case 0:
                break;

            case 1:  // HTMLContent processing
                // An ID also drops the image names collected so far for this record, so only IFN
                // elements after the ID get linked to the page.
                if (localName.equalsIgnoreCase("ID")) {
                    currentContent.htmlPageId = bufferToLong(textBuffer);
                    imageIds = null;
                }
                else if (localName.equalsIgnoreCase("OID")) currentContent.oid = bufferToLong(textBuffer);
                else if (localName.equalsIgnoreCase("BIFN")) currentContent.backgroundImageFn = bufferToString(textBuffer);
                else if (localName.equalsIgnoreCase("BIFNiOS7")) currentContent.backgroundImageFn = bufferToString(textBuffer);
                else if (localName.equalsIgnoreCase("IF")) currentContent.includeFiles = bufferToString(textBuffer);
                else if (localName.equalsIgnoreCase("FileName")) currentContent.fileName = bufferToString(textBuffer);
                else if (localName.equalsIgnoreCase("HTMLData")) currentContent.htmlData = bufferToString(textBuffer);

                else if (localName.equalsIgnoreCase("IFN") ) {
                    // Appends each IFN with a comma so that all names can be split again when the
                    // Content closes.
                    if(imageIds==null)
                        imageIds =  bufferToString(textBuffer);
                    else
                        imageIds = imageIds + "," +  bufferToString(textBuffer);
                }

                else if (localName.equalsIgnoreCase("Content")) {
                    String title = "<title/>";
                    String ttl = "";
                    currentContent.htmlData = GeneralUtils.replaceAll(currentContent.htmlData,
                            ttl, title);
                    // Removes a CDATA wrapper left in the text, e.g. "<![CDATA[<p>x</p>]]>"
                    // becomes "<p>x</p>".
                    if (currentContent.htmlData.startsWith(
                            "<![CDATA[")
                            && currentContent.htmlData.endsWith(
                            "]]>")) {
                        currentContent.htmlData =
                                currentContent.htmlData.substring(
                                        "<![CDATA["
                                                .length(),
                                        currentContent.htmlData
                                                .length()
                                                - "]]>"
                                                .length());
                    }


                    contents.addElement(currentContent);
                    // Each image name becomes one PageId linked to this page's id; null names are
                    // not added.
                    String[] imageIdList = null;
                    if(imageIds!=null) imageIdList = GeneralUtils.split(imageIds, ",");
                    if(imageIdList!=null) for(int i=0;i<imageIdList.length;i++){
                        PageId imageId = new PageId();
                        imageId.htmlPageId = currentContent.htmlPageId;
                        try{
                            imageId.imageFn = imageIdList[i];
                        }catch (Exception e){
                            Log.e(getClass().getName(), "imageID parse long:" + e.getMessage());
                        }
                        if(imageId.imageFn!=null)images.addElement(imageId);
                    }
                    // A fresh page and cleared imageIds keep the next record from inheriting this
                    // one's values, and state 0 waits for the next Content.
                    currentContent = new HtmlPage();
                    imageIds = null;
                    state = 0;
                }
                break;
        }

        // Checked outside the switch, so the payload end is handled in any state; everything
        // collected is saved once here.
        if (localName.equalsIgnoreCase("CS2Payload")) {
            saveContents(contents, images);
            finished = true;
        }
    }

    @Override
    public void startElement(String uri, String localName,
                             String name, Attributes attributes) {
        switch (state) {
            case 0:  // processing grouped by <Contents>

                // Only a Content start leaves state 0; other starts just get a fresh text buffer
                // below.
                if (localName.equalsIgnoreCase("Content")) {
                    if (contents == null) contents = new Vector<HtmlPage>(1, 1);
                    if (images == null) images = new Vector<PageId>(1, 1);
                    state = 1;
                    contentBuffer = new StringBuffer();
                    imageIds = null;
                }
                break;

            default:
                break;
        }

        // Reset at every start in any state, so the text seen at an end element is only what
        // followed the latest start.
        textBuffer = new StringBuffer();
    }

}
