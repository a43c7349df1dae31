package com.welvelia.activities.mza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Object page with tour navigation, a tour's object list, tours by tag and artists. */
@RunWith(RobolectricTestRunner.class)
public class MzaTest {
    private String org;

    /** The app installed as at start-up (database, organization, current program), by the menu screens' test set-up. */
    static void installApp(long programId) throws Exception {
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(programId);
    }

    @Before
    public void content() throws Exception {
        installApp(9001);
        // The photo limit (application_settings photoGalleryMaxImages) that PhotoGalleryQueries reads.
        Session.getInstance().sessionState.setPhotoGalleryMaxImages("20");
        org = Session.getInstance().sessionState.getExpiresIn();
        for (int i = 1; i <= 3; i++) {
            TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, TargetDescription, SortBy) VALUES ("
                    + (800 + i) + ", " + org + ", 'Object " + i + "', 'Bronze', 'Object " + i + "')");
            TableGateway.execSql("INSERT INTO CMMZA_TOUR_CMMZA_OBJECT (TourID, ObjectID, TargetSequence, DoNotShowInTourObjectList) VALUES (901, "
                    + (800 + i) + ", " + i + ", 0)");
        }
        TableGateway.execSql("INSERT INTO CMMZA_TOUR (TourID, OrganizationID, TargetTitle, TargetDescription, EstimatedTourLength, Tags, GuideID) VALUES (901, "
                + org + ", 'Garden tour', 'Sculptures outside', 45, 'sculpture garden', 502)");
    }

    @After
    public void closeDatabase() {
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Intent tourStop(long objectId, int index) {
        return new Intent().putExtra("ObjectID", objectId).putExtra("TourID", 901L).putExtra("TourIndex", index)
                .putExtra("TourObjectIDArray", new long[] {801, 802, 803}).putExtra("DoNotAutoplay", true);
    }

    @Test
    public void objectPageInATourOffersPreviousAndNextWithinTheTour() {
        ObjectDetailView middle = Robolectric.buildActivity(ObjectDetailView.class, tourStop(802, 1)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2 / 3", ((TextView) middle.findViewById(R.id.tournavinfo)).getText().toString());
        assertEquals(View.VISIBLE, middle.findViewById(R.id.tournavprevious).getVisibility());

        middle.findViewById(R.id.tournavnext).performClick();
        Intent next = shadowOf(middle).getNextStartedActivity();
        assertEquals(803L, next.getLongExtra("ObjectID", 0));
        assertEquals(2, next.getIntExtra("TourIndex", 0));
        assertTrue(middle.isFinishing());

        ObjectDetailView last = Robolectric.buildActivity(ObjectDetailView.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("3 / 3", ((TextView) last.findViewById(R.id.tournavinfo)).getText().toString());
        assertEquals(View.GONE, last.findViewById(R.id.tournavnext).getVisibility());

        ObjectDetailView first = Robolectric.buildActivity(ObjectDetailView.class, tourStop(801, 0)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, first.findViewById(R.id.tournavprevious).getVisibility());
    }

    @Test
    public void tourObjectListShowsTheTourObjectsInSequence() {
        ObjectListByTourID list = Robolectric.buildActivity(ObjectListByTourID.class,
                new Intent().putExtra("TourID", 901L).putExtra("Title", "Garden tour")).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = findList(list.findViewById(R.id.baseMiddleLL));
        assertNotNull(rows);
        assertEquals(3, rows.getAdapter().getCount());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void presetTagTourOpensItsTourGuideWithTheTour() {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, Tag) VALUES (9201, "
                + org + ", 'Tours', 40, 'sculpture')");
        TableGateway.execSql("INSERT INTO CM_PROGRAM_CMMZA_TOUR (ProgramID, TourID) VALUES ("
                + Session.getInstance().getValidProgramId() + ", 901)");
        TourByPresetTourTag tours = Robolectric.buildActivity(TourByPresetTourTag.class,
                new Intent().putExtra("MenuItemID", 9201L)).setup().get();

        tap(tours.findViewById(0));

        Intent guide = shadowOf(tours).getNextStartedActivity();
        assertEquals(TourGuide.class.getName(), guide.getComponent().getClassName());
        assertEquals(901L, guide.getLongExtra("TourID", 0));
        assertEquals(502L, guide.getLongExtra("GuideID", 0));
    }

    @Test
    public void artistListOpensTheArtistPage() {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type) VALUES (9202, "
                + org + ", 'Artists', 43)");
        TableGateway.execSql("INSERT INTO CMMZA_ARTIST (ArtistID, OrganizationID, ArtistName, BirthDate, DiedDate, Country, HomeTown) VALUES (55, "
                + org + ", 'Claude Monet', '1840', '1926', 'France', 'Paris')");
        TourByArtist artists = Robolectric.buildActivity(TourByArtist.class,
                new Intent().putExtra("MenuItemID", 9202L)).setup().get();

        tap(artists.findViewById(55));

        Intent page = shadowOf(artists).getNextStartedActivity();
        assertEquals(ArtistDetailView.class.getName(), page.getComponent().getClassName());
        assertEquals(55L, page.getLongExtra("ArtistID", 0));
        ArtistDetailView artist = Robolectric.buildActivity(ArtistDetailView.class, page).setup().get();
        assertTrue(hasText(artist.findViewById(R.id.baseMiddleLL), "Claude Monet"));
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
