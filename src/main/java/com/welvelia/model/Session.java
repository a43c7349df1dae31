/*
 * Holds process-wide app state in one lazily created instance: the chosen program and its cached
 * configuration, the device position and relocation offsets, and a large set of lists, flags and
 * override strings that other code fills and reads. getProgram turns programId into an AppConfig
 * through findProgram, which queries the program table, and initializes each program it finds.
 * Position is stored as a base pair. updateOffsets derives offsets by subtracting that base from a
 * program's coordinates, and the adjusted getters add the base back. Static fields are shared
 * apart from the instance.
 */
package com.welvelia.model;

import android.content.Context;
import android.util.Log;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.ProgramTable;

import java.util.HashMap;
import java.util.Vector;

public class Session {
    /**
     * Raw HashMaps with unchecked keys and values. Nothing in this class creates them, so they
     * stay null until other code assigns them.
     */
    public HashMap cacheMap;
    public HashMap lookupMap;
    /**
     * Private position base. Reads and writes go through the base and latitude/longitude
     * accessors, so updateOffsets, getAdjustedX/Y and getLatitude/Longitude all see the same pair.
     */
    private double baseX;
    private double baseY;
    /**
     * The chosen program id. setProgramId also copies it to selectedProgramId, but a direct write
     * to this field does not. getProgram compares it with currentProgram.programId to decide
     * whether to query again, and getValidProgramId treats 0 or less as no program.
     */
    public long programId;

