package com.welvelia.model;

/**
 * Session fields; numeric values arrive as strings and are parsed by their setters.
 */
public class SessionState {

    private static final String TAG = SessionState.class.getSimpleName();

    private String sessionId;
    private String deviceId;
    private String token;
    private int counter = 0;
    private String url;
    private String expiresIn;
    private String mode;
    private long offset;
    private int stride;
    private String title;
    private String subtitle;
    private String apiKey;
    private boolean active;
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
     * A missing, unparsable or negative offset all read as having none.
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
     * Marks the session expired whenever expiresIn parses to a positive number, e.g. "30"; "0",
     * empty or non-numeric text leaves expired unchanged.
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
     * Returns 0 for null, empty or non-numeric text, e.g. "abc" gives 0 and "120" gives 120.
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
     * Resets to 0 first, so null or bad input like "10x" clears any previous quota instead of
     * keeping it.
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
     * Resets to 0 first; null or non-integer text leaves level at 0, and values beyond int range
     * also give 0.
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
     * Resets to 0 first; null or non-numeric text leaves offset at 0.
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
     * Only strictly positive values count, so 0 means no quota.
     */
    public boolean hasQuota() {
        return quota > 0;
    }
    public long getQuota() {
        return quota;
    }
    /**
     * Resets to 0 first; null or non-integer text leaves stride at 0.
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
}
