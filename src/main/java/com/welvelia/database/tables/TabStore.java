/*
 * Maps PanelRow objects to rows of CM_TAB through TableGateway. The table has 26 columns, and the
 * PanelRow fields that hold them do not share their names, so readRow and bindValues carry the
 * pairing between them and must be kept in step. Loads from a cursor or by name end in readRow,
 * which fills one record or, after beginBatch, appends one PanelRow per row to the session's tabs
 * list. insert and update set the current record that bindValues reads.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.PanelRow;
import com.welvelia.model.Session;

import java.util.Vector;

/**
 * ======================================================
 * TabStore
 * <p/>
 * Tab storer
 */

public class TabStore extends TableGateway implements RowBinding {

    private static final String TAG = TabStore.class.getSimpleName();

    private PanelRow record;
    private Vector<PanelRow> records;

    public TabStore() {
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CM_TAB",
                "TabID",
                "tabID, organizationID, targetTitle, targetDescription, type, icon, iconFN, "
                        + "showBanner, targetSequence, tabBarID, CustomTitleBackgroundImageFN, "
                        + "SuppressTitleSubtitleText, MenuFormatType, MenuItemStyle, BannerID, "
                        + "BackgroundImageFN, ForegroundImageFN, ButtonImageFN, ButtonArea, "
                        + "MenuItemID, HTMLPageID, UnselectedTabImageFN, SelectedTabImageFN, "
                        + "SuppressSubtitleLine, googleAnalyticsScreenName, Options",
                "(tabID, organizationID, targetTitle, targetDescription, type, icon, iconFN, "
                        + "showBanner, targetSequence, tabBarID, CustomTitleBackgroundImageFN, "
                        + "SuppressTitleSubtitleText, MenuFormatType, MenuItemStyle, BannerID, "
                        + "BackgroundImageFN, ForegroundImageFN, ButtonImageFN, ButtonArea, "
                        + "MenuItemID, HTMLPageID, UnselectedTabImageFN, SelectedTabImageFN, "
                        + "SuppressSubtitleLine, googleAnalyticsScreenName, Options) "
                        + "values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,? ,?,?,?,?,?,?)",
                "targetTitle=?, targetDescription=?, type=?, icon=?, iconFN=?, showBanner=?, targetSequence=?, tabBarID=?, "
                        + "CustomTitleBackgroundImageFN=?, SuppressTitleSubtitleText=?, MenuFormatType=?, MenuItemStyle=?, "
                        + "BannerID=?, BackgroundImageFN=?, ForegroundImageFN=?, ButtonImageFN=?, ButtonArea=?, MenuItemID=?, "
                        + "HTMLPageID=?, UnselectedTabImageFN=?, SelectedTabImageFN=?, SuppressSubtitleLine=?, "
                        + "googleAnalyticsScreenName=?, Options=?");
    }

    /**
     * Binds 24 values in the order of the SET clause, from targetTitle to Options, using the same
     * pairing as readRow: for example, createdAt feeds tabBarID, minTime feeds MenuItemID and
     * label feeds Options. Starting at 1 the call returns 25. A new field needs its column at the
     * same position in the SET clause, the insert list and here.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int index) {
        super.bindString (index++, stmt,	record.title);
        super.bindString (index++, stmt,	record.subtitle);
        // rowIndex is bound as an integer into the type column, while readRow reads that column as
        // a string and parses it.
        super.bindInt	  (index++, stmt,	record.rowIndex);
        super.bindString (index++, stmt,	record.iconName);
        super.bindString (index++, stmt,	record.tooltip);
        super.bindBoolean(index++, stmt,	record.visible);
        super.bindInt	  (index++, stmt,	record.columns);
        super.bindId	  (index++, stmt,	record.createdAt);
        super.bindString (index++, stmt,	record.key);
        super.bindBoolean(index++, stmt,	record.selected);
        super.bindInt	  (index++, stmt,	record.count);
        super.bindString (index++, stmt,	record.text);
        super.bindId	  (index++, stmt,	record.updated);
        super.bindString (index++, stmt,	record.action);
        super.bindString (index++, stmt,	record.target);
        super.bindString (index++, stmt,	record.hint);
        super.bindString (index++, stmt,	record.extra);
        super.bindId	  (index++, stmt,	record.minTime);
        super.bindId	  (index++, stmt,	record.maxTime);
        super.bindString (index++, stmt,	record.code);
        super.bindString (index++, stmt,	record.note);
        super.bindBoolean(index++, stmt,	record.enabled);
        super.bindString (index++, stmt,	record.kind);
        super.bindString (index++, stmt,	record.label);
        return index; }

    /**
     * Empties or creates Session.tabs and aliases it as records, so every later readRow on this
     * instance appends to that shared list.
     */
    public TabStore beginBatch() {
        if (Session.getInstance().tabs == null) {
            Session.getInstance().tabs = new Vector<>();
        } else {
            Session.getInstance().tabs.clear(); }
        records = Session.getInstance().tabs;
        return this; }

    public TabStore loadFromCursor(Cursor c){
        super.fillFromCursor(c, this);
        return this;
    }

    public TabStore loadByName(String name){
        loadFromCursor( queryCursor(name) );
        return this; }

    @Override
    public void readRow(CursorReader cursor) {
        // Outside batch mode the first row creates the record, and later loads overwrite that same
        // object, including one left by an earlier insert or update.
        if (record == null)
            record = new PanelRow();

        //Set Database Values to record values
        record.id					= cursor.getLong(    "TabID");
        // OrganizationID is read into parentId; bindValues does not write it back, because the SET
        // clause leaves that column out.
        record.parentId		        = cursor.getLong(    "OrganizationID");
        record.title 		        = cursor.getString(  "TargetTitle");
        record.subtitle             = cursor.getString(  "TargetDescription");
        // The type column is fetched as a string and parsed. A null or non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which propagates out of readRow.
        record.rowIndex			    = Integer.parseInt(  cursor.getString ( "Type"));
        record.iconName			    = cursor.getString(  "Icon");
        record.tooltip			    = cursor.getString(  "IconFN");
        record.columns			    = cursor.getInt(     "TargetSequence");
        record.visible			    = cursor.getBoolean( "ShowBanner");
        record.createdAt			= cursor.getLong(    "TabBarID");
        record.key				    = cursor.getString(  "CustomTitleBackgroundImageFN");
        record.selected		        = cursor.getBoolean( "SuppressTitleSubtitleText");
        record.count				= cursor.getInt(     "MenuFormatType");
        record.text			        = cursor.getString(  "MenuItemStyle");
        record.updated              = cursor.getLong(    "BannerID");
        record.action               = cursor.getString(  "BackgroundImageFN");
        record.target               = cursor.getString(  "ForegroundImageFN");
        record.hint                 = cursor.getString(  "ButtonImageFN");
        record.extra                = cursor.getString(  "ButtonArea");
        record.minTime              = cursor.getLong(    "MenuItemID");
        record.maxTime              = cursor.getLong(    "HTMLPageID");
        record.code                 = cursor.getString(  "UnselectedTabImageFN");
        record.note                 = cursor.getString(  "SelectedTabImageFN");
        record.enabled              = cursor.getBoolean( "SuppressSubtitleLine");
        record.kind                 = cursor.getString(  "GoogleAnalyticsScreenName");
        record.label                = cursor.getString(  "Options");

        // Resetting record after adding it gives the next row its own PanelRow.
        if (records != null) {
            records.addElement(record);
            record = null;
        }
    }

    /**
     * update runs only if insert returns a negative value; an insert returning 3 ends the call as
     * success.
     */
    public boolean saveOrUpdate(PanelRow record) {
        return insert(record) >= 0 || update(record) > 0;
    }

    /**
     * insert copies the id into the inherited rowId before insertRow runs.
     */
    public long insert(PanelRow record) {
        this.record = record;
        rowId = this.record.id;
        return super.insertRow(this); }

    public int update(PanelRow record) {
        this.record = record;
        return super.updateRow(this, this.record.id); }
}
