package com.welvelia.activities.common.html;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.welvelia.activities.common.Macro;
import com.welvelia.activities.common.MacroKVPair;
import com.welvelia.activities.common.ShareContentUsingOtherApps;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.activities.gpmenuitems.SelectObjectByNumberMenuItem;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.EventKeys;
import com.welvelia.model.Session;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class XCOHTMLCommand {
    private static final String TAG = XCOHTMLCommand.class.getSimpleName();

    /**
     * Compared case-insensitively with everything before the first '?' of a URL. Any other prefix
     * means the URL is not an app command.
     */
    private static final String XCO_CMD_DOMAIN = "xco://AppCall";

    /**
     * Return codes of parse. HTML_REQUEST means the URL is treated as a normal page load.
     * VALID_COMMAND means the name was not handled inside parse and is left to a consumer.
     */
    public static final int INVALID_COMMAND = -1;
    public static final int HTML_REQUEST = 0;
    public static final int VALID_COMMAND = 1;
    public static final int VALID_AND_PROCESSED_COMMAND = 2;
    public static final int VALID_MACRO_COMMAND = 3;

    /**
     * Command names are compared case-insensitively with the trimmed text before the first '='.
     */
    public static final String MACRO_CMD = "macro";
    public static final String SHOWMENUITEM_CMD = "showMenuItem";
    public static final String POST_SURVEY_RESULTS_CMD = "postSurveyResults";

    public static final String SHOW_WEBPAGEINDEVICEBROWSER_CMD = "showWebPageInDeviceBrowser";
    public static final String SETUSERVALUES1_CMD = "setUserValues1";
    public static final String SETUSERVALUES2_CMD = "setUserValues2";
    public static final String SETPERSISTEDVALUES_CMD = "setPersistedValues";
    public static final String SET_USER_REGISTRATION_CMD = "setUserRegistrationValues";
    public static final String SHAREIMAGE_CMD = "shareImage";

    public static final String SHOW_HTMLPAGE_CMD = "showHTMLPage";
    public static final String SHOW_LOCATIONGUIDEOROBJECT_CMD = "showLocationGuideOrObject";
    public static final String SHOW_PHOTOGALLERY_CMD = "showPhotoGallery";
    public static final String SHOW_GUIDEPHOTOGALLERY_CMD = "showGuidePhotoGallery";
    public static final String SHOW_GUIDE_CMD = "showGuide";
    public static final String SHOW_OBJECT_CMD = "showObject";
    public static final String SHOW_OBJ_BY_PUBLICREF_CMD = "selectAndShowObjectByPublicRef";
    public static final String SHOW_PDF_CMD = "showPDF";
    public static final String SHOW_CLOUDPDF_CMD = "showCloudPDF";
    public static final String SHOW_IMAGES_CMD = "showImages";
    public static final String SHOW_PARTICIPANTS_CMD = "showParticipants";
    public static final String SHOW_PARTICIPANTSBYCOMPANY_CMD = "showParticipantsByCompany";
    public static final String SHOW_PARTICIPANTSBYFIRSTANDLASTNAME_CMD = "showParticipantsByFirstAndLastName";
    public static final String SHOW_WEBPAGE_CMD = "showWebPage";

    public static final String SHOW_WAYFINDMAP_CMD = "showWayfindMap";
    public static final String CORTINACAM_UPLOADCAPTURES_CMD = "uploadCaptures";
    public static final String CORTINACAM_TAKEPHOTO_CMD = "takePhoto";
    public static final String CORTINACAM_TAKEMOVIE_CMD = "takeMovie";
    public static final String CORTINACAM_TAKEPHOTOORMOVIE_CMD = "takePhotoOrMovie";
    public static final String CORTINACAM_SHOWPHOTOGALLERY_CMD = "showPhotoGallery";
    public static final String PLAY_AUDIO_CMD = "playAudio";
    public static final String PLAY_CLOUDAUDIO_CMD = "playCloudAudio";
    public static final String PLAY_MOVIE_CMD = "playMovie";
    public static final String SHOWGUIDE_PHOTOGALLERY_CMD = "showGuide_PhotoGallery";
    public static final String SHOWGUIDE_PLAYMOVIE_CMD = "showGuide_PlayMovie";
    public static final String SHOWGUIDE_PLAYAUDIO_CMD = "showGuide_PlayAudio";
    public static final String SHOWGUIDE_URL = "showGuideURL";
    public static final String SHOWACTIVITYTOUR_CMD = "showActivityTour";
    public static final String SHOWACTIVITYGUIDE_CMD = "showActivityGuide";
    public static final String SHOWACTIVITYOBJECT_CMD = "showActivityObject";
    public static final String SHOWACTIVITYTICKETURL_CMD = "showActivityTicketURL";
    public static final String SHOWACTIVITYURL_CMD = "showActivityURL";
    public static final String SHOWACTIVITYWAYFIND_CMD = "showActivityWayfind";
    public static final String EXECACTIVITYCLICK_CMD = "execActivityClick";
    public static final String GOBACKTOSTART_CMD = "goBackToStart";
    public static final String GOBACKTOMENU_CMD = "goBackToMenu";
    public static final String PERFORM_IAB_CMD = "performInAppPurchase";
    public static final String IAB_RESTART_CMD = "iapRestart";
    public static final String FORCE_MANUAL_IAB_CMD = "forceManualInAppPurchase";
    public static final String RESET_IAB_CMD = "resetInAppPurchase";
    public static final String RESTORE_PREVIOUS_IAB_CMD = "restorePreviousInAppPurchase";
    public static final String RESTORE_PREVIOUS_IAB_FROM_CLOUD_CMD = "restorePreviousInAppPurchaseFromiCloud";
    public static final String SHOWTOURWAYFINDMAP_CMD = "showTourWayfindMap";
    public static final String TOURSHOWNEXTOBJECT_CMD = "tourShowNextObject";
    public static final String TOURSHOWPREVIOUSOBJECT_CMD = "tourShowPreviousObject";
    public static final String GOBACK_CMD = "goBack";
    public static final String BEGINTOUR_CMD = "beginTour";
    public static final String INCLUDEINMYTOUR_CMD = "includeInMyTour";
    public static final String EXECMENUITEMBYKEY_CMD = "execMenuItemByKey";
    public static final String EXECMENUITEMBYID_CMD = "execMenuItemByID";
    public static final String ADDACTIVITYTOCALENDAR_CMD = "addActivityToCalendar";
    public static final String SELECTACTIVITY_CMD = "selectActivity";
    public static final String UNSELECTACTIVITY_CMD = "unselectActivity";
    public static final String BACKBBUTTON_CALL_JS_FUNCTION_CMD = "backButtonCallJSFunction";
    public static final String GET_CLOUDFILE_CMD = "getCloudFile";
    public static final String DRILLDOWNTOSUBACTIVITIES_CMD = "frillDownToSubActivities";
    public static final String GOTONEXTPAGE_CMD = "gotoNextPage";
    public static final String SETCORTINACAMVALUESTRING_CMD = "setValueString";
    public static final String SET_PAGE_TITLE_CMD = "setPageTitle";
    public static final String ENABLE_IB_NOTIFCAT = "enableIBNotifCat";
    public static final String DISABLE_IB_NOTIFCAT = "disableIBNotifCat";

    public static final String SHAREPHOTO_CONTINUE_CMD = "continue";

    /**
     * The first '&'-separated part of the query, split on '='. Index 0 is the command name; index
     * 1, if present, is the URL-decoded and trimmed value.
     */
    public String[] parameters = null;
    public String command = null;

    /**
     * The value split on ';'. hasMultipleValues becomes true when there are at least two pieces.
     */
    public String[] values = null;
    public boolean hasMultipleValues = false;
    public String strValue = null;
    /**
     * strValue plus, when the URL had a second '?', that '?' and the third '?'-separated part.
     * This lets a page address with its own query survive the split.
     */
    public String completeURL = null;

    /**
     * Parsed from the first value. Both stay 0 when that value is not numeric. intValue also stays
     * 0 when the number fits a long but not an int, because the int parse throws after the long is
     * set.
     */
    public int intValue = 0;
    public long longValue = 0;

    /**
     * Pairs built from the values after the first: values[1] maps to values[2], values[3] to
     * values[4], and so on. It stays null if parse breaks off before reaching a command.
     */
    public HashMap<String, String> hashMapOtherCommandParams;

    public static void disableIBNotifCat(WebView webView, String cat) {
        setIBNotifCat(webView, cat, false);
    }

    public static void enableIBNotifCat(WebView webView, String cat) {
        setIBNotifCat(webView, cat, true);
    }

    /**
     * objectRef has the form activity;object. For example, 12;3 opens object 3 of activity 12,
     * while 12 alone passes a null object number. A null or empty ref does nothing.
     */
    public static void findAndStartActivityObject(Activity activity, String objectRef) {
        if (objectRef != null && objectRef.length() != 0) {
            String[] split = objectRef.split(";");

            String refNameValue = objectRef;
            String msg = "Show object by public ref:" + refNameValue;
            Log.i(TAG, msg);

            String activityNumber = split[0];
            String objectNumber = split.length > 1 ? split[1] : null;

            SelectObjectByNumberMenuItem.openObjectOrPrompt(activity, activityNumber, objectNumber);
        }
    }

    /**
     * The category arrives URL-encoded from the page. A decoding failure or an empty result leaves
     * settings and page untouched. Otherwise the category is added or removed, and the category
     * string returned by SystemSettings is sent back into the page as the script built by
     * XCOJavascript.
     */
    private static void setIBNotifCat(WebView webView, String newCat, boolean enabled) {
        if (newCat != null) {
            try {
                newCat = URLDecoder.decode(newCat, "UTF-8");
            }
            catch (Exception e) {
                Log.e(TAG, "Exception decoding EnableIBNotifCat category:" + newCat + " Exception:" + e.getLocalizedMessage());
                newCat = null;
            }

            if (newCat != null && newCat.length() > 0) {
                String cats = enabled ? SystemSettings.addBeaconCategory(newCat) : SystemSettings.removeBeaconCategory(newCat);

                XCOJavascript xcoJavascript = new XCOJavascript();
                String htmlScript = xcoJavascript.buildEnabledCategoriesVariable(cats);
                webView.evaluateJavascript(htmlScript, null);
            }
        }
    }

    public int parse(Activity activity, String urlStr) {
        int procCode = XCOHTMLCommand.HTML_REQUEST;
        ArrayList<MacroKVPair> macros = null;

        do {

            if (urlStr == null)
                break;

            // Splits on every '?', so a value that is itself a URL with a query lands in
            // tmpParts[2]. A URL that ends right after '?' yields one part, because split drops
            // trailing empty strings, so it counts as a plain page.
            String[] tmpParts = urlStr.split("[?]");

            if (tmpParts.length <= 1 || !tmpParts[0].equalsIgnoreCase(XCO_CMD_DOMAIN))
                // Not an app command
                break;

            // Only the first '&' part is read. queryParts is empty only when the query consists of
            // nothing but '&' characters.
            String[] queryParts = tmpParts[1].split("[&]");

            if (queryParts == null || queryParts.length == 0) {
                // Not a valid command
                procCode = XCOHTMLCommand.INVALID_COMMAND;
                break;
            }

            // Splits on every '=', so a value containing a literal '=' keeps only the text before
            // it. Decoding runs after splitting, so an encoded %3D comes through as '='.
            parameters = queryParts[0].split("=");

            if (parameters == null || parameters.length == 0) {
                // Not a valid command
                procCode = XCOHTMLCommand.INVALID_COMMAND;
                break;
            }

            command = parameters[0].trim();
            hashMapOtherCommandParams = new HashMap<String, String>();

            String utf8value = parameters.length >= 2 ? parameters[1] : null;

            // If decoding fails, the error is ignored and the raw value is kept.
            if (utf8value != null && utf8value.length() > 0)
                try {parameters[1] = URLDecoder.decode(parameters[1], "UTF-8");} catch (Exception ex) {}

            boolean hasParameterPart = parameters.length >= 2;

            if (hasParameterPart) {
                parameters[1] = parameters[1].trim();
                values = parameters[1].split(";");
                if (values.length > 1)
                    hasMultipleValues = true;
                strValue = parameters[1];

                completeURL = strValue + (tmpParts.length >= 3 ? "?" + tmpParts[2] : "");

                try {
                    longValue = Long.parseLong(hasMultipleValues ? values[0] : parameters[1]);
                    intValue = Integer.parseInt(hasMultipleValues ? values[0] : parameters[1]);
                } catch (Exception ex) {
                    String alertMsg = "Exception parsing command:" + ex.getMessage();
                    Log.v(TAG, alertMsg);
                }

                // Remaining values are read as key/value pairs
                if (values.length >= 3) {
                    // Integer division drops a trailing key that has no value. Five values give
                    // two pairs (1 to 2, 3 to 4); four values give one pair and drop values[3].
                    int kvPairCount = ((values.length - 1) / 2);

                    for (int i = 0; i < kvPairCount; i++) {
                        hashMapOtherCommandParams.put(values[(i*2)+1], values[(i*2)+2]);
                    }
                }
                // A macro's pairs start at the first value, so one pair (two values) is enough.
                if (values.length >= 2) {
                    String strKey;
                    String strVal;
                    final int macroIncrement = 2;

                    // Unlike the parameter map, these pairs start at index 0, and an odd trailing
                    // value is dropped: a;1;b gives [(a,1)]. macros stays null with fewer than two
                    // values, and the macro command checks for that.
                    macros = new ArrayList<>();
                    for (int j = 0; j < values.length - 1; j += macroIncrement) {
                        strKey = values[j];
                        strVal = values[j + 1];

                        Log.e(TAG, "Key:" + strKey + " value:" + strVal);

                        macros.add(new MacroKVPair(strKey, strVal));
                    }
                }
            }

            Log.i(TAG, "Valid command:" + command + " value:" + strValue);

            // Handle commands

            if (command.equalsIgnoreCase(XCOHTMLCommand.SETPERSISTEDVALUES_CMD)) {
                Log.i(TAG, "Updated persisted values:" + strValue);
                SystemSettings.setHtmlPersistedValues(strValue);
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            } else if (command.equalsIgnoreCase(XCOHTMLCommand.SETUSERVALUES1_CMD)) {
                SystemSettings.setUserValues1(strValue);
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            } else if (command.equalsIgnoreCase(XCOHTMLCommand.SETUSERVALUES2_CMD)) {
                SystemSettings.setUserValues2(strValue);
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            }
            else if (command.equalsIgnoreCase(XCOHTMLCommand.SET_USER_REGISTRATION_CMD)) {
                // Passes the command name, which setUserRegistrationValues only uses as an
                // empty-input guard; the values themselves come from strValue.
                setUserRegistrationValues(activity, command);
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            } else if (command.equalsIgnoreCase(XCOHTMLCommand.SHAREIMAGE_CMD)) {
                // values is null only when no value was given. A second value, if present, is
                // passed as the last argument.
                if (values != null)
                    ShareContentUsingOtherApps.shareImage(activity, values[0], null, hasMultipleValues ? values[1] : null);
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            } else if (command.equalsIgnoreCase(XCOHTMLCommand.SHOW_WEBPAGE_CMD)) {
                // The raw value is recorded as a click-through before the page opens. What is
                // opened is completeURL, which keeps any second query.
                CustomerResponseStore.saveResponseNotSent("ACTIVITY_CLICKTHRU", strValue);
                ShowWebView.show(activity, completeURL, false, true);
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            } else if (command.equalsIgnoreCase(XCOHTMLCommand.SHOW_WEBPAGEINDEVICEBROWSER_CMD)) {
                CustomerResponseStore.saveResponseNotSent("ACTIVITY_CLICKTHRU", strValue);
                String url = completeURL;
                MenuItemNavigator.openExternalUrl(activity, url);
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            } else if (command.equalsIgnoreCase(POST_SURVEY_RESULTS_CMD)) {
                if (strValue != null) {
                    CustomerResponseStore.saveResponseNotSent(EventKeys.SURVEY_RESULTS_KEY, strValue);
                }
                procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
            } else if (command.equalsIgnoreCase(MACRO_CMD)) {
                // A macro needs at least two values. With fewer, nothing is stored and the command
                // counts as already processed, so the caller does nothing further.
                if (strValue != null && macros != null) {
                    // Stored on the shared Macro instance. The caller runs it when it sees
                    // VALID_MACRO_COMMAND.
                    Macro.getInstance().macro = macros;
                    procCode = XCOHTMLCommand.VALID_MACRO_COMMAND;
                }
                else {
                    procCode = XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND;
                }
            } else {
                // Covers every other named command and any unknown name; the caller decides what
                // to do with it.
                procCode = XCOHTMLCommand.VALID_COMMAND;
            }

        } while (false);

        return procCode;
    }

    /**
     * Copies up to five ';'-separated values from strValue into registration slots 1 to 5, with
     * empty slots becoming null. For A;;C, A and C are saved as values 1 and 3, and
     * setUserContactInfo receives (A, null, C, null, null).
     */
    public void setUserRegistrationValues(Activity activity, String command) {
        if (command == null || command.length() == 0 || strValue == null)
            return;

        Log.i(TAG, "Set User Registration Values:" + strValue);

        String[] vals = strValue.split(";");

        // Shadows the values field. Its length is always 5, so each check below always reads from
        // the array.
        String[] values = new String[5];

        int ii = 0;

        for (final String val : vals) {
            // Pieces beyond the fifth are ignored.
            if (ii == 5)
                break;

            if (val != null && val.length() > 0) {
                values[ii++] = val;
            }
            else
                values[ii++] = null;
        }

        String a = values.length >= 1 ? values[0] : null;
        String b = values.length >= 2 ? values[1] : null;
        String c = values.length >= 3 ? values[2] : null;
        String d = values.length >= 4 ? values[3] : null;
        String e = values.length >= 5 ? values[4] : null;

        // Each non-null value is saved against the current session's customer. A null slot makes
        // no store call.
        long customerId = Session.getInstance().customerId;
        if (a != null)
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.REGISTRATION_VALUE_1, a, customerId, false);
        if (b != null)
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.REGISTRATION_VALUE_2, b, customerId, false);
        if (c != null)
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.REGISTRATION_VALUE_3, c, customerId, false);
        if (d != null)
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.REGISTRATION_VALUE_4, d, customerId, false);
        if (e != null)
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.REGISTRATION_VALUE_5, e, customerId, false);

        SystemSettings.setUserContactInfo(a, b, c, d, e);
    }
}
