/*
 * Keeps one settings record of XCO_SYSTEM in a MenuItemData held in the settings field.
 * selectSystem reads the row keyed 1 into that field, getSettings hands the same object out, and
 * saveSettings swaps in the caller's object and writes it back with an update keyed by its
 * authorId. Columns map to fields by position: bindValues follows the update SET clause order
 * while readRow looks each column up by name. A value survives a save and reload only when both
 * sides name the same column for the same field.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welvelia.model.MenuItemData;

/**
 * No method here inserts; the table row is only selected and updated.
 */
public class SystemRecord extends TableGateway implements RowBinding {
	private static final String TAG = SystemRecord.class.getSimpleName();

	/**
	 * Null until readRow or saveSettings sets it, and no method here sets it back to null;
	 * readRow, bindValues and getSettings all work on this one object, so bindValues needs it
	 * non-null.
	 */
	private MenuItemData settings;

	public SystemRecord() {
		// The three strings are the select column list, the insert clause and the update SET
		// clause. The list and the insert each name 64 columns with SystemID first, and the insert
		// carries 64 placeholders, six rows of ten plus four. The SET clause names the remaining
		// 63 in the same order. A new column has to be added to all three, given one more
		// placeholder, and matched by a bind at the same SET position and a read in readRow.
		super.setTableInfo(0, "XCO_SYSTEM", "SystemID", "SystemID, " +
				"DBSchemaVersion, " +
				"ASOverrideOrganizationID, " +
				"ASOverrideAppType, " +
				"ASOverrideAppKey, " +
				"MediaOnDemandServerURL, " +
				"MovieDownloadDefinition, " +
				"RefreshOnEveryRestart, " +
				"ASOverrideServerURL, " +
				"GPSLocationOptInState, " +
				"TwitterUserName, " +
				"TwitterAuthToken, " +
				"FacebookUserName, " +
				"FacebookAuthToken, " +
				"GameCalLastRefreshDateTime, " +
				"StaticContentServerURL, " +
				"DynamicContentServerURL, " +
				"UploadServerURL, " +
				"LastRefreshDateTime, " +
				"FirstName, " +
				"LastName, " +
				"NickName, " +
				"EMailAddress, " +
				"PostalCode, " +
				"PhoneNumber, " +
				"isParticipantInfoPrivate, " +
				"UserPublicReference, " +
				"UserValues1, " +
				"UserValues2, " +
				"UserProfilePhotoURL, " +
				"LangLocale, " +
				"AvailableLangLocales, " +
				"startUpProgramID, " +
				"isNewInstall, " +
				"installDateInSecs, " +
				"C2dmRegistrationID, " +
				"IsUserRegistered, " +
				"registeredParticipantLastRefreshDateTime, " +
				"NotificationRevision, " +
				"LastNoteRevChangeDateTime, " +
				"RefreshIntervalInSecs, " +
				"ActiveStoreID, " +
				"IsOptionSelected, " +
				"OptionExpiryDateTime, " +
				"CS2Directories, " +
				"RentalSessionSeqNum, " +
				"ActiveRentalSessionID," +
				"RentalDeviceName, " +
				"OverrideDisableSettingsPage, " +
				"RefreshType, " +
				"htmlPersistedValues, " +
				"SurveyResponseSequentialNumber, " +
				"DBInstallationDTInSecs, " +
				"AreiBeaconsEnabled, " +
				"ZSServiceUserAuthJSON, " +
				"ZSSessionUserAuthJSON, " +
				"ZSLocationsLastRefreshDT, " +
                "ZSMenuLastRefreshDT, " +
                "ZSMenuSelectedStoreID, " +
                "ZSSelectedStoreID, " +
				"ZSWaitlistSelectedStoresJSON, " +
				"ZSWaitlistVisitJSON, " +
				"RatnerCoCustomerXML, " +
				"iBeaconNotificationEnabledCategories",
				// Insert
				"(SystemID, " +
						"DBSchemaVersion, " +
						"ASOverrideOrganizationID, " +
						"ASOverrideAppType, " +
						"ASOverrideAppKey, " +
						" MediaOnDemandServerURL, " +
						"MovieDownloadDefinition, " +
						"RefreshOnEveryRestart, " +
						"ASOverrideServerURL, " +
						"GPSLocationOptInState, " +
						" TwitterUserName, " +
						"TwitterAuthToken, " +
						"FacebookUserName, " +
						"FacebookAuthToken, " +
						"GameCalLastRefreshDateTime, " +
						"StaticContentServerURL, " +
						"DynamicContentServerURL, " +
						"UploadServerURL, " +
						"LastRefreshDateTime, " +
						"FirstName, " +
						"LastName, " +
						"NickName, " +
						"EMailAddress, " +
						"PostalCode, " +
						"PhoneNumber, " +
						"isParticipantInfoPrivate, " +
						"UserPublicReference, " +
						"UserValues1, " +
						"UserValues2, " +
						"UserProfilePhotoURL, " +
						"LangLocale, " +
						"AvailableLangLocales, " +
						" startUpProgramID, " +
						"isNewInstall, " +
						"InstallDateInSecs, " +
						"C2dmRegistrationID, " +
						"IsUserRegistered, " +
						"registeredParticipantLastRefreshDateTime, " +
						"NotificationRevision, " +
						"LastNoteRevChangeDateTime," +
						"RefreshIntervalInSecs, " +
						"ActiveStoreID, " +
						"IsOptionSelected, " +
						"OptionExpiryDateTime, " +
						"CS2Directories, " +
						"RentalSessionSeqNum, " +
						" ActiveRentalSessionID, " +
						"RentalDeviceName, " +
						"OverrideDisableSettingsPage, " +
						"RefreshType, " +
						" htmlPersistedValues, " +
						"SurveyResponseSequentialNumber, " +
						"DBInstallationDTInSecs, " +
						"AreiBeaconsEnabled, " +
						"ZSServiceUserAuthJSON, " +
						"ZSSessionUserAuthJSON, " +
						"ZSLocationsLastRefreshDT, " +
                        "ZSMenuLastRefreshDT, " +
                        "ZSMenuSelectedStoreID, " +
                        "ZSSelectedStoreID, " +
						"ZSWaitlistSelectedStoresJSON, " +
						"ZSWaitlistVisitJSON, " +
						"RatnerCoCustomerXML, " +
						"iBeaconNotificationEnabledCategories)" +
						" values" +
						"(?,?,?,?,?,?,?,?,?,?, " +
						"?,?,?,?,?,?,?,?,?,?,  " +
						"?,?,?,?,?,?,?,?,?,?,  " +
						"?,?,?,?,?,?,?,?,?,?, " +
						"?,?,?,?,?,?,?,?,?,?, " +
						"?,?,?,?,?,?,?,?,?,?, " +
						"?,?,?,?)",
                // Update
				"DBSchemaVersion=?, " +
						"ASOverrideOrganizationID=?, " +
						"ASOverrideAppType=?, " +
						"ASOverrideAppKey=?, " +
						"MediaOnDemandServerURL=?, " +
						"MovieDownloadDefinition=?, " +
						"RefreshOnEveryRestart=?, " +
						"ASOverrideServerURL=?, " +
						"GPSLocationOptInState=?,  " +
						"TwitterUserName=?, " +
						"TwitterAuthToken=?, " +
						"FacebookUserName=?, " +
						"FacebookAuthToken=?, " +
						"GameCalLastRefreshDateTime=?, " +
						"StaticContentServerURL=?, " +
						"DynamicContentServerURL=?, " +
						"UploadServerURL=?, " +
						"LastRefreshDateTime=?, " +
						"FirstName=?, " +
						"LastName=?, " +
						"NickName=?, " +
						"EMailAddress=?, " +
						"PostalCode=?, " +
						"PhoneNumber=?, " +
						"isParticipantInfoPrivate=?, " +
						"UserPublicReference=?, " +
						"UserValues1=?, " +
						"UserValues2=?, " +
						"UserProfilePhotoURL=?, " +
						"LangLocale=?, " +
						"AvailableLangLocales=?,  " +
						"startUpProgramID=?, " +
						"isNewInstall=?, " +
						"installDateInSecs = ?, " +
						"c2dmRegistrationID=?, " +
						"IsUserRegistered=?,  " +
						"registeredParticipantLastRefreshDateTime=?, " +
						"NotificationRevision=?, " +
						"LastNoteRevChangeDateTime=?, " +
						"RefreshIntervalInSecs=?, " +
						"ActiveStoreID=?, " +
						"IsOptionSelected=?, " +
						"OptionExpiryDateTime=?, " +
						"CS2Directories=?, " +
						"RentalSessionSeqNum=?,  " +
						"ActiveRentalSessionID=?, " +
						"RentalDeviceName=?, " +
						"OverrideDisableSettingsPage=?, " +
						"RefreshType=?,  " +
						"htmlPersistedValues=?, " +
						"SurveyResponseSequentialNumber=?, " +
						"DBInstallationDTInSecs=?," +
						"AreiBeaconsEnabled=?, " +
						"ZSServiceUserAuthJSON=?, " +
						"ZSSessionUserAuthJSON=?, " +
						"ZSLocationsLastRefreshDT=?, " +
                        "ZSMenuLastRefreshDT=?, " +
                        "ZSMenuSelectedStoreID=?, " +
                        "ZSSelectedStoreID=?, " +
						"ZSWaitlistSelectedStoresJSON=?, " +
						"ZSWaitlistVisitJSON=?, " +
						"RatnerCoCustomerXML=?, " +
						"iBeaconNotificationEnabledCategories=?");
	}

