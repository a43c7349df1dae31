/*
 * Maps RouteSettings objects to CM_LOCATION rows keyed by LocationID. A row holds names, building,
 * floor and room text, coordinates, a zone radius, links to guides, menu items and maps, tags and
 * options. loadById reads one row into the entry field, which may be an object given to setEntry.
 * save writes one object through insert-or-replace. Both paths share entry, so save replaces
 * anything a previous load left there.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.RouteSettings;
import com.welvelia.model.Session;

import java.util.Vector;

public class LocationTable extends TableGateway implements RowBinding {
  private static final String TAG = LocationTable.class.getSimpleName();

  private Vector<RouteSettings> entries;
  private RouteSettings entry;

  public LocationTable() {
    // initialize
    super.setTableInfo(Session.getInstance().sessionState.getId(),
        "CM_LOCATION",
        "LocationID",
        "locationID, organizationID, targetTitle, targetDescription, publicReference, buildingName, floorName, roomName, otherName, latitude, longitude, activeZoneRadius, guideID, entityID, PinImageFN, DistanceFromLocation, GPMenuItemID, Tags, LinkToMapMenuItemID, LinkToMapLevel, ObjectID, Options",
        "(locationID, organizationID, targetTitle, targetDescription, publicReference, buildingName, floorName, roomName, otherName, latitude, longitude, activeZoneRadius, guideID, entityID, PinImageFN, DistanceFromLocation, GPMenuItemID, Tags, LinkToMapMenuItemID, LinkToMapLevel, ObjectID, Options) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?)",     // insert
        "targetTitle=?, targetDescription=?, publicReference=?, buildingName=?, floorName=?, roomName=?, otherName=?, latitude=?, longitude=?, activeZoneRadius=?, guideID=?, entityID=?, PinImageFN=?, DistanceFromLocation=?, GPMenuItemID=?, Tags=?, LinkToMapMenuItemID=?, LinkToMapLevel=?, ObjectID=?, Options=?");                                              // update
  }

  /**
   * Binds the 20 update-clause values from colNum and returns the next index. title and subtitle
   * feed TargetTitle and TargetDescription, and latitude, longitude and DistanceFromLocation go in
   * as doubles.
   */
  @Override
  public int bindValues(SQLiteStatement stmt, int colNum) {
    super.bindString(colNum++, stmt, entry.title);
    super.bindString(colNum++, stmt, entry.subtitle);
    super.bindString(colNum++, stmt, entry.publicReference);
    super.bindString(colNum++, stmt, entry.buildingName);
    super.bindString(colNum++, stmt, entry.floorName);
    super.bindString(colNum++, stmt, entry.roomName);
    super.bindString(colNum++, stmt, entry.otherName);
    super.bindDouble(colNum++, stmt, entry.latitude);
    super.bindDouble(colNum++, stmt, entry.longitude);
    super.bindInt(colNum++, stmt, entry.activeZoneRadius);
    super.bindId(colNum++, stmt, entry.guideId);
    super.bindId(colNum++, stmt, entry.entityId);
    super.bindString(colNum++, stmt, entry.pinImageFn);
    super.bindDouble(colNum++, stmt, entry.distanceFromLocation);
    super.bindId(colNum++, stmt, entry.gpMenuItemId);
    super.bindString(colNum++, stmt, entry.tags);
    super.bindId(colNum++, stmt, entry.linkToMapMenuItemId);
    super.bindInt(colNum++, stmt, entry.linkToMapLevel);
    super.bindId(colNum++, stmt, entry.objectId);
    super.bindString(colNum++, stmt, entry.optionsText);

    return colNum;
  }

  public LocationTable loadById(long id) {
    super.queryAndParse(super.buildSelectQuery(id), this);

    return this;
  }

  /**
   * Passing an object here makes the next loadById fill it instead of a new RouteSettings.
   */
  public LocationTable setEntry(RouteSettings obj) {
    entry = obj;

    return this;
  }

  /**
   * A reused entry is not cleared first, so any field of it that this method does not assign keeps
   * its previous value.
   */
  @Override
  public void readRow(CursorReader reader) {
    if (entry == null)
      entry = new RouteSettings();

    // LocationID is kept in startTime and OrganizationID in endTime; save reads the key back from
    // startTime.
    entry.startTime = reader.getLong("LocationID");
    entry.endTime = reader.getLong("OrganizationID");
    entry.title = reader.getString("TargetTitle");
    entry.subtitle = reader.getString("TargetDescription");
    entry.publicReference = reader.getString("PublicReference");
    entry.buildingName = reader.getString("BuildingName");
    entry.floorName = reader.getString("FloorName");
    entry.roomName = reader.getString("RoomName");
    entry.otherName = reader.getString("otherName");
    entry.latitude = reader.getDouble("Latitude");
    entry.longitude = reader.getDouble("Longitude");
    entry.activeZoneRadius = reader.getInt("ActiveZoneRadius");
    entry.guideId = reader.getLong("GuideID");
    entry.entityId = reader.getLong("EntityID");
    entry.pinImageFn = reader.getString("PinImageFN");
    entry.distanceFromLocation = reader.getDouble("DistanceFromLocation");
    entry.gpMenuItemId = reader.getLong("GPMenuItemID");
    entry.tags = reader.getString("Tags");
    entry.linkToMapMenuItemId = reader.getLong("LinkToMapMenuItemID");
    entry.linkToMapLevel = reader.getInt("LinkToMapLevel");
    entry.objectId = reader.getLong("ObjectID");
    entry.optionsText = reader.getString("Options");

    if (entries != null) {
      entries.addElement(entry);
      entry = null;
    }
  }

  /**
   * Writes through insertOrReplaceRow, so there is no separate update path and no result is
   * returned. rowId takes the key from startTime before the call.
   */
  public void save(RouteSettings obj) {
    entry = obj;
    rowId = entry.startTime;
    super.insertOrReplaceRow(this);
  }
}
