/*
 * Parses a content-download XML response through SAX callbacks and stores the records it describes
 * in local database tables and cache files. startElement picks a parse state from the element
 * name. characters collects text into a fresh buffer for each element, and endElement copies that
 * text into the field of the record being built, appending finished records to a per-type list.
 * When the GetContent_Response element closes, the list for the announced content type is saved
 * inside a database transaction; for HTML pages a revision number is also written before and after
 * that save. The ContentType element has to come before the Content elements, because startElement
 * only chooses a record state once contentType is known.
 */
package com.welvelia.xml;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.content.db.ComponentRevision;
import com.welvelia.database.tables.AudioRecord;
import com.welvelia.database.tables.HtmlPageImageTable;
import com.welvelia.download.FileDownloader;
import com.welvelia.download.UrlBuilder;
import com.welvelia.model.AnswerRecord;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.ImageInfo;
import com.welvelia.model.PageId;
import com.welvelia.model.RecordData;
import com.welvelia.model.Session;
import com.welvelia.utilities.AppUtils;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.GeneralUtils;
import com.welvelia.database.tables.HtmlPageTable;
import com.welvelia.database.tables.ImageTable;
import com.welvelia.database.tables.MovieTable;
import com.welvelia.utilities.Base64Decoder;

/**
 * Instance fields live as long as the parser, so one instance keeps adding records across every
 * Content element it meets until saveContent writes them.
 */
public class GuideContentParser extends XmlValueHandler{

    StringBuffer htmlBuffer;
    /**
     * Completed records for each content type. Each list is created on the first matching Content
     * element and then only grows, so repeated Content elements accumulate until saveContent runs.
     */
    private Vector<RecordData> movies;
    private Vector<AnswerRecord> audios;
    private Vector<ImageInfo> images;

    /**
     * Revision number and parent id read from the PRN and PID elements. Both stay 0 when those
     * elements are absent; PID is passed to the revision table and PRN is written after saving.
     */
    private long  prn = 0;
    private long  pid = 0;
    /**
     * Content type text from the ContentType element, compared case-insensitively against IMAGE,
     * HTMLPAGE, AUDIO and MOVIE. With any other value no Content element starts a record and
     * nothing is saved.
     */
    private String contentType = null;
    /**
     * Text of the element currently open. startElement replaces it with a new buffer on every
     * start tag, so endElement sees only the text gathered since the latest start tag.
     */
    private StringBuffer textBuffer = null;

    /**
     * Parse state: 0 idle, 1 inside ResponseStatus, 2 PID, 3 PRN, 4 ContentType, 5 image record, 6
     * HTML page record, 7 movie record, 8 audio record. States 2 to 4 return to 0 on the next end
     * tag of any name; states 1 and 5 to 8 hold until their closing ResponseStatus or Content tag.
     */
    private int parseState = 0;

    /**
     * Shared session object that receives the response code, the error message and the response
     * status flag.
     */
    Session response = Session.getInstance();

    /**
     * Revision table name. It is set only when an HTMLPAGE response finishes; for other types it
     * keeps its earlier value, which is null on a fresh parser.
     */
    private String tableName = null;

    /**
     * Records under construction. Each is appended to its list when its Content element closes and
     * then replaced by a new empty instance, so field values never carry into the next record.
     */
    private ImageInfo currentImage = new ImageInfo();

    private HtmlPage currentHtmlPage = new HtmlPage();
    private Vector<HtmlPage> htmlPages = null;
    private Vector<PageId> imageLinks = null;
    /**
     * Comma-joined image names gathered from the IFN elements of the current page; cleared on the
     * page's ID element and after the page is stored.
     */
    private String imageIdList = null;

    private AnswerRecord currentAudio = new AnswerRecord();

    private RecordData currentMovie = new RecordData();

    private static final String TAG = GuideContentParser.class.getSimpleName();

