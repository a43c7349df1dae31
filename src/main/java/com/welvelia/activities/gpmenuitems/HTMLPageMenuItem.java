/*
 * Hosts one menu item or push notification as a web page, loading either local HTML content (push
 * pages and menu type 33), an RSS feed (type 8), a live score page (type 55) or a hosted URL whose
 * placeholders are filled from local database rows. onCreate reads the intent extras, loads the
 * menu item and its comma-separated options, and decides the chrome flags. After 250 ms it starts
 * loadPageRunnable on a worker thread, which reads the content record and posts showPageRunnable
 * to the UI thread to build and load the WebView. Commands raised by the page return through
 * xcoHTMLCommandExecute. All of these share the fields set in onCreate.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.controls.RegistrationDialog;
import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.network.api.UserSession;
import com.welvelia.errors.common.IABConfig;
import com.welvelia.errors.common.IABHelper;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.model.Store;
import com.welvelia.model.TransactionItem;
import com.welvelia.utilities.KeyValue;

import java.util.HashMap;
import java.util.Vector;

/**
 * Implements the command consumer so that the URL request handler built in showPageRunnable can
 * pass page commands back to xcoHTMLCommandExecute.
 */
public class HTMLPageMenuItem extends BaseMenuItem implements
        XCOHTMLCommandConsumer {
    private static final String TAG = HTMLPageMenuItem.class.getSimpleName();
    private ImageButton refreshButton;
    private ImageButton webForwardButton;
    private ImageButton webBackButton;
    private Button doneButton;
    /**
     * These flags are set in onCreate, per menu item type or from page options. showPageRunnable
     * and its touch listener read them later.
     */
    private boolean showTabBar, scrollingEnabled, showWebNavBar, scalingEnabled, registrationRequired,
            showRefreshButton, landscapeAllowed, showTitleInLandscape;
    /**
     * Stays 0 unless onCreate reaches the branch with no refresh button and no programs button
     * outside single-tab mode, where it becomes 20.
     */
    private int titleIndent = 0;
    /**
     * Created only when LoadingMsg is set, so the URL request handler can receive null here.
     */
    private PopupWindow progressPopup;
    private TransactionItem menuItem;
    /**
     * May be loaded twice: once in onCreate for background image lookup and again in
     * loadPageRunnable before rendering.
     */
    private HtmlPage htmlPage = null;
    private WebView webView = null;
    private Session session = Session.getInstance();
    /**
     * guideID and upperImageFN are read from the extras only for type 8, so the guide image can
     * appear only on RSS pages.
     */
    private long guideID = 0;
    private String upperImageFN = null;
    /**
     * Non-null once onCreate has run: it holds either options parsed from the menu item or an
     * empty-looking " " set when the menu item is not found.
     */
    private Options pageOptions = null;

    /**
     * Pixel height of the scaled guide image. It is subtracted when positioning the web nav bar.
     */
    private int upperImageHeight = 0;
    private String webBackgroundColor = null;
    /**
     * When true the WebView fills the width. Otherwise it gets a fixed 320 dp column centred by
     * the layout's gravity.
     */
    private boolean renderFullPage = false;
    private String loadingMsg = null;
    /**
     * overrideURL replaces menuItem.url for hosted pages. urlReqParam is appended after a '?' in
     * the same branch.
     */
    private String overrideURL = null, urlReqParam = null;

    /**
     * Opens the participants screen through the first menu item of type 48. If no such item
     * exists, nothing happens. searchType is 0, 1 or 2 depending on which show-participants
     * command triggered it.
     */
    private void startParticipantsSearch(int searchType, String presetSearchText) {
        Intent intent = new Intent(HTMLPageMenuItem.this,
                ParticipantsMenuItem.class);

        Vector<Long> resultVector = GpMenuItem
                .getMenuItemIdsByType(48);
        if (resultVector != null && resultVector.size() > 0) {
            long participantsID = resultVector.elementAt(0);

            intent.putExtra("MenuItemID", participantsID);

            intent.putExtra("PresetSearchType", searchType);
            intent.putExtra("PresetSearchText", presetSearchText);

            startActivity(intent); // start next activity
            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        }

    }

    /**
     * Unknown IDs are ignored silently, so a page link to a deleted object does nothing.
     */
    private void showObject(long objectID) {
        if (ObjectDao.objectExists(objectID)) {
            MenuItemNavigator.openObjectDetail(HTMLPageMenuItem.this,
                    objectID, 1);
        }
    }

    /**
     * Reads the first row of the system table. {EmailAddr} is replaced only by an address longer
     * than 5 characters; otherwise it is replaced by an empty string. {StoreID} and
     * {StoreIdentifier} are replaced only when an active store is set. A literal "&Width=0"
     * becomes the device width in dip. For example, with width 360 and a 4-character email value,
     * "p?m={EmailAddr}&Width=0" becomes "p?m=&Width=360".
     */
    public static String fillUrlPlaceholders(String url) {
        KeyValue[][] query_result = null;
        String qq = "select emailAddress, activeStoreID from XCO_SYSTEM where SystemID=1";
        query_result = TableGateway.queryRows(qq);
        String emailAddr = null;
        if (query_result != null) {
            // A non-null result is assumed to have at least one row with two columns.
            if (query_result[0][0].value != null)
                emailAddr = query_result[0][0].value.toString();
        }

        // Values of 5 characters or fewer count as absent, so the placeholder is blanked rather
        // than filled.
        if (emailAddr != null && emailAddr.length() > 5) {
            url = url.replace("{EmailAddr}", emailAddr.subSequence(0,
                    emailAddr.length()));
        } else {
            url = url.replace("{EmailAddr}", "");
        }

        long activeStoreID = 0;

        if (query_result != null) {
            if (query_result[0][1].value != null)
                activeStoreID = (new Long(query_result[0][1].value.toString())).longValue();
        }

        // With store ID 0 the store placeholders stay in the URL as literal text.
        if (activeStoreID != 0) {
            Store storeQ = new StoreQuery(activeStoreID);
            url = url.replace("{StoreID}", "" + activeStoreID).replace("{StoreIdentifier}", storeQ.storeIdentifier);
        }
        // Only the exact "&Width=0" sequence is replaced. A width given as the first query
        // parameter ("?Width=0") is left unchanged.
        url = url.replace("&Width=0", "&Width=" + ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);

        return url;
    }



    /**
     * Runs on a worker thread so that the content record is read off the UI thread, then hands off
     * to the UI thread for all view work.
     */
    Runnable loadPageRunnable = new Runnable() {
        public void run() {
            // type 33: HTML page rendered from local content
            if ((isPush) || menuItem.type == 33) {
                // Push pages use the ID from the push extras. Menu pages use the menu item's page
                // ID.
                htmlPage = new ContentRecord(isPush ? pushHTMLPageID : menuItem.htmlPageId);
            }
            // The WebView must be created and touched on the UI thread, hence the post.
            runOnUiThread(showPageRunnable);
        }
    };

    Runnable showPageRunnable = new Runnable() {
        public void run() {
            // Wide viewport defaults to off for local pages and on for hosted pages. The
            // AndroidUseWideViewPort option overrides it only when present; the string check tells
            // "absent" apart from "false".
            boolean useWideViewPort = (isPush || menuItem.type == 33) ? false : true;
            if (pageOptions.getStringValue("AndroidUseWideViewPort") != null)
                useWideViewPort = pageOptions.getBooleanValue("AndroidUseWideViewPort");
            // The third argument is true only for a type 33 menu item. A push page with no menu
            // item passes false.
            webView = new WebViewSupport().getConfiguredWebView(
                    HTMLPageMenuItem.this, useWideViewPort,
                    ((menuItem != null) && menuItem.type == 33)
                    );
            // The activity is passed twice, as context and as command consumer, along with the
            // popup, which may be null.
            XCOHTMLPageURLRequestHandler webViewClient = new XCOHTMLPageURLRequestHandler(
                    HTMLPageMenuItem.this, HTMLPageMenuItem.this, progressPopup);
            // Passes the page's Phone option to the request handler.
            webViewClient.doesItAllowPhoneCalls(pageOptions.getBooleanValue("Phone"));
            webView.setWebViewClient(webViewClient);

            WebSettings settings;
            settings = webView.getSettings();

            // Zoom controls and the NORMAL layout algorithm are applied only when scaling is
            // enabled.
            if (scalingEnabled) {
                settings.setBuiltInZoomControls(true);
                webView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.NORMAL);
            } else
                settings.setBuiltInZoomControls(false);
            // Scroll bars are hidden in every case. Whether the page can scroll at all is decided
            // by the touch listener below.
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            middleLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            // The full-page layout matches the parent width. Otherwise the width is 320 dp
            // converted to pixels.
            int mW = renderFullPage ? LinearLayout.LayoutParams.MATCH_PARENT
                    : ScreenDims.dp2px(320);
            LinearLayout.LayoutParams contentContainerLayoutParams = new LinearLayout.LayoutParams(
                    mW, LinearLayout.LayoutParams.MATCH_PARENT);
            // The 40 dp bottom margin keeps the page clear of the web nav bar that onCreate
            // overlays on the layout.
            if (showWebNavBar)
                contentContainerLayoutParams.setMargins(0, 0, 0, ScreenDims.dp2px(40));
            middleLinearLayout.addView(webView, contentContainerLayoutParams);

            // Transparent unless BGColor was set for a hosted page. Color.parseColor throws
            // IllegalArgumentException on a malformed colour string.
            middleLinearLayout.setBackgroundColor(webBackgroundColor == null ? 0x00000000
                    : Color.parseColor(webBackgroundColor));
            // region Show page content
            if (!registrationRequired
                    || new RegistrationDialog().checkRegistrationRequired(
                    HTMLPageMenuItem.this, menuItem.targetTitle, true)) {
                // Content loads only when registration is not required or the registration check
                // returns true. Otherwise the WebView stays empty and no listeners are attached.
                // This branch handles local content.
                if ((isPush)
                        || (menuItem.type == 33)) {
                    String url = null;
                    try {
                        // prepareHtml returns a local file path. The include files below are
                        // written before the load, so the page's scripts can find them when it
                        // opens.
                        url = htmlPage.prepareHtml(HTMLPageMenuItem.this,
                                Session.getInstance().selectedProgramId);
                        XCOJavascript xcoJS = new XCOJavascript();
                        xcoJS.createJavascriptIAPValuesIncludeFile(htmlPage,
                                HTMLPageMenuItem.this.settings, session.geofenceState);
                        // A menu item supplies its title and description. A push page supplies its
                        // push title and no description.
                        if (menuItem != null)
                            xcoJS.createJavascriptGeneralIncludeFile(
                                    HTMLPageMenuItem.this, htmlPage,
                                    HTMLPageMenuItem.this.settings, 0,
                                    ScreenDims.DEVICE_DISPLAY_WIDTH_DIP,
                                    menuItem.targetTitle, menuItem.targetDescription,
                                    SystemSettings.isOptionSelected(),
                                    session.geofenceState);
                        else
                            xcoJS.createJavascriptGeneralIncludeFile(
                                    HTMLPageMenuItem.this, htmlPage,
                                    HTMLPageMenuItem.this.settings, 0,
                                    ScreenDims.DEVICE_DISPLAY_WIDTH_DIP,
                                    pushTitle, null, SystemSettings
                                            .isOptionSelected(),
                                    session.geofenceState);
                        // With "all" every object ID is exported. Otherwise the value is split on
                        // semicolons into filters, so "a;b" becomes the two filters "a" and "b".
                        String addObjects =
                                pageOptions.getStringValue("AddObjectsJSFileUsingTags");
                        if (addObjects != null) {
                            xcoJS.createJavascriptObjectsIncludeFile(
                                    addObjects.equalsIgnoreCase("all")
                                            ? ObjectDao.listAllObjectIds()
                                            : ObjectDao.findObjectIdsByFilters(addObjects.split(";")),
                                    HTMLPageMenuItem.this, htmlPage);
                        }
                        String addSurvey = pageOptions
                                .getStringValue("AddSurveyJSFileForSurveyTitle");
                        // A survey include file is written only when the page names a survey
                        // title, using the settings' survey owner ID.
                        if (addSurvey != null)
                            xcoJS.createJavascriptSurveyIncludeFile(htmlPage,
                                    HTMLPageMenuItem.this,
                                    addSurvey, HTMLPageMenuItem.this.settings.surveyOwnerId);
                        // Loading happens last so that every include file exists first.
                        webView.loadUrl("file://" + url);
                    } catch (Exception e) {
                        // Any failure while preparing or writing the files leaves the page blank
                        // and only logs the message.
                        Log.e(TAG,
                                "Error progress_animation html5 local page:"
                                        + e.getLocalizedMessage());
                    }
                } else {

                    // RSS pages are rendered through the server-side RSS endpoint rather than by
                    // loading the feed directly.
                    if (menuItem.type == 8) {
                        String rssURLPrefix = SystemSettings.getRssUrlPrefix();
                        // Without an RSS prefix nothing is loaded for this item.
                        if (rssURLPrefix != null) {
                            // The header colour defaults to "333333" and any leading '#' is
                            // removed, so "#1A2B3C" becomes "1A2B3C".
                            String hColorString = HTMLPageMenuItem.this.settings.headerHex != null
                                    ? HTMLPageMenuItem.this.settings.headerHex : "333333";
                            if (hColorString.startsWith("#"))
                                hColorString = hColorString.substring(1,
                                        hColorString.length());
                            // The xcoparms value is width, colour, a literal 1 and the menu item
                            // ID. With width 360, colour 1A2B3C and ID 42 it becomes
                            // "360,1A2B3C,1,42". The feed URL is inserted unencoded.
                            String url2s = rssURLPrefix + "/rss/?" + "URL=" + menuItem.url
                                    + "&xcoparms="
                                    + ScreenDims.DEVICE_DISPLAY_WIDTH_DIP + ","
                                    + hColorString + "," + 1 + "," + menuItem.gpMenuItemId;
                            Log.i(TAG, "RSS URL:" + url2s);
                            webView.loadUrl(url2s);
                        }
                    } else if (menuItem.type == 55) {

                        // Live score pages need a configured prefix; without one nothing is
                        // loaded.
                        String liveScoreURLPrefix = session.systemSettings
                                .getLiveScoreUrlPrefix();
                        if (liveScoreURLPrefix != null) {
                            // GameName and NickName come from the launching intent, not from the
                            // menu item.
                            String game = getIntent().getExtras().getString(
                                    "GameName");
                            String nickName = getIntent().getExtras().getString(
                                    "NickName");

                            String liveScoreURL = liveScoreURLPrefix + "/LiveScore/?"
                                    + "OID="
                                    + session.systemSettings.getOrganizationId()
                                    + "&G=" + game
                                    + "&Width=" + ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
                            // Every "cs." in the URL becomes "hostedpages.", so a host beginning
                            // "cs.host" is rewritten to "hostedpages.host".
                            liveScoreURL = liveScoreURL.replace("cs.", "hostedpages.");
                            // NN is appended only when a nickname was passed.
                            if (nickName != null)
                                liveScoreURL += "&NN=" + nickName;

                            Log.i(TAG, "Photo Puzzle:" + liveScoreURL);
                            webView.loadUrl(liveScoreURL);

                        }

                    } else {
                        // Hosted pages: program-level placeholders are filled first, then the
                        // system-level ones.
                        KeyValue[][] query_result = null;
                        // The selected program ID is concatenated directly into the query.
                        String qq = "select HomeTeamSDID, PrimaryColor FROM CM_PROGRAM where ProgramID = " + session.selectedProgramId;
                        query_result = TableGateway.queryRows(qq);
                        String teamID = null;
                        String teamColor = null;
                        // An override URL from a showHTMLPage command takes precedence over the
                        // menu item's own URL.
                        String url = (overrideURL == null) ? menuItem.url : overrideURL;
                        if (urlReqParam != null)
                            url = url + "?" + urlReqParam;
                        if (query_result != null) {
                            // As in fillUrlPlaceholders, a non-null result is assumed to hold at
                            // least one row.
                            if (query_result[0][0].value != null)
                                teamID = query_result[0][0].value.toString();
                            if (query_result[0][1].value != null)
                                teamColor = query_result[0][1].value
                                        .toString();
                        }

                        // {TeamID} is replaced only when the program has a home team ID; otherwise
                        // it stays literal.
                        if (teamID != null) {
                            url = url.replace("{TeamID}", teamID.subSequence(0,
                                    teamID.length()));
                        }
                        // The colour's first character is dropped, so "#FF8800" becomes "FF8800".
                        if (teamColor != null) {
                            url = url.replace("{Color}",
                                    teamColor
                                            .subSequence(1, teamColor.length()));
                        }

                        // System-level placeholders (email, store, width) are filled after the
                        // program ones.
                        url = fillUrlPlaceholders(url);
                        Log.i(TAG, "Hosted HTMLPageURL=" + url);
                        // Sent empty unless the auth conditions below hold.
                        HashMap<String, String> extraHeaders = new HashMap<String, String>();
                        // The auth header is added only when external auth is enabled, the page
                        // sets RatnerAuth, and the user session has both a user and a token.
                        // reloadPage repeats this rule.
                        if (HTMLPageMenuItem.this.settings.externalAuthEnabled
                                && pageOptions.getBooleanValue("RatnerAuth")){
                            UserSession us = UserSession.getInstance();
                            if (us.user !=null && us.authToken!=null){
                                extraHeaders.put("X-XCO-Ratner", us.authToken);
                            }
                        }

                        try {
                            // Load failures are logged and otherwise ignored.
                            webView.loadUrl(url, extraHeaders);
                        } catch (Exception e) {
                            Log.e(TAG, "Error progress_animation html page");
                        }
                    }
                }

                // Focus is requested so that form fields in the page can take keyboard input.
                webView.requestFocus(View.FOCUS_DOWN);
                // On press and release the WebView takes focus if it lost it. When scrolling is
                // disabled, move events are consumed (returning true) so the page cannot scroll.
                // Returning false in every other case lets the WebView handle the event normally.
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (!scrollingEnabled)
                                    return true;
                                break;
                        }
                        return false;
                    }
                });

                // The nav bar buttons were found in onCreate only under this same flag; without it
                // they are null and must not be touched.
                if (showWebNavBar) {
                    // In single-tab mode there is nothing to return to, so the Done button is
                    // hidden.
                    if (showNotificationChecks) {
                        doneButton.setVisibility(View.INVISIBLE);
                    } else {

                        doneButton.setVisibility(View.VISIBLE);
                    }
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                            // Both bottom-transition flags pick the same animation pair. Without
                            // either flag, the slide pair is used.
                            finish(); // end current activity
                            if (DeviceInfo.useBottomTransition) {
                                overridePendingTransition(
                                        R.anim.push_up_out1,
                                        R.anim.push_up_in1);
                            } else if (DeviceInfo.useBottomTransitionAlt) {
                                overridePendingTransition(
                                        R.anim.push_up_out1,
                                        R.anim.push_up_in1);
                            } else {
                                overridePendingTransition(R.anim.slide_right1,
                                        R.anim.slide_left1);
                            }
                            // The static flags are cleared so the next activity closed this way
                            // falls back to the default slide.
                            DeviceInfo.useBottomTransition = false;
                            DeviceInfo.useBottomTransitionAlt = false;
                        }
                    });

                    // Forward and back walk the WebView's own history, not the activity stack.
                    webForwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            webView.goForward();
                        }
                    });

                    webBackButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    });

                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Reloads only for type 32 pages; see reloadPage.
                            reloadPage();
                        }
                    });
                }

            }
            // endregion
        }

    };

    /**
     * Starts the page load on a worker thread one second after the progress popup is shown, on a
     * Handler bound to the calling thread's looper.
     */
    private void onPlaybackStopped() {
        Runnable readyToPlayVideo = new Runnable() {
            @Override
            public void run() {
                new Thread(loadPageRunnable).start();
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(readyToPlayVideo, 1000);
    }

    /**
     * Shows a focusable 220 by 80 dp popup with the LoadingMsg text, centred vertically. On a 640
     * dp tall display the top offset is (640 - 80) / 2 = 280 dp.
     */
    private void showProgressPopup() {

        LayoutInflater inflater = (LayoutInflater) this
                .getLayoutInflater();
        View progressView = inflater.inflate(R.layout.progress,
                (ViewGroup) this.findViewById(R.id.clearPopupLL));
        TextView pt = (TextView) progressView.findViewById(R.id.progressText);
        pt.setText(loadingMsg);

        progressPopup = new PopupWindow(progressView, ScreenDims.dp2px(220),
                ScreenDims.dp2px(80), true);
        progressPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        progressPopup.showAtLocation(progressView, Gravity.TOP, 0,
                ScreenDims.dp2px((ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 80) / 2));

    }

    /**
     * Set from the push extras in onCreate. Push pages may have no menu item, so code paths check
     * isPush before reading menuItem.
     */
    private boolean isPush = false;
    private String pushTitle = null;
    private long pushHTMLPageID = 0;
    private IABHelper iabHelper;
    /**
     * Captured once in onCreate and used by setPageTitle, so a title set later uses the
     * creation-time orientation, not the current one.
     */
    private int pageOrientation;

    /**
     * Acts only for type 32 menu items whose WebView already has a URL. The cache mode set here
     * stays on the WebView for later loads too. The URL is reloaded with the same auth header rule
     * as the first load.
     */
    private void reloadPage() {
        if (menuItem != null && menuItem.type == 32 &&
                webView.getUrl() != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            String url = webView.getUrl().toString();
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            if (this.settings.externalAuthEnabled && pageOptions.getBooleanValue("RatnerAuth")){
                UserSession us = UserSession.getInstance();
                if (us.user !=null && us.authToken!=null){
                    extraHeaders.put("X-XCO-Ratner", us.authToken);
                }
            }

            try {
                webView.loadUrl(url, extraHeaders);
            } catch (Exception e) {
                Log.e(TAG, "Error progress_animation html page");
            }

        }
    }

    /**
     * Opens a new instance of this activity for the same menu item, with an override URL. The
     * command parameters are forwarded so their urlReqParam is appended on the new page. A null
     * URL is only logged.
     */
    private void openOverrideUrlPage(String overrideUrl) {
        if (overrideUrl == null) {
            Log.e(TAG, "Show HTML Page override URL is null");
        } else {

            Intent intent = new Intent(HTMLPageMenuItem.this,
                    HTMLPageMenuItem.class);

            intent.putExtra("MenuItemID", menuItem.gpMenuItemId);
            intent.putExtra("OverrideURL", overrideUrl);
            if (otherCommandParams != null)
                intent.putExtra("OtherCommandParams", otherCommandParams);


            startActivity(intent); // start next activity
            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        }
    }

    /**
     * Deserialized from the OtherCommandParams extra in onCreate and forwarded by
     * openOverrideUrlPage.
     */
    private HashMap<String, String> otherCommandParams;
    private String bgColorHex;

    /**
     * With ShowTitleInLandscape, the title is redrawn for the new orientation, preferring a title
     * set by the page. Otherwise the title bar is hidden in landscape and shown in portrait. The
     * subtitle follows the title unless subtitles are suppressed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (showTitleInLandscape) {
            if (menuItem != null)
                super.setTitle3((pageTitle == null ? menuItem.targetTitle : pageTitle), titleIndent,
                        newConfig.orientation);
            else if (pushTitle != null)
                super.setTitle3(pushTitle, titleIndent, newConfig.orientation);
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                titleLayout.setVisibility(View.GONE);
                if (!suppressSubtitleLine)
                    subtitleLayout.setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                titleLayout.setVisibility(View.VISIBLE);
                if (!suppressSubtitleLine)
                    subtitleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set by the setPageTitle command. It overrides the menu item title when the orientation
     * changes.
     */
    private String pageTitle = null;

    /**
     * Extras, the menu item, page options and background choices are all set before
     * super.onCreate, so they are in place when the base class's onCreate runs. Layout fields are
     * used only after that call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launching intent is assumed to carry extras.
        long menuItemID = getIntent().getExtras().getLong("MenuItemID");
        if (getIntent().getExtras().getString("OverrideURL") != null) {
            overrideURL = getIntent().getExtras().getString("OverrideURL");
        }
        isPush = getIntent().getExtras().getBoolean(
                "IsPush");
        pushTitle = getIntent().getExtras().getString("PushTitle");
        pushHTMLPageID = getIntent().getExtras().getLong(
                "PushHTMLPageID");
        backgroundImagePath = getIntent().getExtras().getString(
                "BackgroundImageFN");
        // Forced true before super.onCreate for every page opened here.
        suppressSubtitleLine = true;

        otherCommandParams = (HashMap) getIntent().getSerializableExtra(
                "OtherCommandParams");
        if (otherCommandParams != null) {
            Log.i(TAG, "otherParamsHashMap:" + otherCommandParams.toString());
            // Appended to hosted URLs as a query string in showPageRunnable.
            urlReqParam = otherCommandParams.get("urlReqParam"); // add this to the URL
        }

        showNotificationChecks = getIntent().getExtras().getBoolean(
                "IsTabWithSingleMenuItem");
        // Single-tab mode also removes the tab bar, the back button and the Done button further
        // down.
        if (showNotificationChecks) {
            refreshEnabled = true;
        }

        menuItem = new GpMenuItem(menuItemID);
        // An ID of 0 means the menu item was not found. The options become a placeholder set and
        // menuItem becomes null.
        if (menuItem == null || menuItem.gpMenuItemId == 0) {
            pageOptions = new Options(" ");
            menuItem = null;
        } else {

            super.loadMenuItemData(menuItem);
            pageOptions = new Options(menuItem.options, ",");
            applyOptions(pageOptions);
            // The page record's background image, when present, replaces the one passed in the
            // extras.
            if (menuItem.htmlPageId != 0) {
                htmlPage = new ContentRecord(menuItem.htmlPageId);
                if (htmlPage.backgroundImageFn != null)
                    backgroundImagePath = htmlPage.backgroundImageFn;
            }
        }

        // For push pages the push page's background image takes precedence over the menu item's.
        if (isPush) {
            if (pushHTMLPageID != 0) {
                htmlPage = new ContentRecord(pushHTMLPageID);
                if (htmlPage.backgroundImageFn != null)
                    backgroundImagePath = htmlPage.backgroundImageFn;
            }
        }
        // The background type is 3 without an image and 6 with one. It becomes 0 when BGColor is
        // set, which also discards any image.
        backgroundType = 3;
        if (backgroundImagePath != null)
            backgroundType = 6;

        bgColorHex = pageOptions.getStringValue("BGColor");
        if (bgColorHex != null) {
            backgroundType = 0;
            backgroundImagePath = null;
        }

        // region Super onCreate
        super.onCreate(savedInstanceState);
        // endregion

        landscapeAllowed = pageOptions.getBooleanValue("Landscape");
        // AndroidLandscape overrides Landscape only when the option is present.
        if (pageOptions.getStringValue("AndroidLandscape") != null)
            landscapeAllowed = pageOptions.getBooleanValue("AndroidLandscape");
        showTitleInLandscape = pageOptions.getBooleanValue("ShowTitleInLandscape");
        // Sensor orientation is requested only when landscape is allowed. Otherwise the activity's
        // declared orientation is left as is.
        if (landscapeAllowed)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Configuration.ORIENTATION_PORTRAIT is 1, which the log line compares against.
        pageOrientation = getResources().getConfiguration().orientation;
        Log.i(TAG, "Page orientation is portrait:" + (pageOrientation == 1) + " pageOrientation:"
                + pageOrientation);

        // IAB setup:
        if (settings.mode2 != null) {
            // In-app billing is set up only when mode2 is set. Otherwise iabHelper stays null and
            // the purchase commands are ignored.
            IABConfig iabConfig = new IABConfig(settings.iabProvider, settings.iabPublicKey,
                    settings.getIabProducts(), settings.iabMode);
            iabHelper = new IABHelper(this, iabConfig, 0,
                    settings.getIabOptions());
        }

        // Push pages scroll, show the tab bar and hide the web nav bar. showWebNavBar is set
        // twice, and the second assignment leaves it false.
        if (isPush) // Push HTML page
        {
            scrollingEnabled = true; // Scrolling
            showWebNavBar = true; // Nav bar
            scalingEnabled = false;
            showTabBar = true;
            showWebNavBar = false;
        } else if (menuItem.type == 8) {
            showTabBar = true; // Tabbar
            scrollingEnabled = true; // Scrolling
            showWebNavBar = true; // Nav bar

            scalingEnabled = true;

            guideID = getIntent().getExtras().getLong("GuideID");
            upperImageFN = getIntent().getExtras()
                    .getString("UpperImageFN");
        } else if (menuItem.type == 55) {
            showTabBar = true; // Tabbar
            scrollingEnabled = true; // Scrolling
            showWebNavBar = false; // Nav bar
            scalingEnabled = false;
        } else {
            // All other types take every flag from the page options. Registration, refresh button
            // and background colour can only be enabled on this path.
            showTabBar = pageOptions.getBooleanValue("TabBar"); // Tabbar
            if (showNotificationChecks) {
                showTabBar = false;
            }
            scrollingEnabled = pageOptions.getBooleanValue("Scrolling"); // Scrolling
            showWebNavBar = pageOptions.getBooleanValue("WebNavBar");
            scalingEnabled = pageOptions.getBooleanValue("Scaling");
            registrationRequired = pageOptions.getBooleanValue("Registration");
            showRefreshButton = pageOptions.getBooleanValue("RefreshBtn");
            webBackgroundColor = pageOptions.getStringValue("BGColor");
        }
        // These two options apply to every page type, including push pages.
        loadingMsg = pageOptions.getStringValue("LoadingMsg");
        renderFullPage = pageOptions.getBooleanValue("AndroidRenderFullPage");

        // Repeated after the type branches because the push, RSS and live score branches set the
        // tab bar on unconditionally.
        if (showNotificationChecks) {
            showTabBar = false;
        }

        if (showTabBar) {
            super.showMiddleLayout();
        }
        if (showNotificationChecks) {
            super.hideBackButton();
        }
        // The third argument is true when no tab bar is shown, so the content height is computed
        // without one.
        int HeightDP = ScreenDims.getPageContentHeightDIP(
                suppressSubtitleLine, false, showTabBar ? false : true);
        Log.i(TAG, "HeightDP:" + HeightDP);
        // The middle layout's height is set in pixels from the dip value just computed.
        middleLinearLayout.getLayoutParams().height = ScreenDims.dp2px(HeightDP);

        // The refresh icon reuses the base layout's next button. It reloads only type 32 pages.
        if (showRefreshButton) {
            ImageButton baseNextIBtn = (ImageButton)findViewById(R.id.baseNextIBtn);
            baseNextIBtn.setImageResource(R.drawable.ic_refresh_white_24dp);
            baseNextIBtn.setVisibility(View.VISIBLE);
            baseNextIBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadPage();

                }
            });
        } else if (showNotificationChecks && session.hasPrograms
                && session.programSelectable) {
            // The programs button appears only in single-tab mode when the session has programs
            // and program selection is allowed.
            Button programsBtn = new Button(this);
            programsBtn.setBackgroundResource(R.drawable.programsbtn);
            programsBtn.setTextColor(Color.WHITE);
            titleLayout.addView(programsBtn, new LinearLayout.LayoutParams(
                    ScreenDims.dp2px(90), ScreenDims.dp2px(35)));
            programsBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent selectProgramListIntent = new Intent(
                            HTMLPageMenuItem.this,
                            SelectProgramFromListMenuItem.class);
                    startActivity(selectProgramListIntent);
                    overridePendingTransition(R.anim.push_up_in,
                            R.anim.push_up_out);
                }
            });
            MiscFormatter mf = new MiscFormatter();
            mf.setSelectProgramBtnText(programsBtn);

        } else {
            // Pages outside single-tab mode indent their title by 20.
            if (!showNotificationChecks)
                titleIndent = 20;
        }
        if (menuItem != null) {
            // A NickName extra replaces the menu item's title.
            String nickName = getIntent().getExtras().getString("NickName");
            super.setTitle3((nickName == null ? menuItem.targetTitle : nickName), titleIndent,
                    pageOrientation);
            // A subtitle is shown only when a description exists and the menu item does not
            // suppress it.
            if (menuItem.targetDescription != null && !menuItem.suppressSubtitleLine)
                super.setSubtitle(menuItem.targetDescription);
        } else if (pushTitle != null)
            super.setTitle3(pushTitle, titleIndent, pageOrientation);

        // Applied after super.onCreate because the base layout must exist first.
        if (bgColorHex != null) {
            super.setBackgroundColorFromHex(bgColorHex);
        }

        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Once the page has enabled the JS back handler, the back button calls
                // backButtonPressed() in the page instead of closing the activity.
                if (callJSOnBackButton == false) {
                    finish(); // end current activity
                    overridePendingTransition(R.anim.slide_right1,
                            R.anim.slide_left1);

                } else {
                    String javascriptCommand = "javascript:backButtonPressed();";
                    Log.i(TAG, "execute<" + javascriptCommand + ">");
                    webView.loadUrl(javascriptCommand);
                }
            }
        });

        // The upper image is shown only when both the image name and the guide ID came from the
        // extras.
        String fullPathToUpperImageFN = null;
        if (upperImageFN != null && guideID != 0) {
            ImageAssetLoader objectImageLoader = new ImageAssetLoader(this);
            fullPathToUpperImageFN = objectImageLoader.getFile(upperImageFN);
        }
        if (fullPathToUpperImageFN != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving the decoded
                // image's memory.
                options.inSampleSize = 1; // full resolution
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeFile(fullPathToUpperImageFN, options);


                {
                // Getting width & height of the given image.
                int imgheight = bitmap.getHeight();
                int imgwidth = bitmap.getWidth();
                // Scale the image to the display width.
                float scalewidth = (float) ScreenDims.DEVICE_DISPLAY_WIDTH_PX / imgwidth;
                // Both factors come from the width, so the aspect ratio is kept. On a 1080 px wide
                // display a 540 by 200 image scales by 2 to 1080 by 400, and upperImageHeight
                // becomes 400.
                float scaleheight = (float) ScreenDims.DEVICE_DISPLAY_WIDTH_PX / imgwidth;

                // create matrix object
                Matrix matrix = new Matrix();
                // Scale resize image
                matrix.postScale(scalewidth, scaleheight);
                // Create new bitmap
                Bitmap resizedBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, imgwidth, imgheight, matrix, true);
                upperImageHeight = resizedBitmap.getHeight();
                BitmapDrawable drawable = new BitmapDrawable(getResources(), resizedBitmap);

                ImageView guideImageView = new ImageView(this);
                guideImageView.setBackground(drawable);
                // Tapping the image opens the guide for guideID.
                guideImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {

                        Intent intent = new Intent(HTMLPageMenuItem.this, ShowGuide.class); // Create an new intent

                        intent.putExtra("GuideID", guideID);
                        startActivity(intent); // start the follower activity
                        HTMLPageMenuItem.this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

                    }
                });

                // Added before the WebView, which showPageRunnable appends later, so the image
                // sits above the page.
                middleLinearLayout.addView(guideImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                middleLinearLayout.setVisibility(View.VISIBLE);
            }

            }
            catch (Exception e) {
            }
        }

        // The nav bar controls are inflated separately and added to the middle layout, then pushed
        // down to the bottom with a top margin.
        if (showWebNavBar) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View internetView = inflater
                    .inflate(R.layout.webnavcontrols, null);

            RelativeLayout sbwh = (RelativeLayout) internetView
                    .findViewById(R.id.webNavControlBar);
            middleLayout.addView(sbwh);
            // The top margin in dip is the display height minus the status bar, minus 44 unless
            // navBarMode is 2, minus 41, minus 36 if the subtitle is visible, minus 55 only in
            // single-tab mode without a tab bar, and minus the image height. For 640, a status bar
            // of 24, navBarMode 1, no subtitle and no image, the result is 640 - 24 - 44 - 41 =
            // 531.
            int height_adj1 = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP
                    - ScreenDims.STATUS_BAR_HEIGHT_DIP
                    - (navBarMode == 2 ? 0 : 44)
                    - 41
                    - (subtitleLayout.getVisibility() == View.GONE ? 0
                    : 36) -
                    (showTabBar || !showNotificationChecks ? 0 : 55) - upperImageHeight;

            RelativeLayout.LayoutParams rlLP = (RelativeLayout.LayoutParams) sbwh
                    .getLayoutParams();
            rlLP.setMargins(0, ScreenDims.dp2px(height_adj1), 0, 0);

            // Looked up after the bar is added to the hierarchy. These fields stay null when there
            // is no web nav bar.
            doneButton = (Button) this.findViewById(R.id.donebutton);
            refreshButton = (ImageButton) this
                    .findViewById(R.id.refreshbutton);
            webForwardButton = (ImageButton) this
                    .findViewById(R.id.rightbutton);
            webBackButton = (ImageButton) this
                    .findViewById(R.id.leftbutton);

        }

        // With a loading message the popup appears first and the load starts one second later.
        // Otherwise the load starts at once on a new thread.
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                if (loadingMsg != null) {
                    showProgressPopup();
                    onPlaybackStopped();
                } else {
                    Thread thread = new Thread(loadPageRunnable);
                    thread.start();

                }
            }
        };

        Handler handler = new Handler();
        // Posted 250 ms later, so onCreate returns before the page load begins.
        handler.postDelayed(loadRunnable, 250);

    }

    /**
     * Removes every child of the middle layout, including the WebView and the guide image.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "************** ON DESTROY ***************");
        super.onDestroy();
        middleLinearLayout.removeAllViews();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Changed only by the backButtonCallJSFunction command.
     */
    boolean callJSOnBackButton = false; // when true, the back button calls a JS function

    /**
     * Command names match case-insensitively. A command not listed here is ignored.
     */
    @Override
    public void xcoHTMLCommandExecute(XCOHTMLCommand xcoHTMLCommand) {
        if (xcoHTMLCommand.command.equalsIgnoreCase("setPageTitle")) {
            if (xcoHTMLCommand.strValue != null) {
                pageTitle = xcoHTMLCommand.strValue;
                // Ignored when no title text is given.
                super.setTitle3(pageTitle, titleIndent, pageOrientation);
            }
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("showHTMLPage")) {
            openOverrideUrlPage(xcoHTMLCommand.completeURL);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("showObject")) {
            showObject(xcoHTMLCommand.longValue);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("showParticipants")) {
            // Search types 0, 1 and 2 mean free text, company, and first-plus-last name
            // respectively, matching the three commands.
            startParticipantsSearch(0, xcoHTMLCommand.strValue);
        } else if (xcoHTMLCommand.command
                .equalsIgnoreCase("showParticipantsByCompany")) {
            startParticipantsSearch(1, xcoHTMLCommand.strValue);
        } else if (xcoHTMLCommand.command
                .equalsIgnoreCase("showParticipantsByFirstAndLastName")) {
            startParticipantsSearch(2, xcoHTMLCommand.strValue);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("execMenuItemByKey")
                || xcoHTMLCommand.command
                .equalsIgnoreCase("execMenuItemByID")
                || xcoHTMLCommand.command.equalsIgnoreCase("showMenuItem")) {

            // Three command names share this path and all read the target menu item ID from
            // longValue.
            TransactionItem linkedMenuItem;
            linkedMenuItem = new GpMenuItem(xcoHTMLCommand.longValue);
            Log.i(TAG, "Execute menu itemID:" + xcoHTMLCommand.longValue + " " + linkedMenuItem.targetTitle);

            // The command's extra parameters are passed on, so the opened item can receive values
            // such as urlReqParam.
            this.executeMenuItem(linkedMenuItem, null,
                    syncManager.selectedIndex, canSkipLoad, false, xcoHTMLCommand.hashMapOtherCommandParams);
        }
        else if (xcoHTMLCommand.command.equalsIgnoreCase("showWebPage")) {
            // Opens the URL outside this app through ACTION_VIEW. startActivity throws
            // ActivityNotFoundException if no app handles it.
            if (xcoHTMLCommand.strValue != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri
                        .parse(xcoHTMLCommand.strValue));
                startActivity(browserIntent);
            }
        } else if (xcoHTMLCommand.command
                .equalsIgnoreCase("selectAndShowObjectByPublicRef")) {
            XCOHTMLCommand.findAndStartActivityObject(this,
                    xcoHTMLCommand.strValue);
        } else if (xcoHTMLCommand.command
                .equalsIgnoreCase("performInAppPurchase")) {
            // Purchase and restore commands run only when a product value is given and billing
            // setup has finished. Otherwise they only log.
            Log.i(TAG, "Perform IAB: setup successful:" + (iabHelper != null && iabHelper.setupDone));
            if (xcoHTMLCommand.strValue != null && iabHelper != null && iabHelper.setupDone)
                iabHelper.startPurchase(xcoHTMLCommand.strValue, webView);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("restorePreviousInAppPurchase")) {
            Log.i(TAG, "Restore Previous IAB: setup successful:" + (iabHelper != null && iabHelper.setupDone));
            if (xcoHTMLCommand.strValue != null && iabHelper != null && iabHelper.setupDone)
                    iabHelper.restorePurchase(xcoHTMLCommand.strValue, webView);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("restorePreviousInAppPurchaseFromiCloud")) {
            // Handled exactly like a normal restore.
            Log.i(TAG, "Restore Previous IAB From Cloud: setup successful:" + (iabHelper != null && iabHelper.setupDone));
            if (xcoHTMLCommand.strValue != null && iabHelper != null && iabHelper.setupDone)
                    iabHelper.restorePurchase(xcoHTMLCommand.strValue, webView);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("iapRestart")) {
            // Re-selects the current tab, so the tab's content is loaded again.
            this.syncManager.selectTab(this.syncManager.selectedIndex);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("resetInAppPurchase")) {
            // The option expiry is cleared or forced only when a purchase override is configured.
            // The tab is re-selected in either case.
            if (SystemSettings.hasPurchaseOverride()) {
                SystemSettings.setOptionExpiry(false, null);
            }
            this.syncManager.selectTab(this.syncManager.selectedIndex);

        } else if (xcoHTMLCommand.command.equalsIgnoreCase("forceManualInAppPurchase")) {
            if (SystemSettings.hasPurchaseOverride()) {
                SystemSettings.setOptionExpiry(true, null);
            }
            this.syncManager.selectTab(this.syncManager.selectedIndex);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("backButtonCallJSFunction")) {
            // An intValue of 1 turns the JS back handler on; any other value turns it off.
            callJSOnBackButton = (xcoHTMLCommand.intValue == 1);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("goBack")) {
            closeActivity();
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("enableIBNotifCat")) {
            // category as boolean
            XCOHTMLCommand.enableIBNotifCat(webView, xcoHTMLCommand.strValue);
        } else if (xcoHTMLCommand.command.equalsIgnoreCase("disableIBNotifCat")) {
            // category as boolean
            XCOHTMLCommand.disableIBNotifCat(webView, xcoHTMLCommand.strValue);

        }
    }
}
