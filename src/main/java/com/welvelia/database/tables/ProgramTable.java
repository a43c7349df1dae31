/*
 * Maps CM_PROGRAM rows to and from AppConfig records on top of the shared table gateway. The
 * constructor registers the table, its key column, the select column list and the insert and
 * update SQL, and bindValues and readRow must follow the column order those scripts fix. The
 * entity field is shared state. insert, update and setRecord point it at a record before the
 * gateway binds or reads, and readRow fills it. When a list is attached through resetList or
 * newList, readRow moves the filled record into that list and clears entity. resetList attaches
 * the Session's program vector, so loads after it feed the list other code reads from Session.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.activities.common.Options;
import com.welvelia.model.AppConfig;
import com.welvelia.model.Session;

import java.util.Vector;

public class ProgramTable extends TableGateway implements RowBinding
	{
	private static final String TAG = ProgramTable.class.getSimpleName();
	/**
	 * Record that bindValues writes from and readRow writes into; insert, update and setRecord
	 * replace it, and readRow clears it only after moving it into an attached list.
	 */
	private AppConfig entity;
	/**
	 * Null until resetList or newList runs; while it is null, readRow leaves each parsed row in
	 * entity instead of collecting it.
	 */
	private Vector<AppConfig> programs;

	public ProgramTable()
		{
		// The scope id is read from the current Session state, so that state must exist before a
		// ProgramTable is built. The insert script has 86 columns and 86 placeholders. The update
		// script has 84 assignments, in the same order as the insert columns that follow programID
		// and organizationID, so one bindValues sequence serves both statements.
		super.setTableInfo(Session.getInstance().sessionState.getId(), "CM_PROGRAM", "ProgramID",//scopeId, tableName, primaryKeyColumn,
		        "programID, organizationID, targetProgramTitle, targetProgramDescription, enableSplashPage, targetWelcomeTitle, targetWelcomeDescription, effectiveFromDate, effectiveToDate, type, spCachingType, "+
		        "PrimaryColor, SecondaryColor, PositiveColor, NegativeColor, InfoColor, WarningColor, NavBarTextColor, DefaultBackgroundImageType, ProgramRevisionNumber, "+
		        "OIR_ProgramRevisionNumber, isRental, welcomeImageFN, welcomeGuideID, overrideTabBarID, isRestrictedProgram, accessCodePromptText, accessCode, eventType, eventLatitude, "+
		        "eventLongitude, eventActiveZoneRadius, eventWiFiSSID, eventScheduleData, refreshedByCS, customBackgroundImageFN, customTitleBackgroundImageFN, SuppressTitleSubtitleText, "+
		        "DoNotChangeList, IsEventInProgress, ShowNonEventIfGPSNotAvail, LeagueSDID, HomeTeamSDID, WatermarkImageFN, GuideBackgroundImageFN, SplashImageFN, GPSAccuracyInMeters, "+
		        "TargetMenuStyle, IsParentProgram, PlayerCustomField1Label, PlayerCustomField2Label, PlayerCustomField3Label, PlayerCustomField4Label, SortOrder, ShortName, "+
		        "TargetProgramSelectionTitle, TargetProgramSelectionDescription, IsBackButtonTextBack, PromptForFavorite, IsFavorite, SortProgramsByName, Tags, StartUpInLastProgram, token1Name, "+
		        "token1Value, token2Name, token2Value, token3Name, token3Value, token4Name, token4Value, WelcomeImageFillsPage,WelcomePageTransitionDelay, RentalManagerAccessCode, Options, "+
		        "IAPTitle, IAPProductIdentifier, IAPExpiryPeriodInHours, IAPPrice, LeftSlideOutMenuID, RightSlideOutMenuID, GoogleAnalyticsPropertyID, DefaultFont, CustomFontRefName, CustomFontName, ZSOptions",//allColumns,
		        "(programID, organizationID, targetProgramTitle, targetProgramDescription, enableSplashPage, targetWelcomeTitle, targetWelcomeDescription, effectiveFromDate, effectiveToDate, type, "+
		        "spCachingType, PrimaryColor, SecondaryColor, PositiveColor, NegativeColor, InfoColor, WarningColor, NavBarTextColor, DefaultBackgroundImageType, ProgramRevisionNumber, "+
		        " OIR_ProgramRevisionNumber, isRental, welcomeImageFN, welcomeGuideID, overrideTabBarID, isRestrictedProgram, accessCodePromptText, accessCode, eventType, eventLatitude, eventLongitude, "+
		        "eventActiveZoneRadius, eventWiFiSSID, eventScheduleData, refreshedByCS, customBackgroundImageFN, customTitleBackgroundImageFN, "+
		        " SuppressTitleSubtitleText, DoNotChangeList, IsEventInProgress, ShowNonEventIfGPSNotAvail,LeagueSDID, HomeTeamSDID, WatermarkImageFN, GuideBackgroundImageFN, SplashImageFN, "+
		        " GPSAccuracyInMeters, TargetMenuStyle, IsParentProgram, PlayerCustomField1Label, PlayerCustomField2Label, PlayerCustomField3Label, PlayerCustomField4Label, SortOrder, "+
		        "ShortName, TargetProgramSelectionTitle, TargetProgramSelectionDescription, IsBackButtonTextBack, PromptForFavorite, IsFavorite, "+
		        "SortProgramsByName, Tags, StartUpInLastProgram, token1Name, token1Value, token2Name, token2Value, "+
		        "token3Name, token3Value, token4Name, token4Value, WelcomeImageFillsPage, WelcomePageTransitionDelay, RentalManagerAccessCode, Options, "+
		        "IAPTitle, IAPProductIdentifier, IAPExpiryPeriodInHours, IAPPrice, LeftSlideOutMenuID, RightSlideOutMenuID, GoogleAnalyticsPropertyID, "+
		        "DefaultFont, CustomFontRefName, CustomFontName, ZSOptions) values(?,?,?,?,?,?,?,?,?,?, "+
		        " ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "+
		        "?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "+
		        " ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,? )", //insertScript,
		        "targetProgramTitle=?, targetProgramDescription=?, enableSplashPage=?, targetWelcomeTitle=?, targetWelcomeDescription=?, effectiveFromDate=?, effectiveToDate=?, type=?, "+
		        "spCachingType=?, PrimaryColor=?, SecondaryColor=?, PositiveColor=?, NegativeColor=?, InfoColor=?, WarningColor=?, NavBarTextColor=?,  DefaultBackgroundImageType=?, "+
		        "ProgramRevisionNumber=?,  OIR_ProgramRevisionNumber=?, isRental=?, welcomeImageFN=?, welcomeGuideID=?, overrideTabBarID=?, isRestrictedProgram=?, accessCodePromptText=?, "+
		        "accessCode=?, eventType=?, eventLatitude=?, eventLongitude=?, eventActiveZoneRadius=?, eventWiFiSSID=?, eventScheduleData=?, refreshedByCS=?, customBackgroundImageFN=?, "+
		        "customTitleBackgroundImageFN=?,  SuppressTitleSubtitleText=?, DoNotChangeList=?, IsEventInProgress=?, ShowNonEventIfGPSNotAvail=?,  LeagueSDID=?, HomeTeamSDID=?, "+
		        "WatermarkImageFN=?, GuideBackgroundImageFN=?, SplashImageFN=?, GPSAccuracyInMeters=?, TargetMenuStyle=?, IsParentProgram=?, PlayerCustomField1Label=?, "+
		        "PlayerCustomField2Label=?, PlayerCustomField3Label=?, PlayerCustomField4Label=?, SortOrder=?, ShortName=?, TargetProgramSelectionTitle=?, "+
		        "TargetProgramSelectionDescription=?, IsBackButtonTextBack=?, PromptForFavorite=?, IsFavorite=?, SortProgramsByName=?, Tags=?, StartUpInLastProgram=?, token1Name=?, "+
		        "token1Value=?, token2Name=?, token2Value=?, token3Name=?, token3Value=?, token4Name=?, token4Value=?, WelcomeImageFillsPage=?, WelcomePageTransitionDelay=?, "+
		        "RentalManagerAccessCode=?, Options=?, IAPTitle=?, IAPProductIdentifier=?, IAPExpiryPeriodInHours=?, IAPPrice=?, LeftSlideOutMenuID=?, RightSlideOutMenuID=?, "+
		        "GoogleAnalyticsPropertyID=?, DefaultFont=?, CustomFontRefName=?, CustomFontName=?, ZSOptions=?"); //updateScript

		}

	/**
	 * Binds 84 values and returns the index just past the last one. The first bind uses col itself
	 * while c already points one ahead. With col = 3, title lands at 3, subtitle at 4, json at 86,
	 * and 87 is returned. Neither programID nor organizationID is bound here; insert passes
	 * programId through rowId instead. Field names do not follow column names, so the slot of each
	 * bind, not its name, decides which column it fills.
	 */
	@Override
	public int bindValues(SQLiteStatement stmt, int col)
		{
		int c = col + 1;
		bindString(col, stmt, entity.title);
		bindString(c++, stmt, entity.subtitle);
		bindBoolean(c++, stmt, entity.hidden);
		bindString(c++, stmt, entity.logo);
		bindString(c++, stmt, entity.iconUrl);
		bindString(c++, stmt, entity.bannerUrl);
		bindString(c++, stmt, entity.splashUrl);
		bindInt(c++, stmt, entity.sortOrder);
		bindInt(c++, stmt, entity.version);
		bindString(c++, stmt, entity.bgHex);
		bindString(c++, stmt, entity.textHex);
		bindString(c++, stmt, entity.buttonHex);
		bindString(c++, stmt, entity.linkHex);
		bindString(c++, stmt, entity.accentHex);
		bindString(c++, stmt, entity.headerHex);
		bindString(c++,stmt, entity.tintHex);
		bindInt(c++, stmt, entity.displayOrder);
		bindLong(c++, stmt, entity.startDate);
		bindLong(c++, stmt, entity.endDate);
		bindBoolean(c++, stmt, entity.pinned);
		bindString(c++, stmt, entity.programName);
		bindId(c++, stmt, entity.createdAt);
		bindId(c++, stmt, entity.updatedAt);
		bindBoolean(c++, stmt, entity.locked);
		bindString(c++, stmt, entity.locale);
		bindString(c++, stmt, entity.theme);
		bindInt(c++, stmt, entity.programType);
		bindDouble(c++, stmt, entity.latitude);
		bindDouble(c++, stmt, entity.longitude);
		bindInt(c++, stmt, entity.category);
		bindString(c++, stmt, entity.userName);
		bindString(c++, stmt, entity.userEmail);
		bindBoolean(c++, stmt, entity.offline);
		bindString(c++, stmt, entity.fallbackLabel);
		bindString(c++, stmt, entity.fallbackText);
		bindBoolean(c++, stmt, entity.flagB);
		// description fills the DoNotChangeList slot, between SuppressTitleSubtitleText and
		// IsEventInProgress, which is where readRow reads it back from.
		bindString(c++, stmt, entity.description);
		bindBoolean(c++, stmt, entity.carousel);
		bindBoolean(c++, stmt, entity.tabbed);
		bindString(c++, stmt, entity.titleOverride);
		bindString(c++, stmt, entity.subtitleOverride);
		bindString(c++, stmt, entity.watermarkImageFn);
		bindString(c++, stmt, entity.footerOverride);
		bindString(c++, stmt, entity.tagline);
		bindInt(c++, stmt, entity.columns);
		bindInt(c++, stmt, entity.rows);
		bindBoolean(c++, stmt, entity.enabled);
		bindString(c++, stmt, entity.shortName);
		bindString(c++, stmt, entity.longName);
		bindString(c++, stmt, entity.slug);
		bindString(c++, stmt, entity.code);
		// SortOrder precedes ShortName in both scripts, so level must be bound before token even
		// though readRow reads them in the other order.
		bindInt(c++, stmt, entity.level);
		bindString(c++, stmt, entity.token);
		bindString(c++, stmt, entity.channel);
		bindString(c++, stmt, entity.region);
		bindBoolean(c++, stmt, entity.flagA);
		bindBoolean(c++, stmt, entity.flagC);
		bindBoolean(c++, stmt, entity.flagD);
		bindBoolean(c++, stmt, entity.flagE);
		bindString(c++, stmt, entity.label);
		bindBoolean(c++, stmt, entity.flagF);
		bindString(c++, stmt, entity.ownerId);
		bindString(c++,stmt, entity.ownerName);
		bindString(c++,stmt, entity.host);
		bindString(c++,stmt, entity.secondaryTitle);
		bindString(c++,stmt, entity.path);
		bindString(c++,stmt, entity.query);
		bindString(c++,stmt, entity.fragment);
		bindString(c++,stmt, entity.scheme);
		bindBoolean(c++,stmt, entity.flagG);
		bindDouble(c++, stmt, entity.ratio);
		bindString(c++,stmt, entity.iconSet);
		bindString(c++,stmt, entity.settingsPath);
		bindString(c++,stmt, entity.mode);
		bindString(c++,stmt, entity.mode2);
		bindInt(c++, stmt, entity.index);
		bindDouble(c++, stmt, entity.scale);
		bindId(c++, stmt, entity.minTime);
		bindId(c++, stmt, entity.maxTime);
		bindString(c++,stmt, entity.cacheKey);
		bindString(c++,stmt, entity.cacheDir);
		bindString(c++,stmt, entity.credentialSecret);
		bindString(c++,stmt, entity.credentialId);
		// ZSOptions is bound from a JSON object, the counterpart of the getJsonObject call in
		// readRow; this is the 84th and last bind.
		bindJsonObject(c++,stmt, entity.json);
		return c;
	}

	/**
	 * Attaches the list held by the Session singleton, creating it when absent and emptying it
	 * otherwise. Anything from a previous load is discarded, and every later readRow appends to
	 * the same Vector that other code reaches through Session.programs.
	 */
	public ProgramTable resetList()
		{
		if( Session.getInstance().programs == null ) // Vector of programs
			{
			Session.getInstance().programs = new Vector<AppConfig>();
			}
		else
			{
			Session.getInstance().programs.clear();
			}

		programs = Session.getInstance().programs;
		return this;
		}

	/**
	 * Builds a select for the id and lets the gateway run it, calling readRow for each result row.
	 * With no list attached, the result stays in entity.
	 */
	public ProgramTable loadById(long programId)
		{
		super.queryAndParse(buildSelectQuery(programId), this);
		return this;
		}

	/**
	 * Parses a cursor the caller already holds; each row goes through readRow, so list attachment
	 * decides whether rows are collected or overwrite entity.
	 */
	public ProgramTable loadFromCursor(Cursor cursor)
		{
		super.fillFromCursor(cursor, this);
		return this;
		}

	/**
	 * readRow allocates a new AppConfig only when entity is null, so the record given here
	 * receives the next row read without a list attached. It is also the record bindValues writes
	 * from.
	 */
	public ProgramTable setRecord(AppConfig record)
		{
		entity = record;
		return this;
		}

	/**
	 * Gets a cursor for the name from queryCursor and parses it exactly as loadFromCursor does.
	 */
	public ProgramTable loadByName(String programName)
		{
		Cursor q = queryCursor(programName);
		loadFromCursor(q);
		return this;
		}

	@Override
	public void readRow(CursorReader c)
		{
		// Because allocation happens only on null, a record last passed to insert, update or
		// setRecord is overwritten in place rather than copied.
		if( entity == null ) entity = new AppConfig();
		entity.programId = c.getLong("ProgramID");
		// OrganizationID is stored in lastUpdate, although bindValues never writes that field
		// back.
		entity.lastUpdate = c.getLong("OrganizationID");
		entity.title = c.getString("TargetProgramTitle");
		entity.subtitle = c.getString("TargetProgramDescription");
		entity.description = c.getString("DoNotChangeList");
		entity.hidden = c.getBoolean("EnableSplashPage");
		entity.logo = c.getString("TargetWelcomeTitle");
		entity.iconUrl = c.getString("TargetWelcomeDescription");
		entity.bannerUrl = c.getString("EffectiveFromDate");
		entity.splashUrl = c.getString("EffectiveToDate");
		entity.sortOrder = c.getInt("Type");
		entity.version = c.getInt("SPCachingType");
		entity.bgHex = c.getString("PrimaryColor");
		entity.textHex = c.getString("SecondaryColor");
		entity.buttonHex = c.getString("PositiveColor");
		entity.linkHex = c.getString("NegativeColor");
		entity.accentHex = c.getString("InfoColor");
		entity.headerHex = c.getString("WarningColor");
		entity.tintHex = c.getString("NavBarTextColor");
		entity.displayOrder = c.getInt("DefaultBackgroundImageType");
		entity.startDate = c.getLong("ProgramRevisionNumber");
		entity.endDate = c.getLong("OIR_ProgramRevisionNumber");
		entity.pinned = c.getBoolean("IsRental");
		entity.programName = c.getString("WelcomeImageFN");
		entity.createdAt = c.getLong("WelcomeGuideID");
		entity.updatedAt = c.getLong("OverrideTabBarID");
		entity.locked = c.getBoolean("IsRestrictedProgram");
		entity.locale = c.getString("AccessCodePromptText");
		entity.theme = c.getString("AccessCode");
		entity.programType = c.getInt("EventType");
		entity.latitude = c.getDouble("EventLatitude");
		entity.longitude = c.getDouble("EventLongitude");
		entity.category = c.getInt("EventActiveZoneRadius");
		entity.userName = c.getString("EventWiFiSSID");
		entity.userEmail = c.getString("EventScheduleData");
		entity.offline = c.getBoolean("RefreshedByCS");
		entity.fallbackLabel = c.getString("CustomBackgroundImageFN");
		entity.fallbackText = c.getString("CustomTitleBackgroundImageFN");
		entity.flagB = c.getBoolean("SuppressTitleSubtitleText");
		entity.carousel = c.getBoolean("IsEventInProgress");
		entity.tabbed = c.getBoolean("ShowNonEventIfGPSNotAvail");
		entity.titleOverride = c.getString("LeagueSDID");
		entity.subtitleOverride = c.getString("HomeTeamSDID");
		entity.watermarkImageFn = c.getString("WatermarkImageFN");
		entity.footerOverride = c.getString("GuideBackgroundImageFN");
		entity.tagline = c.getString("SplashImageFN");
		entity.columns = c.getInt("GPSAccuracyInMeters");
		entity.rows = c.getInt("TargetMenuStyle");
		entity.enabled = c.getBoolean("IsParentProgram");
		entity.shortName = c.getString("PlayerCustomField1Label");
		entity.longName = c.getString("PlayerCustomField2Label");
		entity.slug = c.getString("PlayerCustomField3Label");
		entity.code = c.getString("PlayerCustomField4Label");
		entity.token = c.getString("ShortName");
		entity.level = c.getInt("SortOrder");
		entity.channel = c.getString("TargetProgramSelectionTitle");
		entity.region = c.getString("TargetProgramSelectionDescription");
		entity.flagA = c.getBoolean("IsBackButtonTextBack");
		entity.flagC = c.getBoolean("PromptForFavorite");
		entity.flagD = c.getBoolean("IsFavorite");
		entity.flagE = c.getBoolean("SortProgramsByName");
		entity.label = c.getString("Tags");
		entity.flagF = c.getBoolean("StartUpInLastProgram");
		entity.ownerId = c.getString("Token1Name");
		entity.ownerName = c.getString("Token1Value");
		entity.host = c.getString("Token2Name");
		entity.secondaryTitle = c.getString("Token2Value");
		entity.path = c.getString("Token3Name");
		entity.query = c.getString("Token3Value");
		entity.fragment = c.getString("Token4Name");
		entity.scheme = c.getString("Token4Value");
		entity.flagG = c.getBoolean("WelcomeImageFillsPage");
		entity.ratio = c.getDouble("WelcomePageTransitionDelay");
		entity.iconSet = c.getString("RentalManagerAccessCode");
		entity.settingsPath = c.getString("Options");
		// options is rebuilt from the Options string of every row, and the debug check below needs
		// it set first.
		entity.options = new Options(entity.settingsPath);
		entity.mode = c.getString("IAPTitle");
		entity.mode2 = c.getString("IAPProductIdentifier");
		entity.index = c.getInt("IAPExpiryPeriodInHours");
		entity.scale = c.getDouble("IAPPrice");
		entity.minTime = c.getLong("LeftSlideOutMenuID");
		entity.maxTime = c.getLong("RightSlideOutMenuID");
		entity.cacheKey = c.getString("GoogleAnalyticsPropertyID");
		entity.cacheDir = c.getString("DefaultFont");
		entity.credentialSecret = c.getString("CustomFontRefName");
		entity.credentialId = c.getString("CustomFontName");
		entity.json = c.getJsonObject("ZSOptions");

		// Debug option
		AppConfig.debugEnabled = true;
		// debugEnabled is static and reset to true for each row. Only a row whose options contain
		// JSDebugConsole replaces it, using that option's boolean value, so after a multi-row load
		// the last row read decides the flag.
		if (entity.options.getStringValue("JSDebugConsole") != null) AppConfig.debugEnabled = entity.options.getBooleanValue("JSDebugConsole");

		if (programs != null)
			{
			// Clearing entity after storing it makes the next row allocate a fresh AppConfig
			// instead of overwriting the one just added to the list.
			programs.addElement(entity);
			entity = null;
			}
		}

	/**
	 * Tries an insert first and falls back to an update. It writes the record,
	 * and it returns false only when the insert returns a negative value and the update touches no
	 * rows.
	 */
	public boolean saveOrUpdate(AppConfig e)
		{
		return( insert(e) >= 0 || update(e) > 0 );
		}

	/**
	 * The row id passed to the gateway is taken from programId, which readRow fills from ProgramID.
	 */
	public long insert(AppConfig e)
		{
		// entity stays pointed at e after this call, so a later readRow with no list attached
		// writes into the caller's object.
		entity = e;
		rowId = entity.programId;
		return super.insertRow(this);
		}

	public int update(AppConfig e)
		{
		entity = e;
		// programId selects the row to change, and the returned count is what saveOrUpdate
		// compares with zero.
		return super.updateRow(this, entity.programId);
		}

	public ProgramTable newList()
		{
		// Unlike resetList, this list is private to the table, so rows loaded afterwards are
		// collected without touching Session.programs.
		programs = new Vector<AppConfig>();
		return this;
		}

	public Vector<AppConfig> getPrograms()
		{
		// Returns null if neither resetList nor newList has been called on this instance.
		return programs;
		}

	}
