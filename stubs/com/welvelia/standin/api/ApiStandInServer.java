// Stand-in for the organization REST API (zipscene screens), the
// /ContentServices/RatnerCo* JSON calls (network/api) and the store locator's geocoding call.
package com.welvelia.standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Plain HTTP server on 127.0.0.1 that keeps accounts, tokens, phone verifications, stores,
 * waitlists, orders and feedback in memory and answers every call from them. The app reaches it
 * through the organization record's ZSURL (base of /api/...), Session's base URL (RatnerCo calls)
 * and the geocoding base setting ({base}/maps/api/geocode/json).
 */
public class ApiStandInServer {

    public static final String BRAND_ID = "brand1";
    public static final String ACCOUNT_ID = "ns1";
    public static final String CLIENT_ID = "waitlist1";
    public static final String LOYALTY_ID = "loyalty1";
    /** The organization's service token (ZSServiceToken), the refresh token of the app's service user. */
    public static final String SERVICE_TOKEN = "service1";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long TOKEN_SECS = 3600;

    /** One user of the REST API. */
    public static class Account {
        public String id, firstName, lastName, email, phone, password;
        public String cardNumber;
        public final List<JSONObject> orders = new ArrayList<JSONObject>();
    }

    /** One store (location) with its waitlist. */
    public static class Store {
        public String id, name, address1, city, region, zip, country = "US", phone;
        public double lat, lng;
        public boolean closed;
        public int minutesPerParty = 5;
        public final List<String> waitlist = new ArrayList<String>();
        /** The store's menu: categories and items by id, in the order added. */
        public final Map<String, JSONObject> menuCategories = new LinkedHashMap<String, JSONObject>();
        public final Map<String, JSONObject> menuItems = new LinkedHashMap<String, JSONObject>();
    }

    /** One RatnerCo employee account. */
    public static class Employee {
        public String employeeId, email, password, ssn4, firstName = "", lastName = "", phone = "",
                certification = "", photoUrl = "", site = "1";
        public long organizationId;
        public boolean manager;
        public int services;
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final Map<String, Long> accessExpiry = new HashMap<String, Long>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, String> pendingCodes = new HashMap<String, String>();
    private final Map<String, Boolean> verifiedPhones = new HashMap<String, Boolean>();
    private final Map<String, Store> stores = new LinkedHashMap<String, Store>();
    private final Map<String, Employee> employees = new LinkedHashMap<String, Employee>();
    private final Map<String, String> employeeTokens = new HashMap<String, String>();
    private final List<JSONObject> feedback = new ArrayList<JSONObject>();
    private final List<String> resetEmails = new ArrayList<String>();
    private final Random random = new Random();
    private int nextId = 1;
    /** The app's own (service) user, behind the primary token; not a customer account. */
    private final Account serviceUser = new Account();

    public ApiStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", getHandler());
        serviceUser.id = "service";
        serviceUser.firstName = "App";
        serviceUser.lastName = "Service";
        addStore("101", "Main Street", "1 Main Street", "Springfield", "IL", "62701", "217-555-0101", 39.7990, -89.6440);
        addStore("102", "Lakeside", "20 Lake Drive", "Chicago", "IL", "60601", "312-555-0102", 41.8860, -87.6180);
        for (String store : new String[]{"101", "102"}) {
            addMenuItem(store, "c1", "Coffee", "i1", "Espresso", 2.5, true);
            addMenuItem(store, "c1", "Coffee", "i2", "Cappuccino", 3.5, true);
            addMenuItem(store, "c2", "Cakes", "i3", "Apple pie", 4.0, true);
        }
        addMenuItem("102", "c2", "Cakes", "i4", "Cheesecake", 4.5, false);
    }

