/*
 * Parses an embedded-contents XML document through SAX callbacks and uses the integer state field
 * to track which section is open: 0 at top level, 1 inside ContentImages, 2 inside a Movie, 3
 * inside an Audio and 4 inside ContentOther. startElement changes state only at top level and
 * always starts a fresh text buffer, which characters then fills. endElement reads that buffer
 * into the current audio or movie record, or builds an asset loader for each file name whose file
 * is not yet downloaded. When the closing EmbeddedContents tag arrives, the collected audio and
 * movie records are written to their tables, the loader list is handed to ContentRefreshTask and
 * finished is set.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.assets.AssetLoader;
import com.welvelia.assets.AssetUtils;
import com.welvelia.assets.AudioAssetLoader;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.assets.VideoAssetLoader;
import com.welvelia.database.tables.AudioRecord;
import com.welvelia.database.tables.MovieTable;
import com.welvelia.download.ContentRefreshTask;
import com.welvelia.model.AnswerRecord;
import com.welvelia.model.ImageInfo;
import com.welvelia.model.RecordData;
import com.welvelia.model.Session;
import com.welvelia.utilities.SessionHelper;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * This implementation obtains the lists of embedded image, audio, movie and other assets.
 */
public class EmbeddedContentsHandler extends XmlValueHandler {

    private static final String TAG = EmbeddedContentsHandler.class.getSimpleName();

    /**
     * Scratch flag shared by every file-name branch: it is set true, then cleared when the loader
     * reports the file as downloaded, and a loader is queued only while it is still true.
     */
    private boolean added;
    /**
     * Counts of queued loaders per kind (image, audio, movie, other); they are read only when
     * EmbeddedContents closes, to be logged.
     */
    private int imageCount;
    private int audioCount;
    private int movieCount;
    private int otherCount;

    private long startMillis = 0;
    private long endMillis = 0;

    private String pendingText = null;
    /**
     * Text of the current element; it is replaced by an empty buffer on every start tag, so at an
     * end tag it holds only the characters seen since the last opening tag.
     */
    private StringBuffer text = null;
    /**
     * Section being parsed: 0 top level, 1 images, 2 movie, 3 audio, 4 other; each non-zero state
     * goes back to 0 only on its own closing tag.
     */
    private int state = 0;
    Session settings = Session.getInstance();

    private String lastValue = null;
    /**
     * Loaders for files still to fetch, in document order; this same Vector is passed to
     * ContentRefreshTask at the end.
     */
    public Vector<AssetLoader> assets = new Vector<AssetLoader>();

    private ImageInfo imageInfo = new ImageInfo();

    /**
     * Audio record being filled; when Audio closes it is appended to audios and replaced by a new
     * instance.
     */
    private AnswerRecord currentAudio = new AnswerRecord();
    /**
     * Created on the first completed Audio, so it stays null when the document has none and
     * nothing is written for audio.
     */
    private Vector<AnswerRecord> audios = null;

    /**
     * Movie record being filled; it is replaced when Movie closes, whether or not it was kept.
     */
    private RecordData currentMovie = new RecordData();
    /**
     * Created on the first kept movie; stays null when no Movie had a file name.
     */
    private Vector<RecordData> movies = null;

    public EmbeddedContentsHandler(Context context) {
        super(context);
    }

    /**
     * Writes every collected audio record with saveOrUpdate inside one transaction; does nothing
     * when no Audio element closed.
     */
    private void initDefaults() {


        // store audio records
        if (audios != null) {
            AudioRecord audTable = new AudioRecord();

            // If a saveOrUpdate call throws, commitTransaction is skipped, but the finally block
            // still ends the transaction and the exception propagates out of endElement.
            try {
                audTable.beginTransaction2();
                for (int i = 0; i < audios.size(); i++) {
                    audTable.saveOrUpdate(audios.elementAt(i));
                }

                audTable.commitTransaction();
            } finally {
                audTable.endTransaction2();
            }

        }

    }

    /**
     * Same transaction pattern as initDefaults, applied to the movie records kept when each Movie
     * closed.
     */
    private void saveMovies() {

        if (movies != null) {
            MovieTable table = new MovieTable();

            try {
                table.beginTransaction2();
                for (int i = 0; i < movies.size(); i++) {
                    table.saveOrUpdate(movies.elementAt(i));
                }

                table.commitTransaction();
            } finally {
                table.endTransaction2();
            }

        }

    }


