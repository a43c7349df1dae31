/*
 * Maps Quota objects to CT_LIVEPROMO rows keyed by livePromoId, covering title, event type, intro
 * page, validity seconds, live time, registration flags and a program revision number. Reads feed
 * rows to readRow, which fills the single entry, or appends to entries once resetEntries has been
 * called. Writes set entry and rely on the gateway to call bindValues.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Quota;
import com.welvelia.model.Session;

import java.util.Vector;

public class LivePromoTable extends TableGateway implements RowBinding {
  private static final String TAG = LivePromoTable.class.getSimpleName();

  private Vector<Quota> entries;
  private Quota entry;

  public LivePromoTable() {
    // initialize
    super.setTableInfo(Session.getInstance().sessionState.getId(),
        "CT_LIVEPROMO",
        "LivePromoID",
        "LivePromoID, OrganizationID, TargetTitle, TargetDescription, EventType, PromoIntroPageID, NumSecsPromoValid, LiveDateTime, UserRegistrationRequired, IsUserRegistered, ProgramRevisionNumber",
        "(LivePromoID, OrganizationID, TargetTitle, TargetDescription, EventType, PromoIntroPageID,  NumSecsPromoValid, LiveDateTime, UserRegistrationRequired, IsUserRegistered, ProgramRevisionNumber) values(?,?,?,?,?,?,?,?,?,?, ?)",     // insert
        "TargetTitle=?, TargetDescription=?, EventType=?, PromoIntroPageID=?, NumSecsPromoValid=?, LiveDateTime=?, UserRegistrationRequired=?, IsUserRegistered=?, ProgramRevisionNumber=?");                                              // update
  }

  /**
   * Binds the nine SET-clause values from colNum in update order and returns the next index.
   * LivePromoID and OrganizationID lead the insert column list and are not bound here.
   */
  @Override
  public int bindValues(SQLiteStatement stmt, int colNum) {
    super.bindString(colNum++, stmt, entry.targetTitle);
    super.bindString(colNum++, stmt, entry.targetDescription);
    super.bindInt(colNum++, stmt, entry.eventType);
    super.bindId(colNum++, stmt, entry.promoIntroPageId);
    super.bindInt(colNum++, stmt, entry.numSecsPromoValid);
    super.bindString(colNum++, stmt, entry.liveDateTime);
    super.bindBoolean(colNum++, stmt, entry.userRegistrationRequired);
    super.bindBoolean(colNum++, stmt, entry.isUserRegistered);
    super.bindLong(colNum++, stmt, entry.programRevisionNumber);

    return colNum;
  }

  /**
   * Must be called before a load to collect every row; without it, rows land in the single entry
   * field one after another.
   */
  public LivePromoTable resetEntries() {
    entries = new Vector<Quota>();
    return this;
  }

  public LivePromoTable loadById(long id) {
    super.queryAndParse(super.buildSelectQuery(id), this);

    return this;
  }

  public LivePromoTable loadFromCursor(Cursor cursor) {
    super.fillFromCursor(cursor, this);

    return this;
  }

  public LivePromoTable setEntry(Quota obj) {
    entry = obj;

    return this;
  }

  public LivePromoTable loadByQuery(String where) {
    loadFromCursor(super.queryCursor(where));

    return this;
  }

  /**
   * After appending, entry is set to null so the next row creates a new Quota instead of
   * overwriting the one already in the list.
   */
  @Override
  public void readRow(CursorReader reader) {
    if (entry == null)
      entry = new Quota();

    entry.livePromoId = reader.getLong("LivePromoID");
    entry.organizationId = reader.getLong("OrganizationID");
    entry.targetTitle = reader.getString("TargetTitle");
    entry.targetDescription = reader.getString("TargetDescription");
    entry.eventType = reader.getInt("EventType");
    entry.promoIntroPageId = reader.getLong("PromoIntroPageID");
    entry.numSecsPromoValid = reader.getInt("NumSecsPromoValid");
    entry.liveDateTime = reader.getString("LiveDateTime");
    entry.userRegistrationRequired = reader.getBoolean("UserRegistrationRequired");
    entry.isUserRegistered = reader.getBoolean("IsUserRegistered");
    entry.programRevisionNumber = reader.getLong("ProgramRevisionNumber");

    if (entries != null) {
      entries.addElement(entry);
      entry = null;
    }
  }

  /**
   * Falls back to updateRow only when saveRow returns a negative value; a non-negative insert
   * result returns true without an update.
   */
  public boolean saveOrUpdate(Quota e) {
    return (saveRow(e) >= 0 || updateRow(e) > 0);
  }

  public long saveRow(Quota obj) {
    entry = obj;
    // The key is stored in rowId before insertRow, while updateRow passes it directly.
    rowId = entry.livePromoId;
    return super.insertRow(this);
  }

  public int updateRow(Quota obj) {
    entry = obj;
    return super.updateRow(this, entry.livePromoId);
  }

  public Vector<Quota> getEntries() {
    return entries;
  }
}
