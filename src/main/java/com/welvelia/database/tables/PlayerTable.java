/*
 * Stores and loads team player rows of the CMTEAM_PLAYER table as MenuItem objects through the
 * inherited TableGateway routines. Writes go through setEntity, which records the object and its
 * id and passes this instance as the RowBinding to insertOrReplaceRow, with bindValues supplying
 * the 22 non-key columns. Reads go through loadById, loadByKey or loadFromCursor, and each of them
 * hands rows to readRow. Calling reset first points the collection at the session-wide menuItems
 * vector so every row read is appended there; without it only the last row read stays in entity,
 * where getEntity can return it.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.MenuItem;
import com.welvelia.model.Session;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
public class PlayerTable extends TableGateway implements RowBinding {
    private static final String TAG = PlayerTable.class.getSimpleName();

    /**
     * Current object for writes, or the last row read when no collection is set.
     */
    private MenuItem entity;
    /**
     * Null until reset runs; afterwards it is the same Vector instance as
     * Session.getInstance().menuItems, so rows read here are visible to any code holding that
     * list.
     */
    private Vector<MenuItem> entities;

    /////////////////////////////////////////////////////////////////////////////
    public PlayerTable() {
        super.setTableInfo(
                Session.getInstance().sessionState.getId(),
                "CMTEAM_PLAYER",
                "PlayerID",
                "PlayerID, organizationID, LastName, FirstName, PlayerNumber, ThumbnailImageFN, BirthDate, JoinedTeamDate, Hometown, College, PositionCategory, Position, BlogURL, StatsURL, Tags, OtherInfo, Weight, Height, GuideID, CustomField1, CustomField2, CustomField3, CustomField4, CustomButtonImageFN",
                "(PlayerID, organizationID, LastName, FirstName, PlayerNumber, ThumbnailImageFN, BirthDate, JoinedTeamDate, Hometown, College, PositionCategory, Position, BlogURL, StatsURL, Tags, OtherInfo, Weight, Height, GuideID, CustomField1, CustomField2, CustomField3, CustomField4, CustomButtonImageFN) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,? )",
                "LastName=?, FirstName=?, PlayerNumber=?, ThumbnailImageFN=?, BirthDate=?, JoinedTeamDate=?, Hometown=?, College=?, PositionCategory=?, Position=?, BlogURL=?, StatsURL=?, Tags=?, otherInfo=?, Weight=?, Height=?, GuideID=?, CustomField1=?, CustomField2=?, CustomField3=?, CustomField4=?, CustomButtonImageFN=?"
        );
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public int bindValues(SQLiteStatement statement, int i) {
        // Binds the 22 columns of the update assignment list in that order, which is also the
        // order they take after PlayerID and organizationID in the insert text. Starting at i = 3
        // they fill 3 through 24 and the method returns 25. Adding a column means changing both
        // strings and this sequence together.
        super.bindString(i++, statement, entity.lastName);
        super.bindString(i++, statement, entity.firstName);
        super.bindString(i++, statement, entity.playerNumber);
        super.bindString(i++, statement, entity.thumbnailImageFileName);
        super.bindString(i++, statement, entity.birthDate);
        super.bindString(i++, statement, entity.joinedTeamDate);
        super.bindString(i++, statement, entity.hometown);
        super.bindString(i++, statement, entity.college);
        super.bindString(i++, statement, entity.positionCategory);
        super.bindString(i++, statement, entity.position);
        super.bindString(i++, statement, entity.blogUrl);
        super.bindString(i++, statement, entity.statsUrl);
        super.bindString(i++, statement, entity.tags);
        super.bindString(i++, statement, entity.otherInfo);
        super.bindString(i++, statement, entity.weight);
        super.bindString(i++, statement, entity.height);
        // GuideID is the only value here bound with bindId; every other column, including Weight
        // and Height, is bound as a string.
        super.bindId(i++, statement, entity.guideId);
        super.bindString(i++, statement, entity.customField1);
        super.bindString(i++, statement, entity.customField2);
        super.bindString(i++, statement, entity.customField3);
        super.bindString(i++, statement, entity.customField4);
        super.bindString(i++, statement, entity.customButtonImageFileName);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////
    public PlayerTable reset() {
        // An existing session list is reused and cleared rather than replaced, so references held
        // elsewhere see the emptied contents; a new Vector is created only when the session has
        // none.
        if (Session.getInstance().menuItems == null)
            Session.getInstance().menuItems = new Vector<MenuItem>();
        else
            Session.getInstance().menuItems.clear();
        // From here on readRow appends to the session list instead of keeping rows in entity.
        entities = Session.getInstance().menuItems;
        return this;
    }

    /////////////////////////////////////////////////////////////////////////////
    public PlayerTable loadById(long rowId) {
        // The parameter shadows the inherited rowId field; the select is built from the argument.
        super.queryAndParse(buildSelectQuery(rowId), this);
        return this;
    }

    /////////////////////////////////////////////////////////////////////////////
    public PlayerTable loadFromCursor(Cursor cursor) {
        super.fillFromCursor(cursor, this);
        return this;
    }

    /////////////////////////////////////////////////////////////////////////////
    public PlayerTable loadByKey(String joined) {
        // Builds a cursor from the given string with queryCursor, then parses it the same way
        // loadFromCursor does.
        loadFromCursor(queryCursor(joined));
        return this;
    }

    /////////////////////////////////////////////////////////////////////////////
    public void setEntity(MenuItem entity) {
        // entity must be assigned before the write because bindValues reads its fields; rowId is
        // taken from the object's id.
        this.entity = entity;
        this.rowId = entity.id;
        super.insertOrReplaceRow(this);
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override // RowBinding
    public void readRow(CursorReader cursor) {
        // A fresh MenuItem is created only when no object is held, so with no collection set a
        // second row overwrites the fields of the first.
        if (this.entity == null)
            this.entity = new MenuItem();
        entity.id = cursor.getLong("PlayerID");
        entity.organizationId = cursor.getLong("OrganizationID");
        entity.lastName = cursor.getString("LastName");
        entity.firstName = cursor.getString("FirstName");
        entity.playerNumber = cursor.getString("PlayerNumber");
        entity.birthDate = cursor.getString("BirthDate");
        entity.joinedTeamDate = cursor.getString("JoinedTeamDate");

        entity.hometown = cursor.getString("HomeTown");
        entity.college = cursor.getString("College");
        entity.positionCategory = cursor.getString("PositionCategory");
        entity.position = cursor.getString("Position");
        entity.weight = cursor.getString("Weight");
        entity.height = cursor.getString("Height");
        entity.blogUrl = cursor.getString("BlogURL");
        entity.statsUrl = cursor.getString("StatsURL");
        entity.tags = cursor.getString("Tags");
        entity.otherInfo = cursor.getString("OtherInfo");

        entity.thumbnailImageFileName = cursor.getString("ThumbNailImageFN");

        entity.guideId = cursor.getLong("GuideID");
        entity.customField1 = cursor.getString("CustomField1");
        entity.customField2 = cursor.getString("CustomField2");
        entity.customField3 = cursor.getString("CustomField3");
        entity.customField4 = cursor.getString("CustomField4");
        entity.customButtonImageFileName = cursor.getString("CustomButtonImageFN");

        // Handing the object to the list and clearing entity makes the next row start from a new
        // MenuItem, so list elements are never shared.
        if (entities != null) {
            entities.addElement(entity);
            entity = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    public MenuItem getEntity() {
        // Returns null when nothing was read, after rows were read with reset in effect (readRow
        // clears entity after each one), or when the held object has id 0.
        return this.entity != null && this.entity.id != 0 ? this.entity : null;
    }
}
