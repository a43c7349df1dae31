/*
 * Reads and writes the single XCO_SYSTEM row, SystemID 1, which holds device-wide settings. The
 * constructor loads the row as a MenuItemData through SystemRecord and derives three flags from
 * it. Each static method issues its own SQL through TableGateway: either a typed read
 * (getSystemString, getSystemInt and their wrappers) or an UPDATE built by string concatenation,
 * with single quotes doubled in most text values. loadSystemOverrides and saveSystemOverrides move
 * a group of columns between the row and the Session and DeviceInfo statics. The beacon-category
 * methods keep a pipe-delimited list in one column.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.model.DeviceInfo;
import com.welvelia.model.MenuItemData;
import com.welvelia.model.Session;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;

import java.util.Date;

/**
 * This class represents a mapping between the programmatic access to system-level preferences
 * and the SQLiteDatabase to which they're stored.
 */
public class SystemSettings {
    private static final String TAG = SystemSettings.class.getSimpleName();

    /**
     * These three flags are computed once in the constructor and stay false when the system table
     * can't be read.
     */
    public boolean isRegistered;
    public boolean hasActiveStore;
    public boolean isAutoRefresh;

    /**
     * Holds the row as read at construction, or null when the select produced no settings. The
     * static updates in this class never refresh it.
     */
    private MenuItemData settings = null;

    /**
     * Initialize internal member variables from the system table.
     */
    public SystemSettings() {
        settings = new SystemRecord().selectSystem().getSettings();
        // Registered means a webUrl longer than 5 characters, or isLocked set. An 8-character URL
        // qualifies; a 3-character one does not unless isLocked is true. hasActiveStore needs a
        // non-zero queueTime.
        if (settings == null) {
            Log.e(TAG, "Fatal error reading system table");
        } else {
            // formalize/recalculate some boolean settings.
            isRegistered = ((settings.webUrl != null) && (settings.webUrl.length()>5)) || settings.isLocked;
            hasActiveStore = ( settings.queueTime != 0 );
            isAutoRefresh = settings.autoRefresh;
        }
    }

    public static void resetSystemTable() {
        // Loads the current row, blanks the listed text fields, clears isLocked and autoRefresh,
        // then saves through SystemRecord. Fields not listed, such as queueTime, keep their stored
        // values.
        MenuItemData menuItem = ( new SystemSettings() ).getSettings();
        menuItem.imageUrl =  null;
        menuItem.linkUrl = null;
        menuItem.menuKey = null;
        menuItem.normalText = null;
        menuItem.titleText = null;
        menuItem.unitText = null;
        menuItem.valueText = null;
        menuItem.webUrl = null;
        menuItem.extraText = null;
        menuItem.yText = null;
        menuItem.altText = null;
        menuItem.badgeText = null;
        menuItem.isLocked = false;
        menuItem.vendorText = null;
        menuItem.autoRefresh = false;
        menuItem.endDate = null;
        (new SystemRecord()).saveSettings(menuItem);
    }

    public static void setGpsRelocationOffset(double Longitude, double Latitude) {
        // Both coordinates are appended using Java's default double formatting.
        // loadSystemOverrides reads them back into the Session.
        TableGateway.executeSql( "UPDATE XCO_SYSTEM SET GPSRelocationOffsetLongitude=" + Longitude + ", " +
                "" +
                "GPSRelocationOffsetLatitude="+ Latitude + " WHERE SystemID=1");
    }

    public static void setRentalSessionSeqNum(int sessionSeqNum) {
        // Goes through updateIntField, so the database is closed after the write.
        updateIntField("RentalSessionSeqNum", sessionSeqNum);
    }


    /**
     * Sets the active store and the option flag together in one statement, so the two never
     * disagree after the write, and loads that store as the session's active store.
     */
    public static void setActiveStore(long artistId, boolean isOptionSelected) {
        String sql = "UPDATE XCO_SYSTEM SET ActiveStoreID = " + artistId + "," +
                "isOptionSelected=" + (isOptionSelected ? 1 : 0) + " WHERE SystemID=1";
        TableGateway.executeSql(sql);
        // The session's activeStore is rebuilt from the new id right after the write, so callers
        // see the change without reloading. loadSystemOverrides does the same from the stored id.
        Session.getInstance().activeStore = new StoreQuery(artistId);
    }

