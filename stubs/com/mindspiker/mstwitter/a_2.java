// Stand-in for the Twitter helper com.mindspiker.mstwitter (a shrunk third-party library whose class the app
// names a_2, with listener a_2.a_3; not published on any registry). Working: authorises and posts through
// twitter4j 4.0.7, which reads its endpoints from its own configuration (twitter4j.properties / system properties).
package com.mindspiker.mstwitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts a tweet for the app's user. Without a stored access token it first runs the OAuth flow:
 * it opens twitter's authorisation page for a result and, once the result carries the
 * oauth_verifier, trades it for an access token (kept in shared preferences) and posts.
 * The listener hears, on the main thread: 1 authorising, 2 sending, 3 sent, or 4 with the error
 * text when authorising or sending failed.
 */
public class a_2 {
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_AUTHORIZING = 1;
    public static final int STATUS_SENDING = 2;
    public static final int STATUS_SENT = 3;

    /** Request code of the authorisation page started for a result. */
    public static final int REQUEST_AUTHORIZE = 0x7457;
    static final String CALLBACK_URL = "mstwitter://callback";
    private static final String PREFS = "mstwitter";
    private static final String KEY_TOKEN = "accessToken";
    private static final String KEY_SECRET = "accessTokenSecret";

    /** Receives the helper's progress: what is one of the STATUS_ values, data a message or null. */
    public interface a_3 {
        void a(int what, String data);
    }

    private final Activity activity;
    private final a_3 listener;
    private final Twitter twitter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RequestToken requestToken;
    private String pendingText;
    private String pendingImagePath;

    public a_2(Activity activity, String consumerKey, String consumerSecret, a_3 listener) {
        this.activity = activity;
        this.listener = listener;
        this.twitter = new TwitterFactory().getInstance();
        try {
            twitter.setOAuthConsumer(consumerKey, consumerSecret);
        } catch (IllegalStateException alreadyConfigured) {
            // twitter4j's own configuration already names the consumer; that one is kept.
        }
        SharedPreferences prefs = prefs();
        String token = prefs.getString(KEY_TOKEN, null);
        String secret = prefs.getString(KEY_SECRET, null);
        if (token != null && secret != null)
            twitter.setOAuthAccessToken(new AccessToken(token, secret));
    }

    /** Posts text, with the image at imagePath when it is not null; authorises first when needed. */
    public void a(String text, String imagePath) {
        pendingText = text;
        pendingImagePath = imagePath;
        if (prefs().getString(KEY_TOKEN, null) != null) {
            send();
            return;
        }
        report(STATUS_AUTHORIZING, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    final String url = requestToken.getAuthorizationURL();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), REQUEST_AUTHORIZE);
                            } catch (Exception e) {
                                report(STATUS_FAILED, e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    report(STATUS_FAILED, e.getMessage());
                }
            }
        }, "mstwitter-auth").start();
    }

    /**
     * Takes every activity result of the host; only the authorisation result is used. Its
     * oauth_verifier comes as a query parameter of the result's data URI or as an extra.
     */
    public void a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AUTHORIZE)
            return;
        String verifier = null;
        if (data != null) {
            verifier = data.getStringExtra("oauth_verifier");
            if (verifier == null && data.getData() != null)
                verifier = data.getData().getQueryParameter("oauth_verifier");
        }
        if (resultCode != Activity.RESULT_OK || verifier == null || requestToken == null) {
            report(STATUS_FAILED, "Twitter authorization was not completed");
            return;
        }
        final String oauthVerifier = verifier;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken token = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
                    prefs().edit().putString(KEY_TOKEN, token.getToken())
                            .putString(KEY_SECRET, token.getTokenSecret()).apply();
                    requestToken = null;
                    send();
                } catch (Exception e) {
                    report(STATUS_FAILED, e.getMessage());
                }
            }
        }, "mstwitter-token").start();
    }

    private void send() {
        report(STATUS_SENDING, null);
        final String text = pendingText;
        final String imagePath = pendingImagePath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StatusUpdate update = new StatusUpdate(text);
                    if (imagePath != null)
                        update.setMedia(new File(imagePath));
                    twitter.updateStatus(update);
                    report(STATUS_SENT, text);
                } catch (Exception e) {
                    report(STATUS_FAILED, e.getMessage());
                }
            }
        }, "mstwitter-send").start();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private void report(final int what, final String data) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.a(what, data);
            }
        });
    }
}
