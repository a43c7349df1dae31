/*
 * Holds one program's configuration as public fields, most of which callers fill in, and derives
 * display state from them. initialize turns the hex color strings into color ints, looks up the
 * organization by id to decide whether registration applies, reads the stylist/client flags from
 * the program's Options and tries to load a custom typeface from the credential pair. Options is
 * created lazily from settingsPath, both by initialize and by each option getter, so settingsPath
 * must be set before the first of these calls; changing it later has no effect. The static
 * countVisiblePrograms filters the shared Session program list in place by program type.
 */
package com.welvelia.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.welvelia.activities.common.Options;
import com.welvelia.database.tables.OrganizationWriter;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.location.LocationHelper;

import java.util.Vector;

import org.json.JSONObject;

public class AppConfig {

    private static final String logTag = AppConfig.class.getSimpleName();
    /**
     * Static, so one value is shared by every instance; it starts as true.
     */
    public static boolean debugEnabled = true;

    public String cacheDir;
    public long programId = 0;
    public long lastUpdate = 0;
    public String title = null;
    public String subtitle = null;
    public String description = null;
    public boolean hidden = false;
    public String logo = null;
    public String iconUrl = null;
    public String bannerUrl = null;
    public String splashUrl = null;
    public int sortOrder = 0;
    public int version = 0;

    /**
     * Each string must be in a form Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB", or
     * initialize throws IllegalArgumentException; a null string skips its color.
     */
    public String bgHex = null;
    public String textHex = null;
    public String buttonHex = null;
    public String linkHex = null;
    public String accentHex = null;
    public String headerHex = null;
    public String tintHex = null;
    /**
     * Parsed colors set by initialize. Each stays 0 (fully transparent) when its hex string is
     * null, except tintColor, which falls back to white.
     */
    public int bgColor;
    public int textColor;
    public int buttonColor;
    public int linkColor;
    public int accentColor;
    public int headerColor;
    public int tintColor;

    public String credentialId = null;
    public String credentialSecret = null;
    public int displayOrder = 0;
    public long startDate = 0;
    public long endDate = 0;
    public boolean pinned = false;
    public String programName = null;
    public long createdAt = 0;
    public long updatedAt = 0;
    public boolean locked = false;
    public String locale = null;
    public String theme = null;
    public int programType = 0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public int category = 0;

    /**
     * Source that initialize hands to SurveyConfig when registration applies, so it must be set
     * before initialize in that case.
     */
    public JSONObject json = null;
    public String userName= null;
    public String userEmail= null;
    public boolean offline= false;
    public String fallbackLabel= null;
    public String fallbackText= null;
    public boolean carousel= false;
    public boolean tabbed= false;
    public String titleOverride= null;
    public String subtitleOverride= null;
    public String footerOverride= null;
    public String headerOverride= null;
    public String tagline= null;
    public int columns= 0;
    public int rows= 0;
    public boolean enabled= false;
    public String shortName= null;
    public String longName= null;
    public String slug= null;
    public String code= null;
    public String token= null;
    public int level= 0;
    public String channel= null;
    public String region= null;
    public boolean flagA= false;
    public boolean flagB= false;
    public boolean flagC= false;
    public boolean flagD= false;
    public boolean flagE= false;
    public String label= null;
    public boolean flagF= false;
    public String ownerId= null;
    public String ownerName= null;
    public String host= null;
    public String secondaryTitle= null;
    public String path= null;
    public String query= null;
    public String fragment= null;
    public String scheme= null;
    public boolean stylistFlag;
    /**
     * Built by initialize only when hasRegistration is true; otherwise stays null.
     */
    public SurveyConfig payload = null;
    public boolean flagG = false;
    public double ratio= 0.0;
    public String iconSet= null;
    /**
     * Passed to Options when options is first created, so it must be set before initialize or any
     * option getter runs.
     */
    public String settingsPath = null;
    /**
     * Created lazily and then reused; replacing settingsPath afterwards changes nothing unless
     * this is reset to null.
     */
    public Options options = null;
    public String mode= null;
    public String mode2= null;
    public int index= 0;
    public double scale= 0.0;
    public long minTime= 0;
    public long maxTime= 0;
    public String extraValue = null;
    /**
     * Set by initialize from SurveyConfig.isWaitlistEnabled, and only when hasRegistration is
     * true; otherwise keeps its earlier value (false by default).
     */
    public boolean isRegistered;
    /**
     * Recomputed by initialize only when the stylist/client option is present; left unchanged when
     * it is absent.
     */
    public boolean clientFlag;
    public boolean hasRegistration;
    public boolean ready= false;

