/*
 * Maps RecordData objects to CM_MOVIE rows keyed by movieId. A row covers title, movie type, file
 * name, a local-data flag and text, stream and web URLs and three availability strings. loadById
 * reads one row into entry, or into an object given to setEntry. saveRow, updateRow and
 * saveOrUpdate write an object back by way of bindValues. The write methods accept Object and cast
 * it, so a non-RecordData argument throws ClassCastException before anything is written.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.RecordData;
import com.welvelia.model.Session;

import java.util.Vector;

public class MovieTable extends TableGateway implements RowBinding {
  private static final String TAG = MovieTable.class.getSimpleName();

  private Vector<RecordData> entries;
  private RecordData entry;

  public MovieTable() {
    // initialize
    super.setTableInfo(Session.getInstance().sessionState.getId(),
        "CM_MOVIE",
        "MovieID",
        "MovieID, organizationID, TargetTitle, TargetDescription, MovieType, FileName, IsMovieDataLocal, LocalMovieData, streamURL, lowDefAvailable, medDefAvailable, highDefAvailable, WebMovieURL",
        "(MovieID, organizationID, TargetTitle, TargetDescription, MovieType, FileName, IsMovieDataLocal, LocalMovieData, streamURL,lowDefAvailable, medDefAvailable, highDefAvailable, WebMovieURL) values(?,?,?,?,?,?,?,?,?,?, ?,?,?)",  // insert        
        "TargetTitle=?, TargetDescription=?, MovieType=?, FileName=?, IsMovieDataLocal=?, LocalMovieData=?, StreamURL=?, lowDefAvailable=?, medDefAvailable=?, highDefAvailable=?, WebMovieURL=?");    // update
  }

  /**
   * Binds the 11 update-clause values from colNum and returns the next index; the three
   * availability fields are bound as strings.
   */
  @Override
  public int bindValues(SQLiteStatement stmt, int colNum) {
    super.bindString(colNum++, stmt, entry.targetTitle);
    super.bindString(colNum++, stmt, entry.targetDescription);
    super.bindInt(colNum++, stmt, entry.movieType);
    super.bindString(colNum++, stmt, entry.fileName);
    super.bindBoolean(colNum++, stmt, entry.isMovieDataLocal);
    super.bindString(colNum++, stmt, entry.localMovieData);
    super.bindString(colNum++, stmt, entry.streamUrl);
    super.bindString(colNum++, stmt, entry.lowDefAvailable);
    super.bindString(colNum++, stmt, entry.medDefAvailable);
    super.bindString(colNum++, stmt, entry.highDefAvailable);
    super.bindString(colNum++, stmt, entry.webMovieUrl);

    return colNum;
  }

  public MovieTable loadById(long id) {
    super.queryAndParse(super.buildSelectQuery(id), this);

    return this;
  }

  public MovieTable setEntry(RecordData obj) {
    entry = obj;

    return this;
  }

  /**
   * Unlike the other readRow methods in these tables, a reused entry is reset first. Fields this
   * row does not set then hold whatever reset leaves, not the previous movie's values.
   */
  @Override
  public void readRow(CursorReader reader) {
    if (entry == null)
      entry = new RecordData();
    else
      entry.reset();

    entry.movieId = reader.getLong("MovieID");
    entry.organizationId = reader.getLong("OrganizationID");
    entry.targetTitle = reader.getString("TargetTitle");
    entry.targetDescription = reader.getString("TargetDescription");
    entry.movieType = reader.getInt("MovieType");
    entry.fileName = reader.getString("FileName");
    entry.isMovieDataLocal = reader.getBoolean("IsMovieDataLocal");
    entry.localMovieData = reader.getString("LocalMovieData");
    entry.streamUrl = reader.getString("StreamURL");
    // baseUrl starts as a copy of the stream URL just read from the row.
    entry.baseUrl = entry.streamUrl;
    entry.lowDefAvailable = reader.getString("LowDefAvailable");
    entry.medDefAvailable = reader.getString("MedDefAvailable");
    entry.highDefAvailable = reader.getString("HighDefAvailable");
    entry.webMovieUrl = reader.getString("WebMovieURL");

    if (entries != null) {
      entries.addElement(entry);
      entry = null;
    }
  }

  /**
   * Tries saveRow first and calls updateRow only when it returns a negative value. The result is
   * true when the insert gives 0 or more, or when the update touches at least one row.
   */
  public boolean saveOrUpdate(Object e) {
    return (saveRow(e) >= 0 || updateRow(e) > 0);
  }

  public long saveRow(Object obj) {
    entry = (RecordData) obj;
    rowId = entry.movieId;
    return super.insertRow(this);
  }

  public int updateRow(Object obj) {
    entry = (RecordData) obj;
    return super.updateRow(this, entry.movieId);
  }
}