    public int counter;
    /**
     * Created empty with the object, unlike most Vector fields here, which start null.
     */
    public Vector rawItems = new Vector();
    public long lastTimestamp = 0;
    public String previousLabel;
    public String currentLabel;
    public double offsetX;
    public double offsetY;
    public Vector<Section> sectionHistory;
    /**
     * Static fields belong to the class, so they can be read without getInstance. serverUrl,
     * userAgent and deviceModel start as empty strings, and sessionToken starts null.
     */
    public static String serverUrl = "";
    public static String userAgent = "";
    public static String deviceModel = "";
    public static boolean firstRun = true;
    public static String sessionToken;
    public static long lastSyncTime = 0;
    /**
     * sessionState is not final, while the aliases below are. Assigning a new SessionState here
     * would leave every alias pointing at the old one, so change state through the object rather
     * than by reassigning this field.
     */
    public SessionState sessionState = new SessionState();
    /**
     * The settings (xml/AppConfigParser, SystemSettings overrides) are one SessionState; these
     * names are the same instance.
     */
    public final SessionState settings = sessionState;
    public final SessionState status = sessionState;
    public final SessionState query = sessionState;
    public final SessionState state = sessionState;
    public final SessionState appProperties = sessionState;
    public final SessionState appSettings = sessionState;
    public final SessionState appConfig = sessionState;
    public final SessionState config = sessionState;
    public final SessionState programTable = sessionState;
    public final SessionState organization = sessionState;
    public final SessionState organizationTable = sessionState;
    public final SessionState tableScope = sessionState;
    public final SessionState program = sessionState;
    public final SessionState account = sessionState;
    public final SessionState system = sessionState;
    public final SessionState systemSettings = sessionState;
    public final SessionState beaconSettings = sessionState;
    public final SessionState accountInfo = sessionState;
    public final SessionState userProfile = sessionState;
    public final SessionState currentApp = sessionState;
    public final SessionState syncState = sessionState;
    public final SessionState syncSettings = sessionState;
    public final SessionState currentEvent = sessionState;
    public final SessionState device = sessionState;
    public Store activeStore;
    /**
     * Static lists such as activityList, artists, liveNewsItems, menuItems, programs and
     * surveyEnumAnswers are shared across the whole process. Instance lists such as artistList,
     * guides and sections start null until other code assigns them.
     */
    public static Vector<ProgramItem> activityList;
    public String answer = "";
    public boolean answersSaved;
    public boolean anyProgramEnabled;
    public Vector<Artist> artistList;
    public static Vector<Artist> artists;
    public String backgroundImage;
    public String cachedTarget;
    public long clickedMenuItem;
    public String consumerNotification;
    public static String currentCategory;
    public Vector<Notice> currentEnumAnswers;
    public TransactionItem currentItem;
    public Vector<TransactionItem> currentMenuItems;
    public static String currentOptions;
    public static String currentPageUrl;
    public String currentScreen;
    public long customerId;
    public boolean dataLoaded;
    public long defaultProgramId;
    public static String defaultSubtitle;
    public Vector<Notice> enumAnswers;
    public boolean eulaDialogOpen;
    public boolean eulaPending;
    public boolean eventType2Enabled;
    public boolean eventType3Enabled;
    public boolean eventTypeEventOnlyActive;
    public boolean eventTypeOutsideEventOnlyActive;
    public boolean forceOffline;
    public int geofenceState;
    /**
     * These two fields are separate from offsetX and offsetY. updateOffsets writes only offsetX
     * and offsetY, so these values do not follow it.
     */
    public double gpsRelocationOffsetLatitude;
    public double gpsRelocationOffsetLongitude;
    public Vector<Section> guides;
    public boolean hasPrograms;
    public boolean hasResponseStatus;
    public boolean insideGeofence;
    public boolean isEulaGuide;
    public boolean isWelcomeAudioGuide;
    public String language;
    public String lastError;
    public int lastRangeValue;
    public String lastResponseStatus;
    public Branch liveContest;
    public long liveMenuItemId;
    public static Vector<Schedule> liveNewsItems;
    public long livePollId;
    public Vector<Branch> livePolls;
    public boolean loadStatus;
    public boolean localDataOnly;
    public String localSearchTerm;
    public static Vector<MenuItem> menuItems;
    public boolean multiplePrograms;
    public static boolean navigatingToArtist;
    public String nickname;
    public boolean noNetwork;
    public boolean offlineReady;
    public static boolean offsetApplied;
    public boolean outsideGeofence;
    public String overrideAccentColor;
    /**
     * The override strings all start null, and nothing in this class reads them.
     */
    public String overrideBgColor;
    public String overrideCacheKey;
    public String overrideClientFlag;
    public String overrideFlagO;
    public String overrideFlagP;
    public String overrideFlagQ;
    public String overrideFlagR;
    public String overrideFlagS;
    public String overrideFlagT;
    public String overrideFlagU;
    public String overrideFragment;
    public String overrideHeaderColor;
    public String overrideIconSet;
    public String overrideLinkColor;
    public String overrideMaxTime;
    public String overrideMinTime;
    public String overrideMode;
    public String overrideMode2;
    public String overrideOptions;
    public String overrideRatio;
    public String overrideRegistered;
    public String overrideScale;
    public String overrideSettingsPath;
    public String overrideStylistFlag;
    public String overrideTextColor;
    public Vector<PanelRow> panelRows;
    public long parentProgramId;
    public static boolean parsed;
    public String pendingNavigation;
    public static Vector<StatusInfo> pendingNotifications;
    public boolean pendingRefresh;
    public String pendingScreenData;
    public boolean photoSelected;
    public Vector<SyncStamp> programActivities;
    public Vector<TimeWindow> programBanners;
    public Vector<Bounds> programIBeaconNotifications;
    public Vector<DownloadItem> programIncludeFiles;
    public Vector<RetryState> programIntroPages;
    public Vector<AppConfig> programList;
    public Vector<ScheduleEntry> programMoreMenuItems;
    public Vector<MediaRecord> programNewsMenuItems;
    public Vector<Interval> programObjects;
    public Vector<Range> programPlayers;
    public Vector<Counters> programScoresMenuItems;
    public Vector<Metrics> programSearchMenuItems;
    public boolean programSelectable;
    public Vector<Viewport> programSomMenuItems;
    public Vector<Sample> programTeamMenuItems;
    public Vector<Slot> programTourMenuItems;
    public Vector<Pair> programTours;
    public Vector<Offset> programTrackedObjects;
    public Vector<ProgramDescriptor> programWebFolders;
    /**
     * findProgram iterates this list after the table load, so it must be non-null by then or the
     * size() call throws. Because it is static, every reader shares the same list.
     */
    public static Vector<AppConfig> programs;
    public Vector<MenuItem> queriedPlayers;
    public boolean refreshPending;
    public boolean resetSelections;
    public String responseCode;
    public boolean responseCompleted;
    public boolean responsesInitialized;
    public boolean responsesRecorded;
    public String screenName;
    public static String selectedBody;
    public static String selectedSubtitle;
    public static String selectedTitle;
    public static long selectedTourId;
    public String sessionData;
    public String sessionKey;
    public static boolean sessionStarted;
    public boolean shareEnabled;
    public String shortName;
    public boolean showButtons;
    public boolean showOverlayButton;
    public boolean showType2;
    public boolean showType3;
    public static boolean skipRefresh;
    public String statusCode;
    public String surveyAnswer;
    public boolean surveyCompleted;
    public static Vector<Notice> surveyEnumAnswers;
    public Vector<SurveyQuestion> surveyQuestions;
    public static boolean tabBarInitialized;
    public Vector<PanelRow> tabBarPanels;
    public Vector<TaggedItem> tabBars;
    public Vector<PanelRow> tabList;
    public Vector<PanelRow> tabPanels;
    public Vector<PanelRow> tabs;
    /**
     * tourMode is wrapped in an AtomicReference that starts at "", so its reads and swaps are
     * atomic across threads, unlike the plain fields around it.
     */
    public java.util.concurrent.atomic.AtomicReference<String> tourMode = new java.util.concurrent.atomic.AtomicReference<String>("");
    public static boolean tourPending;
    public static boolean tourSelected;
    public Vector<TourSettings> tourSettings;
    public Vector<TransactionItem> transactionItems;
    public String userInfo;
    public boolean validProgram;
    public boolean welcomeAudioPending;
    public android.widget.TextView welcomeText;
    public MapLayout mapLayout;