    @Override
    public void characters(char[] ch, int start, int length) {
        // Text is kept only inside a section, so characters at top level are dropped; the buffer
        // is null until the first start tag.
        if (state != 0 && ch != null && length != 0 && text != null) {
            try {
                // An append failure, such as a start or length outside the array, is logged and
                // that chunk is lost instead of stopping the parse.
                text.append(ch, start, length);
            } catch (Exception e) {
                Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (state) {

        case 1: // reading image

            // Each IFN inside ContentImages names one image; the section stays open until
            // ContentImages closes, so many images are read in a single state-1 stretch.
            if (localName.equalsIgnoreCase("IFN")) {
                String imageFileName = bufferToString(text);
                ImageAssetLoader imageLoader = new ImageAssetLoader(context, imageFileName);

                added = true;
                // do not add if already downloaded
                if (imageLoader.isDownloaded()) {
                    added = false;
                }

                if (added) {
                    assets.add(imageLoader);
                    imageCount++;
                }
            } else if (localName.equalsIgnoreCase("ContentImages")) {
                state = 0;
            }
            break;

        case 3: // reading audio

            // Audio fields are matched by element name; FileName and AFN both set fileName, so
            // whichever closes later wins.
            if (localName.equalsIgnoreCase("ID")) {
                currentAudio.audioId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("OID")) {
                currentAudio.objectId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("FileName")) {
                currentAudio.fileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("TT")) {
                currentAudio.targetTitle = bufferToString(text);
            } else if (localName.equalsIgnoreCase("TD")) {
                currentAudio.targetDescription = bufferToString(text);
            } else if (localName.equalsIgnoreCase("StreamURL")) {
                currentAudio.streamUrl = bufferToString(text);
                // A stream URL clears any cached file reference already on the record.
                currentAudio.cachedFile = null;
            } else if (localName.equalsIgnoreCase("AFN")) {
                String audioFilename = bufferToString(text);

                // The record keeps only the file name from AssetUtils.getFileName, while the
                // loader receives the full value from the document.
                currentAudio.fileName = AssetUtils.getFileName(audioFilename);

                AudioAssetLoader loader = new AudioAssetLoader(context, audioFilename);

                added = true;
                if (loader.isDownloaded()) {
                    // check for file existence
                    added = false;
                }

                if (added) {
                    assets.add(loader);
                    audioCount++;
                }

            } else if (localName.equalsIgnoreCase("Audio")) {

                if (audios == null) {
                    audios = new Vector<AnswerRecord>();
                }

                // The record is stored even if none of its fields were set, and a fresh object
                // follows so a later Audio element cannot overwrite it.
                audios.addElement(currentAudio);
                currentAudio = new AnswerRecord();
                state = 0;
            }
            break;

        case 2: // reading movie record

            // LDA, MDA and HDA fill the availability strings, which are separate fields from
            // lowResFile, midResFile and highResFile tested under MFN.
            if (localName.equalsIgnoreCase("ID")) {
                currentMovie.movieId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("OID")) {
                currentMovie.objectId = bufferToLong(text);
            } else if (localName.equalsIgnoreCase("FileName")) {
                currentMovie.fileName = bufferToString(text);
            } else if (localName.equalsIgnoreCase("TT")) {
                currentMovie.targetTitle = bufferToString(text);
            } else if (localName.equalsIgnoreCase("TD")) {
                currentMovie.targetDescription = bufferToString(text);
            } else if (localName.equalsIgnoreCase("BinaryDataURL")) {
                currentMovie.binaryDataUrl = bufferToString(text);
            } else if (localName.equalsIgnoreCase("LDA")) {
                currentMovie.lowDefAvailable = bufferToString(text);
            } else if (localName.equalsIgnoreCase("MDA")) {
                currentMovie.medDefAvailable = bufferToString(text);
            } else if (localName.equalsIgnoreCase("HDA")) {
                currentMovie.highDefAvailable = bufferToString(text);
            } else if (localName.equalsIgnoreCase("StreamURL")) {
                currentMovie.streamUrl = bufferToString(text);
            } else if (localName.equalsIgnoreCase("MFN")) {
                String movieFilename = bufferToString(text);

                // strip path
                currentMovie.fileName = AssetUtils.getFileName(movieFilename);

                // When any resolution file field is set, SessionHelper.selectValue picks a
                // resolution string R from them and it is inserted before the extension of both
                // names: a local name base plus extension E becomes base_R plus E, and the asset
                // path gets the same suffix, so the loader fetches the resolution-specific file.
                if (currentMovie.lowResFile != null || currentMovie.midResFile != null
                        || currentMovie.highResFile != null) {

                    String resolution = SessionHelper.selectValue(currentMovie.lowResFile,
                            currentMovie.midResFile, currentMovie.highResFile);

                    // make local file name with resolution extension

                    currentMovie.fileName = AssetUtils.stripExtension(currentMovie.fileName)
                            + "_"
                            + resolution
                            + AssetUtils.getExtension(currentMovie.fileName);

                    // make asset name with resolution extension
                    movieFilename = AssetUtils.stripExtension(movieFilename) + "_" + resolution
                            + AssetUtils.getExtension(movieFilename);
                }

                // The loader gets the full path, suffixed when a resolution was chosen, not the
                // stripped local file name.
                VideoAssetLoader loader = new VideoAssetLoader(context, movieFilename);

                added = true;
                if (loader.isDownloaded()) {
                    // check for file existence
                    added = false;
                }

                if (added) {
                    assets.add(loader);
                    movieCount++;
                }

            } else if (localName.equalsIgnoreCase("Movie")) {

                // A movie is kept only if MFN or FileName gave it a file name; a missing StreamURL
                // falls back to BinaryDataURL.
                if (currentMovie.fileName != null) {
                    if (currentMovie.streamUrl == null) {
                        currentMovie.streamUrl = currentMovie.binaryDataUrl;
                    }
                    if (movies == null) {
                        movies = new Vector<RecordData>();
                    }
                    movies.addElement(currentMovie);
                }
                // The record is replaced in both cases, so a dropped movie leaves nothing in the
                // next one.
                currentMovie = new RecordData();
                state = 0;
            }

            break;

        case 4: // reading other asset

            // Same check as for images: each OFN queues an OtherAssetLoader unless its file is
            // already downloaded.
            if (localName.equalsIgnoreCase("OFN")) {
                String fileName = bufferToString(text);

                OtherAssetLoader loader = new OtherAssetLoader(context, fileName);

                added = true;
                if (loader.isDownloaded()) {
                    // check for file existence
                    added = false;
                }

                if (added) {
                    assets.add(loader);
                    otherCount++;
                }

            } else if (localName.equalsIgnoreCase("ContentOther")) {
                state = 0;
            }
            break;

        case 0: // top level

            // The closing EmbeddedContents tag is seen only in state 0, that is, once every open
            // section has closed.
            if (localName.equalsIgnoreCase("EmbeddedContents")) {
                Log.i(TAG, "Num images:" + imageCount);
                Log.i(TAG, "Num audios:" + audioCount);
                Log.i(TAG, "Num movies:" + movieCount);
                Log.i(TAG, "Num other assets:" + otherCount);

                // Audio records are saved first, then movies; a database exception in either ends
                // this block early, so the pending assets are not handed over and finished stays
                // unset.
                initDefaults();
                saveMovies();

                // give the list of assets to download to the Refresh task
                ContentRefreshTask.setPendingAssets(assets);
                finished = true;
            }
            break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Sections are entered only from top level; a start tag inside a section never changes
        // state, so nested elements are read as fields.
        switch (state) {
        case 0: // top level

            if (localName.equalsIgnoreCase("ContentImages")) {
                state = 1;
            } else if (localName.equalsIgnoreCase("Audio")) {
                state = 3;
            } else if (localName.equalsIgnoreCase("Movie")) {
                state = 2;
            } else if (localName.equalsIgnoreCase("ContentOther")) {
                state = 4;
            }
            break;
        }

        // Runs for every start tag in every state, so the next end tag sees just the text since
        // this tag.
        text = new StringBuffer();
    }

}
