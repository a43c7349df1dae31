/*
 * Each test parses a small XML payload with TestDatabase.parse and one section parser, then reads
 * the rows back through the query or data class a screen uses. The tests check ordering, lookups
 * by reference and the fields derived from the feed. Every test starts from a newly installed
 * database with organisation 1001 and program 2001 in the session, and the database is closed
 * afterwards. Program 2001 is the key the banner and gallery queries use.
 */
package com.welvelia.content;

import com.welvelia.database.TestDatabase;

import static com.welvelia.database.TestDatabase.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welvelia.content.db.Beacon2;
import com.welvelia.content.db.BeaconNotification;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.IntroPage;
import com.welvelia.content.db.LiveNews;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.PhotoGalleryQueries;
import com.welvelia.content.db.Store;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.content.db.SurveyQuestionQuery;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.database.tables.BannerTable;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.PlayerTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.MenuEntry;
import com.welvelia.model.MenuItem;
import com.welvelia.model.PageItem;
import com.welvelia.model.Session;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.xml.ArtistXmlParser;
import com.welvelia.xml.BannerXmlParser;
import com.welvelia.xml.ContentParser;
import com.welvelia.xml.IBeaconParser;
import com.welvelia.xml.IntroPageParser;
import com.welvelia.xml.LiveNewsParser;
import com.welvelia.xml.ObjectListParser;
import com.welvelia.xml.PhotoGalleryParser;
import com.welvelia.xml.PlayerParser;
import com.welvelia.xml.StoreSearchXmlHandler;
import com.welvelia.xml.SurveyXmlHandler;
import com.welvelia.xml.TourParser;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Object, tour, survey, intro page, artist, banner, photo gallery, iBeacon, player, HTML page and live news (notification) sections
 * parsed into the database and read back by the queries of the screens that show them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenSectionsTest {

    private Context context;

    @Before
    public void installDatabase() {
        context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        // Later parsers and queries read these session values. The banner query, for example,
        // builds its program ID from getValidProgramId.
        Session.getInstance().sessionState.setOrganizationId("1001");
        Session.getInstance().setProgramId(2001);
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    @Test
    public void tourListsItsObjectsInTourOrder() throws Exception {
        // Objects 81 and 82 carry public references V-1 and L-2, and V-1 is used for the reference
        // lookup below.
        assertTrue(parse("<CS2Payload><Objects>"
                + "<Object><ID>81</ID><TT>Vase</TT><PR>V-1</PR></Object>"
                + "<Object><ID>82</ID><TT>Lamp</TT><PR>L-2</PR></Object>"
                + "</Objects></CS2Payload>", new ObjectListParser(context)));
        // TS sets tour order. Object 82 has TS 1 and object 81 has TS 2, so the tour lists 82
        // first even though it was parsed second.
        assertTrue(parse("<CS2Payload><Tours><Tour><ID>91</ID><TT>Short tour</TT>"
                + "<TOID OID=\"82\" TS=\"1\" DNSL=\"0\"/><TOID OID=\"81\" TS=\"2\" DNSL=\"0\"/>"
                + "</Tour></Tours></CS2Payload>", new TourParser(context)));

        Vector<Long> ids = TourObjectQuery.getTourObjectIds(91);
        assertEquals(2, ids.size());
        assertEquals(82L, ids.get(0).longValue());
        // ObjectDao loads its row in the constructor, so targetTitle can be read straight away.
        ObjectDao lamp = new ObjectDao(ids.get(0));
        assertEquals("Lamp", lamp.targetTitle);
        // A lookup by public reference V-1 matches exactly one object.
        assertEquals(1, ObjectDao.findObjectIdsByPublicReference("V-1").size());
        assertEquals("Short tour", new TourObjectQuery(91).targetTitle);
    }

    @Test
    public void surveyQuestionsAreListedByPageAndSequence() throws Exception {
        // Both questions are on page 12. Question 14 has QS 2 and is parsed before question 13,
        // which has QS 1, so ordering by sequence puts 13 first.
        assertTrue(parse("<CS2Payload><Surveys><Survey><ID>11</ID><TT>Visit</TT>"
                + "<SurveyPage><ID>12</ID><PS>1</PS><SID>11</SID></SurveyPage>"
                + "<SurveyQuestion><ID>14</ID><TT>Again?</TT><SPID>12</SPID><QS>2</QS><Type>1</Type></SurveyQuestion>"
                + "<SurveyQuestion><ID>13</ID><TT>Enjoyed?</TT><SPID>12</SPID><QS>1</QS><Type>1</Type></SurveyQuestion>"
                + "</Survey></Surveys></CS2Payload>", new SurveyXmlHandler(context)));

        Vector<Long> ids = SurveyQuestionQuery.getQuestionIds(11);
        assertEquals(2, ids.size());
        assertEquals(13L, ids.get(0).longValue());
        SurveyQuestionQuery question = new SurveyQuestionQuery();
        // load returns true when the row is found and fills the fields that are read next.
        assertTrue(question.load(13));
        assertEquals("Enjoyed?", question.targetTitle);
    }

    @Test
    public void introPageAndArtistAreLoadedById() throws Exception {
        assertTrue(parse("<CS2Payload><IntroPages><IntroPage><ID>21</ID><TT>Welcome</TT><Type>3</Type>"
                + "</IntroPage></IntroPages></CS2Payload>", new IntroPageParser(context)));
        // Intro page 21 is found by its Type value 3, which is also given in the feed.
        assertEquals(21L, IntroPage.findIdByType(3));
        assertEquals("Welcome", new IntroPage(21).targetTitle);

        assertTrue(parse("<CS2Payload><Artists><Artist><ID>71</ID><AN>A. Painter</AN><CY>France</CY>"
                + "</Artist></Artists></CS2Payload>", new ArtistXmlParser(context)));
        // Artist rows are read back through Store, with AN and CY becoming artistName and country.
        Store artist = new Store(71);
        assertEquals("A. Painter", artist.artistName);
        assertEquals("France", artist.country);
    }

    @Test
    public void programBannerIsListedWithTheMenuItemItOpens() throws Exception {
        assertTrue(parse("<CS2Payload><Banners><Banner><ID>9</ID><SN>Sponsor</SN><BIFN>b.png</BIFN><Type>1</Type>"
                + "<GPID>501</GPID></Banner></Banners></CS2Payload>", new BannerXmlParser(context)));
        // Links banner 9 to program 2001, which the join below requires.
        TableGateway.executeSql("INSERT INTO CM_PROGRAM_CM_BANNER (ProgramID, BannerID) VALUES (2001, 9)");

        // the query of BannerSupport.getBannerForCurrentScreen
        new BannerTable().resetList().loadById("SELECT * FROM CM_BANNER CB ,CM_PROGRAM_CM_BANNER CPB where"
                + " CB.BannerID = CPB.BannerID and CPB.ProgramID = " + Session.getInstance().getValidProgramId()
                + " and CB.BannerImageFN IS NOT NULL");
        // The loaded banners are read from Session.banners, where GPID 501 has become menuItemId.
        assertEquals(1, Session.getInstance().banners.size());
        PageItem banner = Session.getInstance().banners.get(0);
        assertEquals("Sponsor", banner.sponsorName);
        assertEquals(501L, banner.menuItemId);
    }

    @Test
    public void photoGalleryImagesAreListedForTheProgramAndGuide() throws Exception {
        // Both images belong to guide 77. TS 1 on image 62 puts one.jpg first even though it was
        // parsed second.
        assertTrue(parse("<CS2Payload><PhotoGalleryImages>"
                + "<PhotoGalleryImage><ID>61</ID><GID>77</GID><IFN>two.jpg</IFN><Cap>Second</Cap><TS>2</TS></PhotoGalleryImage>"
                + "<PhotoGalleryImage><ID>62</ID><GID>77</GID><IFN>one.jpg</IFN><Cap>First</Cap><TS>1</TS></PhotoGalleryImage>"
                + "</PhotoGalleryImages></CS2Payload>", new PhotoGalleryParser(context, 2001)));

        // Program 2001 yields a single gallery link entry, of type 2.
        Vector<MenuEntry> links = PhotoGalleryQueries.getGalleryLinks(2001);
        assertEquals(1, links.size());
        assertEquals(2, links.get(0).type);
        assertEquals("one.jpg", PhotoGalleryQueries.getGuideImages(77)[0][0].value.toString());
        assertTrue(PhotoGalleryQueries.hasPhotosForGuide(77));
    }

    @Test
    public void beaconIsFoundBySignalAndLeadsToItsNotification() throws Exception {
        // The beacon is stored with the lowercase UUID abc-1 and is linked through iBNID to
        // notification 55.
        assertTrue(parse("<CS2Payload><IBeacons><iBeacon><ID>5</ID><N>Door</N><UUID>abc-1</UUID><Major>1</Major>"
                + "<Minor>2</Minor><iBNID>55</iBNID></iBeacon>"
                + "<iBeaconNotification><ID>55</ID><TT>Welcome in</TT><iBID>5</iBID><URL>http://127.0.0.1/w</URL>"
                + "<IID>21</IID><P>1</P></iBeaconNotification></IBeacons></CS2Payload>", new IBeaconParser(context)));

        // Searching with the uppercase ABC-1 still finds the beacon, so the UUID match ignores
        // case, while the stored value keeps its lowercase form.
        Vector<Long> beacons = new Beacon2().findBeaconIds("ABC-1", 1, 2);
        assertEquals(1, beacons.size());
        Beacon2 beacon = new Beacon2(beacons.get(0));
        assertEquals("abc-1", beacon.proximityUuid);
        Vector<Long> notices = new BeaconNotification().getNotificationIds(beacon.iBeaconId);
        assertEquals(55L, notices.get(0).longValue());
        BeaconNotification notice = new BeaconNotification(55);
        assertEquals("Welcome in", notice.targetTitle);
        assertEquals("http://127.0.0.1/w", notice.webPageUrl);
        // IID feeds promoIntroPageId and P feeds proximityType.
        assertEquals(21L, notice.promoIntroPageId);
        assertEquals(1, notice.proximityType);
    }

    @Test
    public void playerIsLoadedForTheRosterDetails() throws Exception {
        // OI holds entity-escaped HTML that ends up unescaped in a file, and otherInfo holds that
        // file's path.
        assertTrue(parse("<CS2Payload><Players><Player><ID>33</ID><LN>Smith</LN><FN>Ann</FN><PN>7</PN>"
                + "<CL>State College</CL><PC>Forward</PC><OI>&lt;p&gt;Team captain&lt;/p&gt;</OI></Player></Players></CS2Payload>", new PlayerParser(context)));

        MenuItem player = new PlayerTable().loadById(33).getEntity();
        assertEquals("Smith", player.lastName);
        // PN is kept as the string "7", not as a number.
        assertEquals("7", player.playerNumber);
        assertEquals("State College", player.college);
        assertEquals("Forward", player.positionCategory);
        // the details page reads the player's other info from the file it was written to
        assertEquals("<p>Team captain</p>", com.welvelia.model.HtmlPage.readFileAsString(player.otherInfo));
    }

    @Test
    public void htmlPageSectionIsShownWithItsBackgroundAndImages() throws Exception {
        // HTMLData arrives entity-escaped and is written out as markup. IFN names an image that
        // the page needs.
        assertTrue(parse("<CS2Payload><Contents><Content><ID>7</ID><FileName>page7.html</FileName><BIFN>bg.png</BIFN>"
                + "<HTMLData>&lt;p&gt;Hello&lt;/p&gt;</HTMLData><IFN>pic.png</IFN></Content></Contents></CS2Payload>",
                new ContentParser(context)));
        // The image is placed in the image cache first. The last assertion shows it then appears
        // in the page's temporary folder.
        FileWriter image = new FileWriter(CacheDirs.imageDir + "pic.png");
        image.write("a cached png image");
        image.close();

        ContentRecord page = new ContentRecord(7);
        assertEquals("bg.png", page.backgroundImageFn);
        // prepareHtml returns the path of the written page, inside a folder named after content ID
        // 7, htmlPage_7/.
        String path = page.prepareHtml(context, 2001);
        assertTrue(page.tempDir.endsWith("htmlPage_7/"));
        assertEquals("<p>Hello</p>", ContentRecord.readFileAsString(path));
        assertTrue(new File(page.tempDir + "/pic.png").exists());
    }

    @Test
    public void notificationsAreListedNewestFirst() throws Exception {
        // The parse result is not asserted here, only the rows it leaves. Item 41 has RR 1, item
        // 42 has a URL, and 42's LDT is an hour later.
        parse("<GetLiveNewsConfig_Response><LiveNewsItems>"
                + "<LiveNews><ID>41</ID><TT>Gates open</TT><LDT>2026-01-02T18:00:00+00:00</LDT><RR>1</RR></LiveNews>"
                + "<LiveNews><ID>42</ID><TT>Kick-off</TT><LDT>2026-01-02T19:00:00+00:00</LDT>"
                + "<URL>http://127.0.0.1/live</URL></LiveNews>"
                + "</LiveNewsItems></GetLiveNewsConfig_Response>", new LiveNewsParser(context));

        // Newest first: 42 comes before 41 because its LDT is later.
        Vector<Long> ids = LiveNews.getAllLiveNewsIds();
        assertEquals(2, ids.size());
        LiveNews latest = new LiveNews(ids.get(0));
        assertEquals("Kick-off", latest.targetTitle);
        assertEquals("http://127.0.0.1/live", latest.webPageUrl);
        assertTrue(latest.liveDateTime.after(new LiveNews(41).liveDateTime));
        // RR 1 maps to userRegistrationRequired being true.
        assertTrue(new LiveNews(41).userRegistrationRequired);
    }

    @Test
    public void storeSearchReplyIsListedAndTheChosenStoreBecomesActive() throws Exception {
        // Store 51 has Dis_M 900 and store 52 has 300, so the distinct-ID list puts 52 first.
        assertTrue(parse("<Search4Stores_Response><ResponseStatus><Code>OK</Code></ResponseStatus><Stores>"
                + "<Store><ID>51</ID><OID>1001</OID><SI>S-51</SI><SN>High Street</SN><AD1>1 High St</AD1><PH>555-0100</PH>"
                + "<Dis_M>900</Dis_M></Store>"
                + "<Store><ID>52</ID><OID>1001</OID><SI>S-52</SI><SN>Market</SN><Dis_M>300</Dis_M></Store>"
                + "</Stores></Search4Stores_Response>", new StoreSearchXmlHandler(context)));
        // The response's status Code is copied into the session.
        assertEquals("OK", Session.getInstance().statusCode);

        Vector<Long> nearest = StoreQuery.getDistinctStoreIds();
        assertEquals(52L, nearest.get(0).longValue());
        StoreQuery store = new StoreQuery(51);
        assertEquals("1 High St", store.addressLine1);
        assertEquals("555-0100", store.phoneNumber);

        SystemSettings.setActiveStore(51, true);
        assertEquals(51L, SystemSettings.getActiveStoreId());
        // Making 51 active sets the session's activeStore, whose store code comes from SI, S-51.
        assertEquals("S-51", Session.getInstance().activeStore.getStoreCode());
    }
}