	/**
	 * Binds all 63 SET columns, one call per column, matched to the clause purely by position, so
	 * a bind moved or dropped shifts every later value into the wrong column. Starting from index
	 * 1, DBSchemaVersion gets parameter 1 and the returned index is 64, one past the last.
	 */
	@Override
	public int bindValues(SQLiteStatement statement, int index) {
		// authorName carries DBSchemaVersion; readRow fills it from that same column, which keeps
		// the pair round-tripping.
		super.bindString(index++, statement, settings.authorName);
		// createdTime, holdTime and queueTime go through bindId rather than bindLong, while
		// readRow reads all three with getLong; joinTime and accessTime use bindLong.
		super.bindId(index++, statement, settings.createdTime);
		super.bindString(index++, statement, settings.description);
		super.bindString(index++, statement, settings.detailText);
		super.bindString(index++, statement, settings.footerText);
		super.bindInt(index++, statement, settings.sortOrder);
		// The seven boolean fields, isEnabled among them, pass through bindBoolean here and come
		// back through getBoolean in readRow.
		super.bindBoolean(index++, statement, settings.isEnabled);
		super.bindString(index++, statement, settings.iconName);
		super.bindInt(index++, statement, settings.iconType);
		super.bindString(index++, statement, settings.imageUrl);
		super.bindString(index++, statement, settings.linkUrl);
		super.bindString(index++, statement, settings.menuKey);
		super.bindString(index++, statement, settings.normalText);
		super.bindString(index++, statement, settings.orderText);
		super.bindString(index++, statement, settings.parentId);
		super.bindString(index++, statement, settings.quantityText);
		super.bindString(index++, statement, settings.rawText);
		// startDate and endDate are the two date fields, written with bindDate here and restored
		// with getDate for LastRefreshDateTime and OptionExpiryDateTime.
		super.bindDate(index++, statement, settings.startDate);
		super.bindString(index++, statement, settings.titleText);
		super.bindString(index++, statement, settings.unitText);
		super.bindString(index++, statement, settings.valueText);
		super.bindString(index++, statement, settings.webUrl);
		super.bindString(index++, statement, settings.extraText);
        super.bindString(index++, statement, settings.phoneNumber);
        super.bindBoolean(index++, statement, settings.expanded);
        super.bindString(index++, statement, settings.publicReference);
        super.bindString(index++, statement, settings.altText);
        super.bindString(index++, statement, settings.badgeText);
        super.bindString(index++, statement, settings.colorText);
		super.bindString(index++, statement, settings.langLocale);
        super.bindString(index++, statement, settings.groupName);
		super.bindId(index++, statement, settings.holdTime);
        super.bindBoolean(index++, statement, settings.isInteractive);
        super.bindLong(index++, statement, settings.joinTime);
        super.bindString(index++, statement, settings.keyName);
        super.bindBoolean(index++, statement, settings.isLocked);
        super.bindString(index++, statement, settings.messageText);
        super.bindInt(index++, statement, settings.navIndex);
        super.bindString(index++, statement, settings.outText);
        super.bindInt(index++, statement, settings.priority);
        super.bindId(index++, statement, settings.queueTime);
        super.bindBoolean(index++, statement, settings.isOptionSelected);
        super.bindDate(index++, statement, settings.endDate);
        super.bindString(index++, statement, settings.tagText);
        super.bindInt(index++, statement, settings.useCount);
        super.bindString(index++, statement, settings.vendorText);
        super.bindString(index++, statement, settings.wideText);
        super.bindBoolean(index++, statement, settings.isVisible);
        super.bindInt(index++, statement, settings.refreshType);
        super.bindString(index++, statement, settings.dataText);
        super.bindInt(index++, statement, settings.surveySequenceNumber);
        super.bindLong(index++, statement, settings.accessTime);
        super.bindBoolean(index++, statement, settings.isActive);
        // The two auth JSON columns take optionsJson and detailsJson through the object binder,
        // and readRow restores them with getJsonObject.
        super.bindJsonObject(index++, statement, settings.optionsJson);
        super.bindJsonObject(index++, statement, settings.detailsJson);
        super.bindString(index++, statement, settings.locationsRefreshTime);
        super.bindString(index++, statement, settings.menuRefreshTime);
        super.bindString(index++, statement, settings.menuStoreId);
        super.bindString(index++, statement, settings.selectedStoreId);
        // itemsJson is the one JSON array among the fields; bindJsonArray here pairs with
        // getJsonArray for the same column in readRow.
        super.bindJsonArray(index++, statement, settings.itemsJson);
        super.bindJsonObject(index++, statement, settings.waitlistVisitJson);
        super.bindJsonObject(index++, statement, settings.customerJson);
        // alias is the 63rd bound value, for the last SET column,
        // iBeaconNotificationEnabledCategories.
        super.bindString(index++, statement, settings.alias);
		return index;
	}

