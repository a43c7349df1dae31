// Stand-in for the Twitter API (api.twitter.com) as twitter4j 4.0.7 calls it for the app's twitter/ screens:
// OAuth request/access token, status update, search, user timeline and user lookup, from in-memory state.
package com.welvelia.standin.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A small HTTP server on 127.0.0.1 that answers the Twitter REST calls twitter4j makes. twitter4j is pointed at it
 * through its own configuration (system properties twitter4j.restBaseURL, twitter4j.oauth.*URL), see
 * {@link #configureTwitter4j()}. Statuses posted are kept in memory and listed by search and timelines.
 */
public class TwitterStandIn {

    /** One tweet as kept here. */
    public static class Tweet {
        public final long id;
        public final String text;
        public final String screenName;
        public final Date createdAt;

        Tweet(long id, String text, String screenName, Date createdAt) {
            this.id = id;
            this.text = text;
            this.screenName = screenName;
            this.createdAt = createdAt;
        }
    }

    private static final String USER_NAME = "Guide App";
    private static final String SCREEN_NAME = "guideapp";
    private static final long USER_ID = 4242L;

    private final HttpServer server;
    private final List<Tweet> tweets = new ArrayList<Tweet>();
    private long nextId = 1000L;
    private int tokenCount = 0;

    public TwitterStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "application/json", "{\"errors\":[{\"code\":131,\"message\":\"" + e + "\"}]}");
                }
            }
        });
        addTweet("Welcome to the guide! http://example.com/guide", SCREEN_NAME);
        addTweet("Doors open at 9 today #guide", SCREEN_NAME);
    }

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static TwitterStandIn start() throws IOException {
        TwitterStandIn s = new TwitterStandIn(0);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Points twitter4j's configuration (read from system properties when a configuration is first built) at this
     * server.
     */
    public void configureTwitter4j() {
        String base = getBaseUrl();
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.uploadBaseURL", base + "1.1/");
        System.setProperty("twitter4j.streamBaseURL", base + "stream/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth2.tokenURL", base + "oauth2/token");
    }

    /** Statuses in the order they were posted or seeded, newest last. */
    public synchronized List<Tweet> getTweets() {
        return Collections.unmodifiableList(new ArrayList<Tweet>(tweets));
    }

    public synchronized Tweet addTweet(String text, String screenName) {
        Tweet t = new Tweet(nextId++, text, screenName, new Date());
        tweets.add(t);
        return t;
    }

    /**
     * No Authorization header or OAuth signature is checked on any path in this stub, unlike
     * Twitter, which answers unsigned or wrongly signed calls with 401.
     */
    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
            params.putAll(parseForm(readBody(ex)));

        if (path.equals("/oauth/request_token")) {
            String token;
            synchronized (this) {
                token = "req" + (++tokenCount);
            }
            send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=reqsecret&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
            String token = params.get("oauth_token");
            // Twitter shows a sign-in and consent page before redirecting to the app's callback,
            // but this stub returns at once a link to the mstwitter callback with the fixed
            // verifier "verified".
            send(ex, 200, "text/html", "<html><body><a href=\"mstwitter://callback?oauth_token=" + token
                    + "&oauth_verifier=verified\">Authorize</a></body></html>");
        } else if (path.equals("/oauth/access_token")) {
            // The request token and verifier are ignored here, and every call gets the same access
            // token for the single fixed user, whereas Twitter rejects an unknown token or a wrong
            // verifier.
            send(ex, 200, "text/plain", "oauth_token=" + USER_ID + "-access&oauth_token_secret=accesssecret&user_id="
                    + USER_ID + "&screen_name=" + SCREEN_NAME);
        } else if (path.equals("/1.1/statuses/update.json")) {
            String text = params.get("status");
            if (text == null || text.length() == 0) {
                send(ex, 403, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
                return;
            }
            // A status equal to an earlier one is accepted again, and no length limit is checked,
            // unlike Twitter, which refuses a duplicate status with error 187 and an over-long one
            // with error 186.
            send(ex, 200, "application/json", statusJson(addTweet(text, SCREEN_NAME)));
        } else if (path.equals("/1.1/search/tweets.json")) {
            String q = params.get("q");
            // The count, since_id and max_id parameters are ignored, so every match comes back in
            // one response, whereas Twitter pages search results.
            List<Tweet> found = matching(q);
            StringBuilder sb = new StringBuilder("{\"statuses\":").append(statusArray(found));
            sb.append(",\"search_metadata\":{\"completed_in\":0.01,\"max_id\":").append(nextId)
                    .append(",\"since_id\":0,\"count\":").append(found.size())
                    .append(",\"query\":\"").append(esc(q == null ? "" : q)).append("\",\"refresh_url\":\"\",\"next_results\":\"\"}}");
            send(ex, 200, "application/json", sb.toString());
        } else if (path.equals("/1.1/statuses/user_timeline.json") || path.equals("/1.1/statuses/home_timeline.json")) {
            // Both timelines list every stored tweet whatever screen_name, user_id or count is
            // sent, unlike Twitter, which returns only the requested user's or the followed
            // accounts' tweets, 20 by default.
            send(ex, 200, "application/json", statusArray(matching(null)));
        } else if (path.equals("/1.1/users/show.json") || path.equals("/1.1/account/verify_credentials.json")) {
            // The same fixed user is returned whatever screen_name or user_id is asked for, where
            // Twitter looks up the named account.
            send(ex, 200, "application/json", userJson());
        } else {
            send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    /** Newest first; a query keeps the tweets whose text contains it (case ignored, a leading # or @ ignored). */
    private synchronized List<Tweet> matching(String q) {
        List<Tweet> out = new ArrayList<Tweet>();
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.US);
        if (needle.startsWith("#") || needle.startsWith("@"))
            needle = needle.substring(1);
        for (int i = tweets.size() - 1; i >= 0; i--) {
            Tweet t = tweets.get(i);
            if (needle.length() == 0 || t.text.toLowerCase(Locale.US).contains(needle)
                    || t.screenName.toLowerCase(Locale.US).contains(needle))
                out.add(t);
        }
        return out;
    }

    private String statusArray(List<Tweet> list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                sb.append(',');
            sb.append(statusJson(list.get(i)));
        }
        return sb.append(']').toString();
    }

    private String statusJson(Tweet t) {
        return "{\"created_at\":\"" + twitterDate(t.createdAt) + "\",\"id\":" + t.id + ",\"id_str\":\"" + t.id
                + "\",\"text\":\"" + esc(t.text) + "\",\"source\":\"web\",\"truncated\":false,\"favorited\":false,"
                + "\"retweeted\":false,\"retweet_count\":0,\"favorite_count\":0,\"lang\":\"en\",\"user\":" + userJson() + "}";
    }

    private String userJson() {
        return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"" + USER_NAME + "\",\"screen_name\":\""
                + SCREEN_NAME + "\",\"location\":\"On site\",\"description\":\"News from the guide\",\"url\":null,"
                + "\"protected\":false,\"followers_count\":10,\"friends_count\":1,\"statuses_count\":" + tweets.size()
                + ",\"created_at\":\"" + twitterDate(new Date(0)) + "\",\"profile_image_url\":null,"
                + "\"profile_image_url_https\":null,\"verified\":false,\"lang\":\"en\"}";
    }

    private static String twitterDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return new String(out.toByteArray(), "UTF-8");
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.length() == 0)
            return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
