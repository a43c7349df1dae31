/*
 * Seeds objects tagged 'painting' and a menu item whose List names that tag, then starts
 * TourByAdHocObjectList with that menu item ID and the same preset tag. Each test taps a row, then
 * the guide button in the popup that appears, and checks which object ID is sent to
 * ObjectDetailView. Every test first installs the app with MzaTest.installApp, and the database is
 * closed after each one, so inserts made by one test are not seen by the next.
 */
package com.welvelia.activities.mza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The ad hoc object list (type 44): objects grouped by their SortBy letter, a tapped row opening its object. */
@RunWith(RobolectricTestRunner.class)
public class TourByAdHocObjectListTest {
    /**
     * Runs after every test so the database opened by installApp is closed before the next test
     * installs the app again.
     */
    @After
    public void closeDatabase() {
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    @Test
    public void tappedRowInASortBySectionOpensItsObject() throws Exception {
        MzaTest.installApp(9001);
        // Every row inserted below carries this session value as its OrganizationID, the same
        // value installApp left in the session.
        String org = Session.getInstance().sessionState.getExpiresIn();
        String[] sortBy = {"Bronze", "Oil", "Stone"};
        for (int i = 0; i < 3; i++) {
            // Objects 811, 812 and 813 get SortBy Bronze, Oil and Stone. All three share the tag
            // 'painting', which the menu item's List and the PresetTag extra also name.
            TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, SortBy, Tags) VALUES ("
                    + (811 + i) + ", " + org + ", '" + sortBy[i] + " piece', '" + sortBy[i] + "', 'painting')");
        }
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, List) VALUES (9205, "
                + org + ", 'Object list', 44, 'painting')");
        TourByAdHocObjectList list = Robolectric.buildActivity(TourByAdHocObjectList.class,
                new Intent().putExtra("MenuItemID", 9205L).putExtra("PresetTag", "painting")).setup().get();
        // Lets posted work from activity setup finish so the rows exist before one is looked up by
        // its view ID.
        ShadowLooper.idleMainLooper();

        // The row with view ID 1 maps to object 812, the 'Oil' piece, as the last assertion
        // confirms.
        list.findViewById(1).performClick();
        // Idling runs the work the click posted, so popupWindow is set before it is read.
        ShadowLooper.idleMainLooper();
        assertNotNull(list.popupWindow);
        list.popupWindow.getContentView().findViewById(R.id.tourPopupGuideBtn).performClick();
        Intent object = shadowOf(list).getNextStartedActivity();
        assertEquals(ObjectDetailView.class.getName(), object.getComponent().getClassName());
        // The object ID is read with a default of 0, so a missing extra fails the comparison
        // rather than throwing.
        assertEquals(812L, object.getLongExtra("ObjectID", 0));
    }

    @Test
    public void objectsWithoutASortByStillGetRowsThatOpenThem() throws Exception {
        MzaTest.installApp(9001);
        String org = Session.getInstance().sessionState.getExpiresIn();
        // One object has a NULL SortBy and the other an empty one, so neither belongs to a
        // lettered section, yet both must still get rows.
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, SortBy, Tags) VALUES (821, " + org + ", 'Untitled', NULL, 'painting')");
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, SortBy, Tags) VALUES (822, " + org + ", 'Sketch', '', 'painting')");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, List) VALUES (9206, "
                + org + ", 'Object list', 44, 'painting')");
        TourByAdHocObjectList list = Robolectric.buildActivity(TourByAdHocObjectList.class,
                new Intent().putExtra("MenuItemID", 9206L).putExtra("PresetTag", "painting")).setup().get();
        ShadowLooper.idleMainLooper();

        list.findViewById(1).performClick();
        ShadowLooper.idleMainLooper();
        list.popupWindow.getContentView().findViewById(R.id.tourPopupGuideBtn).performClick();
        // Row 1 opens 822, the object whose SortBy is an empty string.
        assertEquals(822L, shadowOf(list).getNextStartedActivity().getLongExtra("ObjectID", 0));
    }
}
