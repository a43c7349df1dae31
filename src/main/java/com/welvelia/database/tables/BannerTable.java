package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.PageItem;
import com.welvelia.model.Session;

import java.util.Vector;

/**
 * BannerTable is the Table class for the the CM_BANNER table
 * It extends TableGateway, and is a RowBinding for SQLiteStatement
 */
public class BannerTable extends TableGateway implements RowBinding {

    private static final String TAG = BannerTable.class.getSimpleName();

    /**
     * Holds the row being bound or read; after setEntity it stays set, while a list read hands
     * each row to the list and clears it.
     */
    private PageItem entity;
    /**
     * Null until resetList is called; once set, every row read is appended to the session list
     * instead of staying in entity.
     */
    private Vector<PageItem> banners;

    /**
     * The insert list has 23 placeholders, one per column, and the update list has 21, leaving out
     * BannerID and organizationID, which the superclass is expected to bind itself.
     */
    public BannerTable() {
        setTableInfo(
                Session.getInstance().sessionState.getId(),
                "CM_BANNER",  // the table name
                "BannerID",  // the primary key field name
                "BannerID, organizationID, SponsorName, BannerImageFN, ClickThruURL, UseEmbeddedBrowser, Type, " +
                "DisplayRules, EffectiveFromDate, EffectiveToDate, latitude, longitude, activeZoneRadius, " +
                "eventType, showOnVersionsLowerThan, GuideID, ObjectID, IntroPageID, MenuItemID, HTMLPageID, " +
                "SocialMediaActionType, AccountURL, googleAnalyticsEventLabel",
                "(BannerID, organizationID, SponsorName, BannerImageFN, ClickThruURL, UseEmbeddedBrowser, Type, " +
                "DisplayRules, EffectiveFromDate, EffectiveToDate, latitude, longitude, activeZoneRadius, " +
                "eventType, showOnVersionsLowerThan, GuideID, ObjectID, IntroPageID, MenuItemID, HTMLPageID, " +
                "SocialMediaActionType, AccountURL, googleAnalyticsEventLabel) " +
                "values(?,?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?)",
                "SponsorName=?, BannerImageFN=?, ClickThruURL=?, UseEmbeddedBrowser=?, Type=?, " +
                "DisplayRules=?, EffectiveFromDate=?, EffectiveToDate=?, latitude=?, longitude=?, activeZoneRadius=?, " +
                "eventType=?,  showOnVersionsLowerThan=?, GuideID=?, ObjectID=?, IntroPageID=?, MenuItemID=?, " +
                "HTMLPageID=?, SocialMediaActionType=?, AccountURL=?, googleAnalyticsEventLabel=?"
        );
    }

    /**
     * Binds 21 values starting at index i, which must match the update column list in count and
     * order; inserting or reordering a bind here shifts every later column.
     */
    @Override
    public int bindValues(SQLiteStatement s, int i) {
        // Binds the columns from SponsorName onwards, in the order of the UPDATE column list

        // Index   1  //
        super.bindString(i++, s, entity.sponsorName);
        // Index   2  //
        super.bindString(i++, s, entity.bannerImageFileName);
        // Index   3  //
        super.bindString(i++, s, entity.clickThruUrl);
        // Index   4  //
        super.bindBoolean(i++, s, entity.useEmbeddedBrowser);
        // Index   5  //
        super.bindInt(i++, s, entity.type);
        // Index   6  //
        super.bindString(i++, s, entity.displayRules);
        // Index   7  //
        super.bindString(i++, s, entity.effectiveFromDate);
        // Index   8  //
        super.bindString(i++, s, entity.effectiveToDate);
        // Index   9  //
        super.bindDouble(i++, s, entity.latitude);
        // Index  10  //
        super.bindDouble(i++, s, entity.longitude);
        // Index  11  //
        super.bindInt(i++, s, entity.activeZoneRadius);
        // Index  12  //
        super.bindInt(i++, s, entity.eventType);
        // Index  13  //
        super.bindString(i++, s, entity.showOnVersionsLowerThan);
        // Index  14  //
        super.bindId(i++, s, entity.guideId);
        // Index  15  //
        super.bindId(i++, s, entity.objectId);
        // Index  16  //
        super.bindId(i++, s, entity.introPageId);
        // Index  17  //
        super.bindId(i++, s, entity.menuItemId);
        // Index  18  //
        super.bindId(i++, s, entity.htmlPageId);
        // Index  19  //
        super.bindInt(i++, s, entity.socialMediaActionType);
        // Index  20  //
        super.bindString(i++, s, entity.accountUrl);
        // Index  21  //
        super.bindString(i++, s, entity.googleAnalyticsEventLabel);
        // The caller continues binding from this index, so it must be one past the last bound
        // value, for example 1 + 21 = 22 when starting at 1.
        return i;
    }

