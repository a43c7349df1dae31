package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvelia.model.TransactionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** BaseMenuItem.executeMenuItem: a menu item's type number opens its screen with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class Menus1DispatcherTest {

    private static TransactionItem item(long id, int type) {
        TransactionItem t = new TransactionItem();
        t.gpMenuItemId = id;
        t.type = type;
        return t;
    }

    private static Intent open(BaseMenuItem menu, TransactionItem item, String heading, boolean singleItem) {
        menu.executeMenuItem(item, heading, 0, false, singleItem, null);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void eachTypeOpensItsScreenWithTheExtrasItReads() {
        BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).get();

        TransactionItem mail = item(11, 6);
        mail.label = "Hello";
        Intent next = open(menu, mail, "Home", false);
        assertEquals(SendEmailMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(11L, next.getLongExtra("MenuItemID", 0));
        assertEquals("Home", next.getStringExtra("PreviousTitle"));
        assertEquals("Hello", next.getStringExtra("Subject"));

        // The contest page gets the heading it was opened from.
        next = open(menu, item(12, 30), "Live", false);
        assertEquals(ContestLivePollMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals("Live", next.getStringExtra("PreviousTitle"));

        // A tab's only item replaces the task without animation.
        next = open(menu, item(13, 34), "Events", true);
        assertEquals(ActivitiesMenuItem.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IsTabWithSingleMenuItem", false));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        assertEquals(flags, next.getFlags() & flags);

        // The capture options choose the capture list or the camera page.
        TransactionItem cam = item(14, 52);
        cam.list = "ContentType=Captures";
        assertEquals(CortinaCamGallery.class.getName(), open(menu, cam, "Cam", false).getComponent().getClassName());
        cam.list = "ContentType=Movie";
        next = open(menu, cam, "Cam", false);
        assertEquals(CortinaCamMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(14L, next.getLongExtra("MenuItemID", 0));

        next = open(menu, item(15, 38), "Scan", false);
        assertEquals(BarCodeScannerMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(15L, next.getLongExtra("MenuItemID", 0));
    }

    @Test
    public void typesNotImplementedShowUnderConstructionAndOpenNothing() {
        BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).get();
        for (int type : new int[] {3, 11, 23, 28}) {
            ShadowToast.reset();
            assertNull(open(menu, item(20 + type, type), "Home", false));
            assertEquals(" Under Construction ", ShadowToast.getTextOfLatestToast());
        }
    }
}