    public static void updateIntField(String name, int value) {
        // The column name is inserted into the SQL as given, so it must be an exact XCO_SYSTEM
        // column name. The database is closed after each write, which the direct executeSql
        // setters such as setGpsRelocationOffset don't do.
        String sql = "UPDATE XCO_SYSTEM SET "+ name + " = " + value + " WHERE SystemID = 1";
        TableGateway.executeSql(sql);
        TableGateway.closeDatabase();
    }

    public static void updateStringField(String name, String inValue) {
        String sql = null;
        // A null value is stored as SQL NULL, not the text null, so getSystemString later returns
        // null for it. Other values have single quotes doubled, so it's becomes 'it''s'.
        if ( inValue == null )
            sql = "UPDATE XCO_SYSTEM SET " + name + " = NULL WHERE SystemID = 1";
        else
            sql = "UPDATE XCO_SYSTEM SET " + name + " = '" + inValue.replace("'", "''") + "' WHERE SystemID = 1";
        TableGateway.executeSql(sql);
        TableGateway.closeDatabase();
    }

    public static void setUserContactInfo(String firstName, String lastName,
        String emailAddress, String postalCode, String phoneNumber) {
        // Builds one UPDATE covering all five contact columns. Each null argument sets its column
        // to NULL, so passing null clears a stored value instead of leaving it alone. The full
        // statement, contact values included, goes to the debug log before it runs.
        String sql = "UPDATE XCO_SYSTEM SET" +
            ((firstName != null)? " FirstName = " +
             "'" + firstName.replace("'", "''") + "'" : " FirstName=NULL") + "," +
            ((lastName != null)? " lastName = " +
             "'" + lastName.replace("'", "''") + "'" : " lastName=NULL") + "," +
            ((emailAddress != null)? " EMailAddress = " +
                "'" + emailAddress.replace("'", "''") + "'" : " EmailAddress=NULL") + "," +
            ((postalCode != null)? " PostalCode = " +
                "'" + postalCode.replace("'", "''") + "'" : " PostalCode=NULL") + "," +
            ((phoneNumber != null)? " PhoneNumber = " +
             "'" + phoneNumber.replace("'", "''") + "'" : " PhoneNumber=NULL") +
            " WHERE SystemID=1";
        Log.d(TAG, sql);
        TableGateway.executeSql(sql);
    }

    public static void setUserContactInfoWithPrivacy(String firstName, String lastName,
                                          String emailAddress, String postalCode, String phoneNumber,
                                          boolean isPrivate) {
        // Same statement as setUserContactInfo, plus IsParticipantInfoPrivate stored as 1 or 0.
        String sql = "UPDATE XCO_SYSTEM SET" +
                ((firstName != null)? " FirstName = " +
                        "'" + firstName.replace("'", "''") + "'" : " FirstName=NULL") + "," +
                ((lastName != null)? " lastName = " +
                        "'" + lastName.replace("'", "''") + "'" : " lastName=NULL") + "," +
                ((emailAddress != null)? " EMailAddress = " +
                        "'" + emailAddress.replace("'", "''") + "'" : " EmailAddress=NULL") + "," +
                ((postalCode != null)? " PostalCode = " +
                        "'" + postalCode.replace("'", "''") + "'" : " PostalCode=NULL") + "," +
                ((phoneNumber != null)? " PhoneNumber = " +
                        "'" + phoneNumber.replace("'", "''") + "'" : " PhoneNumber=NULL") +
                ", IsParticipantInfoPrivate =" + (isPrivate ? 1:0) + "  WHERE SystemID=1";
        Log.d(TAG, sql);
        TableGateway.executeSql(sql);
    }

    public static void setBeaconsEnabled(boolean isEnabled) {
        // Stores 1 or 0; areIBeaconsEnabled treats only 1 as enabled.
        TableGateway.executeSql("UPDATE XCO_SYSTEM SET AreIBeaconsEnabled = " +
            (isEnabled ? 1 : 0) + " WHERE SystemID=1");
    }

    public static void setOptionExpiry(boolean isOptionSelected, Date expiryDate) {
        // Both columns change in one UPDATE. A null date stores NULL, which makes hasOptionExpiry
        // false and keeps isOptionExpired from matching.
        StringBuffer sql = new StringBuffer("UPDATE XCO_SYSTEM set isOptionSelected=");
        sql.append( isOptionSelected ? 1 : 0 ).append(",OptionExpiryDateTime=");
        sql.append( ( expiryDate == null ) ? "NULL" :
                    "'" + DateUtils2.formatIso(expiryDate) + "'" ).append(" WHERE SystemID=1");
        TableGateway.executeSql( sql.toString() );
        TableGateway.closeDatabase();
    }

