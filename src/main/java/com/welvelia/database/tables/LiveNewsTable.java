/*
 * Maps live news entries between the CT_LIVENEWS table and Schedule objects, using the same
 * gateway pattern as the other tables. The liveNews field is the shared state. readRow fills it
 * from a cursor on loadById, and insertLiveNews or updateLiveNews set it before the gateway calls
 * back into bindValues. saveOrUpdate chains these two writes, so a caller does not need to know
 * whether the row already exists.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Schedule;
import com.welvelia.model.Session;

import java.util.Vector;

public class LiveNewsTable extends TableGateway implements RowBinding {
    private static final String TAG = LiveNewsTable.class.getSimpleName();
    /**
     * The current record. The write methods replace it with the caller's object, and readRow
     * reuses it when it is already set.
     */
    private Schedule liveNews;
    private Vector<Schedule> liveNewsList;

    public LiveNewsTable() {

        // The select list and the insert list name the same 15 columns, matched by 15 placeholders
        // (10+5). The update clause assigns the 13 columns after LiveNewsID and OrganizationID, in
        // the order bindValues must follow.
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CT_LIVENEWS",
                "LiveNewsID",
                "LiveNewsID, " +
                        "OrganizationID," +
                        "TargetTitle, " +
                        "TargetDescription, " +
                        "EventType, " +
                        "MenuItemID, " +
                        "ObjectID, " +
                        "LiveDateTime, " +
                        "UserRegistrationRequired, " +
                        "IsUserRegistered, " +
                        "ProgramRevisionNumber, " +
                        "WebPageURL, " +
                        "HTMLPageID, " +
                        "BannerID, " +
                        "BannerExpirationDateTime",
                "(LiveNewsID, " +
                        "OrganizationID, " +
                        "TargetTitle, " +
                        "TargetDescription, " +
                        "EventType, " +
                        "MenuItemID, " +
                        "ObjectID, " +
                        "LiveDateTime, " +
                        "UserRegistrationRequired, " +
                        "IsUserRegistered, " +
                        "ProgramRevisionNumber, " +
                        "WebPageURL, " +
                        "HTMLPageID, " +
                        "BannerID, " +
                        "BannerExpirationDateTime" +
                        ") " +
                        "values(?,?,?,?,?,?,?,?,?,?, " +
                        "?,?,?,?,?)",
                "TargetTitle=?, " +
                        "TargetDescription=?, " +
                        "EventType=?, " +
                        "MenuItemID=?, " +
                        "ObjectID=?, " +
                        "LiveDateTime=?, " +
                        "UserRegistrationRequired=?, " +
                        "IsUserRegistered=?, " +
                        "ProgramRevisionNumber=?, " +
                        "WebPageURL=?, " +
                        "HTMLPageID=?, " +
                        "BannerID=?, " +
                        "BannerExpirationDateTime=?");
    }

    /**
     * Binds the 13 update-clause columns in order and returns the next index; for example, a start
     * of 1 returns 14. The two date-time columns go through bindDate and the revision number
     * through bindLong, matching the getDate and getLong reads in readRow.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int position) {
        super.bindString(position++, stmt, liveNews.targetTitle);
        super.bindString(position++, stmt, liveNews.targetDescription);
        super.bindInt(position++, stmt, liveNews.eventType);
        super.bindId(position++, stmt, liveNews.menuItemId);
        super.bindId(position++, stmt, liveNews.objectId);
        super.bindDate(position++, stmt, liveNews.liveDateTime);
        super.bindBoolean(position++, stmt, liveNews.userRegistrationRequired);
        super.bindBoolean(position++, stmt, liveNews.isUserRegistered);
        super.bindLong(position++, stmt, liveNews.programRevisionNumber);
        super.bindString(position++, stmt, liveNews.webPageUrl);
        super.bindId(position++, stmt, liveNews.htmlPageId);
        super.bindId(position++, stmt, liveNews.bannerId);
        super.bindDate(position++, stmt, liveNews.bannerExpirationDateTime);
        return position;
    }

    public LiveNewsTable loadById(long recordID) {
        super.queryAndParse(buildSelectQuery(recordID), this);
        return this;
    }

    public LiveNewsTable setLiveNews(Schedule liveNews) {
        this.liveNews = liveNews;
        return this;
    }

    /**
     * Reads the 15 columns by name into liveNews, allocating a Schedule only when none is held.
     * Without a list, repeated rows overwrite the same object.
     */
    @Override
    public void readRow(CursorReader cursor) {
        // lazy load
        if (liveNews == null) {
            liveNews = new Schedule();
        }
        liveNews.liveNewsId = cursor.getLong("LiveNewsID");
        liveNews.organizationId = cursor.getLong("OrganizationID");
        liveNews.targetTitle = cursor.getString("TargetTitle");
        liveNews.targetDescription = cursor.getString("TargetDescription");
        liveNews.eventType = cursor.getInt("EventType");
        liveNews.menuItemId = cursor.getLong("MenuItemID");
        liveNews.objectId = cursor.getLong("ObjectID");
        liveNews.liveDateTime = cursor.getDate("LiveDateTime");
        liveNews.userRegistrationRequired = cursor.getBoolean("UserRegistrationRequired");
        liveNews.isUserRegistered = cursor.getBoolean("IsUserRegistered");
        liveNews.programRevisionNumber = cursor.getLong("ProgramRevisionNumber");
        liveNews.webPageUrl = cursor.getString("WebPageURL");
        liveNews.htmlPageId = cursor.getLong("HTMLPageID");
        liveNews.bannerId = cursor.getLong("BannerID");
        liveNews.bannerExpirationDateTime = cursor.getDate("BannerExpirationDateTime");
        // Clearing the field after handing the object to the list keeps each list element a
        // separate Schedule.
        if (liveNewsList != null) {
            liveNewsList.addElement(liveNews);
            liveNews = null;
        }
    }

    // Inserts the row; if the insert fails, updates the existing one
    public boolean saveOrUpdate(Schedule liveNews) {
        // The insert is tried first. Only when it returns a negative result is an update
        // attempted. The method returns true if either one stored the row.
        return insertLiveNews(liveNews) >= 0 || updateLiveNews(liveNews) > 0;
    }

    /**
     * Sets rowId from liveNewsId before the insert and returns insertRow's long result.
     * saveOrUpdate counts any value of 0 or more as a stored row.
     */
    public long insertLiveNews(Schedule liveNews) {
        this.liveNews = liveNews;
        rowId = this.liveNews.liveNewsId;
        return insertRow(this);
    }

    /**
     * The row to change is chosen by liveNewsId. saveOrUpdate counts only a result above 0 as
     * success, so a result of 0 makes saveOrUpdate return false.
     */
    public int updateLiveNews(Schedule liveNews) {
        this.liveNews = liveNews;
        return updateRow(this, this.liveNews.liveNewsId);
    }
}
