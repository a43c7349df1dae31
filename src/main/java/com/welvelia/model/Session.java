package com.welvelia.model;

import android.content.Context;
import android.util.Log;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.ProgramTable;

import java.util.HashMap;
import java.util.Vector;

/**
 * Process-wide singleton holding the current program, the display flags and the cached lists.
 * Obtain it through getInstance().
 */
public class Session {
    public HashMap cacheMap;
    public HashMap lookupMap;
    private double baseX;
    private double baseY;
    private long programId;

    public int counter;
    public Vector rawItems = new Vector();
    public long lastTimestamp = 0;
    public String previousLabel;
    public String currentLabel;
    public double offsetX;
    public double offsetY;
    public Vector<Section> sectionHistory;
    /**
     * These static fields are shared by the whole process and are kept outside the singleton
     * instance.
     */
    public static String serverUrl = "";
    public static String userAgent = "";
    public static String deviceModel = "";
    public static boolean firstRun = true;
    public static String sessionToken;
    public static long lastSyncTime = 0;
    public SessionState sessionState;
    public MapLayout mapLayout;

    public boolean mapReady;
    public boolean visible;

    public static boolean debugMode = false;
    public static boolean offline = false;
    public static boolean testMode = false;
    private static final String TAG = Session.class.getSimpleName();

    public long selectedProgramId = 0;
    public AppConfig currentProgram = null;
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
    public Vector<AppConfig> programConfigs;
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
    public Vector<Tour> tours;
    public Vector<Banner> banners;
    public Vector<Rental> rentals;
    public Vector<Beacon> beacons;
    public Vector<Category> categories;
    public Vector<ProgramItem> programItems;
    public Vector<Venue> venues;
    public Vector<Coupon> coupons;
    public Vector<PointOfInterest> pointsOfInterest;
    public Vector<CalendarEvent> calendarEvents;
    public Vector<MediaItem> mediaItems;
    public Vector<AudioClip> audioClips;
    public Vector<VideoClip> videoClips;
    public Vector<Slide> slides;
    public Vector<Gallery> galleries;
    public Vector<Contest> contests;
    public Vector<Prize> prizes;
    public Vector<Sponsor> sponsors;
    public Vector<DownloadItem> downloadItems;
    public Vector<Zone> zones;
    public Vector<ZoneRule> zoneRules;
    public Vector<PageOptions> pageOptions;
    public Vector<Message> messages;
    public Vector<Promotion> promotions;
    public Vector<Favorite> favorites;
    public Vector<Branch> branches;
    public Vector<Tally> tallies;
    public Vector<Schedule> schedules;
    public Vector<Quota> quotas;
    public Vector<MapMarker> mapMarkers;
    public Vector<ProgramSetting> programSettings;
    private Session() {}
    public Vector<AppConfig> recentPrograms = new Vector<AppConfig>();

    public String sessionId = "";
    public String authToken = "";
    public String userId = "";

    public int sessionCount = 0;
    private AppConfig findProgram(long id) {

        AppConfig prog = null;
        // The organization filter reads sessionState through the singleton, so sessionState must
        // be set before this runs. Only programs whose effective-date window covers the current
        // local date are selected.
        String query = "select * from CM_PROGRAM WHERE (EffectiveFromDate is NULL OR date(EffectiveFromDate) <= date('now', 'localtime')) AND (EffectiveToDate is NULL OR date(EffectiveToDate) >= date('now', 'localtime')) AND OrganizationID=" + Session.getInstance().sessionState.getExpiresIn();
        ProgramTable table = new ProgramTable();
        // The query result is not used; the match is taken from programConfigs.
        table.resetList().loadByName(query);
        // The match compares loadTime against the id. The loop stops at the first match.
        for (int i = 0; i < programConfigs.size(); i++) {
            prog = programConfigs.elementAt(i);
            if (prog.loadTime == id) {
                break;
            }
        }
        return prog;
    }
    /**
     * The instance is created lazily without any synchronization, so the first call should come
     * from a single thread.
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
     * The program is reloaded and re-initialized only when none is cached or the selected id has
     * changed. Otherwise the cached instance is returned.
     */
    public AppConfig getProgram(Context context) {
        if(currentProgram == null || selectedProgramId != currentProgram.loadTime) {
            currentProgram = findProgram(selectedProgramId);
            currentProgram.initialize(context, currentProgram.lastUpdate);
        }
        return currentProgram;
    }
    public void setBaseX(double x) {
        baseX = x;
    }
    public void setProgramId(long programId) {
        this.programId = programId;
    }
    /**
     * The offset is the program's coordinates minus the base coordinates, and a null config resets
     * it to zero. Either way the result is pushed to SystemSettings with Y passed first.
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
        SystemSettings.setGpsRelocationOffset(offsetY, offsetX);
    }
    public void setBaseY(double y) {
        baseY = y;
    }
    /**
     * Returns -1 when no program is selected, meaning selectedProgramId is 0 or negative.
     */
    public long getValidProgramId() {
        long res = -1;
        if(selectedProgramId > 0) {
            res = selectedProgramId;
        }
        else {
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
     * The adjusted coordinate is the base plus the offset. For example, a base of 10.0 with an
     * offset of 0.5 gives 10.5.
     */
    public double getAdjustedX() {
        return baseX + offsetX;
    }
    public double getAdjustedY() {
        return baseY + offsetY;
    }
    /**
     * This uses a non-short-circuit OR. Either offset being non-zero counts as an offset.
     */
    public boolean hasOffset() {
        return offsetX != 0 | offsetY != 0;
    }
}
