/*
 * Holds session-wide status and application settings behind getters and setters, with many
 * accessor names sharing one backing field. Numeric settings arrive as text: setQuota, setLevel,
 * setOffset and setStride parse them and fall back to 0, while getExpiresSeconds parses expiresIn
 * on every call. Because the alias setters write fields that other getters also read (title,
 * imageUrl, phone, expiresIn, counter), a write through any one name changes what every alias
 * returns. Some accessors read or write the shared Session singleton instead of this object, so
 * their values follow Session and not this instance.
 */
package com.welvelia.model;

public class SessionState {

    private static final String TAG = SessionState.class.getSimpleName();

    private String sessionId;
    private String deviceId;
    private String token;
    /**
     * Also returned by getRefreshState; it starts at 0.
     */
    private int counter = 0;
    private String url;
    /**
     * Raw text that several getters return directly and that getExpiresSeconds parses.
     */
    private String expiresIn;
    private String mode;
    private long offset;
    private int stride;
    private String title;
    private String subtitle;
    private String apiKey;
    private boolean active;
    /**
     * Flipped only by pause and resume; it starts as false.
     */
    private boolean paused = false;
    private String zipCode;
    private String city;
    private String state;
    private String phone;
    private String email;
    private String street;
    private String country;
    private int level;
    private boolean locked;
    private String region;
    private String pin;
    private boolean enabled;
    private String payload;
    private boolean verified;
    private boolean expired;
    private String nickname;
    private String iconUrl;
    private String imageUrl;
    private String refreshToken;
    private long quota;

    /**
     * True only for a positive parsed offset; a negative text such as "-4" parses but still gives
     * false.
     */
    public boolean hasOffset() {
        return offset > 0;
    }
    public long getOffset() {
        return offset;
    }
    public int getStride() {
        return stride;
    }
    public String getMode() {
        return mode;
    }
    public String getTitle() {
        return title;
    }

