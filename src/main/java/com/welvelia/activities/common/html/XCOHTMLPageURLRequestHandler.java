package com.welvelia.activities.common.html;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welvelia.activities.common.Macro;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.utilities.ToastHelper;

import java.net.URLEncoder;

public class XCOHTMLPageURLRequestHandler extends WebViewClient
{
    private static final String TAG = XCOHTMLPageURLRequestHandler.class.getSimpleName();

    public XCOHTMLCommandConsumer commandConsumer = null;
    private PopupWindow loadingMessageWindow = null;

    /**
     * consumer must not be null, because its toString is called below.
     */
    public XCOHTMLPageURLRequestHandler(
            Activity deviceRuntimeSpecificReference,
            XCOHTMLCommandConsumer consumer)
    {
        commandConsumer = consumer;
        myActivity = deviceRuntimeSpecificReference;

        Log.d(TAG, "Set up HTML command consumer:" + commandConsumer.toString());
    }

    public XCOHTMLPageURLRequestHandler(
            Activity deviceRuntimeSpecificReference,
            XCOHTMLCommandConsumer consumer,
            PopupWindow loadMessage)
    {
        commandConsumer = consumer;
        myActivity = deviceRuntimeSpecificReference;
        loadingMessageWindow = loadMessage;

        Log.d(TAG, "Set up HTML command consumer:" + commandConsumer.toString());
    }

    /**
     * Builds a send intent for email apps. cc is passed as a single string.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }

    private Activity myActivity;

    // Handle URL types
    private boolean allowPhoneCalls = true;
    private boolean allowAddresses = true;

    public void doesItAllowAddresses(boolean enableMap)
    {
        allowAddresses = enableMap;
    }

    public void doesItAllowPhoneCalls(boolean enableCalls)
    {
        allowPhoneCalls = enableCalls;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Dismissed every time a page finishes loading.
        if (loadingMessageWindow != null) {
            loadingMessageWindow.dismiss();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String err = "WebView error:+description";
        Log.e(TAG, err);
        // The error description is also shown to the user as a short toast.
        ToastHelper.showToastText(myActivity, description, Toast.LENGTH_SHORT);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean wasHandled = true;

        // Handle youtube pages
        if (url != null && url.indexOf("youtube.com") >= 0) {
            int idx = url.indexOf("http");
            if (idx < 0)
                idx = url.indexOf("HTTP");

            if (idx >= 0) {
                String urlExternal = url.substring(idx);
                try {
                    MenuItemNavigator.openExternalUrl(myActivity, urlExternal);
                } catch (Exception e) {
                    Log.e(TAG, "Error executing youtube activity:" + url + " Exception:" + e.toString());
                }
            }
        }
        else if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            Intent i = newEmailIntent(myActivity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            try {
                myActivity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity to handle mailto:" + url + " Exception:" + e.toString());
            }
            // The page is reloaded after the hand-off. A missing email app is only logged.
            view.reload();

            return true;
        } else if (!(   url.startsWith("tel:")
                     || url.startsWith("sms:")
                     || url.startsWith("smsto:")
                     || url.startsWith("mms:")
                     || url.startsWith("mmsto:")
                )) {
            wasHandled = false;
        } else {
            if (allowPhoneCalls) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                myActivity.startActivity( intent );
            }

            return true;
        }

        if (wasHandled)
            return true;

        // Always true at this point, since a handled URL has already returned above.
        if (!wasHandled) {
            Log.i(TAG, "URL Request being handled<" + url + ">");

            XCOHTMLCommand cmd = new XCOHTMLCommand();

            int procCode = cmd.parse(myActivity, url);

            if (procCode == XCOHTMLCommand.VALID_AND_PROCESSED_COMMAND) {
                wasHandled = true;
            } else if (procCode == XCOHTMLCommand.VALID_MACRO_COMMAND) {
                Macro.getInstance().executeMacroForActivity(myActivity);
                wasHandled = true;
            }
            else {
                // A recognized command with no consumer is only logged, then treated like any
                // other URL below.
                if (procCode == XCOHTMLCommand.VALID_COMMAND
                        && commandConsumer == null) {
                    Log.e(TAG, "XCO HTML Command and command consumer is null");
                }

                if (procCode == XCOHTMLCommand.VALID_COMMAND) {
                    if (commandConsumer != null) {
                        Log.i(TAG, "HTML: command Consumer:" + commandConsumer.toString());
                        commandConsumer.xcoHTMLCommandExecute(cmd);
                        wasHandled = true;
                    }
                }
            }
        }

        // INVALID_COMMAND, HTML_REQUEST and an unconsumed VALID_COMMAND fall through to the PDF
        // and about:blank checks.
        if (wasHandled)
        {
            return true;
        } else if (url.endsWith(".PDF") || url.endsWith(".pdf")) {

            String encodedUrl = null;
            String googleImageUrl = null;
            try {
                encodedUrl = URLEncoder.encode(url, "UTF-8");
                googleImageUrl = "http://docs.google.com/viewer?url=" + encodedUrl + "&embedded=true";
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent browseLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleImageUrl));
            myActivity.startActivity(browseLinkIntent);

            return true;
        } else if (url.equalsIgnoreCase("about:blank")) {
            // about:blank is consumed, so the current page stays.
            return true;
        }

        // Let the WebView load any other URL
        return false;
    }
}