    public boolean mapReady;
    public boolean visible;

    public static boolean debugMode = false;
    public static boolean offline = false;
    public static boolean testMode = false;
    private static final String TAG = Session.class.getSimpleName();

    /**
     * Copy of programId that setProgramId keeps; it is 0 until a program is chosen.
     */
    public long selectedProgramId = 0;
    /**
     * Cache for getProgram. It is null until the first lookup and is replaced when programId no
     * longer matches its id.
     */
    public AppConfig currentProgram = null;
    /**
     * Set by the first getInstance call and never cleared in this class, so one Session lasts for
     * the life of the process.
     */
    private static Session instance = null;

    public boolean loaded = false;
    public boolean connected = false;
    public long lastUpdateTime = 0;
    public String errorMessage = null;
    public boolean loggedIn = false;

    public boolean tracking = false;
    public boolean hasSession = false;
    public boolean refreshing = false;
    public boolean syncing = false;

    public boolean locked = false;
    public boolean cancelled = false;

    public boolean showHints = false;
    public boolean showIntro = false;
    public boolean showTabs = false;
    public boolean showWelcome = false;
    public boolean skipSignup = false;
    public boolean restoring = false;
    public boolean enabled = false;
    public boolean active = false;
    public boolean hidden = false;
    public boolean editable = false;
    public boolean completed = false;
    public boolean focused = false;
    public boolean initialized = false;

