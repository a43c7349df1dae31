/*
 * Prepares a WebView for showing app HTML: it clears the cache, makes the view transparent without
 * scroll bars, picks a hardware or software layer by API level, and turns on JavaScript while
 * blocking file URLs from reading other files. It also installs clients that log load errors and
 * show JavaScript alerts as native dialogs. The context and debug flag from the latest
 * getConfiguredWebView call are stored in fields that the installed callbacks read when they fire.
 * If one instance configures several WebViews, all of their dialogs use the most recent context
 * and flag. The three-argument overload creates the WebView and hands it to the four-argument one.
 */
package com.welvelia.activities.common.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelia.model.AppConfig;
import com.welvelia.model.Session;
import com.welvelia.utilities.AndroidVersion;

public class WebViewSupport {
    private static final String TAG = WebViewSupport.class.getSimpleName();

    /**
     * Read by showDialog and the alert callback when they fire, not when the WebView is
     * configured. It stays null until getConfiguredWebView runs.
     */
    private Context myContext = null;
    private boolean enableDebugConsole = false;

    /**
     * Builds a cancelable dialog whose only button, OK, just dismisses it. The message is set as a
     * plain String, so markup in html is shown as text, not rendered.
     */
    private void showDialog(String title, String html) {
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setTitle(title).setMessage(html).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).create().show();
    }

    public WebView getConfiguredWebView(final Context context,
            WebView webView, boolean loadWithOverviewMode, final boolean enableDebugConsole) {
        myContext = context;
        this.enableDebugConsole = enableDebugConsole;

        // Clear caches
        webView.clearCache(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Enable GPU/hardware acceleration
        if (AndroidVersion.isAtLeastApi(19)) {
            // Only API 19 and above get a hardware layer; older devices are forced onto a software
            // layer.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = webView.getSettings();

        // When true, the page is laid out at its viewport width and zoomed out to fit the screen.
        // When false, both settings are off.
        boolean toFitScreen = loadWithOverviewMode;
        webSettings.setUseWideViewPort(toFitScreen);
        webSettings.setLoadWithOverviewMode(toFitScreen);

        // Configure webView
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // Keep scripts in local files from reading other files or origins
        if (AndroidVersion.isAtLeastApi(16)) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
        }

        // Together with clearCache above, every load goes to the network rather than to a stored
        // copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "XCO Web RX Error Console\n" + "Error Code:" + errorCode + "\n Description:" + description);
                Session session = Session.getInstance();

                // The error dialog needs both the session's debug mode and the flag passed to
                // getConfiguredWebView. The log line above is written either way.
                if (session.appSettings.isDebugMode() && WebViewSupport.this.enableDebugConsole) {
                    showDialog("HTML Received Error", description);
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        Log.d(TAG, "Web agent:" + webView.getSettings().getUserAgentString());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Session session = Session.getInstance();

                // Console messages need a third switch, AppConfig.debugEnabled, before any dialog
                // appears.
                if (session.appSettings.isDebugMode() && WebViewSupport.this.enableDebugConsole && AppConfig.debugEnabled)
                    showDialog("XCO Web Console", "line:" + lineNumber + "\n" + message);

                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so OK is the only way out. OK confirms the
                // JsResult, which lets the page's script continue. Returning true tells the
                // WebView not to show its own alert.
                new AlertDialog.Builder(myContext)
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }


        });

        return webView;
    }

    public WebView getConfiguredWebView(Context context, boolean loadWithOverviewMode, boolean enableDebugConsole) {
        WebView webView = new WebView(context);
        return getConfiguredWebView(context, webView, loadWithOverviewMode, enableDebugConsole);
    }
}