    /**
     * Non-null only after initialize has loaded its typeface; a failed load sets it back to null.
     */
    public CustomFont activeFlow= null;

    public String descriptionOverride;

    public AppConfig() {
    }

    /**
     * Returns this object's footerOverride and falls back to original's only when its own is null.
     * An empty string is not null, so it wins over original. Example: own null, original "Ends at
     * 5" gives "Ends at 5"; both null, or original null, gives null.
     */
    public String resolveSubtitle(AppConfig original) {

        String res = this.footerOverride;

        if(res == null && original != null) {
            res = original.footerOverride;
        }

        return res;
    }

    /**
     * Same fallback rule as resolveSubtitle, applied to descriptionOverride.
     */
    public String resolveDescription(AppConfig original) {

        String res = this.descriptionOverride;

        if(res == null && original != null) {
            res = original.descriptionOverride;
        }

        return res;
    }

    /**
     * Same fallback rule, applied to fallbackLabel.
     */
    public String resolveFallbackLabel(AppConfig original) {

        String res = this.fallbackLabel;

        if(res == null && original != null) {
            res = original.fallbackLabel;
        }

        return res;
    }

    /**
     * Every other package name returns false without touching options. For the matching package,
     * options must already be set, because this method does not create it.
     */
    public boolean isIapInTest() {

        boolean result = false;

        // Only this one app reads the in-app purchase test option

        if(XCOApplication.packageName.equalsIgnoreCase("org.examplemuseum.app")) {

            if(options.getBooleanValue("IAPInTest")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Steps run in a fixed order: colors, organization lookup, options, flags, registration, font.
     * Color.parseColor throws on a malformed hex string, which stops the method before any later
     * step runs.
     */
    public boolean initialize(Context context, long organizationId) {

        // Set the colors based on hex
        if(bgHex != null) {
            bgColor = Color.parseColor(bgHex);
        }

        if(textHex != null) {
            textColor = Color.parseColor(textHex);
        }

        if(buttonHex != null) {
            buttonColor = Color.parseColor(buttonHex);
        }

        if(linkHex != null) {
            linkColor = Color.parseColor(linkHex);
        }

        if(accentHex != null) {
            accentColor = Color.parseColor(accentHex);
        }

        if(headerHex != null) {
            headerColor = Color.parseColor(headerHex);
        }

        // The tint is set to white before parsing, unlike the other colors, so a null tintHex
        // still gives an opaque white tint.
        tintColor = Color.WHITE;
        if(tintHex != null) {
            tintColor = Color.parseColor(tintHex);
        }

        OrganizationWriter orgWriter = new OrganizationWriter();
        // loadById returns the writer to use, so its result replaces orgWriter before
        // getOrganization reads it.
        orgWriter = orgWriter.loadById(organizationId);

        OrganizationRecord org = orgWriter.getOrganization();

        // Created here if no getter has done so yet, because the flags below need it.
        if(options == null) {
            options = new Options(settingsPath);
        }

        // Both flags are recomputed only when the option is present. stylistFlag is true when the
        // option reads as boolean true or its text is "Stylist" in any case; clientFlag is true
        // only for "Client". Example: "Stylist" gives stylistFlag true and clientFlag false.
        if(options.getStringValue("RatnerCoApp") != null) {
            stylistFlag = options.getBooleanValue("RatnerCoApp") || options.getStringValue("RatnerCoApp").equalsIgnoreCase("Stylist");
            clientFlag = options.getStringValue("RatnerCoApp").equalsIgnoreCase("Client");
        }

        // Registration counts if both ZS XCO user name and password are present, or if the ZS URL
        // alone is present.
        hasRegistration = (org.zsXcoUsername != null && org.zsXcoPassword != null) || org.zsUrl != null;

        // payload is parsed from json here, so json must hold the survey data before initialize
        // runs.
        if(hasRegistration) {
            payload = new SurveyConfig(json);
            isRegistered = payload.isWaitlistEnabled();
        }

        // The typeface is tried only when both credential parts are present; if either is null,
        // activeFlow keeps whatever value it already had.
        if(credentialId != null && credentialSecret != null) {
            activeFlow = new CustomFont(credentialId, credentialSecret);
            if(!activeFlow.loadTypeface(context, programId)) {
                activeFlow = null;
            }
        }

        // Succeeds only if the custom font could be loaded
        return (activeFlow == null) ? false : true;
    }

    /**
     * Reads SkipWelcomePage, creating options from settingsPath first if needed.
     */
    public boolean shouldSkipWelcome() {

        if(options == null) {
            options = new Options(settingsPath);
        }

        return options.getBooleanValue("SkipWelcomePage");
    }

    /**
     * True only when SkipRegPrompt equals "AlwaysGoToIntroPages", ignoring case; an absent option
     * or any other value gives false. shouldSkipToTabs reads the same option, so at most one of
     * the two can be true.
     */
    public boolean shouldSkipIntro() {

        if(options == null) {
            options = new Options(settingsPath);
        }

        String tabbedOption = options.getStringValue("SkipRegPrompt");

        if(tabbedOption == null) {
            return false;
        }

        if(tabbedOption.equalsIgnoreCase("AlwaysGoToIntroPages")) {
            return true;
        }

        return false;
    }

    /**
     * Counterpart of shouldSkipIntro for the value "AlwaysGoToTabs", with the same null and case
     * rules.
     */
    public boolean shouldSkipToTabs() {

        if(options == null) {
            options = new Options(settingsPath);
        }

        String tabbedOption = options.getStringValue("SkipRegPrompt");

        if(tabbedOption == null) {
            return false;
        }

        if(tabbedOption.equalsIgnoreCase("AlwaysGoToTabs")) {
            return true;
        }

        return false;
    }

    /**
     * Maps CarouselMenuBGConfig to an int: 1 only for "None" in any case. "Image", "Carousel", any
     * other text, or an absent option all give 0.
     */
    public int getCarouselBackground() {

        int result = 0;

        if(options == null) {
            options = new Options(settingsPath);
        }

        String carouselOption = options.getStringValue("CarouselMenuBGConfig");

        Log.d(logTag, "Carousel Menu BG Config:" + carouselOption);

        if(carouselOption != null) {
            if(carouselOption.equalsIgnoreCase("None")) {
                result = 1;
            } else if (carouselOption.equalsIgnoreCase("Image")) {
                result = 0;
            } else if (carouselOption.equalsIgnoreCase("Carousel")) {
                result = 0;
            } else {
                result = 0;
            }
        }

        return result;

    }

    /**
     * Returns the raw OptionPrivateActivity text, creating options first if needed.
     */
    public String getPrivateActivity() {

        if(options == null) {
            options = new Options(settingsPath);
        }

        return options.getStringValue("OptionPrivateActivity");

    }

    /**
     * Returns the TestRefreshInSecs value as Options.getIntValue reads it, creating options first
     * if needed.
     */
    public int getTestRefreshInSecs() {

        if(options == null) {
            options = new Options(settingsPath);
        }

        return options.getIntValue("TestRefreshInSecs");
    }

    /**
     * Reads DisablePGShare, creating options first if needed.
     */
    public boolean isPgShareDisabled() {

        if(options == null) {
            options = new Options(settingsPath);
        }

        return options.getBooleanValue("DisablePGShare");
    }

    // Keeps only the session's programs whose type is visible and returns how many remain
    public static int countVisiblePrograms(Context context) {

        // Stays 0 when the session has no programs; otherwise it becomes the size of the filtered
        // list.
        int progCount = 0;

        Session session = Session.getInstance();

        if(session.programs == null || session.programs.size() == 0) {
            // The empty case shows a short toast using the app context and a string resource, and
            // leaves session.programs as it is.
            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.txtNoProgramsToDisplay), Toast.LENGTH_SHORT).show();
        } else {

            // Filter program list by what program types are visible
            Vector<AppConfig> filteredList = new Vector<AppConfig>();

            AppConfig programRecord;
            int ptype;

            if(session.programs != null && session.programs.size() > 0) {

                for (int i=0; i<session.programs.size(); i++) {

                    programRecord = session.programs.elementAt(i);

                    // Runs for every program in the list, including those the switch below drops.
                    LocationHelper.updateGeofenceState(programRecord);

                    ptype = programRecord.programType;

                    // Type 1 is always shown, types 2 and 3 only when the session allows them
                    switch(ptype) {

                        // Example: types [1, 2, 3, 4] with only insideGeofence set keep the first
                        // two. Type 4, or any other value, is always dropped.
                        case 1:
                            filteredList.addElement(programRecord);
                            break;

                        case 2:
                            if(session.insideGeofence) {
                                filteredList.addElement(programRecord);
                            }
                            break;

                        case 3:
                            if(session.outsideGeofence) {
                                filteredList.addElement(programRecord);
                            }
                            break;

                        default:
                            break;
                    }
                }

                // The old Vector is emptied before it is replaced, so any other code still holding
                // a reference to it sees an empty list, not the unfiltered one.
                session.programs.removeAllElements();

                session.programs = filteredList;
            }

            progCount = session.programs.size();
        }

        return progCount;
    }

    public String accentButtonBG;
    public long activityListId;
    public long beaconConfigId;
    public String buttonBG;
    public String buttonTextColor;
    public String cacheKey;
    public String clientId;
    public String customFont;
    public String customLabel1;
    public String customLabel2;
    public String customLabel3;
    public String customLabel4;
    public String defaultLatitude;
    public String defaultLongitude;
    public String defaultTitleBackgroundFN;
    public boolean externalAuthEnabled;
    public int headerTextColor;
    public String highlightColor;
    public String iabDeveloperPayload;
    public String iabKey;
    public String iabMode;
    public String iabProducts;
    public String iabProvider;
    public String iabPublicKey;
    public String iabSku;
    public String iabSubject;
    public boolean locationEnabled;
    public boolean locationLedEnabled;
    public String passwordPolicy;
    public String progressAccessCode;
    public boolean rentalMode;
    public int slideOutMenuId;
    public long surveyOwnerId;
    public int themeColor;
    public boolean waitListEnabled;
    public String watermarkImageFn;
    public String appId;
    public boolean backButtonText;
    public String clientKey;
    public String customerId;
    public String membershipId;
    public String name;
    public String primaryButtonColor;
    public String secondaryButtonColor;

    public String allowedListValue;
    public String iabItemType;

    public String getAllowedListValue() {
        return allowedListValue;
    }
    /**
     * In-app purchases of this program are subscriptions when the item type is "subs".
     */
    public boolean getIabOptions() {
        // The literal is the receiver, so a null iabItemType gives false instead of throwing, and
        // the comparison ignores case.
        return "subs".equalsIgnoreCase(iabItemType);
    }
    /**
     * The program's in-app product as IABConfig reads it: product identifier, title, price and
     * expiry period in hours (the IAP columns), joined by "|".
     */
    public String getIabProducts() {
        // Example: mode2 "p1", mode "Gold", scale 2.5 and index 24 give "p1|Gold|2.5|24". A null
        // string prints as "null", and scale always carries a decimal part, for example "0.0".
        return mode2 + "|" + mode + "|" + scale + "|" + index;
    }
    public Object getIabContext() {
        // Returns this same instance, not a copy.
        return this;
    }
}
