/*
 * Maps TaggedItem objects to rows of CM_TABBAR through TableGateway. Name, BackgroundImageFN and
 * EnableCustomTabImages are the only columns in the SET clause, and readRow copies a row into a
 * TaggedItem. beginBatch makes readRow append every row it receives into the session's tabBars
 * list.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.TaggedItem;

import java.util.Vector;

public class TabBarStore extends TableGateway implements RowBinding {
    private static final String TAG = TabBarStore.class.getSimpleName();
    private TaggedItem record;
    private Vector<TaggedItem> records;

    public TabBarStore() {
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CM_TABBAR",
                "TabBarID",
                "TabBarID, organizationID,"
                        + "Name, BackgroundImageFN, EnableCustomTabImages",
                "(TabBarID, organizationID, "
                        + "Name, BackgroundImageFN, EnableCustomTabImages) values(?,?,?,?,?)",
                "Name=?, BackgroundImageFN=?, EnableCustomTabImages=?");
    }

    /**
     * Binds the three SET-clause values in order from the current record, so starting at 1 the
     * call returns 4. insert and update set record before this runs.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int index) {
        super.bindString (index++, stmt, record.name);
        super.bindString (index++, stmt, record.backgroundImageFn);
        super.bindBoolean(index++, stmt, record.enableCustomTabImages);
        return index; }

    /**
     * Empties the session's tabBars list, or creates it, and aliases it as records so later reads
     * fill it directly. The alias stays for the store's lifetime.
     */
    public TabBarStore beginBatch() {
        if (Session.getInstance().tabBars == null) {
            Session.getInstance().tabBars = new Vector<>();
        } else {
            Session.getInstance().tabBars.clear(); }
        records = Session.getInstance().tabBars;
        return this; }

    public TabBarStore loadFromCursor(Cursor c){
        super.fillFromCursor(c, this);
        return this;
    }

    public TabBarStore loadByName(String name){
        loadFromCursor( queryCursor(name) );
        return this; }

    @Override
    public void readRow(CursorReader cursor) {
        if (record == null)
            record = new TaggedItem();

        //Set Database Values to record values
        record.id					    = cursor.getLong(    "TabBarID");
        record.organizationId		    = cursor.getLong(    "OrganizationID");
        record.name 		    = cursor.getString(  "Name");
        record.backgroundImageFn   		= cursor.getString(  "BackgroundImageFN");
        record.enableCustomTabImages	= cursor.getBoolean(  "EnableCustomTabImages");

        // Each batched row gets its own TaggedItem because record is reset to null after being
        // added.
        if (records != null) {
            records.addElement(record);
            record = null;
        }
    }

    /**
     * A negative insert result makes the call fall back to update, which counts as success only
     * when it changed at least one row.
     */
    public boolean saveOrUpdate(TaggedItem record) {
        return insert(record) >= 0 || update(record) > 0;
    }

    public long insert(TaggedItem record) {
        this.record = record;
        rowId = this.record.id;
        return super.insertRow(this); }

    public int update(TaggedItem record) {
        this.record = record;
        return super.updateRow(this, this.record.id); }
}
