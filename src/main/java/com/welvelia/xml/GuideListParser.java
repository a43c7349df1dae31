/*
 * Reads Guide records from a SAX payload into Section objects kept in the shared Session's guides
 * list. Nested GuideAudio and GuideMovie entries are collected both on their guide and in flat
 * lists. A state machine in startElement and endElement tracks whether parsing is outside a guide,
 * inside one, or inside an audio or movie entry, and each child's text goes to the matching field
 * when that child closes. When CS2Payload closes, the stored audios and movies of the received
 * guides are deleted, the guides are written, the new movies and audios are inserted, and finished
 * is set.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.GuideAudioTable;
import com.welvelia.database.tables.GuideMovieTable;
import com.welvelia.database.tables.GuideTable;
import com.welvelia.model.Choice;
import com.welvelia.model.ChoiceSummary;
import com.welvelia.model.Section;
import com.welvelia.model.Session;

import java.util.Vector;

import org.xml.sax.Attributes;

public class GuideListParser extends XmlValueHandler {

    /**
     * Replaced at each Guide start and set to null when the guide closes, so it is only valid in
     * states 1 to 3.
     */
    Section currentGuide = new Section();
    StringBuffer textBuffer = null;

    /**
     * currentAudio and currentMovie hold the entry being read in states 2 and 3; the audios and
     * movies vectors collect every entry from all guides for the database batches.
     */
    public Choice currentAudio = null;
    public ChoiceSummary currentMovie = null;

    public Vector<Choice> audios = null;
    public Vector<ChoiceSummary> movies = null;

    // 0: outside a guide, 1: inside <Guide>, 2: inside <GuideAudio>, 3: inside <GuideMovie>
    private int state = 0;

    /**
     * Shared singleton, so the guides list filled here is the one other code reads through
     * Session.
     */
    Session cache = Session.getInstance();

    public GuideListParser(Context context) {
        super(context);
        // Clears guides left from an earlier parse before this one starts filling the list.
        cache.guides = null;
    }

    /**
     * Joins the guide ids into a comma list, e.g. guides 5 and 9 give "5,9", deletes the movies
     * and audios stored for those ids, then writes the guides in one insert batch. With no guides
     * read it returns without changing the database.
     */
    private void initDefaults() {
        if (null == cache.guides || cache.guides.size() == 0) return;
        /** Remove the stored movies and audios of the received guides before saving the guides */
        GuideMovieTable movieTable = new GuideMovieTable();
        GuideAudioTable audioTable = new GuideAudioTable();

        StringBuffer idList = new StringBuffer();
        for (int i = 0; i < cache.guides.size(); i++) {
            if (i > 0) idList.append(",");
            idList.append(cache.guides.elementAt(i).guideId);
        }
        movieTable.deleteByIds(idList.toString());
        audioTable.deleteByIds(idList.toString());

        GuideTable guideTable = new GuideTable();
        guideTable.prepareInsertStatement();
        try {
            for (int i = 0; i < cache.guides.size(); i++)
                guideTable.update(cache.guides.elementAt(i));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Save exception:" + e.getMessage());
        } finally {
            guideTable.finishBatch();
        }
    }

    /**
     * Inserts every collected movie in one batch; finishBatch runs in finally, so an update that
     * throws skips the remaining movies but still closes the batch.
     */
    private void saveMovies() {
        if (movies == null) return;
        GuideMovieTable movieTable = new GuideMovieTable();
        movieTable.prepareInsertStatement();
        try {
            for (int i = 0; i < movies.size(); i++)
                movieTable.update(movies.elementAt(i));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Save exception:" + e.getMessage());
        } finally {
            movieTable.finishBatch();
        }
    }

    /**
     * Same batch pattern as saveMovies, applied to the collected audios.
     */
    private void saveAudios() {
        if (audios == null) return;
        GuideAudioTable audioTable = new GuideAudioTable();
        audioTable.prepareInsertStatement();
        try {
            for (int i = 0; i < audios.size(); i++)
                audioTable.update(audios.elementAt(i));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Save exception:" + e.getMessage());
        } finally {
            audioTable.finishBatch();
        }
    }


    // SAX parsing handling --------------------------------------------------
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text is buffered only inside a guide or one of its entries.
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

        // The state picks which object receives the closed child's text: the guide in state 1, the
        // audio in state 2, the movie in state 3.
        switch (state) {
            case 0:
                break;


            case 1:  // Guide processing
                // The guide's own ID; nested entries copy it when their own ID closes, so it has
                // to be read first.
                if (localName.equalsIgnoreCase("ID")) {
                    currentGuide.guideId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("OID")) {
                    currentGuide.oid = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("TT")) {
                    currentGuide.targetTitle = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("TD")) {
                    currentGuide.targetDescription = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("Type")) {
                    currentGuide.type = bufferToInt(textBuffer);
                } else if (localName.equalsIgnoreCase("Tags")) {
                    currentGuide.tags = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("SURL")) {
                    currentGuide.showUrl = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("UEB")) {
                    currentGuide.useEmbeddedBrowser = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("IFN")) {
                    currentGuide.imageFn = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("HID")) {
                    currentGuide.htmlPageId = bufferToLong(textBuffer);
                } else if (localName.equalsIgnoreCase("IFN")) {
                    currentGuide.imageFn = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("SSS")) {
                    currentGuide.startSlideShow = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("OAFT")) {
                    currentGuide.onlyAllowFlickThru = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("OSD")) {
                    currentGuide.overrideSlideShowDelay = bufferToDouble(textBuffer);
                } else if (localName.equalsIgnoreCase("AAR")) {
                    currentGuide.allowAutoRotate = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("CTIFN")) {
                    currentGuide.customTitleBackgroundImageFn = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("CTIFNiOS7")) {
                    currentGuide.ctifn = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("STT")) {
                    currentGuide.suppressTitleText = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("RIFP")) {
                    currentGuide.rifp = bufferToBoolean(textBuffer);
                } else if (localName.equalsIgnoreCase("CBIFN")) {
                    currentGuide.cbifn = bufferToString(textBuffer);

                } else if (localName.equalsIgnoreCase("Guide")) {
                    // Closing the guide stores it in the shared list and returns to state 0; its
                    // nested entries were already attached to it.
                    cache.guides.addElement(currentGuide);
                    currentGuide = null;
                    state = 0;
                } else if (localName.equalsIgnoreCase("GuideMovies") || localName.equalsIgnoreCase("GuideAudios")) {
                    // ignore it
                } else {
                    // Any other element name is only logged at verbose level.
                    Log.v(getClass().getName(), "Element name<" + localName + "> not found");
                }
                break;

            case 2: // GuideAudio
                if (localName.equalsIgnoreCase("ID")) {
                    // The guide id copied is whatever currentGuide holds when this ID closes, so
                    // the guide's ID element must come before its audio entries for the link to be
                    // right.
                    currentAudio.audioId = bufferToLong(textBuffer);
                    currentAudio.guideId = currentGuide.guideId;
                } else if (localName.equalsIgnoreCase("TT")) {
                    currentAudio.targetTitle = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("TD")) {
                    currentAudio.targetDescription = bufferToString(textBuffer);

                } else if (localName.equalsIgnoreCase("GuideAudio")) {
                    // Each audio goes into the flat list for saving and into its guide's own list,
                    // then parsing returns to the guide state.
                    audios.addElement(currentAudio);
                    currentGuide.audios.addElement(currentAudio);
                    currentAudio = null;
                    state = 1;
                } else {
                    Log.e(getClass().getName(), "Element name<" + localName + "> not found");
                }
                break;

            case 3: // GuideMovie
                if (localName.equalsIgnoreCase("ID")) {
                    currentMovie.movieId = bufferToLong(textBuffer);
                    // Same rule as for audios: the guide's ID must already have been read for this
                    // link.
                    currentMovie.guideId = currentGuide.guideId;
                } else if (localName.equalsIgnoreCase("TT")) {
                    currentMovie.targetTitle = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("TD")) {
                    currentMovie.targetDescription = bufferToString(textBuffer);
                } else if (localName.equalsIgnoreCase("GuideMovie")) {
                    // Each movie goes into the flat list and the guide's list before state returns
                    // to 1.
                    movies.addElement(currentMovie);
                    currentGuide.movies.addElement(currentMovie);
                    currentMovie = null;
                    state = 1;
                } else {
                    Log.e(getClass().getName(), "Element name<" + localName + "> not found");
                }
                break;
        }

        // Order matters: initDefaults deletes the stored movies and audios of the received guides
        // before saveMovies and saveAudios insert the new ones; the other way round would delete
        // the rows just written.
        if (localName.equalsIgnoreCase("CS2Payload")) {
            initDefaults();
            saveMovies();
            saveAudios();
            finished = true;
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        // Element starts move the state forward; element ends in endElement move it back.
        switch (state) {
            case 0:  // processing grouped by <Guides>
                if (localName.equalsIgnoreCase("Guide")) {
                    state = 1;
                    if (cache.guides == null) cache.guides = new Vector<Section>();
                    currentGuide = new Section();
                } else if (localName.equalsIgnoreCase("Guides")) {
                    // A Guides wrapper starts a fresh list, dropping any guides read earlier in
                    // this payload.
                    cache.guides = null;
                }
                break;

            case 1:
                // The flat list and the guide's own list are each created on the first entry that
                // needs them.
                if (localName.equalsIgnoreCase("GuideMovie")) {
                    state = 3;
                    if (movies == null) movies = new Vector<ChoiceSummary>();
                    if (currentGuide.movies == null) currentGuide.movies = new Vector<ChoiceSummary>();
                    currentMovie = new ChoiceSummary();
                } else if (localName.equalsIgnoreCase("GuideAudio")) {
                    state = 2;
                    if (audios == null) audios = new Vector<Choice>();
                    if (currentGuide.audios == null) currentGuide.audios = new Vector<Choice>();
                    currentAudio = new Choice();
                }
                break;
        }
        // Runs after the switch, so the Guide start that just entered state 1 also gets a fresh
        // buffer; in state 0 the old buffer is kept but unused.
        if (state != 0) textBuffer = new StringBuffer();
    }

}