    public String lastQuery = "";
    public boolean mapVisible = false;
    public boolean shouldReload = false;
    public boolean debug = false;
    public boolean pending = false;
    public boolean hasChanges = false;
    public boolean forceUpdate = false;
    public boolean requireLogin = false;
    public boolean allowBack = false;
    public boolean closed = false;
    public boolean online = false;
    public boolean verified = false;
    public boolean markedRead = false;
    public boolean needsRefresh = false;
    public boolean scrolled = false;
    public boolean animating = false;
    public boolean resumed = false;
    public boolean selectedTab = false;
    public boolean navigated = false;
    public boolean searching = false;
    public boolean filtered = false;
    public boolean sorted = false;
    public boolean expanded = false;
    public boolean minimized = false;
    public boolean maximized = false;
    public boolean tourActive = false;
    public int currentPageIndex = 0;
    public boolean paused = false;
    public boolean waiting = false;
    public Vector<TransactionItem> transactions;
    public Vector<Link> links;
    public Vector<Reminder> reminders;
    public Vector<Section> sections;
    public Vector<AnswerRecord> answers;
    public Vector<SurveyQuestion> questions;
    public Vector<PageItem> pageItems;
    public Vector<Notice> notices;
    public Vector<Link> activeLinks;
    public Vector<Reminder> activeReminders;
    public Vector<SurveyQuestion> activeQuestions;
    public Vector<Notice> activeNotices;
    public Vector<HtmlPage> htmlPages;
    public Vector<TourSettings> tours;
    public Vector<PageItem> banners;
    public Vector rentals;
    public Vector beacons;
    public Vector categories;
    public Vector<ProgramItem> programItems;
    public Vector venues;
    public Vector coupons;
    public Vector pointsOfInterest;
    public Vector calendarEvents;
    public Vector mediaItems;
    public Vector audioClips;
    public Vector videoClips;
    public Vector slides;
    public Vector galleries;
    public Vector contests;
    public Vector prizes;
    public Vector sponsors;
    public Vector<DownloadItem> downloadItems;
    public Vector<Zone> zones;
    public Vector zoneRules;
    public Vector<PageOptions> pageOptions;
    public Vector messages;
    public Vector promotions;
    public Vector favorites;
    public Vector<Branch> branches;
    public Vector<Tally> tallies;
    public Vector<Schedule> schedules;
    public Vector<Quota> quotas;
    public Vector<MapMarker> mapMarkers;
    public Vector programSettings;
    /**
     * Private, so instances come only from getInstance.
     */
    private Session() {}
    public Vector<AppConfig> recentPrograms = new Vector<AppConfig>();

    /**
     * sessionId, authToken and userId start as empty strings, so an unset value is "" rather than
     * null. Test for emptiness, not for null.
     */
    public String sessionId = "";
    public String authToken = "";
    public String userId = "";