	/**
	 * Takes the caller's object as the held settings, so getSettings returns that instance
	 * afterwards rather than anything reread, and later selectSystem calls will not replace it.
	 * Returns whatever updateRow reports.
	 */
	public int saveSettings(MenuItemData value) {
		settings = value;

		// Logs the key at error level on every save.
		Log.e(TAG, "SystemID:" + settings.authorId);

		// authorId, which readRow fills from SystemID, picks the row to update; an object built by
		// the caller rather than loaded needs its authorId set to the stored key, such as 1 for
		// the row selectSystem reads.
		return super.updateRow(this, settings.authorId);
	}

	public SystemRecord selectSystem() {
		// The key is fixed at 1, so selectSystem reads no other row.
		final String query = super.buildSelectQuery(1L);

		// This object is passed as the row binding, so its readRow parses the result into
		// settings.
		super.queryAndParse(query, this);
		return this;
	}

	@Override
	public void readRow(CursorReader cursor) {
		// Every assignment sits inside this null check, so only the first row read into a fresh
		// instance is kept. Once settings is set, by an earlier read or by saveSettings, further
		// rows and further selectSystem calls leave it untouched; rereading the table takes a new
		// SystemRecord.
		if (settings == null) {
			settings = new MenuItemData();

			// SystemID lands in authorId, the key saveSettings updates by; it has no bind in
			// bindValues because it is the key, not a SET column.
			settings.authorId = cursor.getLong("SystemID");
			// From here on each read pairs with the bind at the same SET position in bindValues;
			// for example DBSchemaVersion fills authorName here and is parameter 1 there.
			settings.authorName = cursor.getString("DBSchemaVersion");
			settings.createdTime = cursor.getLong("ASOverrideOrganizationID");
			settings.description = cursor.getString("ASOverrideAppType");
			settings.detailText = cursor.getString("ASOverrideAppKey");
			settings.footerText = cursor.getString("MediaOnDemandServerURL");
			settings.sortOrder = cursor.getInt("MovieDownloadDefinition");
			settings.isEnabled = cursor.getBoolean("RefreshOnEveryRestart");
			settings.iconName = cursor.getString("ASOverrideServerURL");
			settings.iconType = cursor.getInt("GPSLocationOptInState");
			settings.imageUrl = cursor.getString("TwitterUserName");
			settings.linkUrl = cursor.getString("TwitterAuthToken");
			settings.menuKey = cursor.getString("FacebookUserName");
			settings.normalText = cursor.getString("FacebookAuthToken");
			settings.orderText = cursor.getString("GameCalLastRefreshDateTime");
			settings.parentId = cursor.getString("StaticContentServerURL");
			settings.quantityText = cursor.getString("DynamicContentServerURL");
			settings.rawText = cursor.getString("UploadServerURL");
			settings.startDate = cursor.getDate("LastRefreshDateTime");
			settings.titleText = cursor.getString("FirstName");
			settings.unitText = cursor.getString("LastName");
			settings.valueText = cursor.getString("NickName");
            settings.webUrl = cursor.getString("EMailAddress");
            settings.extraText = cursor.getString("PostalCode");
            settings.phoneNumber = cursor.getString("PhoneNumber");
            settings.expanded = cursor.getBoolean("IsParticipantInfoPrivate");
            settings.publicReference = cursor.getString("UserPublicReference");
            settings.altText = cursor.getString("UserValues1");
            settings.badgeText = cursor.getString("UserValues2");
            settings.colorText = cursor.getString("UserProfilePhotoURL");
            settings.langLocale = cursor.getString("LangLocale");
            settings.groupName = cursor.getString("AvailableLangLocales");
            settings.holdTime = cursor.getLong("StartUpProgramID");
            settings.isInteractive = cursor.getBoolean("IsNewInstall");
            settings.joinTime = cursor.getLong("InstallDateInSecs");
            settings.keyName = cursor.getString("C2DMRegistrationID");
            settings.isLocked = cursor.getBoolean("IsUserRegistered");
            settings.messageText = cursor.getString("RegisteredParticipantLastRefreshDateTime");
            settings.navIndex = cursor.getInt("NotificationRevision");
            settings.outText = cursor.getString("LastNoteRevChangeDateTime");
            settings.priority = cursor.getInt("RefreshIntervalInSecs");
            settings.queueTime = cursor.getLong("ActiveStoreID");
            settings.isOptionSelected = cursor.getBoolean("IsOptionSelected");
            settings.endDate = cursor.getDate("OptionExpiryDateTime");
            settings.tagText = cursor.getString("CS2Directories");
            settings.useCount = cursor.getInt("RentalSessionSeqNum");
            settings.vendorText = cursor.getString("ActiveRentalSessionID");
            settings.wideText = cursor.getString("RentalDeviceName");
            settings.isVisible = cursor.getBoolean("OverrideDisableSettingsPage");
            settings.refreshType = cursor.getInt("RefreshType");
            settings.dataText = cursor.getString("HTMLPersistedValues");
            settings.surveySequenceNumber = cursor.getInt("SurveyResponseSequentialNumber");
            settings.accessTime = cursor.getLong("DBInstallationDTInSecs");
            settings.isActive = cursor.getBoolean("AreiBeaconsEnabled");
            settings.optionsJson = cursor.getJsonObject("ZSServiceUserAuthJSON");
            settings.detailsJson = cursor.getJsonObject("ZSSessionUserAuthJSON");
            // The four refresh-time and store-id columns are kept as plain strings, not dates or
            // numbers, and are written back with bindString.
            settings.locationsRefreshTime = cursor.getString("ZSLocationsLastRefreshDT");
            settings.menuRefreshTime = cursor.getString("ZSMenuLastRefreshDT");
            settings.menuStoreId = cursor.getString("ZSMenuSelectedStoreID");
            settings.selectedStoreId = cursor.getString("ZSSelectedStoreID");
            settings.itemsJson = cursor.getJsonArray("ZSWaitlistSelectedStoresJSON");
            settings.waitlistVisitJson = cursor.getJsonObject("ZSWaitlistVisitJSON");
            settings.customerJson = cursor.getJsonObject("RatnerCoCustomerXML");
            settings.alias = cursor.getString("iBeaconNotificationEnabledCategories");
		}
	}

	/**
	 * Returns null when no row keyed 1 was read and saveSettings was never called; otherwise the
	 * very object held here, which can be changed and passed straight back to saveSettings.
	 */
	public MenuItemData getSettings() {
		return settings;
	}
}
