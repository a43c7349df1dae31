/*
 * Checks how a store's wait status and the recent searches behave, using Robolectric and a real
 * Application. Each status case builds a WaitlistRow bound to one shared TextView, feeds it a wait
 * string, a closed flag and a timestamp through updateStatus, and then reads back the text and
 * colour. Because every row writes into that same view, each assertion reads whichever row was
 * built last. The search case writes seven SearchResult entries with saveResults and reads them
 * back with loadResults.
 */
package com.welvelia.activities.gpmenuitems.zipscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welvelia.activities.gpmenuitems.zipscene.storelocator.SearchResult;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitlistRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;

/** Rules of the store locator: the wait shown for a store (list rows, detail, home banner) and the recent searches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipsceneRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All rows bind this one view, so building a new row replaces what the previous row showed.
     */
    private final TextView text = new TextView(app);

    /**
     * Builds a row for party name "101" and binds its views before calling updateStatus, so the
     * status that updateStatus renders lands in the shared text view the tests read; the third
     * bound view is left null.
     */
    private WaitlistRow row(String wait, boolean closed, Date when) {
        WaitlistRow row = new WaitlistRow("101");
        row.bindViews(new ImageView(app), text, null);
        row.updateStatus(app, wait, closed, when);
        return row;
    }

    @Test
    public void waitIsColouredByItsLeadingMinutes() {
        // The wait is shown with " min" appended, and its colour depends on the leading number: 10
        // (from "10-15"), 45 and 60 each give a different colour, so the colour bands change
        // somewhere between those values.
        row("10-15", false, new Date());
        assertEquals("10-15 min", text.getText().toString());
        assertEquals(Color.parseColor("#81Bd41"), text.getCurrentTextColor());
        row("45", false, new Date());
        assertEquals(Color.parseColor("#d8b150"), text.getCurrentTextColor());
        row("60", false, new Date());
        assertEquals(Color.parseColor("#d9534f"), text.getCurrentTextColor());
    }

    @Test
    public void noWaitMeansSeatingNowAndAClosedStoreSaysSo() {
        assertTrue(row("0", false, new Date()).isSeatingNow());
        // A not-found message is cut back to its first words, so the store detail after them is
        // never shown.
        row("Wait info not found for store 7", false, new Date());
        assertEquals("Wait info not found", text.getText().toString());
        // The closed flag wins over a numeric wait of 20.
        row("20", true, new Date());
        assertEquals("Location currently closed", text.getText().toString());
    }

    @Test
    public void aWaitIsShownForOneMinuteAndNotWhileARequestIsPending() {
        // The timestamp is 61 s old, just past one minute, so refreshViews reports false; a fresh
        // updateStatus makes it true, and a pending request turns it false again.
        WaitlistRow row = row("20", false, new Date(System.currentTimeMillis() - 61 * 1000));
        assertFalse(row.refreshViews(app));
        row.updateStatus(app, "20", false, new Date());
        assertTrue(row.refreshViews(app));
        row.status.requestPending = true;
        assertFalse(row.refreshViews(app));
    }

    @Test
    public void repliesFindTheirRowByPositionAndStoreByName() {
        ArrayList<WaitlistRow> rows = new ArrayList<WaitlistRow>();
        WaitlistRow a = new WaitlistRow("101"), b = new WaitlistRow("102");
        // findByPosition(1) returns b, the row whose status.retryCount is 1, and it finds nothing
        // once clearPositions has run.
        a.status.retryCount = 0;
        b.status.retryCount = 1;
        rows.add(a);
        rows.add(b);
        assertEquals(b, WaitlistRow.findByPosition(1, rows));
        assertEquals(a, WaitlistRow.findByPartyName("101", rows));
        WaitlistRow.clearPositions(rows);
        assertEquals(null, WaitlistRow.findByPosition(1, rows));
    }

    @Test
    public void recentSearchesKeepTheNewestFive() {
        ArrayList<SearchResult> searches = new ArrayList<SearchResult>();
        // Seven entries go in with latitudes 41.5 to 47.5; five come back, starting at "Place 0"
        // and ending at 45.5 (41.5 + 4), so list indices 0 to 4 are kept and Place 5 and Place 6
        // are dropped.
        for (int i = 0; i < 7; i++) {
            SearchResult s = new SearchResult();
            s.name = "Place " + i;
            s.location = new LatLng(41.5 + i, -87.5);
            searches.add(s);
        }
        SearchResult.saveResults(app, searches);
        ArrayList<SearchResult> back = new ArrayList<SearchResult>();
        SearchResult.loadResults(app, back);
        assertEquals(5, back.size());
        assertEquals("Place 0", back.get(0).name);
        assertEquals(45.5, back.get(4).location.latitude, 1e-4);
    }
}