    /**
     * Prepares the shared banner list in the session, so that rows read afterwards are collected into it
     * @return this The same object, for chaining
     */
    public BannerTable resetList() {
        // Reuses the existing session vector so other holders of that reference see the new rows;
        // replacing it would leave them with a stale list.
        if (Session.getInstance().banners == null) {
            Session.getInstance().banners = new Vector<>();
        } else {
            Session.getInstance().banners.clear();
        }
        // From here on readRow appends to the session list, which also affects later calls such as
        // loadById on this same object.
        banners = Session.getInstance().banners;
        return this;
    }

    /**
     * Reads the rows of a Cursor and sets the cursor fields in this object
     * @param c The cursor object
     * @return this The same object, for chaining
     */
    public BannerTable fromCursor(Cursor c) {
        // Calls readRow once per row; with a list set, entity ends up null rather than holding the
        // last row.
        super.fillFromCursor(c, this);
        // afterwards, this table gateway will have the entity set or the eventual vector contained in the session
        return this;
    }

    /**
     * Query the db table and set the fields of this object loading the row related to a specified ID
     * @param id The primary key of the row that must be loaded in this object
     * @return this The same object, for chaining
     */
    public BannerTable loadById(String id) {
        // The result depends on resetList: without it the row is kept in entity, with it the row
        // is appended to the session list.
        this.fromCursor(super.queryCursor(id));
        return this;
    }

    /**
     * Setting an entity also writes it straight away as an insert or replace keyed by bannerId; it
     * is not a plain setter.
     */
    public void setEntity(PageItem entity) {
        this.entity = entity;
        // rowId must be set before the write because the superclass uses it for the key.
        rowId = this.entity.bannerId;
        super.insertOrReplaceRow(this);
    }

    /**
     * A null entity is replaced by a new PageItem, so a row never overwrites an object already
     * added to the list.
     */
    @Override
    public void readRow(CursorReader c) {
        if (entity == null) {
            entity = new PageItem();
        }
        entity.bannerId = c.getLong("BannerID");
        entity.organizationId = c.getLong("OrganizationID");
        entity.sponsorName = c.getString("SponsorName");
        entity.bannerImageFileName = c.getString("BannerImageFN");
        entity.type = c.getInt("Type");
        entity.useEmbeddedBrowser = c.getBoolean("UseEmbeddedBrowser");
        entity.clickThruUrl = c.getString("ClickThruURL");
        entity.displayRules = c.getString("DisplayRules");
        // A display rule of 1 marks a banner that shows the live news pushed to it.
        entity.isPushNotification = c.getBoolean("DisplayRules");
        entity.effectiveFromDate = c.getString("EffectiveFromDate");
        entity.effectiveToDate = c.getString("EffectiveToDate");
        entity.latitude = c.getDouble("Latitude");
        entity.longitude = c.getDouble("Longitude");
        entity.activeZoneRadius = c.getInt("ActiveZoneRadius");
        entity.eventType = c.getInt("EventType");
        entity.showOnVersionsLowerThan = c.getString("ShowOnVersionsLowerThan");
        entity.guideId = c.getLong("GuideID");
        entity.objectId = c.getLong("ObjectID");
        entity.introPageId = c.getLong("IntroPageID");
        entity.menuItemId = c.getLong("MenuItemID");
        entity.htmlPageId = c.getLong("HTMLPageID");
        entity.socialMediaActionType = c.getInt("SocialMediaActionType");
        entity.accountUrl = c.getString("AccountURL");
        entity.googleAnalyticsEventLabel = c.getString("GoogleAnalyticsEventLabel");
        // Runs after all columns are read, so the derived flags reflect the full row.
        entity.computeFlags();
        if (this.banners != null) {
            this.banners.addElement(entity);
            // Clearing entity makes the next row create a new object instead of mutating the one
            // just stored in the list.
            entity = null;
        }
    }
}