    public void setCounter(int c) {
        counter = c;
    }
    public void setTitle(String t) {
        title = t;
    }
    public void setActive(boolean a) {
        active = a;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public void setLocked(boolean state) {
        locked = state;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setVerified(boolean v) {
        verified = v;
    }
    public int getCounter() {
        return counter;
    }
    public void setImageUrl(String url) {
        imageUrl = url;
    }
    public void setEnabled(boolean value) {
        enabled = value;
    }
    public void setIconUrl(String url) {
        iconUrl = url;
    }
    public boolean isPaused() {
        return paused;
    }
    public void pause() {
        this.paused = true;
    }
    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }
    public void resume() {
        this.paused = false;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setPhone(String p) {
        phone = p;
    }
    public String getIconUrl() {
        return iconUrl;
    }
    public void setZipCode(String z) {
        zipCode = z;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public boolean isExpired() {
        return expired;
    }
    /**
     * Only ever sets expired to true and never back to false. Any positive parsed expiresIn is
     * enough, including an organization id written by setOrganizationId. Zero, a negative number,
     * null or unparsable text leaves expired unchanged.
     */
    public void checkExpiry() {
        if(getExpiresSeconds() > 0) {
            expired = true;
        }
    }
    public void setRegion(String region) {
        this.region = region;
    }
    public String getExpiresIn() {
        return expiresIn;
    }
    public void setStreet(String street) {
        this.street = street;
    }
    /**
     * Parses on every call and caches nothing. Null or empty text gives 0 without a parse attempt.
     * Text that Long.parseLong rejects (spaces, decimals, values beyond the long range) also gives
     * 0. Example: "3600" gives 3600, "36.0" gives 0 and "-1" gives -1.
     */
    public long getExpiresSeconds() {
        long expiresSeconds = 0;
        if (expiresIn != null && expiresIn.length() > 0) {
            try {
                expiresSeconds = Long.parseLong(expiresIn);
            } catch(Exception ex) {

            }
        }
        return expiresSeconds;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getEmail() {
        return email;
    }
    public void setNickname(String n) {
        nickname = n;
    }
    public String getPhone() {
        return phone;
    }
    public void setPin(String p) {
        pin = p;
    }
    public String getCountry() {
        return country;
    }
    public void setToken(String t) {
        token = t;
    }
    public void setSessionId(String s) {
        sessionId = s;
    }
    public boolean isActive() {
        return active;
    }
    public String getPin() {
        return pin;
    }
    public void setRefreshToken(String token) {
        this.refreshToken = token;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public boolean isLocked() {
        return locked;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    public String getApiKey() {
        return apiKey;
    }
    public void setPayload(String p) {
        payload = p;
    }
    public String getPayload() {
        return payload;
    }

    /**
     * Resets to 0 first, so a failed parse never keeps the previous value. Example: "2048" stores
     * 2048, while "2 KB" or null stores 0.
     */
    public void setQuota(String quota) {
        this.quota = 0;
        if (quota != null) {
            try{
                this.quota = Long.parseLong(quota);
            }catch (Exception ignored) {
            }
        }
    }
    /**
     * Same reset-then-parse rule as setQuota, but into an int: "7" stores 7, and "3000000000"
     * overflows Integer.parseInt and leaves 0.
     */
    public void setLevel(String level) {
        this.level = 0;
        if (level != null) {
            try{
                this.level = Integer.parseInt(level);
            }catch (Exception ignored) {
            }
        }
    }
    public boolean isVerified() {
        return verified;
    }
    /**
     * Same reset-then-parse rule as setQuota, over the long range.
     */
    public void setOffset(String offset) {
        this.offset = 0;
        if (offset != null) {
            try{
                this.offset = Long.parseLong(offset);
            }catch (Exception ignored) {
            }
        }
    }
    /**
     * True only for a positive quota, so an unset or unparsable size reads as no quota.
     */
    public boolean hasQuota() {
        return quota > 0;
    }
    public long getQuota() {
        return quota;
    }
    /**
     * Same reset-then-parse rule as setLevel, into an int.
     */
    public void setStride(String stride) {
        this.stride = 0;
        if (stride != null) {
            try{
                this.stride = Integer.parseInt(stride);
            }catch (Exception ignored) {
            }
        }
    }
    public int getLevel() {
        return level;
    }
    public void setMode(String mode) {
        this.mode = mode;
    }

    // Settings from res/raw/application_settings (xml/AppConfigParser) and the XCO_SYSTEM overrides
    // (content/db/SystemSettings.loadSystemOverrides). The organization id is kept in expiresIn, the
    // app key in imageUrl, the app type in title, the server URL in phone and RefreshOnEveryRestart
    // in counter, as loadSystemOverrides stores them; the expansion files in level/quota (main) and
    // stride/offset (patch), as ObbFileInfo reads them. Session exposes this one object under every
    // name its readers use (settings, status, query, state, appProperties, appSettings, appConfig,
    // config, ...).
    private String applicationVersion;
    private String dbSchemaVersion;
    private String messageSetVersion;
    private String programIdSetting;
    private String demoFlag;
    private boolean runInOfflineMode;
    private String copyrightNotice;
    private String targetColorScheme;
    private String demoSplashImageFileName;
    private String defaultSplashImageFileName;
    private String enableContentServices;
    private String contentServicesBinaryDataThreshold;
    private boolean enableSettingsPage;
    private String reloadNoticeIntervalInMins;
    private String tableWatermarkBackground;
    private String photoEmailBackground;
    private String refreshIntervalInSecs;
    private String slideshowDelay;
    private String photoGalleryMaxImages;
    private boolean contentServicesFile;
    private boolean enableIBeaconServices;
    private String googleAnalyticsPropertyId;
    private boolean refreshAll;
    private String organizationName;
    private long userId;
    /**
     * Public and true unless a caller assigns false; here only isAppUpdateCheckEnabled reads it.
     */
    public boolean appUpdateCheckEnabled = true;

    /**
     * Writes title, so getTitle, getAppType and getType all return the application type; a later
     * setTitle or setType replaces it.
     */
    public void setApplicationType(String applicationType) {
        setTitle(applicationType);
    }
    public String getAppType() {
        return title;
    }
    public String getType() {
        return title;
    }
    public void setType(String type) {
        setTitle(type);
    }
    /**
     * setApplicationKey, setAppKey and setImageUrl all write imageUrl, so getAppKey and
     * getImageUrl always return the same value.
     */
    public void setApplicationKey(String applicationKey) {
        setImageUrl(applicationKey);
    }
    public String getAppKey() {
        return imageUrl;
    }
    public void setAppKey(String appKey) {
        setImageUrl(appKey);
    }
    /**
     * setHostUrl, setServerUrl and setPhone all write phone; getServerUrl, getBaseUrl,
     * getContentServerUrl and getPhone all read it.
     */
    public void setHostUrl(String hostUrl) {
        setPhone(hostUrl);
    }
    public void setServerUrl(String serverUrl) {
        setPhone(serverUrl);
    }
    public String getServerUrl() {
        return phone;
    }
    public String getBaseUrl() {
        return phone;
    }
    public String getContentServerUrl() {
        return phone;
    }
    /**
     * The organization id as text (null when none is set).
     */
    public void setOrganizationId(String organizationId) {
        setExpiresIn(organizationId);
    }
    /**
     * This getter, every one down to getSelectedOrganizationId, and getClientId return the same
     * raw expiresIn text.
     */
    public String getOrganizationId() {
        return expiresIn;
    }
    public String getOid() {
        return expiresIn;
    }
    public String getOrganizationIdString() {
        return expiresIn;
    }
    public String getOrganizationIdText() {
        return expiresIn;
    }
    public String getOrganizationCode() {
        return expiresIn;
    }
    public String getSelectedOrganizationId() {
        return expiresIn;
    }
    /**
     * The organization id as a number; 0 when none is set.
     */
    public long getId() {
        // Parsed through getExpiresSeconds, so unparsable text also gives 0; getAccountId and
        // getScopeId return the same number.
        return getExpiresSeconds();
    }
    public long getAccountId() {
        return getExpiresSeconds();
    }
    public long getScopeId() {
        return getExpiresSeconds();
    }
    public String getName() {
        return organizationName;
    }
    public void setName(String name) {
        organizationName = name;
    }
    public long getUserId() {
        return userId;
    }
    public void setUserId(long userId) {
        this.userId = userId;
    }
    public String getClientId() {
        return expiresIn;
    }
    /**
     * Reads the program id from Session, not programIdSetting, so it can differ from getProgramId.
     */
    public long getCurrentProgramId() {
        return Session.getInstance().getValidProgramId();
    }
    /**
     * The raw text is always kept for getProgramId, but Session is updated only when the id parses
     * to a positive value. Example: "15" sets Session to 15; "0", "-3", "abc" or null leave
     * Session's current program in place.
     */
    public void setProgramId(String programId) {
        programIdSetting = programId;
        long id = 0;
        try {
            if (programId != null) id = Long.parseLong(programId);
        } catch (Exception ignored) {
        }
        if (id > 0) {
            Session.getInstance().setProgramId(id);
        }
    }
    public String getProgramId() {
        return programIdSetting;
    }
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }
    /**
     * getVersion, getAppVersion, getVersionName and getVersionText all return applicationVersion.
     */
    public String getVersion() {
        return applicationVersion;
    }
    public String getAppVersion() {
        return applicationVersion;
    }
    public String getVersionName() {
        return applicationVersion;
    }
    public String getVersionText() {
        return applicationVersion;
    }
    public void setDbSchemaVersion(String dbSchemaVersion) {
        this.dbSchemaVersion = dbSchemaVersion;
    }
    public String getSchemaVersion() {
        return dbSchemaVersion;
    }
    public void setMessageSetVersion(String messageSetVersion) {
        this.messageSetVersion = messageSetVersion;
    }
    public String getMessageSetVersion() {
        return messageSetVersion;
    }
    public void setDemoFlag(String demoFlag) {
        this.demoFlag = demoFlag;
    }
    public void setRunInOfflineMode(boolean runInOfflineMode) {
        this.runInOfflineMode = runInOfflineMode;
    }
    public boolean getOfflineStatus() {
        return runInOfflineMode;
    }
    public void setCopyrightNotice(String copyrightNotice) {
        this.copyrightNotice = copyrightNotice;
    }
    public void setTargetColorScheme(String targetColorScheme) {
        this.targetColorScheme = targetColorScheme;
    }
    /**
     * Returns the targetColorScheme text as stored, not a parsed color.
     */
    public String getAccentColor() {
        return targetColorScheme;
    }
    public void setDemoSplashImageFileName(String name) {
        demoSplashImageFileName = name;
    }
    public void setDefaultSplashImageFileName(String name) {
        defaultSplashImageFileName = name;
    }
    public void setEnableContentServices(String enableContentServices) {
        this.enableContentServices = enableContentServices;
    }
    public void setContentServicesBinaryDataThreshold(String threshold) {
        contentServicesBinaryDataThreshold = threshold;
    }
    public String getContentBinaryDataThreshold() {
        return contentServicesBinaryDataThreshold;
    }
    public void setEnableSettingsPage(boolean enableSettingsPage) {
        this.enableSettingsPage = enableSettingsPage;
    }
    public boolean isSettingsVisible() {
        return enableSettingsPage;
    }
    public void setReloadNoticeIntervalInMins(String interval) {
        reloadNoticeIntervalInMins = interval;
    }
    public String getParamLifecycle() {
        return reloadNoticeIntervalInMins;
    }
    public void setTableWatermarkBackground(String url) {
        tableWatermarkBackground = url;
    }
    public void setPhotoEmailBackground(String url) {
        photoEmailBackground = url;
    }
    public void setRefreshIntervalInSecs(String refreshIntervalInSecs) {
        this.refreshIntervalInSecs = refreshIntervalInSecs;
    }
    /**
     * Returns the refreshIntervalInSecs text as stored.
     */
    public String getLastRefreshTime() {
        return refreshIntervalInSecs;
    }
    public void setSlideshowDelay(String slideshowDelay) {
        this.slideshowDelay = slideshowDelay;
    }
    public String getSlideShowDelaySeconds() {
        return slideshowDelay;
    }
    public void setPhotoGalleryMaxImages(String photoGalleryMaxImages) {
        this.photoGalleryMaxImages = photoGalleryMaxImages;
    }
    public String getMaxGalleryImageCount() {
        return photoGalleryMaxImages;
    }
    public void setContentServicesFile(boolean contentServicesFile) {
        this.contentServicesFile = contentServicesFile;
    }
    public void setEnableIBeaconServices(boolean enableIBeaconServices) {
        this.enableIBeaconServices = enableIBeaconServices;
    }
    /**
     * All three beacon getters return the same enableIBeaconServices flag.
     */
    public boolean isBeaconServiceEnabled() {
        return enableIBeaconServices;
    }
    public boolean isIBeaconsSupported() {
        return enableIBeaconServices;
    }
    public boolean isBeaconsEnabled() {
        return enableIBeaconServices;
    }
    /**
     * Goes through setQuota, so unparsable size text stores 0; the other three expansion setters
     * below use the matching parse rules.
     */
    public void setObbMainExpansionFileSizeInBytes(String size) {
        setQuota(size);
    }
    public void setObbMainExpansionFileVersionCode(String versionCode) {
        setLevel(versionCode);
    }
    public void setObbPatchExpansionFileSizeInBytes(String size) {
        setOffset(size);
    }
    public void setObbPatchExpansionFileVersionCode(String versionCode) {
        setStride(versionCode);
    }
    /**
     * Expansion files are used when a main expansion file version is configured.
     */
    public boolean isDownloadEnabled() {
        // Example: setObbMainExpansionFileVersionCode("3") gives true, while "v3" or null leaves
        // level at 0 and gives false.
        return level > 0;
    }
    public void setGoogleAnalyticsPropertyId(String id) {
        googleAnalyticsPropertyId = id;
    }
    public String getTrackingId() {
        return googleAnalyticsPropertyId;
    }
    public boolean isAppUpdateCheckEnabled() {
        return appUpdateCheckEnabled;
    }
    /**
     * Reads the static Session.debugMode, not a field of this object.
     */
    public boolean isDebugMode() {
        return Session.debugMode;
    }
    /**
     * RefreshOnEveryRestart (XCO_SYSTEM), kept in counter.
     */
    public int getRefreshState() {
        return counter;
    }
    /**
     * isRefreshAll, isRefreshRequired and getRefreshContent all read refreshAll, and only
     * setRefreshContent writes it.
     */
    public boolean isRefreshAll() {
        return refreshAll;
    }
    public boolean isRefreshRequired() {
        return refreshAll;
    }
    public boolean getRefreshContent() {
        return refreshAll;
    }
    public void setRefreshContent(boolean refreshAll) {
        this.refreshAll = refreshAll;
    }
    /**
     * Reads the static DeviceInfo.locale.
     */
    public String getLanguage() {
        return DeviceInfo.locale;
    }
    /**
     * markRegistered, getRegistered and setRegistration share the verified field with setVerified
     * and isVerified.
     */
    public void markRegistered() {
        setVerified(true);
    }
    public boolean getRegistered() {
        return verified;
    }
    /**
     * Any non-null text, even an empty one, marks the session registered; null clears it.
     */
    public void setRegistration(String registration) {
        setVerified(registration != null);
    }

    /**
     * Reads customerId from the Session singleton.
     */
    public long getCustomerId() {
        return Session.getInstance().customerId;
    }
    public String getSessionId() {
        return sessionId;
    }
    /**
     * Returns the static Session.lastSyncTime.
     */
    public long getTimestamp() {
        return Session.lastSyncTime;
    }
    /**
     * Sets Session's refreshing flag, and refresh clears it; the two calls must pair up or the
     * flag stays set.
     */
    public void markRefreshStarted() {
        Session.getInstance().refreshing = true;
    }
    /**
     * Ends the refresh that markRefreshStarted began, once refreshed data has been loaded.
     */
    public void refresh() {
        Session.getInstance().refreshing = false;
    }
    /**
     * The decimal text of Session's valid program id, for example 42 gives "42".
     */
    public String getEventCode() {
        return String.valueOf(Session.getInstance().getValidProgramId());
    }
    /**
     * Reads the static DeviceInfo.deviceModel.
     */
    public String getFriendlyName() {
        return DeviceInfo.deviceModel;
    }

    /**
     * The URL prefix of the live score page (XCO_SYSTEM LiveScoreURLPrefix); null when none is set.
     */
    public String getLiveScoreUrlPrefix() {
        return com.welvelia.content.db.SystemSettings.getSystemString("LiveScoreURLPrefix");
    }
}