    public int sessionCount = 0;
    /**
     * Queries CM_PROGRAM for programs whose effective date range covers today in local time; a
     * NULL from or to date leaves that side open. For example, a program starting tomorrow is left
     * out, and one with both dates NULL is kept. The OrganizationID filter takes its value from
     * sessionState.getExpiresIn(). If the query loads no rows, the loop does not run and null is
     * returned.
     */
    private AppConfig findProgram(long id) {

        AppConfig prog = null;
        String query = "select * from CM_PROGRAM WHERE (EffectiveFromDate is NULL OR date(EffectiveFromDate) <= date('now', 'localtime')) AND (EffectiveToDate is NULL OR date(EffectiveToDate) >= date('now', 'localtime')) AND OrganizationID=" + Session.getInstance().sessionState.getExpiresIn();
        ProgramTable table = new ProgramTable();
        // ProgramTable.resetList() collects the loaded rows in programs; the match is taken from there.
        table.resetList().loadByName(query);
        // The match compares programId against the id. The loop stops at the first match; with no
        // match the last program loaded is returned, so a start whose chosen program is no longer
        // effective still gets one.
        for (int i = 0; i < programs.size(); i++) {
            prog = programs.elementAt(i);
            if (prog.programId == id) {
                break;
            }
        }
        return prog;
    }
    /**
     * Creates the single Session on the first call and returns that same object on every later
     * call.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }
    public long getProgramId() {
        return programId;
    }
    /**
     * Queries only when nothing is cached or the cached program's id differs from programId, so
     * repeated calls for one id reuse the object without touching the database. A newly found
     * program is initialized with the context and its own lastUpdate before it is returned; a
     * cached one is not initialized again. If findProgram returns a program with a different id,
     * the ids still differ on the next call, so the query and initialize run again each time.
     */
    public AppConfig getProgram(Context context) {
        if(currentProgram == null || programId != currentProgram.programId) {
            currentProgram = findProgram(programId);
            if (currentProgram != null) {
                currentProgram.initialize(context, currentProgram.lastUpdate);
            }
        }
        return currentProgram;
    }
    public void setBaseX(double x) {
        baseX = x;
    }
    /**
     * Leaves currentProgram in place; getProgram detects the change by comparing ids on its next
     * call.
     */
    public void setProgramId(long programId) {
        this.programId = programId;
        // The menus read the chosen program as selectedProgramId.
        this.selectedProgramId = programId;
    }
    /**
     * Offsets are the program's latitude and longitude minus the current base. With base (40.0,
     * -75.0) and a program at (41.5, -74.0), offsetX is 1.5 and offsetY is 1.0, and getAdjustedX/Y
     * then return 41.5 and -74.0. A null program sets both offsets to 0. Set the base first,
     * because moving it afterwards shifts the adjusted position without recomputing the offset.
     */
    public void updateOffsets(AppConfig appConfig) {
        if(appConfig == null) {
            offsetX = 0;
            offsetY = 0;
        }
        else {
            offsetX = appConfig.latitude - baseX;
            offsetY = appConfig.longitude - baseY;
        }
        // The pair is passed longitude offset first, then latitude offset. It is sent even when
        // both are 0, so a null program passes zeros on as well.
        SystemSettings.setGpsRelocationOffset(offsetY, offsetX);
    }
    public void setBaseY(double y) {
        baseY = y;
    }
    /**
     * Returns -1 when no program is selected, meaning programId is 0 or negative.
     */
    public long getValidProgramId() {
        long res = -1;
        if(programId > 0) {
            res = programId;
        }
        else {
            // Nothing is thrown here. Callers must check for -1 before using the id, and each call
            // without a program adds an error line to the log.
            Log.e(TAG, "########### PROGRAM ID IS NULL ###########");
        }
        return res;
    }
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }
    public double getBaseX() {
        return baseX;
    }
    /**
     * Equals the program's latitude only while the base is unchanged since updateOffsets ran.
     * Otherwise it is the new base plus the old offset.
     */
    public double getAdjustedX() {
        return baseX + offsetX;
    }
    public double getAdjustedY() {
        return baseY + offsetY;
    }
    /**
     * The non-short-circuit | gives the same result as || here: true when either offset is
     * non-zero. For example, offsets (0, 0.2) give true and (0, 0) give false.
     */
    public boolean hasOffset() {
        return offsetX != 0 | offsetY != 0;
    }

    /**
     * The device's last known position is kept in baseX (latitude) and baseY (longitude), the
     * base that updateOffsets subtracts from a program's coordinates.
     */
    public double getLatitude() {
        return baseX;
    }
    public double getLongitude() {
        return baseY;
    }
    public void setLatitude(double latitude) {
        setBaseX(latitude);
    }
    public void setLongitude(double longitude) {
        setBaseY(longitude);
    }
    public double getBaseY() {
        return baseY;
    }
    /**
     * Applies the relocation offset of the chosen geo-fence program, or clears it with null.
     */
    public void setGeoFenceProgram(AppConfig appConfig) {
        updateOffsets(appConfig);
    }
    /**
     * Both wrappers run getProgram with the Activity as its Context, so they share its cache and
     * its lookup rules.
     */
    public AppConfig getAppConfig(android.app.Activity activity) {
        return getProgram(activity);
    }
    public AppConfig getCurrentProgram(android.app.Activity activity) {
        return getProgram(activity);
    }
    public int surveyResponseId;
    public void setSurveyResponseId(int surveyResponseId) {
        this.surveyResponseId = surveyResponseId;
    }
}
