/*
 * Maps SegmentInfo objects to CM_NOISEMAKER rows keyed by audioId, with a menu item ID, image file
 * name, name and target sequence. Unlike the tables that pass the session ID, this one passes 0L
 * to setTableInfo and a null update clause. Its only write path is saveEntry. Loads go through
 * loadByQuery or loadFromCursor, into entries once resetEntries has been called.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.SegmentInfo;

import java.util.Vector;

public class NoisemakerTable extends TableGateway implements RowBinding {
  private static final String TAG = NoisemakerTable.class.getSimpleName();

  private Vector<SegmentInfo> entries;
  private SegmentInfo entry;

  /**
   * Always null; passed as the update-clause argument to setTableInfo.
   */
  private static final String whereClause = null;

  public NoisemakerTable() {
    // initialize
    super.setTableInfo(0L,
        "CM_NOISEMAKER",
        "audioID",
        "audioID, gpMenuItemID, imageFN, name, targetSequence",
        "(audioID, gpMenuItemID, imageFN, name, targetSequence) values(?,?,?,?,?)",  // insert
        whereClause);
  }

  /**
   * Binds gpMenuItemID, imageFN, name and targetSequence from colNum and returns the next index.
   * audioID comes first in the insert list and is not bound here.
   */
  @Override
  public int bindValues(SQLiteStatement stmt, int colNum) {
    super.bindId(colNum++, stmt, entry.gpMenuItemId);
    super.bindString(colNum++, stmt, entry.imageFn);
    super.bindString(colNum++, stmt, entry.name);
    super.bindInt(colNum++, stmt, entry.targetSequence);

    return colNum;
  }

  public NoisemakerTable resetEntries() {
    entries = new Vector<SegmentInfo>();
    return this;
  }

  public NoisemakerTable loadFromCursor(Cursor cursor) {
    super.fillFromCursor(cursor, this);

    return this;
  }

  public NoisemakerTable loadByQuery(String where) {
    loadFromCursor(super.queryCursor(where));

    return this;
  }

  /**
   * Writes the row at once through insert-or-replace, using audioId as the key.
   */
  public void saveEntry(SegmentInfo obj) {
    entry = obj;
    rowId = entry.audioId;
    super.insertOrReplaceRow(this);
  }

  @Override
  public void readRow(CursorReader reader) {
    if (entry == null)
      entry = new SegmentInfo();

    entry.audioId = reader.getLong("AudioID");
    entry.gpMenuItemId = reader.getLong("GPMenuItemID");
    entry.imageFn = reader.getString("ImageFN");
    entry.name = reader.getString("Name");
    entry.targetSequence = reader.getInt("TargetSequence");

    if (entries != null) {
      entries.addElement(entry);
      entry = null;
    }
  }

  public Vector<SegmentInfo> getEntries() {
    return entries;
  }
}