    /**
     * The context is read later through this.context to open packaged assets while images are
     * saved.
     */
    public GuideContentParser(Context context) {
        super(context);
    }

    /**
     * Resolves both paths to canonical form, which removes dot segments and follows symbolic
     * links, then requires the target to start with the base plus a separator. For example, base
     * /cache/html and file /cache/html/../x.html become /cache/html and /cache/x.html, so the
     * check fails. The added separator also stops a sibling such as /cache/htmlx from matching.
     * Any IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(String basePath, String filePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The separator is added only when missing, so a base that already ends with one is
            // not doubled.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Text can arrive in several chunks for one element value, so chunks are appended rather than
     * assigned. Nothing is kept in state 0, which drops whitespace and text between the elements
     * of interest.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
    	if(parseState != 0){
            if((ch != null)&&(length != 0)){
                if (textBuffer != null)
                    {
                    try{
                        // An append failure, such as an out-of-range start or length, is logged
                        // and the chunk is dropped, so parsing carries on with partial text.
                        textBuffer.append(ch, start, length);
                        }
                    catch (Exception e){
                        Log.e(this.getClass().getName(),"XML ch[] appending exception:"+ e.getMessage());
                    	}
                    }
            }
    	}
    }

    /**
     * Writes the records collected for one content type; a type whose list was never created does
     * nothing. Each branch begins the table's transaction, saves records in list order, commits
     * after the loop and ends the transaction in finally. The end call therefore runs even when a
     * save throws, and in that case the commit is skipped.
     */
    public void saveContent(String contType){
        if (contType.equalsIgnoreCase("IMAGE"))
            {
            Log.i(TAG,"GuideImages - XML Parsing completed");
            ImageTable db = new ImageTable();

            String local_image_path;
            ImageTable imagesInstanceDB = db;

            if (images != null){
				try{
				imagesInstanceDB.beginTransaction2();
				int i =0;
                while(i < images.size()){
                    ImageInfo img = images.elementAt(i);

                    // Each image is cached under CacheDirs.imageDir. The file name is the last
                    // path segment of its URL, or a name built from its id when no URL is given.
                    // For example, a URL ending in img/logo.png gives logo.png, and id 42 with no
                    // URL gives ImageTools42.png.
                    local_image_path = CacheDirs.imageDir;
                    String imageSource;
                    if (img.binaryDataUrl != null)
                    {
                        imageSource = img.binaryDataUrl;
                    }
                    else
                    {
                        imageSource = "ImageTools"+img.imageId+".png";
                    }

                    // lastIndexOf returns -1 when there is no slash, so the +1 makes the substring
                    // start at 0 and the whole source is kept.
                    String checkIfAssetsExistForPng = imageSource.substring(imageSource.lastIndexOf("/")+1,imageSource.length());
                    local_image_path += checkIfAssetsExistForPng;

                    File needingImage = new File(local_image_path);

                    // An existing cached copy is deleted first, so the image is rebuilt from a
                    // packaged asset or from the response data on every save.
                    if (needingImage.exists())
                    {
                        needingImage.delete();
                    }
                    if (!needingImage.exists())
                    {
                        try
                        {
                            // openFd throws when no asset of that name can be opened. That
                            // exception is caught below and only logged, and the code then falls
                            // through to the download or decode path.
                            if (this.context.getAssets().openFd(checkIfAssetsExistForPng)!=null)
                            {
                                AppUtils.copyAsset(this.context, local_image_path, checkIfAssetsExistForPng);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(GuideContentParser.TAG,"failed to copy asset:<"+checkIfAssetsExistForPng+"> Exception Message:<"+e.getMessage()+">");
                        }
                    }
                    File image_file = new File(local_image_path);

                    Bitmap bitmap = null;
                    boolean error = false;
                    // The file exists here only if the asset copy succeeded. Its path is then used
                    // directly and no download is made.
                    if (image_file.exists()){
                        img.localImageData = local_image_path;

                        if (local_image_path.length() > 0)
                        {
                            img.isImageDataLocal = true;
                        }
                        else
                        {
                            img.isImageDataLocal = false;
                            error = true;
                        }
                    }
                    else{
                        // Otherwise the image comes from, in this order, a download of
                        // binaryDataUrl or the Base64 text in binaryData. With neither, the path
                        // is emptied and the image is marked as failed.
                        FileDownloader img2 = new FileDownloader();
                        if (img.binaryDataUrl != null)
                        {
                            img2.downloading = false;
                            // The returned path becomes the local data path; a null or empty
                            // return leads to the failure branch below.
                            local_image_path = img2.download(img.binaryDataUrl, "Images", null);
                            img.localImageData = local_image_path;
                        }
                        else if ((img.binaryData != null)&&(img.binaryData.length() > 0))
                        {
                            // The decoded Base64 bytes are turned into a Bitmap and written as PNG
                            // to the cache path. PNG is lossless, so the quality argument of 50
                            // does not change the pixels. If the bytes do not decode,
                            // decodeByteArray returns null, compress throws, and the general catch
                            // marks the error.
                            byte [] imgByte = Base64Decoder.decode(img.binaryData);
                            bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                            try
                            {
                                FileOutputStream outputStream = new FileOutputStream(local_image_path);
                                BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                                bitmap.compress(Bitmap.CompressFormat.PNG,50, bos);
                                // flush and close are tried separately, so a flush failure still
                                // lets the stream be closed. Either failure marks the image as
                                // failed.
                                try
                                {
                                    bos.flush();
                                }catch (IOException e)
                                {
                                    e.printStackTrace();
                                    error = true;
                                }
                                try
                                {
                                    bos.close();
                                }catch (IOException e)
                                {
                                    e.printStackTrace();
                                    error = true;
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                                error = true;
                            }
                            catch (Exception e)
                            {
                                error = true;
                            }
                            finally {
                                // The bitmap is recycled in every outcome once writing ends, which
                                // frees its pixel memory.
                                if (bitmap != null)
                                    bitmap.recycle();

                            }
                            // The path is recorded even when writing failed; the error flag then
                            // keeps the record out of the table.
                            img.localImageData = local_image_path;

                        }
                        else
                        {
                            local_image_path = "";
                        }

                        if ((local_image_path != null)&&(local_image_path.length()>0))
                        {
                            img.isImageDataLocal = true;
                        }
                        else
                        {
                            img.isImageDataLocal = false;
                            error = true;
                        }
                    }

                    // Failed images are logged and skipped while the loop continues. One bad image
                    // therefore does not stop the rest from being saved in the same transaction.
                    if (!error) {
                    	imagesInstanceDB.saveOrUpdate(img);
                    }
                    else {
                        Log.i(TAG,"GuideImages - Skiping saving of image in db: "+img.binaryDataUrl);
                    }
                    i++;
                	}
				imagesInstanceDB.commitTransaction();
				}
			finally{
				imagesInstanceDB.endTransaction2();
				}
            }
        }
        else if(contType.equalsIgnoreCase("MOVIE")){
            // Movies and audio records need no file work and are saved exactly as parsed.
            MovieTable db = new MovieTable();
            int i = 0;
            if(movies != null){
				try{
                    db.beginTransaction2();
                    while(i < movies.size()){
                    RecordData mov = movies.elementAt(i);
                    db.saveOrUpdate(mov);
                    i++;
                	}
                db.commitTransaction();
				}
			finally{
				db.endTransaction2();
				}
            }
        }
        else if(contType.equalsIgnoreCase("AUDIO")){
            AudioRecord db = new AudioRecord();
            int i = 0;
            // Without braces the try statement is the whole if body, so a null list skips both the
            // transaction start and the finally block.
            if(audios != null)
				try{
                db.beginTransaction2();
                while(i < audios.size()){
                AnswerRecord aud = audios.elementAt(i);
                db.saveOrUpdate(aud);
                i++;
                }
                db.commitTransaction();
				}
			finally{
				db.endTransaction2();
				}
        }
        else if (contType.equalsIgnoreCase("HTMLPAGE"))
            {
            // Each page's HTML is written to a file under CacheDirs.htmlDir named by fileName. The
            // stored record holds that file path in htmlData instead of the markup.
            HtmlPageTable db = new HtmlPageTable();

            if (htmlPages != null){
                try{
                db.beginTransaction2();
               	int i = 0;
                while(i < htmlPages.size()){

                    boolean error = false;
                    HtmlPage hpg = htmlPages.elementAt(i);

                    String originalContent = null;
                    if((hpg.htmlData != null)&&(hpg.htmlData.length()>0))
                    {
                    	//-- write the html data into a local file
                        int dataLng = hpg.htmlData.length();
                        if (hpg.htmlData.startsWith("<![CDATA]") && dataLng > 14){
                            hpg.htmlData = hpg.htmlData.substring(9,dataLng - 3);
                        }
                        String localFileName = CacheDirs.htmlDir + hpg.fileName;
                        // fileName comes from the response, so a name with dot segments could
                        // resolve outside the HTML folder. Such a page is marked as failed and no
                        // file is written.
                        boolean insideFolder = isInsideFolder(CacheDirs.htmlDir, localFileName);
                        if (!insideFolder) {
                            error = true;
                        }
                        // The file is written only when external storage is writable. Otherwise no
                        // file is written and no error is flagged, but the path is still stored.
                        if (insideFolder && Environment.getExternalStorageDirectory().canWrite()) {
            			File dataFile = new File(CacheDirs.htmlDir + hpg.fileName);
            			if(!dataFile.exists())
            			{
            				//we have to create the file since it does not exists
            				try {
								dataFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								error = true;
							}
            			}
            			FileWriter fWriter = null;
            			try {
							// FileWriter replaces any earlier content, so the file holds only this
							// page's markup.
							fWriter = new FileWriter(dataFile);
						} catch (IOException e) {
							e.printStackTrace();
							error = true;
						}

            			if (fWriter != null) {
            			BufferedWriter bfWriter = new BufferedWriter(fWriter);
       			
            			try {
							bfWriter.write(hpg.htmlData);
						} catch (IOException e) {
							e.printStackTrace();
							error = true;
						}

						try {
							bfWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
							error = true;
						}
						}
                        }
                        // The markup is swapped for the file path only for the database save, then
                        // put back, so the in-memory page keeps its HTML. Pages without HTML data
                        // leave originalContent null, so their htmlData is null after the save.
                        originalContent = hpg.htmlData;
						hpg.htmlData = localFileName;
                    }
                    
                    db.saveOrUpdate(hpg);
                    hpg.htmlData = originalContent;
                    // The error flag only adds a log line here; the record has already been saved
                    // above.
                    if(error)
                    {
                        Log.e(TAG,"HtmlImages - Skiping saving of image in db: "+hpg.fileName);
                    }
                    i++;

                }
                // Page-to-image links collected during parsing are inserted in the same
                // transaction, after all pages, and are committed with them.
                if (imageLinks != null){
                    PageId il = null;
                    HtmlPageImageTable idb = new HtmlPageImageTable();
                    for (int j = 0; j < imageLinks.size(); j++){
                        il = imageLinks.elementAt(j);
                        idb.insert(il);
                    }
                }
                db.commitTransaction();
            }
            finally{
                db.endTransaction2();
            }
        }
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        // The text of the closing element is routed by the current state to the matching field.
        // Element names not listed for a state are ignored.
        switch(parseState){
	    	case 0:
	    		break;
            // In state 1, Code and ErrorMessage are copied into the shared session. The state
            // holds until ResponseStatus closes, so both may appear in any order inside it.
            case 1:
                if (name.equalsIgnoreCase("Code")){
                    response.responseCode = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("ErrorMessage")){
                    response.errorMessage = bufferToString(textBuffer);
                }
                if (name.equalsIgnoreCase("ResponseStatus")) {
                    parseState = 0;
                }
                break;
            // States 2 to 4 reset on the first end tag, which is normally the closing tag of the
            // single value element they were entered for.
            case 2:
                if (name.equalsIgnoreCase("PID")) {
                    pid = bufferToLong(textBuffer);
                }
                parseState = 0;
                break;
            case 3:
                if (name.equalsIgnoreCase("PRN")) {
                    prn = bufferToLong(textBuffer);
                }
                parseState = 0;
                break;
            case 4:
                if (name.equalsIgnoreCase("ContentType")){
                    this.contentType = bufferToString(textBuffer);
                }
                parseState = 0;
                break;
            case 5:
                if (name.equalsIgnoreCase("ID")) {
                    currentImage.imageId = bufferToLong(textBuffer);
                }
                else if (name.equalsIgnoreCase("OID")) {
                    currentImage.organizationId = bufferToLong(textBuffer);
                }
                else if (name.equalsIgnoreCase("FileName"))
                {
                    currentImage.fileName = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("BinaryDataURL"))
                {
                    currentImage.binaryDataUrl = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("BinaryDataSize")){
                    currentImage.binaryDataSize = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("BinaryData")){
                    currentImage.binaryData = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("Content")) {
                    // The Content end tag finishes the record. The state returns to 0 so later
                    // top-level elements are matched again, and the finished image is appended.
                    parseState = 0;
                    images.addElement(currentImage);
                    currentImage = new ImageInfo();
                }
                break;
            case 6:
                // ID starts a new page's values, so leftover IFN names are cleared here.
                if (name.equalsIgnoreCase("ID")) {
                    currentHtmlPage.htmlPageId = bufferToLong(textBuffer);
                    this.imageIdList = null;
                }
                else if (name.equalsIgnoreCase("OID")) {
                    currentHtmlPage.oid = bufferToLong(textBuffer);
                }
                else if (name.equalsIgnoreCase("BIFN")) {
                    currentHtmlPage.backgroundImageFn = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("BIFNiOS7")) {
                    currentHtmlPage.backgroundImageFn = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("FileName")) {
                    currentHtmlPage.fileName = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("HTMLData")) {
                    currentHtmlPage.htmlData = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("IFN"))
                {
                    // IFN values are joined with commas, so a.png followed by b.png gives
                    // "a.png,b.png". The string is split again when the page closes.
                    if (this.imageIdList == null) {
                        this.imageIdList = bufferToString(textBuffer);
                    }
                    else {
                        this.imageIdList += "," + bufferToString(textBuffer);
                    }
                }
                else if (name.equalsIgnoreCase("Content")) {
                    currentHtmlPage.htmlData = GeneralUtils.replaceAll(currentHtmlPage.htmlData, "", "<title/>");
                    // strip CDATA section from Html content
                    if (currentHtmlPage.htmlData.startsWith("<![CDATA[") && currentHtmlPage.htmlData.endsWith("]]>"))
                        currentHtmlPage.htmlData = currentHtmlPage.htmlData.substring("<![CDATA[".length(),currentHtmlPage.htmlData.length()-"]]>".length());
                    // The page is appended before its links are built. Each image name becomes one
                    // PageId row pointing at this page's id, so two names give two rows with the
                    // same htmlPageId.
                    htmlPages.addElement(currentHtmlPage);
                    String[] imgLinks = null;
                    //fill the imageLinks db with the id and image name associated
                    if(this.imageIdList != null) {
                        imgLinks = GeneralUtils.split(this.imageIdList, ",");
                    }
                    if(imgLinks != null) {
                        for(int i = 0; i < imgLinks.length; ++i) {
                            PageId il = new PageId();
                            il.htmlPageId = currentHtmlPage.htmlPageId;
                            try {
                                il.imageFn = imgLinks[i];
                            }
                            catch (Exception e) {
                                Log.e(this.getClass().getName(),"imageID parse long:"+ e.getMessage());
                            }
                            // A name is linked only when it was set, so a failed assignment leaves
                            // no row.
                            if (il.imageFn != null)
                                imageLinks.addElement(il);
                        }
                    }
                    currentHtmlPage = new HtmlPage();
                    this.imageIdList = null;

                    parseState = 0;
                }
                break;
            case 7:
                if (name.equalsIgnoreCase("ID")){
                    currentMovie.movieId = bufferToLong(textBuffer);
                }
                else if (name.equalsIgnoreCase("OID")){
                    currentMovie.organizationId = bufferToLong(textBuffer);
                }
                else if (name.equalsIgnoreCase("FileName")){
                    currentMovie.fileName = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("TT")){
                    currentMovie.targetTitle = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("TD")){
                    currentMovie.targetDescription = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("MovieType")){
                    currentMovie.movieType = bufferToInt(textBuffer);
                }
                else if (name.equalsIgnoreCase("BinaryDataURL")){
                    currentMovie.binaryDataUrl = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("LowDefAvailable")){
                    currentMovie.lowDefAvailable = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("MedDefAvailable")){
                    currentMovie.medDefAvailable = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("HighDefAvailable")){
                    currentMovie.highDefAvailable = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("StreamURL")) {
                    currentMovie.streamUrl = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("WebURL")) {
                    currentMovie.webMovieUrl = bufferToString(textBuffer);
                }
                else if (name.equalsIgnoreCase("Content")) {
                // A movie without StreamURL falls back to its binaryDataUrl, so streamUrl is
                // filled whenever either element was present.
                if (currentMovie.streamUrl == null) {
                    currentMovie.streamUrl = currentMovie.binaryDataUrl;
                }
                movies.addElement(currentMovie);

                    currentMovie = new RecordData();
                    parseState = 0;
                    }
                break;

            case 8:
                {
                    // In well-formed XML every end tag follows a start tag that created
                    // textBuffer, so it is not null when this log line reads it.
                    Log.e(TAG, "Name:" + name+"  content:"+textBuffer.toString());
                    if (name.equalsIgnoreCase("ID")) {
                        currentAudio.audioId = bufferToLong(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("OID")) {
                        currentAudio.organizationId = bufferToLong(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("FileName")) {
                        currentAudio.fileName = bufferToString(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("TT")) {
                        currentAudio.targetTitle = bufferToString(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("TD")) {
                        currentAudio.targetDescription = bufferToString(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("AudioType")) {
                        currentAudio.audioType = bufferToInt(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("StreamURL")) {
                        currentAudio.streamUrl = bufferToString(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("BinaryDataURL")) {
                        currentAudio.binaryDataUrl = bufferToString(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("BinaryDataSize")) {
                        currentAudio.binaryDataSize = bufferToString(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("WebURL")) {
                        currentAudio.webAudioUrl = bufferToString(textBuffer);
                    }
                    else if (name.equalsIgnoreCase("Content")) {
                        audios.addElement(currentAudio);
                        currentAudio = new AnswerRecord();
                        parseState = 0;
                    }
                }
                break;
        }
        // The response end tag triggers storage. If no ContentType was read, nothing is saved and
        // no revision is touched.
        if (name.equalsIgnoreCase("GetContent_Response")&&(this.contentType != null)){
            if(this.contentType.equalsIgnoreCase("HTMLPAGE")){
                // The revision table is picked from the global UrlBuilder.contentType, not from
                // the XML. Any value other than 5, 6 or 7 leaves tableName null, so the pages are
                // still saved but no revision is recorded.
                switch(UrlBuilder.contentType)
                {
                    case 5:
                        tableName = "GUIDESHTMLPAGES";
                        break;

                    case 6:
                        tableName = "GPMENUITEMHTMLPAGES";
                        break;

                    case 7:
                        tableName = "INTROPAGESHTMLPAGES";
                        break;

                    default:
                        tableName = null;
                        break;
                }
            }
            else
                if(this.contentType.equalsIgnoreCase("AUDIO"))
                {
                    // Counts read 0 when no Content element of that type created the list.
                    Log.i(TAG,"HVT: ParseAUDIOContent Finished. \n "+"Total Number of Records: "+(this.audios == null ? 0 : this.audios.size()));
                }
                else
                if (this.contentType.equalsIgnoreCase("IMAGE"))
                {
                    Log.i(TAG,"HVT: ParseIMAGEContent Finished. \n "+ "Total Number of Records: "+(this.images == null ? 0 : this.images.size()));
                }
                else
                    if (this.contentType.equalsIgnoreCase("MOVIE"))
                    {
                        Log.i(TAG,"HVT: ParseMOVIEContent Finished. \n "+"Total Number of Records: "+(this.movies == null ? 0 : this.movies.size()));
                    }
        // For HTML pages the revision is set to 0 before the save and to PRN after it. If saving
        // throws, the stored revision stays 0; for example, a PRN of 17 is written only after
        // saveContent returns.
        ComponentRevision revDB = null;
        if (this.tableName != null){
            revDB = new ComponentRevision();
            // The revision row is keyed by the table name, the current session state's id and the
            // PID read earlier.
            revDB.initialize(this.tableName, (Session.getInstance().sessionState.getId()), this.pid);
            revDB.saveRevisionNumber(0L);
        }
        saveContent(this.contentType);
        if(this.tableName != null){
            revDB.saveRevisionNumber(this.prn);
        }
        }

    }

    @Override
    public void startElement(String uri, String name,
                             String qName, Attributes atts) {
	// Start tags are examined only in state 0. Inside a record or value element they just reset
	// the text buffer.
	switch(parseState){
		case 0:
			if(name.equalsIgnoreCase("Content")){
                // A Content element that arrives before any ContentType, or that has an
                // unrecognised type, leaves the state at 0, so its children are ignored.
                if((contentType != null)&&(contentType.length() > 0)) {
                    if (contentType.equalsIgnoreCase("IMAGE")) {
                        if (images == null)
                            images = new Vector<ImageInfo>(1, 1);
                            
                        parseState = 5;
                    }
                    else if(contentType.equalsIgnoreCase("HTMLPAGE")){
                        if(htmlPages == null)
                            htmlPages = new Vector<HtmlPage>(1, 1);
                        if(imageLinks == null)
                            imageLinks = new Vector<PageId>(1, 1);
                        parseState = 6;
                        htmlBuffer = new StringBuffer();
                        // Clearing here keeps image names from the previous page out of this one.
                        imageIdList = null;
                    }
                    else if(contentType.equalsIgnoreCase("AUDIO")){
                        if(audios == null)
                            audios = new Vector<AnswerRecord>(1, 1);
                        parseState = 8;
                    }
                    else if(contentType.equalsIgnoreCase("MOVIE")){
                        if(movies == null)
                            movies = new Vector<RecordData>(1, 1);
                        parseState = 7;
                     }
                }
			}
            else if(name.equalsIgnoreCase("ContentType")){
                // contentType is cleared on entry, so an older type is not reused while the new
                // value is read.
                contentType = null;
                parseState = 4;
            }
            else if(name.equalsIgnoreCase("PID")){
                parseState = 2;
            }
            else if(name.equalsIgnoreCase("PRN")){
                parseState = 3;
            }
            else if(name.equalsIgnoreCase("ResponseStatus")){
                // The flag is set as soon as the element opens, before any of its Code or
                // ErrorMessage children are read.
                response.hasResponseStatus = true;
                parseState = 1;
            }
			break;
        }
	// A new buffer is created for every start tag in every state. Any parent text gathered before
	// a child element is therefore discarded when the child opens.
	textBuffer = new StringBuffer();
    }
}
