/*
 * Maps Tally objects to rows of CT_LIVEPOLLENUMANSWER, storing a poll ID and an enum answer under
 * a key held in Tally.startTime. Reads go through loadByQuery or loadFromCursor, which hand each
 * row to readRow. Writes set the entry field and call the gateway's insert or update, which calls
 * back into bindValues. Both paths share the entry field, so any read or write replaces whatever
 * it held.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welvelia.model.Session;
import com.welvelia.model.Tally;

import java.util.Vector;

public class LivePollEnumAnswerTable extends TableGateway implements RowBinding {
  private static final String TAG = LivePollEnumAnswerTable.class.getSimpleName();

  private Vector<Tally> entries;
  private Tally entry;

  public LivePollEnumAnswerTable() {
    // initialize
    super.setTableInfo(Session.getInstance().sessionState.getId(),
        "CT_LIVEPOLLENUMANSWER",
        "LivePollEnumAnswerID",
        "LivePollID, EnumAnswer",
        "(LivePollEnumAnswerID, organizationID, LivePollID, EnumAnswer) values(?,?,?,?)",         // insert
        "LivePollID=?, EnumAnswer=?");                                                            // update
  }

  /**
   * Binds only LivePollID and EnumAnswer, starting at colNum, and returns the next free index. The
   * insert text lists the key and organization placeholders ahead of these two, and this method
   * does not bind them.
   */
  @Override
  public int bindValues(SQLiteStatement stmt, int colNum) {
    Log.i(TAG, "Insert answer:" + entry.organizationId + " Amswer:" + entry.enumAnswer);
    super.bindId(colNum++, stmt, entry.livePollId);
    super.bindString(colNum++, stmt, entry.enumAnswer);

    return colNum;
  }

  public LivePollEnumAnswerTable resetEntries() {
    entries = new Vector<Tally>();
    return this;
  }

  public LivePollEnumAnswerTable loadFromCursor(Cursor cursor) {
    super.fillFromCursor(cursor, this);

    return this;
  }

  public LivePollEnumAnswerTable loadByQuery(String where) {
    loadFromCursor(super.queryCursor(where));

    return this;
  }

  @Override
  public void readRow(CursorReader reader) {
    if (entry == null)
      entry = new Tally();

    entry.startTime = reader.getLong("LivePollEnumAnswerID");
    entry.livePollId = reader.getLong("LivePollID");
    entry.enumAnswer = reader.getString("EnumAnswer");

    if (entries != null) {
      entries.addElement(entry);
      entry = null;
    }
  }

  public boolean saveOrUpdate(Tally e) {
    return (saveRow(e) >= 0 || updateRow(e) > 0);
  }

  public long saveRow(Tally obj) {
    entry = obj;
    rowId = entry.startTime;
    return super.insertRow(this);
  }

  public int updateRow(Tally obj) {
    entry = obj;
    return super.updateRow(this, entry.startTime);
  }

  public Vector<Tally> getEntries() {
    return entries;
  }
}
