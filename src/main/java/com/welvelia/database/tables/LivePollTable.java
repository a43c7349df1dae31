/*
 * Maps Branch objects to CT_LIVEPOLL rows keyed by livePollId, with state, type, answer, timestamp
 * and promo fields. A read hands rows to readRow, which either fills one entry for the caller or,
 * once an entries vector is set, appends a new Branch per row. The entries vector is either
 * private (resetEntries) or the Session-wide livePolls list (resetSharedEntries), in which case
 * loads go straight into session state. Writes set entry and let the gateway call bindValues.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Branch;
import com.welvelia.model.Session;

import java.util.Vector;

public class LivePollTable extends TableGateway implements RowBinding {
  private static final String TAG = LivePollTable.class.getSimpleName();

  private Vector<Branch> entries;
  private Branch entry;

  public LivePollTable() {
    // initialize
    super.setTableInfo(Session.getInstance().sessionState.getId(),
        "CT_LIVEPOLL",
        "LivePollID",
        "LivePollID, OrganizationID, TargetTitle, TargetDescription, State, Type, EventType, ResponseOpenText, ResponseEnumAnswerID, CorrectAnswerOpenText, CorrectAnswerEnumAnswerID, LiveDateTime, AnsweredDateTime, ResponseSentDateTime, ClosedDateTime, WinnersAudioID, WinnersPromoIntroPageID, UserRegistrationRequired, IsUserRegistered, numSecsPromoValid, ExceptionDescription",
        "(LivePollID, OrganizationID, TargetTitle, TargetDescription, State, Type, EventType, ResponseOpenText, ResponseEnumAnswerID, CorrectAnswerOpenText, CorrectAnswerEnumAnswerID, LiveDateTime, AnsweredDateTime, ResponseSentDateTime, ClosedDateTime, WinnersAudioID, WinnersPromoIntroPageID, UserRegistrationRequired, IsUserRegistered, numSecsPromoValid,  ExceptionDescription) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?)",         // insert
        "TargetTitle=?, TargetDescription=?, State=?, Type=?, EventType=?, ResponseOpenText=?, ResponseEnumAnswerID=?, CorrectAnswerOpenText=?, CorrectAnswerEnumAnswerID=?, LiveDateTime=?, AnsweredDateTime=?, ResponseSentDateTime=?, ClosedDateTime=?, WinnersAudioID=?, WinnersPromoIntroPageID=?, UserRegistrationRequired=?, IsUserRegistered=?, numSecsPromoValid=?,  ExceptionDescription=?");                                                  // update
  }

  /**
   * Binds 19 values in the order of the update clause's SET list, starting at colNum, and returns
   * the next index. LivePollID and OrganizationID come first in the insert column list and are not
   * bound here, so adding a column means changing both strings and this order together.
   */
  @Override
  public int bindValues(SQLiteStatement stmt, int colNum) {
    super.bindString(colNum++, stmt, entry.targetTitle);
    super.bindString(colNum++, stmt, entry.targetDescription);
    super.bindInt(colNum++, stmt, entry.state);
    super.bindInt(colNum++, stmt, entry.type);
    super.bindInt(colNum++, stmt, entry.eventType);
    super.bindString(colNum++, stmt, entry.responseOpenText);
    super.bindId(colNum++, stmt, entry.responseEnumAnswerId);
    super.bindString(colNum++, stmt, entry.correctAnswerOpenText);
    super.bindId(colNum++, stmt, entry.correctAnswerEnumAnswerId);
    super.bindString(colNum++, stmt, entry.liveDateTime);
    super.bindString(colNum++, stmt, entry.answeredDateTime);
    super.bindString(colNum++, stmt, entry.responseSentDateTime);
    super.bindString(colNum++, stmt, entry.closedDateTime);
    super.bindId(colNum++, stmt, entry.winnersAudioId);
    super.bindId(colNum++, stmt, entry.winnersPromoIntroPageId);
    super.bindBoolean(colNum++, stmt, entry.userRegistrationRequired);
    super.bindBoolean(colNum++, stmt, entry.isUserRegistered);
    super.bindInt(colNum++, stmt, entry.numSecsPromoValid);
    super.bindString(colNum++, stmt, entry.exceptionDescription);

    return colNum;
  }

  /**
   * Clears the Session's livePolls in place rather than replacing it, so any holder of that same
   * Vector sees the reload. It then points entries at that list so later loads append into session
   * state.
   */
  public LivePollTable resetSharedEntries() {
    if (Session.getInstance().livePolls == null) {
      Session.getInstance().livePolls = new Vector<Branch>();
    } else {
      Session.getInstance().livePolls.clear();
    }
    entries = Session.getInstance().livePolls;

    return this;
  }


  public LivePollTable loadById(long id) {
    super.queryAndParse(super.buildSelectQuery(id), this);

    return this;
  }

  public LivePollTable loadFromCursor(Cursor cursor) {
    super.fillFromCursor(cursor, this);

    return this;
  }

  /**
   * Setting an entry before loadById makes readRow fill that object, as long as entries is null.
   */
  public LivePollTable setEntry(Branch obj) {
    entry = obj;

    return this;
  }

  public LivePollTable loadByQuery(String where) {
    loadFromCursor(super.queryCursor(where));

    return this;
  }

  /**
   * With entries null, each call overwrites the same object, so a query returning three rows
   * leaves only the third in entry. With entries set, three rows give three distinct Branch
   * objects and entry ends null.
   */
  @Override
  public void readRow(CursorReader reader) {
    if (entry == null)
      entry = new Branch();

    entry.livePollId = reader.getLong("LivePollID");
    entry.organizationId = reader.getLong("OrganizationID");
    entry.targetTitle = reader.getString("TargetTitle");
    entry.targetDescription = reader.getString("TargetDescription");
    entry.state = reader.getInt("State");
    entry.eventType = reader.getInt("EventType");
    entry.type = reader.getInt("Type");
    entry.responseOpenText = reader.getString("ResponseOpenText");
    entry.responseEnumAnswerId = reader.getLong("ResponseEnumAnswerID");
    entry.correctAnswerOpenText = reader.getString("CorrectAnswerOpenText");
    entry.correctAnswerEnumAnswerId = reader.getLong("CorrectAnswerEnumAnswerID");
    entry.liveDateTime = reader.getString("LiveDateTime");
    entry.answeredDateTime = reader.getString("AnsweredDateTime");
    entry.responseSentDateTime = reader.getString("ResponseSentDateTime");
    entry.closedDateTime = reader.getString("ClosedDateTime");
    entry.winnersAudioId = reader.getLong("WinnersAudioID");
    entry.winnersPromoIntroPageId = reader.getLong("WinnersPromoIntroPageID");
    entry.userRegistrationRequired = reader.getBoolean("UserRegistrationRequired");
    entry.isUserRegistered = reader.getBoolean("IsUserRegistered");
    entry.numSecsPromoValid = reader.getInt("NumSecsPromoValid");
    entry.exceptionDescription = reader.getString("ExceptionDescription");

    if (entries != null) {
      entries.addElement(entry);
      entry = null;
    }
  }

  /**
   * Tries an insert first, and only a negative insert result leads to an update. The result is
   * then true if that update touched at least one row. Both calls overwrite entry with e.
   */
  public boolean saveOrUpdate(Branch e) {
    return (saveRow(e) >= 0 || updateRow(e) > 0);
  }

  public long saveRow(Branch obj) {
    entry = obj;
    // rowId is assigned the key before insertRow, whereas updateRow passes the key as an argument.
    rowId = entry.livePollId;
    return super.insertRow(this);
  }

  public int updateRow(Branch obj) {
    entry = obj;
    return super.updateRow(this, entry.livePollId);
  }

  public LivePollTable resetEntries() {
    entries = new Vector<Branch>();
    return this;
  }

  public Vector<Branch> getEntries() {
    return entries;
  }
}
