/*
 * Reads and writes poll rows in CT_LIVEPOLL, using the inherited Branch fields as the record.
 * Answers are stored with UPDATE statements that stamp a GMT answered time, and cancellation saves
 * a fresh Branch through LivePollTable. A static query works out how long a winners promo intro
 * page stays valid.
 */
package com.welvelia.content.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.welvelia.database.tables.LivePollTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Branch;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

import java.util.Vector;

/**
 * Model a poll record from the database
 */
public class PollDao extends Branch {
    private static final String TAG = PollDao.class.getSimpleName();

    public PollDao() {
    }

    /**
     * Construct by loading a given poll
     *
     * @param livePollId
     */
    public PollDao(long livePollId) {
        load(livePollId);
    }

    /**
     * Return the valid time for an active winners promo intro page in milliseconds,
     * 0 if it is permanently valid, or -1 if there is no active promo
     */
    public static long getWinnerPromoValidMillis(long promoIntroPageId) {
        long validMillis = -1; // -1 indicates no promos from this promo intro page
        SessionState sessionState = Session.getInstance().sessionState;
        String query = "SELECT * FROM CT_LIVEPOLL " +
                "WHERE State=2 AND " +
                "OrganizationID=" + sessionState.getExpiresIn() + " AND " +
                "WinnersPromoIntroPageID=" + promoIntroPageId + " " +
                "ORDER BY NumSecsPromoValid DESC";

        // Only State 2 polls of the current organisation linked to the page are loaded, with the
        // largest validity first.
        Vector<Branch> p = new LivePollTable().resetEntries().loadByQuery(query).getEntries();

        // Each row's validity plus the time until its liveDateTime gives its remaining time. For
        // example, 600 s with a live time 120 s ago gives 600000 − 120000 = 480000 ms.
        for (int i = 0; i < p.size(); i++) {
            Branch livePoll = p.elementAt(i);
            if (livePoll.numSecsPromoValid == 0) { // Permanently valid
                validMillis = 0;
                break;
            }
            long checkMillis = 1000L * livePoll.numSecsPromoValid;
            // Rows without a live time are skipped. Rows whose remaining time is 0 or less never
            // replace the result, so when all are over the result stays -1.
            if (livePoll.liveDateTime != null) {
                checkMillis += DateUtils2.millisUntil(livePoll.liveDateTime);  // The remaining time for this promo
                if (checkMillis > 0 && checkMillis > validMillis) { // Choose the longest time valid promo in the set
                    Log.i(TAG, "Promo:" + promoIntroPageId + " Valid for:" + checkMillis + "ms for LivePollID:" + livePoll.id);
                    validMillis = checkMillis;
                }
            }
        }
        return validMillis;  // -1 if no promos
    }

    public void saveResponseEnum(long livePollId, long organizationId, long responseEnumAnswerId) {
        String answeredDateTime = DeviceInfo.currentGmtTimestamp();
        // The timestamp is wrapped in double quotes to form the SQL string literal.
        answeredDateTime = "\"" + answeredDateTime + "\"";
        String query = "update CT_LivePoll set ResponseEnumAnswerID=" + responseEnumAnswerId +
                ", AnsweredDateTime=" + answeredDateTime +
                " where livePollID=" + livePollId +
                " and organizationID=" + organizationId;
        // Both poll id and organisation must match, and the result is not checked.
        TableGateway.execSql(query);
    }

    public void cancelPollRow(long livePollId, long organizationId, Context context) {
        // Store the poll as a cancelled row
        Branch livePollEntry = new Branch();
        // Only id, organisation, state and status text are set, and the other fields keep their
        // defaults when saveOrUpdate writes them.
        livePollEntry.livePollId = livePollId;
        livePollEntry.organizationId = organizationId;
        livePollEntry.state = 4;
        livePollEntry.statusText = "Cancelled";
        new LivePollTable().saveOrUpdate(livePollEntry);
    }

    public void saveOpenTextResponse(long livePollId, long organizationId, String openTextResponse) {
        String answeredDateTime = DeviceInfo.currentGmtTimestamp();
        answeredDateTime = "\"" + answeredDateTime + "\"";
        // sqlEscapeString adds the surrounding single quotes and doubles embedded ones, so no
        // extra quotes are added below.
        openTextResponse = DatabaseUtils.sqlEscapeString(openTextResponse);
        String query = "update CT_LivePoll set ResponseOpenText=" + openTextResponse +
                ", AnsweredDateTime=" + answeredDateTime +
                " where livePollID=" + livePollId +
                " and organizationID=" + organizationId;

        TableGateway.execSql(query);
    }

    public boolean load(long livePollId) {
        new LivePollTable().setEntry(this).loadById(livePollId);
        // A livePollId still 0 after loading means not found.
        return (this.livePollId != 0L);
    }
    public String response;
    public int status;
}