    /**
     * Loads settings from the system table and merges them into the current Session.
     */
    public static void loadSystemOverrides() {
        Session session = Session.getInstance();

        try {
            // The SELECT list fixes the indexes read below: positions 0 to 8 follow this order.
            // Adding or moving a column means renumbering every tResults[0][n].
            KeyValue[][] tResults = TableGateway.queryRows(
                    "SELECT " +
                            " ASOverrideAppKey," +
                            "ASOverrideAppType," +
                            " ASOverrideServerURL," +
                            " ASOverrideOrganizationID," +

                            " GPSLocationOptInState," +
                            " MovieDownloadDefinition," +
                            " RefreshOnEveryRestart," +
                            " GPSRelocationOffsetLongitude," +
                            " GPSRelocationOffsetLatitude" +
                            " FROM XCO_SYSTEM" +
                            " WHERE SystemID=1");

            if (tResults != null) {
                // Each column overwrites its session value only when non-null, so a NULL column
                // leaves whatever the session already holds.
                if ((tResults[0][0].value != null) && (tResults[0][0].value.toString() != null)) {
                    session.sessionState.setImageUrl(tResults[0][0].value.toString());
                }
                if ((tResults[0][1].value != null) && (tResults[0][1].value.toString() != null)) {
                    session.sessionState.setTitle(tResults[0][1].value.toString());
                }
                if ((tResults[0][2].value != null) && (tResults[0][2].value.toString() != null)) {
                    session.sessionState.setPhone(tResults[0][2].value.toString());
                }
                if ((tResults[0][3].value != null) && (tResults[0][3].value.toString() != null)) {
                    // A value that doesn't parse as a long, or parses to 0, leaves the session
                    // unchanged. Otherwise the original string, not the parsed number, goes to
                    // setExpiresIn.
                    long organizationId = 0;
                    try {
                        organizationId = Long.parseLong(tResults[0][3].value.toString());
                    } catch (Exception e) {

                    }

                    if (organizationId != 0) {
                        session.sessionState.setExpiresIn(tResults[0][3].value.toString());
                    }
                }

                if ((tResults[0][4].value != null) && (tResults[0][4].value.toString() != null)) {
                    // The GPS opt-in state falls back to 2 when the column is NULL, unlike the
                    // other columns, which keep their prior value. A non-numeric value here throws
                    // to the outer catch, skipping the remaining columns and the activeStore
                    // update.
                    DeviceInfo.gpsLocationOptInState = Integer.parseInt(tResults[0][4].value.toString());
                } else {
                    DeviceInfo.gpsLocationOptInState = 2;
                }
                if ((tResults[0][5].value != null) && (tResults[0][5].value.toString() != null)) {
                    DeviceInfo.movieDownloadDefinition =
                        Integer.parseInt(tResults[0][5].value.toString());
                }
                if ((tResults[0][6].value != null) && (tResults[0][6].value.toString() != null)) {
                    session.sessionState.setCounter( Integer.parseInt(tResults[0][6].value.toString()) );
                }
                if ( ( tResults[0][7].value != null ) && ( tResults[0][7].value.toString() != null ) ) {
                    session.gpsRelocationOffsetLongitude = Double.parseDouble(tResults[0][7].value.toString());
                }
                if ( ( tResults[0][8].value != null ) && ( tResults[0][8].value.toString() != null ) ) {
                    session.gpsRelocationOffsetLatitude = Double.parseDouble(tResults[0][8].value.toString());
                }
            }
            // Runs even when tResults is null, using the id getActiveStoreId reads; that id is 0
            // when unset or not a long.
            session.activeStore = new StoreQuery(getActiveStoreId());
        } catch (Exception e) {
            Log.e(TAG, "Exception overriding appdata with system settings:" + e.getMessage());
        }
    }

    public static void setRefreshType(int refreshType) {
        updateIntField("RefreshType", refreshType);
    }

