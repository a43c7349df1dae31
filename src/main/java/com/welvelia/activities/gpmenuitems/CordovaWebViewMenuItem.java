/*
 * Shows a menu item's HTML page in a plain WebView and lets the page's script call XCOCordovaAPI
 * as a Cordova plugin. After each page load, the client injects a script that defines
 * window.cordova. Its exec stores the success and failure callbacks under an id and calls the
 * XCOCordovaBridge object, which runs execFromPage. The plugin replies through
 * PageCallbackContext, which loads a javascript: URL calling cordova.callbackFromNative on the UI
 * thread. A static list of weak references lets refreshPages reload every open page, and the
 * plugin is pointed at this screen both on create and on resume.
 */
package com.welvelia.activities.gpmenuitems;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.common.html.cordova.XCOCordovaAPI;
import com.welvelia.assets.ViewBitmapTarget;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Menu item types 63 and 74 (and the zipscene home and menu pages): an HTML page whose script calls
 * the app through the Cordova plugin XCOCordovaAPI (cordova.exec(success, fail, "XCOCordovaAPI",
 * action, args)). Cordova's own web view needs androidx, so the page runs in the app's plain
 * WebView and the plugin is handed to it through a small exec bridge; results go back to the
 * page's cordova.callbackFromNative.
 */
public class CordovaWebViewMenuItem extends BaseMenuItem implements XCOHTMLCommandConsumer {
    private static final String TAG = CordovaWebViewMenuItem.class.getSimpleName();

    /** Pages still open, reloaded by refreshPages after the user's profile changes. */
    private static final List<WeakReference<CordovaWebViewMenuItem>> openPages = new ArrayList<WeakReference<CordovaWebViewMenuItem>>();

    /** Defines window.cordova for pages in the plain web view (what cordova.js does in Cordova's). */
    private static final String CORDOVA_BRIDGE_JS = "javascript:(function(){if(window.cordova&&window.cordova.xcoBridge)return;"
            + "var cbs={},n=0;window.cordova={xcoBridge:true,exec:function(s,f,svc,act,args){var id=svc+(n++);cbs[id]={s:s,f:f};"
            + "XCOCordovaBridge.exec(id,svc,act,JSON.stringify(args||[]));},"
            + "callbackFromNative:function(id,ok,msg,keep){var c=cbs[id];if(!c)return;if(ok){if(c.s)c.s(msg);}else if(c.f){c.f(msg);}"
            + "if(!keep)delete cbs[id];}};document.dispatchEvent(new Event('deviceready'));})();";

    protected ViewBitmapTarget itemInfo;
    protected TransactionItem menuItem;
    protected String invokedBy;
    private WebView webView;
    private HtmlPage htmlPage;
    private String backButtonFunction;
    private XCOCordovaAPI cordovaApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The record is loaded before super.onCreate, so the base screen's setup already sees the
        // menu item data.
        long menuItemID = getIntent().getExtras().getLong("MenuItemID");
        showNotificationChecks = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");
        invokedBy = getIntent().getExtras().getString("InvokedBy");
        menuItem = new GpMenuItem(menuItemID);
        if (menuItem.gpMenuItemId != 0) {
            super.loadMenuItemData(menuItem);
            // A zero page id leaves htmlPage null, so loadPage falls back to the item's URL.
            if (menuItem.htmlPageId != 0) htmlPage = new ContentRecord(menuItem.htmlPageId);
        }
        super.onCreate(savedInstanceState);

