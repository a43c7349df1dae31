/*
 * Parses one feed section at a time through TestDatabase.parse, then checks the rows through the
 * classes that start-up and screens read them with. Where no such class is used, it checks them
 * with raw SQL through value(). Each test runs on a newly installed database with organisation
 * 1001 and program PROGRAM in the session, and the database is closed again afterwards.
 */
package com.welvelia.database;

import static com.welvelia.database.TestDatabase.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welvelia.content.db.AudioData;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.GuideAudioQuery;
import com.welvelia.content.db.ItemLoader;
import com.welvelia.content.db.LocationDao;
import com.welvelia.content.db.MovieDao;
import com.welvelia.content.db.ProgramQueries;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TabStore;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Choice;
import com.welvelia.model.Session;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.KeyValue;
import com.welvelia.xml.EmbeddedContentsHandler;
import com.welvelia.xml.GuideListParser;
import com.welvelia.xml.LocationParser;
import com.welvelia.xml.ProgramXmlParser;
import com.welvelia.xml.TabBarXmlHandler;
import com.welvelia.xml.TrackedObjectParser;

import java.util.Vector;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The program, guide, location, tab bar, embedded content and tracked object sections parsed into the
 * database and read back through the queries the start-up and the screens use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentSectionsTest {

    /**
     * Used both as the session's program and inside the feed, so the link tables can be queried by
     * it.
     */
    private static final long PROGRAM = 2001;

    @Before
    public void installDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        Session.getInstance().sessionState.setOrganizationId("1001");
        Session.getInstance().setProgramId(PROGRAM);
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows, no result
     * or a null value. For example, the ActivityID query below gives "31".
     */
    private static String value(String sql) {
        KeyValue[][] rows = TableGateway.queryRows(sql);
        return rows == null || rows.length == 0 || rows[0][0].value == null ? null : rows[0][0].value.toString();
    }

    @Test
    public void programSectionFillsTheProgramAndItsLinkTables() throws Exception {
        // Each program child fills its own link table. ID and TS become ActivityID and
        // TargetSequence, and GPID and PGPID become GPMenuItemID and ParentGPMenuItemID.
        String feed = "<CS2Payload><Programs><Program><ID>" + PROGRAM + "</ID><OID>1001</OID>"
                + "<TPT>Main Program</TPT><TPD>All of it</TPD>"
                + "<ProgramActivity ID=\"31\" TS=\"4\"/>"
                + "<ProgramBanners><ID>9</ID></ProgramBanners>"
                + "<ProgramMoreMenuItem GPID=\"501\" PGPID=\"500\" TS=\"2\"/>"
                + "</Program></Programs></CS2Payload>";
        assertTrue(parse(feed, new ProgramXmlParser(0, RuntimeEnvironment.getApplication())));

        ProgramQueries program = new ProgramQueries(PROGRAM);
        assertEquals(PROGRAM, program.programId);
        assertEquals("Main Program", program.title);
        assertEquals("31", value("SELECT ActivityID FROM CM_PROGRAM_CM_ACTIVITY WHERE ProgramID=" + PROGRAM));
        // Values come back as text through value(), so the sequence 4 is compared as "4".
        assertEquals("4", value("SELECT TargetSequence FROM CM_PROGRAM_CM_ACTIVITY WHERE ProgramID=" + PROGRAM));
        assertEquals("9", value("SELECT BannerID FROM CM_PROGRAM_CM_BANNER WHERE ProgramID=" + PROGRAM));
        assertEquals("500", value("SELECT ParentGPMenuItemID FROM CM_PROGRAM_MOREMENU WHERE GPMenuItemID=501 AND ProgramID="
                + PROGRAM));
    }

    @Test
    public void guideSectionIsLoadedWithItsAudios() throws Exception {
        // Audios nested inside the guide are stored against guide 77.
        String feed = "<CS2Payload><Guides><Guide><ID>77</ID><TT>Highlights</TT><TD>The best rooms</TD>"
                + "<GuideAudios><GuideAudio><ID>700</ID><TT>Welcome</TT></GuideAudio></GuideAudios>"
                + "</Guide></Guides></CS2Payload>";
        assertTrue(parse(feed, new GuideListParser(RuntimeEnvironment.getApplication())));

        Guide guide = new Guide();
        assertTrue(guide.loadGuide(77));
        assertEquals("Highlights", guide.targetTitle);
        // loadGuide returns false for an ID with no row rather than throwing.
        assertFalse(new Guide().loadGuide(78));
        Vector<Choice> audios = GuideAudioQuery.getGuideAudios(77);
        assertEquals(1, audios.size());
        assertEquals(700L, audios.get(0).audioId);
        assertEquals("Welcome", audios.get(0).targetTitle);
    }

    @Test
    public void locationSectionIsLoadedByIdAndTitle() throws Exception {
        // This section uses full element names such as LocationID and TargetTitle rather than the
        // short codes used by other sections.
        String feed = "<CS2Payload><Locations><Location><LocationID>61</LocationID><TargetTitle>Hall A</TargetTitle>"
                + "<PublicReference>HA</PublicReference><Latitude>51.5</Latitude><Longitude>-0.12</Longitude>"
                + "</Location></Locations></CS2Payload>";
        assertTrue(parse(feed, new LocationParser(RuntimeEnvironment.getApplication())));

        LocationDao location = new LocationDao();
        assertTrue(location.load(61));
        assertEquals("Hall A", location.title);
        assertEquals(-0.12, location.longitude, 0.0001);
        // The match is on HA, the PublicReference, not on the title Hall A.
        assertEquals(1, location.findLocationIdsByTitle("HA").size());
    }

    @Test
    public void tabBarSectionReplacesTheTabsOfItsBarAndStoresTheSlideOutMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first feed gives bar 41 the tabs 401 and 402, plus slide-out menu 51.
        String first = "<CS2Payload><TabBar><ID>41</ID><N>Main</N><Tabs>"
                + "<Tab><ID>401</ID><TT>Home</TT><TID>41</TID><TS>1</TS></Tab>"
                + "<Tab><ID>402</ID><TT>Old</TT><TID>41</TID><TS>2</TS></Tab></Tabs></TabBar>"
                + "<SlideOutMenus><SlideOutMenu><ID>51</ID><TT>More</TT><TD>Everything else</TD></SlideOutMenu>"
                + "</SlideOutMenus></CS2Payload>";
        assertTrue(parse(first, new TabBarXmlHandler(context)));
        // The second feed for the same bar lists only tab 401. Afterwards tab 402 is gone, so a
        // bar's tabs are replaced rather than merged.
        String second = "<CS2Payload><TabBar><ID>41</ID><N>Main</N><Tabs>"
                + "<Tab><ID>401</ID><TT>Home</TT><TID>41</TID><TS>1</TS></Tab></Tabs></TabBar></CS2Payload>";
        assertTrue(parse(second, new TabBarXmlHandler(context)));

        // The result is read from Session.tabs, ordered by TargetSequence.
        new TabStore().beginBatch().loadByName("SELECT * FROM CM_TAB WHERE TabBarID=41 ORDER BY TargetSequence");
        assertEquals(1, Session.getInstance().tabs.size());
        assertEquals("Home", Session.getInstance().tabs.get(0).title);

        // Menu 51 from the first feed is still there, even though the second feed had no
        // SlideOutMenus section.
        ItemLoader menu = new ItemLoader(51);
        assertEquals("More", menu.title);
        assertEquals("Everything else", menu.subtitle);
    }

    @Test
    public void embeddedContentStoresAudiosAndMoviesAndQueuesTheirFiles() throws Exception {
        EmbeddedContentsHandler handler = new EmbeddedContentsHandler(RuntimeEnvironment.getApplication());
        // One content image, one audio and one movie give the three queued assets checked next.
        assertTrue(parse("<CS2Payload><EmbeddedContents><ContentImages><IFN>img/hall.jpg</IFN></ContentImages>"
                + "<Audio><ID>700</ID><TT>Welcome</TT><AFN>audio/welcome.mp3</AFN></Audio>"
                + "<Movie><ID>800</ID><TT>Tour film</TT><BinaryDataURL>http://127.0.0.1/m</BinaryDataURL>"
                + "<MFN>movies/film.mp4</MFN></Movie></EmbeddedContents></CS2Payload>", handler));

        assertEquals(3, handler.assets.size());
        AudioData audio = new AudioData();
        assertTrue(audio.loadById(700));
        // Folder prefixes are dropped, so audio/welcome.mp3 is stored as welcome.mp3.
        assertEquals("welcome.mp3", audio.fileName);
        // loadById returns false for an audio ID that was never fed.
        assertFalse(new AudioData().loadById(701));
        MovieDao movie = new MovieDao(800);
        assertEquals("film.mp4", movie.fileName);
        // BinaryDataURL becomes the movie's streamUrl.
        assertEquals("http://127.0.0.1/m", movie.streamUrl);
    }

    @Test
    public void trackedObjectSectionIsStoredWithItsGroupAndGuide() throws Exception {
        // G is stored as TOGroup and GID as GuideID. value() returns text, so GuideID is compared
        // as "77".
        assertTrue(parse("<CS2Payload><TrackedObjects><TrackedObject><ID>91</ID><TT>Shuttle</TT><G>Buses</G>"
                + "<GID>77</GID><ObID>81</ObID><TC>#FF0000</TC></TrackedObject></TrackedObjects></CS2Payload>",
                new TrackedObjectParser(RuntimeEnvironment.getApplication())));

        assertEquals("Shuttle", value("SELECT TargetTitle FROM CMMZA_TRACKED_OBJECT WHERE TrackedObjectID=91"));
        assertEquals("Buses", value("SELECT TOGroup FROM CMMZA_TRACKED_OBJECT WHERE TrackedObjectID=91"));
        assertEquals("77", value("SELECT GuideID FROM CMMZA_TRACKED_OBJECT WHERE TrackedObjectID=91"));
    }
}