    public static void setHtmlPersistedValues(String values) {
        String sql = "UPDATE XCO_SYSTEM SET" +
                ((values != null)? " HTMLPersistedValues = " +
                        "'" + values.replace("'", "''") + "'" : " HTMLPersistedValues=NULL") +
                " WHERE SystemID=1";
        TableGateway.executeSql(sql);
    }

    public static void setNotificationRevision(int notificationRevision) {
        // Stamps lastNoteRevChangeDateTime with the current ISO time in the same statement as the
        // revision, then closes the database.
        String sql = "UPDATE XCO_SYSTEM SET NotificationRevision=" +
                notificationRevision + ", lastNoteRevChangeDateTime='" +
                DateUtils2.nowIso() + "' WHERE SystemID = 1";
        TableGateway.executeSql(sql);
        TableGateway.closeDatabase();
    }

    public static void setUserValues1(String userValues1) {
        String sql = "UPDATE XCO_SYSTEM SET" +
                ((userValues1 != null)? " UserValues1 = " +
                        "'" + userValues1.replace("'", "''") + "'" : " UserValues1=NULL") +
                " WHERE SystemID=1";
        TableGateway.executeSql(sql);
    }

    public static void setUserValues2(String userValues2) {
        String sql = "UPDATE XCO_SYSTEM SET" +
                ((userValues2 != null)? " UserValues2 = " +
                        "'" + userValues2.replace("'", "''") + "'" : " UserValues2=NULL") +
                " WHERE SystemID=1";
        TableGateway.executeSql(sql);
    }

    public static boolean isNewInstall() {
        // True only when the column holds exactly 1. Through getSystemInt, NULL or unparsable text
        // reads as 0, so an unset flag means not a new install.
        return getSystemInt("IsNewInstall") == 1;
    }

    public static String getSystemString(String name) {
        String result = null;
        // The name is placed unquoted into the SELECT, so it must be a column name. Returns the
        // first column of the first row as text, or null when there are no rows or the value is
        // NULL.
        KeyValue[][] instResults = TableGateway.queryRows("SELECT " + name + " from "+
                                                          "XCO_SYSTEM where SystemID=1");

        if ((instResults!= null) && (instResults.length > 0)) {
            if (instResults[0][0].value != null) {
                result =  instResults[0][0].value.toString();
            }
        }
        return result;
    }

    public static void clearNewInstall() {
        updateIntField("IsNewInstall", 0);
    }

    public static int getSystemInt(String fieldName) {
        int result = 0;
        // Missing, NULL and non-integer values all collapse to 0, so callers can't tell an unset
        // column from a stored 0. Parse failures are also logged.
        String valueString = getSystemString(fieldName);

        if ( valueString != null ) {
            try {

                result = Integer.parseInt(valueString);
            } catch (Exception e) {
                result = 0;
                Log.e(TAG, "Parse Integer exception:" + e.getLocalizedMessage());
            }
        }
        return result;
    }

    public static boolean isUserRegistered() {
        // Starts true and turns false only when both signals are absent: no email longer than 5
        // characters, and isUserRegistered not equal to 1. A 5-character email with flag 0 gives
        // false; the same email with flag 1 gives true.
        boolean result = true;
        String tEmailAddress = null;
        boolean tIsUserRegistered = false;
        KeyValue[][] instResults = TableGateway.queryRows("select emailAddress, isUserRegistered" +
                " from XCO_SYSTEM where SystemID=1");

        if (instResults != null && instResults[0][0].value != null) {
            tEmailAddress =  instResults[0][0].value.toString();
        }
        if (instResults[0][1].value != null) {
            tIsUserRegistered = Integer.parseInt(instResults[0][1].value.toString()) == 1;
        }
        if ((tEmailAddress == null || tEmailAddress.length() <= 5) &&
                tIsUserRegistered == false) {
            result = false;
        }
        return result;
    }

    public static long getActiveStoreId() {
        long result = 0;
        // Returns 0 when the row is missing, the value is NULL, or the value doesn't parse as a
        // long. Both callers in this class pass the result straight to StoreQuery.
        KeyValue[][] instResults = TableGateway.queryRows("select ActiveStoreID from XCO_SYSTEM" +
            " where SystemID=1");
        if (instResults != null)
        {
            try {
                if (instResults[0][0].value != null) {
                    result = Long.parseLong(instResults[0][0].value.toString());
                }
            } catch (Exception e) {
                result = 0;
            }
        }
        return result;
    }