        webView = new WebViewSupport().getConfiguredWebView(this, true, false);
        webView.setWebViewClient(new XCOHTMLPageURLRequestHandler(this, this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Injected after every finished load because each navigation replaces window. The
                // script returns at once when xcoBridge is already defined, so a repeated finish
                // does not reset the pending callbacks or fire deviceready twice.
                view.loadUrl(CORDOVA_BRIDGE_JS);
                super.onPageFinished(view, url);
            }
        });
        // WebView calls JavascriptInterface methods on a background thread, not the UI thread, so
        // execFromPage and the plugin run there; this is why PageCallbackContext posts its reply
        // to the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(String callbackId, String service, String action, String argsJson) {
                // The service name is ignored; every call goes to the single XCOCordovaAPI
                // instance.
                execFromPage(callbackId, action, argsJson);
            }
        }, "XCOCordovaBridge");
        middleLinearLayout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        itemInfo = new ViewBitmapTarget(this, webView);

        cordovaApi = new XCOCordovaAPI();
        // Static hook: plugin actions act on whichever screen called it last, which is why
        // onResume calls it again.
        XCOCordovaAPI.setMyCordovaWebViewMenuItem(this, settings);
        // Every access to openPages holds its lock.
        synchronized (openPages) {
            openPages.add(new WeakReference<CordovaWebViewMenuItem>(this));
        }
        loadPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The plugin acts on the page in front.
        XCOCordovaAPI.setMyCordovaWebViewMenuItem(this, settings);
    }

    @Override
    protected void onDestroy() {
        synchronized (openPages) {
            // Walks backwards so removing by index does not skip the next entry; the pass also
            // drops references whose screen has already been collected.
            for (int i = openPages.size() - 1; i >= 0; i--) {
                CordovaWebViewMenuItem page = openPages.get(i).get();
                if (page == null || page == this) openPages.remove(i);
            }
        }
        super.onDestroy();
    }

    /** Writes the page's include files and loads the page (local HTML page, else the item's URL). */
    protected void loadPage() {
        if (menuItem == null || menuItem.gpMenuItemId == 0) return;
        try {
            if (htmlPage != null) {
                String url = htmlPage.prepareHtml(this, Session.getInstance().getValidProgramId());
                XCOJavascript js = new XCOJavascript();
                js.createJavascriptCordovaValuesIncludeFile(htmlPage.tempDir, menuItem, null);
                js.createJavascriptGeneralIncludeFile(this, htmlPage.tempDir, settings, 0,
                        ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, menuItem.targetTitle, menuItem.targetDescription,
                        SystemSettings.isOptionSelected(), Session.getInstance().geofenceState);
                js.createJavascriptPersistedValuesIncludeFile(htmlPage.tempDir);
                js.createJavascriptIAPValuesIncludeFile(htmlPage, settings, Session.getInstance().geofenceState);
                js.createJavascriptZSShowMenuValuesIncludeFile(htmlPage.tempDir, menuItem, invokedBy);
                js.createJavascriptZSOffersValuesIncludeFile(htmlPage.tempDir, menuItem, invokedBy);
                webView.loadUrl("file://" + url);
            } else if (menuItem.url != null) {
                webView.loadUrl(menuItem.url);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading cordova page:" + e.getLocalizedMessage());
        }
    }

    /**
     * One cordova.exec call from the page: runs the plugin action; an unknown action is reported to
     * the page as an error.
     */
    public boolean execFromPage(String callbackId, String action, String argsJson) {
        JSONArray args;
        try {
            // Null or malformed arguments become an empty array, so the action still runs.
            args = new JSONArray(argsJson == null ? "[]" : argsJson);
        } catch (JSONException e) {
            args = new JSONArray();
        }
        PageCallbackContext callback = new PageCallbackContext(callbackId);
        boolean handled = cordovaApi.execute(action, args, callback);
        // The page's failure callback receives the message "Invalid action:" followed by the
        // action name.
        if (!handled) callback.error("Invalid action:" + action);
        return handled;
    }

    /** Delivers a plugin result to the page's callback. */
    private class PageCallbackContext extends CallbackContext {
        PageCallbackContext(String callbackId) {
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // getStatus returns an int, hence the ordinal comparison. NO_RESULT counts as success,
            // so it reaches the page's success callback.
            boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal()
                    || result.getStatus() == PluginResult.Status.NO_RESULT.ordinal();
            final String js = "javascript:cordova.callbackFromNative(" + JSONObject.quote(getCallbackId()) + ","
                    + ok + "," + result.getMessage() + "," + result.getKeepCallback() + ");";
            // loadUrl must run on the UI thread, and replies can come from the bridge's background
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(js);
                }
            });
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /** Set by the page (addCustomBackButtonToCallJSFunction); null restores the normal back. */
    public void setBackButtonFunction(String function) {
        this.backButtonFunction = function;
    }

    @Override
    protected void closeActivity() {
        // While the page has registered a function, back only calls it. Back closes the screen
        // again only after the page calls setBackButtonFunction with null or an empty name.
        if (backButtonFunction != null && backButtonFunction.length() > 0) {
            webView.loadUrl("javascript:" + backButtonFunction + "();");
        } else {
            super.closeActivity();
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /** invalidateWebView: redraws the page. */
    public void onPlaybackStopped() {
        webView.invalidate();
    }

    /** Store chosen in the store locator for the menu page: sets it on the page and refreshes the menu. */
    public void showMenuForStore(final String storeId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(new XCOJavascript().createJavascriptToRefreshMenu(storeId));
            }
        });
    }

    /** Reloads every open Cordova page (the user's values in their include files changed). */
    public static void refreshPages() {
        // Copies the live pages under the lock, then posts the reloads outside it, so a slow load
        // never holds openPages.
        List<CordovaWebViewMenuItem> pages = new ArrayList<CordovaWebViewMenuItem>();
        synchronized (openPages) {
            for (WeakReference<CordovaWebViewMenuItem> ref : openPages) {
                if (ref.get() != null) pages.add(ref.get());
            }
        }
        for (final CordovaWebViewMenuItem page : pages) {
            page.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // loadPage rewrites the include files with the current values before
                    // reloading.
                    page.loadPage();
                }
            });
        }
    }

    /** Page commands (xco://AppCall) that XCOHTMLCommand leaves to the screen. */
    @Override
    public void xcoHTMLCommandExecute(XCOHTMLCommand command) {
        // Such commands are only logged here.
        Log.i(TAG, "Cordova page command:" + command.command);
    }
}
