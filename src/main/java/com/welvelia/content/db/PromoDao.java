/*
 * Reads promo rows from CT_LIVEPROMO into the inherited Quota fields and works out how long a
 * promo intro page stays valid. A cancel row is written through LivePromoTable with status
 * Cancelled and a set priority.
 */
package com.welvelia.content.db;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.LivePromoTable;
import com.welvelia.model.Quota;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

import java.util.Vector;

/**
 * Model a promo record from the database
 */
public class PromoDao extends Quota {
    private static final String TAG = PromoDao.class.getSimpleName();


    public PromoDao() {
    }

    /**
     * Construct by loading a given promo
     *
     * @param livePromoId
     */
    public PromoDao(long livePromoId) {
        load(livePromoId);
    }

    /**
     * Insert specially marked promo row to cancel/override all current promos
     */
    public static void insertCancelRow(long liveSurveyDetailId, long organizationId, Context context) {
        Log.i(TAG, "Insert cancel row:" + liveSurveyDetailId);
        // The detail id is stored as livePromoId. Only id, organisation, status text and priority
        // are filled before saveOrUpdate.
        Quota livePromoEntry = new Quota();
        livePromoEntry.livePromoId = liveSurveyDetailId;
        livePromoEntry.organizationId = organizationId;
        livePromoEntry.statusText = "Cancelled";
        livePromoEntry.priority = 99999;
        new LivePromoTable().saveOrUpdate(livePromoEntry);
    }

    public static long getPromoValidMillis(long liveSurveyDetailId) {
        long validMillis = -1; // -1 indicates no promos from this promo intro page
        SessionState sessionState = Session.getInstance().sessionState;
        // This follows the same rule as the poll version but without a State filter, so every
        // promo for the page in the organisation counts.
        String query = "SELECT * FROM CT_LIVEPROMO " +

                "WHERE OrganizationID=" + sessionState.getExpiresIn() + " AND " +
                "PromoIntroPageID=" + liveSurveyDetailId + " " +
                "ORDER BY NumSecsPromoValid DESC";

        Vector<Quota> p = new LivePromoTable().resetEntries().loadByQuery(query).getEntries();

        // The method returns 0 on the first zero-second row, otherwise the largest positive
        // remaining time. For example, rows of 300 s and 60 s whose live time was 100 s ago give
        // 200000 ms, and then −40000, which is ignored.
        for (int i = 0; i < p.size(); i++) {
            Quota livePromo = p.elementAt(i);
            if (livePromo.numSecsPromoValid == 0) { // Permanently valid
                validMillis = 0;
                break;
            }
            long checkMillis = 1000L * livePromo.numSecsPromoValid;
            Log.i(TAG, "PromoValid:" + checkMillis + " " + livePromo.liveDateTime);
            // Rows with no live time never count toward the result.
            if (livePromo.liveDateTime != null) {
                checkMillis += DateUtils2.millisUntil(livePromo.liveDateTime);  // The remaining time for this promo
                if (checkMillis > 0 && checkMillis > validMillis) { // Choose the longest time valid promo in the set
                    Log.i(TAG, "Promo:" + liveSurveyDetailId + " Valid for:" + checkMillis + "ms for LivePromoID:" + livePromo.id);
                    validMillis = checkMillis;
                }
            }
        }
        return validMillis;  // -1 if no promos
    }

    public boolean load(long livePromoId) {
        // A livePromoId still 0 after loading means no row was found.
        new LivePromoTable().setEntry(this).loadById(livePromoId);
        return (this.livePromoId != 0L);
    }
    public boolean registered;
    public boolean requiresRegistration;
    public String title;
}
