/*
 * Tests the parsers for live polls, promos, participants and news by feeding them XML strings
 * through TestDatabase.parse and then reading the stored rows back through the DAOs and raw SQL.
 * The last test has the live refreshers fetch from a ContentServer and checks the rows they leave.
 * Before each test a database is installed and organization 1001 and program 2001 are set in the
 * Session singleton, matching the ids used in the XML and queries. TableGateway.queryRows results
 * are indexed by row and then by column, so [0][0] is the single value an aggregate query returns.
 */
package com.welvelia.xml;

import com.welvelia.database.TestDatabase;

import static com.welvelia.database.TestDatabase.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welvelia.content.db.ParticipantDao;
import com.welvelia.content.db.PollDao;
import com.welvelia.content.db.PromoDao;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Session;
import com.welvelia.utilities.CacheDirs;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Live polls, live promos and the participant list: the reply status reaches the session and the
 * records are read back by the screens' queries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveFeedsTest {

    private Context context;

    @Before
    public void installDatabase() {
        context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        // These ids are held in the shared Session singleton, so they are set again before every
        // test.
        Session.getInstance().sessionState.setOrganizationId("1001");
        Session.getInstance().setProgramId(2001);
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    @Test
    public void livePollReplyStoresThePollWithItsAnswers() throws Exception {
        parse("<GetLivePolls_Response><ResponseStatus><Code>OK</Code></ResponseStatus>"
                + "<LivePoll><LivePollID>301</LivePollID><TargetTitle>Who wins?</TargetTitle><Type>1</Type>"
                + "<LivePollEnumAnswer><LivePollEnumAnswerID>3011</LivePollEnumAnswerID><EnumAnswer>Red</EnumAnswer></LivePollEnumAnswer>"
                + "<LivePollEnumAnswer><LivePollEnumAnswerID>3012</LivePollEnumAnswerID><EnumAnswer>Blue</EnumAnswer></LivePollEnumAnswer>"
                + "</LivePoll></GetLivePolls_Response>", new LiveMenuParser(context));

        // The code inside ResponseStatus must reach the session's responseCode.
        assertEquals("OK", Session.getInstance().responseCode);
        PollDao poll = new PollDao(301);
        assertEquals("Who wins?", poll.targetTitle);
        // Only poll 301 was in the reply, so loading 302 must report no row.
        assertFalse(new PollDao().load(302));
        // Both enum answers must be stored against poll 301.
        assertEquals("2", TableGateway.queryRows(
                "SELECT count(*) FROM CT_LIVEPOLLENUMANSWER WHERE LivePollID=301")[0][0].value.toString());
    }

    @Test
    public void livePromoAndParticipantsAreStored() throws Exception {
        parse("<GetLivePromos_Response><ResponseStatus><Code>OK</Code></ResponseStatus>"
                + "<LivePromo><LivePromoID>401</LivePromoID><TargetTitle>Half time</TargetTitle>"
                + "<PromoIntroPageID>21</PromoIntroPageID><NumSecsPromoValid>60</NumSecsPromoValid></LivePromo>"
                + "</GetLivePromos_Response>", new LivePromoParser(context));
        assertEquals("Half time", new PromoDao(401).targetTitle);
        // Adds a row for promo 402 in organization 1001 without any XML, and load(402) must then
        // find it.
        PromoDao.insertCancelRow(402, 1001, context);
        assertTrue(new PromoDao().load(402));

        // The parser is made for program 2001, and the email lookup below uses the same program id
        // to find participant 601.
        ParticipantListParser participants = new ParticipantListParser(context, 2001);
        parse("<CS2Payload><LiveParticipant><ParticipantID>601</ParticipantID><FirstName>Ann</FirstName>"
                + "<LastName>Lee</LastName><EmailAddress>ann@example.org</EmailAddress></LiveParticipant></CS2Payload>",
                participants);
        // The parser must report it has finished once the payload is parsed.
        assertTrue(participants.isFinished());
        assertEquals(601L, ParticipantDao.findParticipantIdByEmail(2001, "ann@example.org"));
        assertEquals("Ann", new ParticipantDao(601).firstName);
        assertFalse(new ParticipantDao().load(602));
    }

    @Test
    public void liveNewsItemWithAPageIdAndNoPageIsStored() throws Exception {
        parse("<GetLiveNewsConfig_Response><ResponseStatus><Code>OK</Code></ResponseStatus><LiveNewsItems>"
                + "<LiveNews><ID>5</ID><OID>1001</OID><TT>Tour times</TT><HID>604</HID></LiveNews>"
                + "<LiveNews><ID>6</ID><OID>1001</OID><TT>Late opening</TT></LiveNews>"
                + "</LiveNewsItems></GetLiveNewsConfig_Response>", new LiveNewsParser(context));

        // The inner query sorts the ids so group_concat gives a fixed order; "5,6" shows that item
        // 5, with a page id but no page, and item 6, with no page id, are both stored.
        assertEquals("5,6", TableGateway.queryRows(
                "SELECT group_concat(LiveNewsID) FROM (SELECT LiveNewsID FROM CT_LIVENEWS ORDER BY LiveNewsID)")[0][0].value.toString());
    }

    @Test
    public void liveNewsAndPollRefreshesGetTheItemsTheyAskFor() throws Exception {
        com.welvelia.utilities.AndroidVersion.loadVersionInfo();
        new AppConfigParser(context.getResources().openRawResource(com.welvelia.edgellhtf.R.raw.application_settings));
        com.welvelia.standin.content.ContentServer server = new com.welvelia.standin.content.ContentServer(new java.io.File("stubs/content"));
        server.start(0);
        try {
            Session.getInstance().settings.setServerUrl(server.getBaseUrl());
            // The news table must then hold only item 2 from the content server's files.
            assertTrue(new com.welvelia.activities.live.LiveItemRefresher().refreshLive(context, 2));
            assertEquals("2", TableGateway.queryRows("SELECT group_concat(LiveNewsID) FROM CT_LIVENEWS")[0][0].value.toString());
            // Refreshing poll 301 must store that poll with its two answers.
            assertTrue(new com.welvelia.activities.live.LiveMenuRefresher().refreshLiveItem(context, 301, 1));
            assertEquals("301", TableGateway.queryRows("SELECT group_concat(LivePollID) FROM CT_LIVEPOLL")[0][0].value.toString());
            assertEquals("2", TableGateway.queryRows("SELECT count(*) FROM CT_LIVEPOLLENUMANSWER WHERE LivePollID=301")[0][0].value.toString());
        } finally {
            // Stops the content server even when an assertion fails, so its port is released.
            server.stop();
        }
    }
}