    /** Puts an item on a store's menu (its category created on first use); an inactive item is on the menu but not offered now. */
    public synchronized void addMenuItem(String storeId, String categoryId, String categoryName, String itemId,
                                         String itemName, double price, boolean active) {
        Store s = stores.get(storeId);
        try {
            JSONObject category = s.menuCategories.get(categoryId);
            if (category == null) {
                category = new JSONObject().put("id", categoryId).put("name", categoryName).put("items", new JSONArray());
                s.menuCategories.put(categoryId, category);
            }
            category.getJSONArray("items").put(itemId);
            s.menuItems.put(itemId, new JSONObject().put("id", itemId).put("name", itemName).put("price", price)
                    .put("categoryId", categoryId).put("active", active));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The handler of every call; another stand-in server on the same host (the content server that
     * hostURL names) mounts it for /ContentServices/RatnerCo.
     */
    public HttpHandler getHandler() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        };
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public synchronized Store addStore(String id, String name, String address1, String city, String region,
                                       String zip, String phone, double lat, double lng) {
        Store s = new Store();
        s.id = id; s.name = name; s.address1 = address1; s.city = city; s.region = region; s.zip = zip;
        s.phone = phone; s.lat = lat; s.lng = lng;
        stores.put(id, s);
        return s;
    }

    /** The code "sent by text message" to a phone (the stand-in's SMS outbox). */
    public synchronized String getVerificationCode(String phone) { return pendingCodes.get(digits(phone)); }

    public synchronized Account findAccount(String emailOrPhone) {
        for (Account a : accounts.values()) {
            if (emailOrPhone.equalsIgnoreCase(a.email) || digits(emailOrPhone).equals(digits(a.phone))) return a;
        }
        return null;
    }

    /** Records an order for an account (what a till would report to the loyalty program). */
    public synchronized void addOrder(Account a, String storeId, double amount, Date when) {
        JSONObject o = new JSONObject();
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            o.put("storeId", storeId).put("locationId", storeId).put("amount", amount).put("itemDate", f.format(when));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        a.orders.add(o);
    }

    public synchronized List<JSONObject> getFeedback() { return new ArrayList<JSONObject>(feedback); }

    public synchronized List<String> getResetEmails() { return new ArrayList<String>(resetEmails); }

    // ------------------------------------------------------------------------------------------

    private static class Reply {
        int status;
        String body;
        Reply(int status, Object body) { this.status = status; this.body = body == null ? "" : body.toString(); }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String body = readBody(ex.getRequestBody());
            synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                        query(ex.getRequestURI().getRawQuery()), body, ex);
            }
        } catch (Exception e) {
            r = new Reply(400, err(e.toString()));
        }
        byte[] out = r.body.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Reply route(String method, String path, Map<String, String> q, String body, HttpExchange ex) throws JSONException {
        String[] p = path.replaceAll("/+$", "").split("/");
        // p[0] is "" (leading slash)
        if (path.startsWith("/maps/api/geocode/json")) return geocode(q.get("address"));
        if (path.startsWith("/ContentServices/RatnerCo")) return ratner(p[2], method, q, body, ex);
        if (p.length < 3 || !"api".equals(p[1])) return new Reply(404, err("Not found"));
        String bearer = bearer(ex);
        Account user = userFor(bearer);
        String what = p[2];
        if ("location".equals(what) && "GET".equals(method) && p.length == 4) {
            if (!BRAND_ID.equals(p[3])) return new Reply(404, err("Unknown brand"));
            JSONArray a = new JSONArray();
            for (Store s : stores.values()) a.put(storeJson(s));
            return new Reply(200, a);
        }
        if ("account".equals(what) && p.length == 4 && "changePassword".equals(p[3])) {
            if (user == null) return unauthorized();
            JSONObject j = new JSONObject(body);
            if (!user.password.equals(j.optString("currentPassword")))
                return new Reply(400, new JSONObject().put("success", false).put("message", "Current password is incorrect"));
            if (j.optString("newPassword").length() < 6)
                return new Reply(400, new JSONObject().put("success", false).put("message", "Password is too short"));
            user.password = j.optString("newPassword");
            return new Reply(200, new JSONObject().put("success", true));
        }
        if ("account".equals(what) && p.length == 5) {
            if (!ACCOUNT_ID.equals(p[3])) return new Reply(404, err("Unknown account"));
            JSONObject j = new JSONObject(body.length() == 0 ? "{}" : body);
            return account(p[4], j);
        }
        if ("auth".equals(what) && p.length == 4 && "refresh".equals(p[3])) {
            if (SERVICE_TOKEN.equals(q.get("refresh_token"))) return new Reply(200, tokenJson(serviceUser));
            String login = refreshTokens.remove(q.get("refresh_token"));
            if (login == null) return unauthorized();
            return new Reply(200, tokenJson(serviceUser.id.equals(login) ? serviceUser : accounts.get(login)));
        }
        if ("auth".equals(what) && p.length == 5 && "password".equals(p[4])) {
            if (!ACCOUNT_ID.equals(p[3])) return new Reply(404, err("Unknown account"));
            JSONObject j = new JSONObject(body);
            Account a = findAccount(j.has("email") ? j.optString("email") : j.optString("phone"));
            if (a == null || !a.password.equals(j.optString("password")))
                return new Reply(401, err("Invalid credentials"));
            return new Reply(200, tokenJson(a));
        }
        if ("user".equals(what) && p.length == 4 && "PUT".equals(method)) {
            if (user == null) return unauthorized();
            if (!user.id.equals(p[3])) return new Reply(403, err("Not your account"));
            JSONObject j = new JSONObject(body);
            String email = j.optString("email", user.email);
            String phone = j.optString("phone", user.phone);
            Account other = findAccount(email);
            if (other == null) other = findAccount(phone);
            if (other != null && other != user) return new Reply(409, err("Already in use"));
            user.firstName = j.optString("firstName", user.firstName);
            user.lastName = j.optString("lastName", user.lastName);
            user.email = email;
            user.phone = phone;
            return new Reply(200, userJson(user));
        }
        if ("submitFeedbackForm".equals(what)) {
            JSONObject j = new JSONObject(body);
            if (!BRAND_ID.equals(j.optString("brandId"))) return new Reply(400, err("Unknown brand"));
            feedback.add(j);
            return new Reply(200, new JSONObject().put("success", true));
        }
        if ("loyalty".equals(what)) {
            if (user == null) return unauthorized();
            if (!LOYALTY_ID.equals(q.get("loyaltyId"))) return new Reply(404, err("Unknown loyalty program"));
            if (p.length == 5 && "order".equals(p[3]) && "history".equals(p[4])) return new Reply(200, new JSONArray(user.orders));
            if (p.length == 4 && "points".equals(p[3])) {
                double total = 0;
                for (JSONObject o : user.orders) total += o.optDouble("amount");
                return new Reply(200, new JSONObject().put("points", (int) total));
            }
            if (p.length == 4 && "perkHistory".equals(p[3])) return new Reply(200, new JSONArray());
            if (p.length == 6 && "redemptionCode".equals(p[5]))
                return new Reply(200, new JSONObject().put("perkId", p[4]).put("code", user.cardNumber + "-" + p[4]));
        }
        if (("getmenu".equals(what) || "activemenu".equals(what)) && p.length == 5) {
            Store s = stores.get(p[4]);
            if (!BRAND_ID.equals(p[3]) || s == null) return new Reply(404, err("Menu not found"));
            boolean activeOnly = "activemenu".equals(what);
            JSONObject items = new JSONObject();
            JSONObject categories = new JSONObject();
            for (JSONObject item : s.menuItems.values()) {
                if (activeOnly && !item.optBoolean("active")) continue;
                items.put(item.getString("id"), item);
                categories.put(item.getString("categoryId"), s.menuCategories.get(item.getString("categoryId")));
            }
            return new Reply(200, new JSONObject().put("categories", categories).put("items", items));
        }
        if ("waitlist".equals(what)) return waitlist(p, method, body, user);
        return new Reply(404, err("Not found"));
    }

    private Reply account(String call, JSONObject j) throws JSONException {
        if ("sendPhoneVerification".equals(call)) {
            String phone = digits(j.optString("phone"));
            if (phone.length() < 10) return new Reply(400, err("Invalid phone number"));
            if (findAccount(phone) != null)
                return new Reply(409, new JSONObject().put("code", "already_exists").put("message", "Phone number already in use"));
            pendingCodes.put(phone, String.valueOf(1000 + random.nextInt(9000)));
            verifiedPhones.remove(phone);
            return new Reply(200, new JSONObject().put("phone", phone));
        }
        if ("checkPhoneVerification".equals(call)) {
            String phone = digits(j.optString("phone"));
            String code = pendingCodes.get(phone);
            boolean ok = code != null && code.equals(j.optString("phoneVerificationCode"));
            if (ok) verifiedPhones.put(phone, true);
            return new Reply(200, new JSONObject().put("verified", ok).put("message", ok ? "Verified" : "Wrong verification code"));
        }
        if ("register".equals(call)) {
            JSONObject d = j.optJSONObject("data");
            if (d == null) return new Reply(400, err("Missing data"));
            String phone = digits(d.optString("phone"));
            String code = pendingCodes.get(phone);
            if (code == null || !code.equals(d.optString("phoneVerificationCode")))
                return new Reply(400, err("Phone number not verified"));
            if (findAccount(phone) != null || findAccount(d.optString("email")) != null)
                return new Reply(409, err("Account already exists"));
            Account a = new Account();
            a.id = "u" + (nextId++);
            a.firstName = d.optString("firstName");
            a.lastName = d.optString("lastName");
            a.email = d.optString("email");
            a.phone = phone;
            a.password = d.optString("password");
            a.cardNumber = "C" + (100000 + nextId);
            accounts.put(a.id, a);
            pendingCodes.remove(phone);
            verifiedPhones.remove(phone);
            return new Reply(200, tokenJson(a));
        }
        if ("sendPasswordResetLinkEmail".equals(call)) {
            Account a = findAccount(j.optString("email"));
            if (a == null) return new Reply(404, new JSONObject().put("success", false).put("message", "No account with that email"));
            resetEmails.add(a.email);
            return new Reply(200, new JSONObject().put("success", true));
        }
        return new Reply(404, err("Not found"));
    }

    private Reply waitlist(String[] p, String method, String body, Account user) throws JSONException {
        if (p.length < 5 || !BRAND_ID.equals(p[3])) return new Reply(404, err("Unknown brand"));
        if (p.length == 6 && "getUserStatus".equals(p[5])) {
            if (user == null) return unauthorized();
            if (!CLIENT_ID.equals(p[4])) return new Reply(404, err("Unknown client"));
            return new Reply(200, userStatus(user));
        }
        if (p.length != 7 || !CLIENT_ID.equals(p[5])) return new Reply(404, err("Not found"));
        Store s = stores.get(p[4]);
        if (s == null) return new Reply(404, err("Wait info not found"));
        if ("getCurrentWaitRange".equals(p[6])) {
            int n = s.waitlist.size();
            String wait = n == 0 ? "Seating Now!" : (n * s.minutesPerParty) + "-" + ((n + 1) * s.minutesPerParty);
            return new Reply(200, new JSONObject().put("wait", wait).put("locationClosed", s.closed));
        }
        if (user == null) return unauthorized();
        if ("addToWaitlist".equals(p[6]) && "POST".equals(method)) {
            JSONObject j = new JSONObject(body);
            if (j.optInt("partySize") < 1) return new Reply(400, err("Party size required"));
            if (s.closed) return new Reply(409, err("Location is closed"));
            if (storeOf(user) != null) return new Reply(409, err("Already on a waitlist"));
            s.waitlist.add(user.id);
            return new Reply(200, userStatus(user));
        }
        if ("removeFromWaitlist".equals(p[6]) && "POST".equals(method)) {
            boolean removed = s.waitlist.remove(user.id);
            return new Reply(removed ? 200 : 404, new JSONObject().put("success", removed)
                    .put("message", removed ? "Removed" : "Not on this waitlist"));
        }
        return new Reply(404, err("Not found"));
    }

    private Store storeOf(Account a) {
        for (Store s : stores.values()) if (s.waitlist.contains(a.id)) return s;
        return null;
    }

    private JSONObject userStatus(Account a) throws JSONException {
        Store s = storeOf(a);
        JSONObject o = new JSONObject().put("inline", s != null).put("canJoinLine", s == null);
        if (s != null) o.put("locationId", s.id).put("partiesAhead", s.waitlist.indexOf(a.id));
        return o;
    }

    /**
     * Only the stores' own cities and zip codes match, no key parameter is checked, and a missing
     * or empty address gives ZERO_RESULTS. Google's Geocoding API instead geocodes any address,
     * answers INVALID_REQUEST when the address is missing, and also gives address_components,
     * place_id and types in each result.
     */
    private Reply geocode(String address) throws JSONException {
        JSONArray results = new JSONArray();
        String text = address == null ? "" : address.toLowerCase();
        for (Store s : stores.values()) {
            if (text.length() > 0 && (text.contains(s.city.toLowerCase()) || text.contains(s.zip)
                    || s.city.toLowerCase().startsWith(text) || s.zip.startsWith(text))) {
                results.put(new JSONObject()
                        .put("formatted_address", s.city + ", " + s.region + " " + s.zip + ", USA")
                        .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", s.lat).put("lng", s.lng))));
            }
        }
        return new Reply(200, new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
    }

    // ---- RatnerCo -------------------------------------------------------------------------------

    private Reply ratner(String call, String method, Map<String, String> q, String body, HttpExchange ex) throws JSONException {
        if ("RatnerCoAuthentication".equals(call)) {
            JSONObject j = new JSONObject(body);
            String service = j.optString("service");
            if ("signin".equals(service)) {
                Employee e = employeeByEmail(j.optString("email"), j.optLong("organizationID"));
                if (e == null || !e.password.equals(j.optString("password")))
                    return new Reply(200, new JSONObject().put("status", "error").put("errorMessage", "Invalid email or password"));
                return new Reply(200, employeeJson(e, true));
            }
            if ("register".equals(service)) {
                if (employeeByEmail(j.optString("email"), j.optLong("organizationID")) != null)
                    return new Reply(200, new JSONObject().put("status", "error").put("errorMessage", "Already registered"));
                Employee e = new Employee();
                e.email = j.optString("email");
                e.password = j.optString("password");
                e.employeeId = j.optString("employeeID");
                e.ssn4 = j.optString("ssn4");
                e.organizationId = j.optLong("organizationID");
                e.manager = employees.isEmpty();
                employees.put(e.employeeId, e);
                return new Reply(200, employeeJson(e, true));
            }
            Employee e = employeeFor(ex.getRequestHeaders().getFirst("X-XCO-Ratner"));
            if (e == null) return new Reply(401, new JSONObject().put("status", "error").put("errorMessage", "Not signed in"));
            if ("profile".equals(service)) {
                e.firstName = j.optString("firstName");
                e.lastName = j.optString("lastName");
                e.phone = j.optString("phone");
                e.certification = j.optString("stylistCertification");
                return new Reply(200, employeeJson(e, false));
            }
            if ("clearPhoto".equals(service)) {
                e.photoUrl = "";
                return new Reply(200, employeeJson(e, false));
            }
            return new Reply(200, new JSONObject().put("status", "error").put("errorMessage", "Unknown service"));
        }
        Employee e = employeeFor(ex.getRequestHeaders().getFirst("X-XCO-Ratner"));
        if (e == null) return new Reply(401, new JSONObject().put("status", "error").put("errorMessage", "Not signed in"));
        long oid = Long.parseLong(q.containsKey("OID") ? q.get("OID") : "0");
        JSONArray list = new JSONArray();
        for (Employee o : employees.values()) {
            if (o.organizationId != oid) continue;
            if ("RatnerCoSiteEmployees".equals(call) && !("," + q.get("sites") + ",").contains("," + o.site + ",")) continue;
            if ("RatnerCoManagerEmployees".equals(call) && (!e.manager || o == e)) continue;
            list.put(new JSONObject().put("employeeID", o.employeeId).put("firstName", o.firstName)
                    .put("lastName", o.lastName).put("site", o.site).put("services", o.services));
        }
        if ("RatnerCoRankingMetrics".equals(call)) {
            return new Reply(200, new JSONObject().put("status", "ok").put("rankings", list).put("count", list.length()));
        }
        if ("RatnerCoSiteEmployees".equals(call) || "RatnerCoManagerEmployees".equals(call)) {
            return new Reply(200, new JSONObject().put("status", "ok").put("employees", list));
        }
        return new Reply(404, new JSONObject().put("status", "error").put("errorMessage", "Unknown call"));
    }

    private Employee employeeByEmail(String email, long oid) {
        for (Employee e : employees.values()) if (e.email.equalsIgnoreCase(email) && e.organizationId == oid) return e;
        return null;
    }

    private Employee employeeFor(String token) {
        String id = token == null ? null : employeeTokens.get(token);
        return id == null ? null : employees.get(id);
    }

    private JSONObject employeeJson(Employee e, boolean newToken) throws JSONException {
        JSONObject o = new JSONObject().put("status", "ok").put("employeeID", e.employeeId)
                .put("firstName", e.firstName).put("lastName", e.lastName).put("phone", e.phone)
                .put("photoURL", e.photoUrl).put("jobCode", e.manager ? "MGR" : "STY").put("brandCode", BRAND_ID)
                .put("timezone", "UTC").put("appointments", 0);
        if (newToken) {
            String token = newToken();
            employeeTokens.put(token, e.employeeId);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            o.put("accessToken", token).put("accessTokenExpires", f.format(new Date(System.currentTimeMillis() + TOKEN_SECS * 1000)));
        }
        return o;
    }

    // ---- helpers --------------------------------------------------------------------------------

    private JSONObject tokenJson(Account a) throws JSONException {
        String access = newToken();
        String refresh = newToken();
        long now = System.currentTimeMillis() / 1000;
        accessTokens.put(access, a.id);
        accessExpiry.put(access, now + TOKEN_SECS);
        refreshTokens.put(refresh, a.id);
        JSONObject auth = new JSONObject().put("access_token", access).put("expires", now + TOKEN_SECS)
                .put("refresh_token", refresh).put("refresh_expires", now + 30 * 24 * TOKEN_SECS)
                .put("id", "s" + access.substring(0, 8)).put("user", userJson(a));
        return new JSONObject().put("auth", auth);
    }

    private JSONObject userJson(Account a) throws JSONException {
        JSONObject loyalty = new JSONObject().put(LOYALTY_ID,
                new JSONObject().put("userManagement", new JSONObject().put("cardNumber", a.cardNumber)));
        return new JSONObject().put("id", a.id).put("name", a.firstName + " " + a.lastName)
                .put("firstName", a.firstName).put("lastName", a.lastName).put("username", a.email)
                .put("email", a.email).put("ns", ACCOUNT_ID).put("phone", a.phone).put("loyalty", loyalty);
    }

    private JSONObject storeJson(Store s) throws JSONException {
        JSONObject days = new JSONObject();
        for (String d : new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"})
            days.put(d, new JSONArray().put(new JSONObject().put("start", 11 * 60).put("end", 22 * 60)));
        return new JSONObject().put("id", s.id).put("brandChainId", BRAND_ID).put("name", s.name)
                .put("address", new JSONObject().put("address1", s.address1).put("address2", "").put("city", s.city)
                        .put("region", s.region).put("zip", s.zip).put("country", s.country)
                        .put("loc", new JSONArray().put(s.lng).put(s.lat)))
                .put("phone1", s.phone).put("email", "store" + s.id + "@example.invalid")
                .put("externalIds", new JSONArray().put(new JSONObject().put("type", CLIENT_ID).put("disabled", false).put("url", "")))
                .put("hours", new JSONObject().put("sets", new JSONArray().put(new JSONObject().put("type", "main").put("days", days))));
    }

    /** The account of a Bearer token, or null (empty, unknown or expired token). */
    private Account userFor(String bearer) {
        if (bearer == null || bearer.length() == 0) return null;
        String token;
        try {
            token = new String(java.util.Base64.getDecoder().decode(bearer), UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String id = accessTokens.get(token);
        Long exp = accessExpiry.get(token);
        if (id == null || exp == null || exp < System.currentTimeMillis() / 1000) return null;
        return accounts.get(id);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer")) return null;
        return h.substring(6).trim();
    }

    private String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    private static Reply unauthorized() throws JSONException { return new Reply(401, err("Unauthorized")); }

    private static JSONObject err(String message) {
        JSONObject o = new JSONObject();
        try { o.put("message", message); } catch (JSONException e) { /* not reached */ }
        return o;
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        return new String(bos.toByteArray(), UTF8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) m.put(URLDecoder.decode(kv, "UTF-8"), "");
            else m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