    public static void setNickName(String newNickName) {
        updateStringField("NickName", newNickName);
    }

    public static void setActiveRentalSessionId(String activeRententalSessionId) {
        updateStringField("ActiveRentalSessionID", activeRententalSessionId);
    }

    public static boolean isOptionSelected() {
        boolean result = false;
        // Counts either the text 1 or true, in any case, as selected. Every other value, NULL
        // included, gives false, as does any exception.
        KeyValue[][] instResults = TableGateway.queryRows("select IsOptionSelected from " +
                "XCO_SYSTEM where SystemID=1");
        if (instResults != null)
        {
            try {
                if (instResults[0][0].value != null) {
                    String valueString = instResults[0][0].value.toString();
                    if ((valueString != null) && (valueString.length() > 0)) {
                        if ( valueString.equals("1") || valueString.equalsIgnoreCase("true") ) {
                            result = true ;
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    public static void setRentalDeviceName(String deviceName) {
        updateStringField("RentalDeviceName", deviceName);
    }

    public static boolean areIBeaconsEnabled() {
        boolean result = false;
        // True only for a stored 1, matching the 1 or 0 written by setBeaconsEnabled. NULL or
        // unparsable values give false.
        KeyValue[][] instResults = TableGateway.queryRows("select AreIBeaconsEnabled from " +
                "XCO_SYSTEM where SystemID=1");
        if (instResults != null) {
            try {
                if (instResults[0][0].value != null) {
                    result = Integer.parseInt(instResults[0][0].value.toString()) == 1;
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    public static void saveSystemOverrides() {
        // Writes back most of what loadSystemOverrides reads, but not ASOverrideAppKey or the GPS
        // offsets, which setGpsRelocationOffset stores. getExpiresIn() must parse as an int, or
        // Integer.parseInt throws before anything is written. The session counter is stored quoted
        // in RefreshOnEveryRestart.
        Session session = Session.getInstance();
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(" WHERE ").append("SystemID = 1");
        StringBuffer updatePairs = new StringBuffer();
        updatePairs.append("ASOverrideOrganizationID= ").append(
            Integer.parseInt(session.sessionState.getExpiresIn())).append(",");
        updatePairs.append("ASOverrideAppType= ").append("'").append(
            session.sessionState.getTitle()).append("'").append(",");
        updatePairs.append("MovieDownloadDefinition= ").append(
            DeviceInfo.movieDownloadDefinition).append(",");
        updatePairs.append("RefreshOnEveryRestart= ").append("'").append(
            session.sessionState.getCounter()).append("'").append(",");
        updatePairs.append("ASOverrideServerURL= ").append("'").append(
            session.sessionState.getPhone()).append("'").append(",");

        updatePairs.append("GPSLocationOptInState= ").append(
            DeviceInfo.gpsLocationOptInState);


        TableGateway.updateTable("XCO_SYSTEM", updatePairs.toString(), whereClause.toString());
    }

    public static void setIBeaconNotificationCategories(String categoryNames) {
        updateStringField("iBeaconNotificationEnabledCategories", categoryNames);
    }

    public static String getEmailAddress() {
        return getSystemString("EmailAddress");
    }

    public static void setSelectedStoreId(String selectedStoreId) {
        updateStringField("ZSSelectedStoreID", selectedStoreId);
    }

    public static String getStaticContentServerUrl() {
        return getSystemString("StaticContentServerURL");
    }

    /**
     * Adds a category name to the set of enabled categories.
     * @param categoryName Name of new category
     * @return The full, pipe-delimited list of enabled categories
     */
    public static String addBeaconCategory(String categoryName) {
        String iBeaconCategories = getBeaconCategories();
        // A null or empty name writes nothing and returns the stored list unchanged, which may be
        // null. Example: stored news|food plus sale saves and returns news|food|sale. When nothing
        // is stored yet, just sale is saved.
        if ((categoryName != null) && (categoryName.length() != 0)) {
            if ((iBeaconCategories != null) && (iBeaconCategories.length() != 0)) {
                // Now check if passed category is in the list.
                String[] categories = iBeaconCategories.split("\\|");
                boolean found = false;
                for (int i = 0; i < categories.length; i++) {
                    // The comparison is exact and case-sensitive, and an existing entry returns
                    // before any write happens.
                    if (categories[i].compareTo(categoryName) == 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    StringBuffer categoryBuffer = new StringBuffer(iBeaconCategories);
                    categoryBuffer.append("|").append(categoryName);
                    iBeaconCategories = categoryBuffer.toString();
                } else {
                    // we don't add duplicates.
                    return iBeaconCategories;
                }
            } else {
                iBeaconCategories = categoryName;
            }
            setIBeaconNotificationCategories(iBeaconCategories);
        }
        return iBeaconCategories;
    }

    public static String getDynamicContentServerUrl() {
        return getSystemString("DynamicContentServerURL");
    }

    /**
     * Removes a category name from the set of enabled categories.
     * @param categoryName Name to remove from categories
     * @return The full, pipe-delimited list of enabled categories.
     */
    public static String removeBeaconCategory(String categoryName) {
        String iBeaconCategories = getBeaconCategories();
        if ((categoryName != null) && (categoryName.length() != 0)) {
            if ((iBeaconCategories != null) && (iBeaconCategories.length() != 0)) {
                // Remove category by name.
                String[] categories = iBeaconCategories.split("\\|");
                StringBuffer categoryBuffer = new StringBuffer();
                // Rebuilds the list from every entry not equal to the name, adding a pipe only
                // between kept entries. For example, news|food|sale minus food gives news|sale.
                // The result is written even when the name wasn't present. Removing the last entry
                // stores an empty string, which addBeaconCategory treats like having no list.
                for (int i = 0; i < categories.length; i++) {
                    if (categories[i].compareTo(categoryName) != 0) {
                        if (categoryBuffer.length() > 0) {
                            categoryBuffer.append("|");
                        }
                        categoryBuffer.append(categories[i]);
                    }
                }
                iBeaconCategories = categoryBuffer.toString();
                setIBeaconNotificationCategories(iBeaconCategories);
            }
        }
        return iBeaconCategories;
    }

    public static String getUploadServerUrl() {
        return getSystemString("UploadServerURL");
    }

    public static boolean hasBeaconCategory(String categoryName) {
        boolean result = false;
        String iBeaconCategories = getBeaconCategories();
        // Uses the same exact, case-sensitive split-and-compare as addBeaconCategory. A null or
        // empty name or list gives false.
        if ((categoryName != null) && (categoryName.length() != 0)) {
            if ((iBeaconCategories != null) && (iBeaconCategories.length() != 0)) {
                // Now check if passed category is in the list.
                String[] categories = iBeaconCategories.split("\\|");
                StringBuffer categoryBuffer = new StringBuffer();
                for (int i = 0; i < categories.length; i++) {
                    if (categories[i].compareTo(categoryName) == 0) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static String getNickName() {
        return getSystemString("NickName");
    }

    public static String getFirstName() {
        return getSystemString("FirstName");
    }

    public static String getActiveRentalSessionId() {
        return getSystemString("ActiveRentalSessionID");
    }

    public static String getBeaconCategories() {
        return getSystemString("iBeaconNotificationEnabledCategories");
    }

    public static int  getRentalSessionSeqNum() { return getSystemInt("RentalSessionSeqNum"); }

    public static int getRefreshType() {
        return getSystemInt("RefreshType");
    }

    public static String getRentalDeviceName() {
        return getSystemString("RentalDeviceName");
    }

    public MenuItemData getSettings() {
        // Null when the constructor couldn't read the system table; resetSystemTable needs it to
        // be non-null.
        return settings;
    }

    public static void updateLastRefreshTime() {
        // Stores the current time in ISO form, which getLastRefreshDateTime and
        // getSecondsSinceRefresh read back through DateUtils2.parseIso. Closes the database
        // afterwards.
        String sql = "UPDATE XCO_SYSTEM set LastRefreshDateTime='" +
             DateUtils2.formatIso(new Date()) + "' WHERE SystemID=1";
        TableGateway.executeSql(sql);
        TableGateway.closeDatabase();
    }

    public static Date getLastRefreshDateTime( ){
        Date result = null;
        KeyValue[][] instResults = TableGateway.queryRows("SELECT LastRefreshDateTime FROM " +
                "XCO_SYSTEM WHERE SystemID=1");
        // Null when there is no row or the value is NULL; otherwise the result is whatever
        // parseIso returns for the stored text.
        if ( ( instResults !=null ) && ( instResults.length > 0 )
                && ( instResults[0][0].value != null ) ) {
            String dateString = instResults[0][0].value.toString();
            if ( dateString != null ) {
                result = DateUtils2.parseIso(dateString);
            }
        }
        return result;
    }

    public static long getRefreshIntervalSecs() {
        long result = 0;
        KeyValue[][] instResults = TableGateway.queryRows("SELECT RefreshIntervalInSecs FROM " +
                "XCO_SYSTEM WHERE SystemID=1");
        // Returns 0 when the value is unset or doesn't parse as a long.
        if ( (instResults !=null) && (instResults.length > 0) && (instResults[0][0].value != null) ) {
            try {
                result = Long.parseLong( instResults[0][0].value.toString() );
            } catch (Exception e) {

            }
        }
        return result;
    }

    public static long getSecondsSinceRefresh() {
        // Returns this fixed 999999 when no refresh time is stored or it doesn't parse. Otherwise
        // it returns whole elapsed seconds: a refresh 90500 ms ago gives 90. A stored time in the
        // future gives a negative count.
        long result = 999999;
        KeyValue[][] instResults = TableGateway.queryRows("SELECT LastRefreshDateTime FROM " +
                "XCO_SYSTEM WHERE SystemID=1");
        if ( ( instResults !=null ) && ( instResults.length > 0 )
                && ( instResults[0][0].value != null ) ) {
            String dateString = instResults[0][0].value.toString();
            if ( dateString != null ) {
                Date refreshDate = DateUtils2.parseIso(dateString);
                if ( refreshDate != null ) {
                    long msDiff = System.currentTimeMillis() - refreshDate.getTime();
                    result = msDiff / 1000;
                }
            }
        }
        return result;
    }

    public static boolean isOptionExpired() {
        String result = null;
        // Leaves the date comparison to SQLite. A row comes back only when an option is selected,
        // an expiry is stored, and that expiry, in local time, is before now. The returned
        // SystemID only marks that a row was found.
        KeyValue[][] instResults = TableGateway.queryRows(
                "SELECT SystemID from " +
                "XCO_SYSTEM where SystemID=1 AND IsOptionSelected=1 AND " +
                "OptionExpiryDateTime IS NOT NULL AND " +
                "datetime(OptionExpiryDateTime, 'localtime') < datetime('now', 'localtime')") ;

        if ((instResults != null) && (instResults.length > 0)) {
            if (instResults[0][0].value != null) {
                result = instResults[0][0].value.toString();
            }
        }
        Log.d(TAG, "check option expiry:" + result);
        return result != null;
    }

    public void setC2dmRegistrationId(String registrationId) {
        String sql = null;
        // An instance method that writes through execSql rather than executeSql. A null id clears
        // the column to NULL.
        if ( registrationId != null ) {
            sql = "UPDATE XCO_SYSTEM set C2DMRegistrationID='" + registrationId.replace("'", "''") + "' WHERE SystemID=1";
        } else {
            sql = "UPDATE XCO_SYSTEM set C2DMRegistrationID=NULL WHERE SystemID=1";
        }
        TableGateway.execSql(sql);
    }

    public String getC2dmRegistrationId() {
        String registrationId = null;
        KeyValue results[][] = TableGateway.queryRows("SELECT C2DMRegistrationID " +
                 "FROM XCO_SYSTEM WHERE SystemID=1");
        // Returns the stored id as text, or null when there is no row or the value is NULL.
        if ((results !=null) && (results.length >0) && (results[0][0].value != null)) {
            try {
                registrationId = results[0][0].value.toString();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "Parse exception:" + e.getMessage()); }

        }
        return registrationId;
    }


    /**
     * True when an option expiry date is stored.
     */
    public static boolean hasOptionExpiry() {
        return getSystemString("OptionExpiryDateTime") != null;
    }

    public static boolean hasPurchaseOverride() {
        // Applies the same test as hasOptionExpiry, so any stored expiry date counts as a purchase
        // override.
        return hasOptionExpiry();
    }

    /**
     * The root of the content files on the static content server.
     */
    public static String getCloudRoot() {
        return getStaticContentServerUrl();
    }

    /**
     * The URL prefix of the RSS reader page, a server setting kept in XCO_SYSTEM like the other
     * server URLs; null when none is set.
     */
    public static String getRssUrlPrefix() {
        return getSystemString("RSSURLPrefix");
    }
}
