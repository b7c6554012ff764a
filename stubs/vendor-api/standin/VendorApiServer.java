/*
 * Stand-in for the vendor's online-ordering API, for tests, the launch class and trying the app
 * by hand. It serves every call the app makes (sign-in, enrolment, tokens, the order queue,
 * fulfillment, undo, lookup, previous orders, handover, void, the station switch and telemetry)
 * on a loopback port, from data loaded out of a JSON seed file (vendor-seed.json beside it by
 * default) and kept in memory while it runs. Run on its own: see the README.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VendorApiServer {

    private static final Pattern ORDER_PATH =
            Pattern.compile("/v1/vendor/orders/([^/]+)/(fulfillment|undo-pickup|handover|void)");
    private static final long UNDO_WINDOW_MS = 60_000L;

    private final int port;
    private final JSONArray companies;
    /** Orders by station id; each is the seed's order with its live state. */
    private final Map<Long, List<JSONObject>> orders = new HashMap<>();
    private final Map<Long, String> stationStatus = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JSONObject> telemetry = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public VendorApiServer(int port, InputStream seed) throws IOException, JSONException {
        this.port = port;
        JSONObject root = new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        companies = root.getJSONArray("companies");
        long now = System.currentTimeMillis();
        for (JSONObject location : allLocations()) {
            stationStatus.put(location.getLong("id"), location.optString("status", "open"));
        }
        JSONObject byStation = root.getJSONObject("orders");
        for (java.util.Iterator<String> keys = byStation.keys(); keys.hasNext(); ) {
            String station = keys.next();
            List<JSONObject> list = new ArrayList<>();
            JSONArray seeded = byStation.getJSONArray(station);
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject o = seeded.getJSONObject(i);
                // Seed times are given as minutes before start-up and turned into absolute
                // milliseconds here, so seeded orders have the same ages on every run. The hosted
                // API instead reports the times orders were actually placed.
                long placed = now - o.optLong("placedMinutesAgo", 0) * 60_000L;
                o.put("placedAtMs", placed);
                o.put("stateSinceMs", now - o.optLong("stateMinutesAgo", o.optLong("placedMinutesAgo", 0)) * 60_000L);
                if (o.optInt("status") == 3 || o.optBoolean("voided")) {
                    o.put("fulfilledAtMs", now - o.optLong("finishedMinutesAgo", 0) * 60_000L);
                }
                if (!o.has("history")) o.put("history", new JSONArray());
                list.add(o);
            }
            orders.put(Long.parseLong(station), list);
        }
        start();
    }

    /** Starts serving (again, after {@link #stop}) with the state it holds. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/vendor/", this::handle);
        server.start();
    }

    /** Stops answering; the state stays for a later {@link #start}. */
    public synchronized void stop() {
        server.stop(0);
    }

    /** Drops every access token, so the next call is refused until the app mints a new one. */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    /** The live state of one order, as the server holds it. */
    public synchronized JSONObject order(String orderId) {
        for (List<JSONObject> list : orders.values()) {
            for (JSONObject o : list) if (o.optString("id").equals(orderId)) return o;
        }
        return null;
    }

    /** Every telemetry event received, oldest first. */
    public List<JSONObject> telemetry() {
        return telemetry;
    }

    // ---- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            JSONObject in = "POST".equals(method)
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new JSONObject();
            Answer answer;
            synchronized (this) {
                answer = route(method, path, exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders().getFirst("Authorization"), in);
            }
            status = answer.status;
            body = answer.body;
        } catch (JSONException e) {
            status = 400;
            body = "{\"message\":\"malformed request\"}";
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String method, String path, String query, String auth, JSONObject in) throws JSONException {
        if ("POST".equals(method)) {
            switch (path) {
                case "/v1/vendor/company": return company(in);
                case "/v1/vendor/clerk":   return clerk(in);
                case "/v1/vendor/enrol":   return enrol(in);
                case "/v1/vendor/token":   return token(in);
                default: break;
            }
        }
        JSONObject device = auth != null && auth.startsWith("Bearer ")
                ? devices.get(tokens.get(auth.substring(7))) : null;
        if (device == null) return new Answer(401, message("unauthorized"));
        long station = device.getLong("locationId");
        if ("GET".equals(method) && "/v1/vendor/orders".equals(path)) {
            JSONObject out = new JSONObject();
            out.put("timezone", companyOf(device).optString("timezone", "UTC"));
            out.put("orders", wire(open(station)));
            return ok(out);
        }
        if ("GET".equals(method) && "/v1/vendor/orders/lookup".equals(path)) return lookup(station, query);
        if ("GET".equals(method) && "/v1/vendor/orders/previous".equals(path)) {
            return ok(new JSONObject().put("recent", wire(finished(station, null))));
        }
        if ("/v1/vendor/station".equals(path)) {
            return "POST".equals(method) ? setStation(device, in) : ok(stationState(station));
        }
        if ("POST".equals(method) && "/v1/vendor/telemetry".equals(path)) {
            JSONArray events = in.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) telemetry.add(events.getJSONObject(i));
            return ok(new JSONObject().put("accepted", events.length()));
        }
        Matcher m = ORDER_PATH.matcher(path);
        if (m.matches()) {
            JSONObject order = find(station, m.group(1));
            if (order == null) return new Answer(404, message("no such order"));
            switch (m.group(2)) {
                case "fulfillment": return fulfil(device, order, in.getInt("toStatus"), in.optLong("userId"));
                case "undo-pickup": return undo(device, order, in.optLong("userId"));
                case "handover":    return ok(wire(order));
                default:            return voidOrder(device, order, in);
            }
        }
        return new Answer(404, message("no such call"));
    }

    // ---- sign-in and enrolment

    private Answer company(JSONObject in) throws JSONException {
        if (!in.has("tabletLogin") || !in.has("password")) return new Answer(400, message("missing field"));
        for (int i = 0; i < companies.length(); i++) {
            JSONObject c = companies.getJSONObject(i);
            if (c.getString("login").equals(in.getString("tabletLogin"))
                    && c.getString("password").equals(in.getString("password"))) {
                JSONArray events = new JSONArray();
                JSONArray seeded = c.getJSONArray("events");
                for (int e = 0; e < seeded.length(); e++) events.put(choice(seeded.getJSONObject(e)));
                return ok(new JSONObject().put("companyId", c.getLong("id"))
                        .put("displayName", c.getString("name")).put("events", events));
            }
        }
        return new Answer(401, message("no match"));
    }

    private Answer clerk(JSONObject in) throws JSONException {
        JSONObject company = companyById(in.optLong("companyId"));
        JSONObject clerk = company == null ? null : clerkBy(company, "username", in.optString("username"));
        JSONObject event = company == null ? null : byId(company.getJSONArray("events"), in.optLong("locationGroupId"));
        if (clerk == null || event == null || !clerk.getString("pin").equals(in.optString("password"))) {
            return new Answer(401, message("no match"));
        }
        JSONArray locations = new JSONArray();
        JSONArray held = clerk.getJSONArray("locations");
        JSONArray atEvent = event.getJSONArray("locations");
        for (int i = 0; i < atEvent.length(); i++) {
            JSONObject location = atEvent.getJSONObject(i);
            for (int h = 0; h < held.length(); h++) {
                if (held.getLong(h) == location.getLong("id")) locations.put(choice(location));
            }
        }
        if (locations.length() == 0) return new Answer(403, message("no location at this event"));
        return ok(new JSONObject().put("userId", clerk.getLong("id")).put("name", clerk.getString("name"))
                .put("admin", clerk.optBoolean("admin")).put("locations", locations));
    }

    private Answer enrol(JSONObject in) throws JSONException {
        JSONObject company = companyById(in.optLong("companyId"));
        if (company == null || clerkBy(company, "id", in.optLong("userId")) == null
                || locationIn(company, in.optLong("locationId")) == null || !in.has("deviceId")) {
            return new Answer(401, message("unknown company, station or clerk"));
        }
        String credential = secret();
        devices.put(in.getString("deviceId"), new JSONObject().put("credential", credential)
                .put("companyId", company.getLong("id")).put("locationId", in.getLong("locationId"))
                .put("userId", in.getLong("userId")).put("deviceId", in.getString("deviceId")));
        return ok(new JSONObject().put("deviceCredential", credential));
    }

    private Answer token(JSONObject in) throws JSONException {
        JSONObject device = devices.get(in.optString("deviceId"));
        if (device == null || !device.getString("credential").equals(in.optString("deviceCredential"))) {
            return new Answer(401, message("unknown device"));
        }
        String token = secret();
        tokens.put(token, in.getString("deviceId"));
        return ok(new JSONObject().put("accessToken", token));
    }

    // ---- orders

    private Answer fulfil(JSONObject device, JSONObject order, int toStatus, long userId) throws JSONException {
        long now = System.currentTimeMillis();
        order.put("status", toStatus).put("stateSinceMs", now);
        if (toStatus == 3) order.put("fulfilledAtMs", now);
        step(device, order, toStatus, userId, now);
        return ok(new JSONObject().put("orderId", order.getString("id")).put("fulfillmentStatus", toStatus));
    }

    private Answer undo(JSONObject device, JSONObject order, long userId) throws JSONException {
        long now = System.currentTimeMillis();
        if (order.optInt("status") != 3 || now - order.optLong("fulfilledAtMs") >= UNDO_WINDOW_MS) {
            return new Answer(409, message("too late to undo"));
        }
        order.put("status", 2).put("stateSinceMs", now).remove("fulfilledAtMs");
        step(device, order, 2, userId, now);
        return ok(new JSONObject().put("orderId", order.getString("id")).put("fulfillmentStatus", 2));
    }

    private void step(JSONObject device, JSONObject order, int toStatus, long userId, long now) throws JSONException {
        JSONObject company = companyOf(device);
        JSONObject clerk = clerkBy(company, "id", userId);
        JSONObject location = locationIn(company, device.getLong("locationId"));
        order.getJSONArray("history").put(new JSONObject().put("toStatus", toStatus).put("occurredAt", iso(now))
                .put("clerk", clerk == null ? JSONObject.NULL : clerk.getString("name"))
                .put("deviceId", device.getString("deviceId"))
                .put("stationName", location.getString("name")));
    }

    private Answer voidOrder(JSONObject device, JSONObject order, JSONObject in) throws JSONException {
        String code = companyOf(device).optString("managerCode", "");
        if (code.isEmpty()) return new Answer(403, new JSONObject().put("error", "no_admin_code"));
        if (!code.equals(in.optString("adminCode"))) return new Answer(403, new JSONObject().put("error", "wrong_code"));
        if (in.has("orderItemIds")) return new Answer(501, message("line voids are not supported"));
        order.put("voided", true).put("fulfilledAtMs", System.currentTimeMillis());
        return ok(new JSONObject().put("outcome", "requested"));
    }

    private Answer lookup(long station, String query) throws JSONException {
        String term = "";
        if (query != null && query.startsWith("term=")) {
            term = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8).trim().toLowerCase(Locale.US);
        }
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject o : open(station)) if (matches(o, term)) open.add(o);
        return ok(new JSONObject().put("orders", wire(open)).put("recent", wire(finished(station, term))));
    }

    private static boolean matches(JSONObject order, String term) throws JSONException {
        return !term.isEmpty() && (order.getString("code").equalsIgnoreCase(term)
                || order.getString("guest").toLowerCase(Locale.US).contains(term));
    }

    private List<JSONObject> open(long station) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : orders.getOrDefault(station, new ArrayList<>())) {
            if (o.optInt("status") <= 2 && !o.optBoolean("voided")) out.add(o);
        }
        out.sort(Comparator.comparingLong(o -> o.optLong("placedAtMs")));
        return out;
    }

    /** Picked-up or voided orders, newest first; only those matching the term when one is given. */
    private List<JSONObject> finished(long station, String term) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : orders.getOrDefault(station, new ArrayList<>())) {
            boolean done = o.optInt("status") == 3 || o.optBoolean("voided");
            if (done && (term == null || matches(o, term))) out.add(o);
        }
        out.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("fulfilledAtMs")).reversed());
        return out;
    }

    private JSONObject find(long station, String idOrCode) throws JSONException {
        for (JSONObject o : orders.getOrDefault(station, new ArrayList<>())) {
            if (o.getString("id").equals(idOrCode) || o.getString("code").equalsIgnoreCase(idOrCode)) return o;
        }
        return null;
    }

    // ---- the station switch

    private JSONObject stationState(long station) throws JSONException {
        String status = stationStatus.get(station);
        JSONObject location = locationIn(null, station);
        boolean reopenable = !"closed_at_server".equals(status) && location.optBoolean("reopenable", true);
        return new JSONObject().put("status", status).put("reopenableHere", reopenable);
    }

    private Answer setStation(JSONObject device, JSONObject in) throws JSONException {
        long station = device.getLong("locationId");
        String code = companyOf(device).optString("managerCode", "");
        if (code.isEmpty() || !code.equals(in.optString("adminCode"))) {
            return new Answer(403, message("manager code not accepted"));
        }
        boolean closing = in.getBoolean("closed");
        if (!closing && "closed_at_server".equals(stationStatus.get(station))) {
            return new Answer(409, message("closed centrally"));
        }
        stationStatus.put(station, closing ? "closed_at_station" : "open");
        return ok(stationState(station));
    }

    // ---- wire shapes

    private static JSONObject choice(JSONObject row) throws JSONException {
        return new JSONObject().put("id", row.getLong("id")).put("name", row.getString("name"))
                .put("sub", row.optString("sub", "")).put("eyebrow", row.optString("eyebrow", ""));
    }

    private static JSONArray wire(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : list) out.put(wire(o));
        return out;
    }

    private static JSONObject wire(JSONObject o) throws JSONException {
        JSONObject out = new JSONObject()
                .put("orderId", o.getString("id"))
                .put("uniqueServingNumber", o.getString("code"))
                .put("customerName", o.getString("guest"))
                .put("fulfillmentStatus", o.optInt("status"))
                .put("receivedTimestamp", iso(o.getLong("placedAtMs")))
                .put("stateSince", iso(o.getLong("stateSinceMs")))
                .put("destinationName", o.isNull("destination") ? JSONObject.NULL : o.getString("destination"))
                .put("voided", o.optBoolean("voided"))
                .put("history", o.getJSONArray("history"))
                .put("items", o.optJSONArray("items") == null ? new JSONArray() : o.getJSONArray("items"));
        JSONObject timings = o.optJSONObject("timings");
        if (timings != null) {
            for (java.util.Iterator<String> keys = timings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, timings.getInt(key));
            }
        }
        if (o.has("fulfilledAtMs")) out.put("fulfilledAt", iso(o.getLong("fulfilledAtMs")));
        JSONArray messages = new JSONArray();
        JSONArray seeded = o.optJSONArray("messages");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject m = seeded.getJSONObject(i);
            messages.put(new JSONObject().put("kind", m.getInt("kind")).put("outcome", m.getInt("outcome"))
                    .put("occurredAt", iso(o.getLong("placedAtMs"))));
        }
        return out.put("guestMessages", messages);
    }

    private static String iso(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    // ---- look-ups

    private JSONObject companyById(long id) throws JSONException {
        return byId(companies, id);
    }

    private JSONObject companyOf(JSONObject device) throws JSONException {
        return companyById(device.getLong("companyId"));
    }

    private static JSONObject clerkBy(JSONObject company, String key, Object value) throws JSONException {
        JSONArray clerks = company.getJSONArray("clerks");
        for (int i = 0; i < clerks.length(); i++) {
            JSONObject clerk = clerks.getJSONObject(i);
            if (String.valueOf(clerk.get(key)).equals(String.valueOf(value))) return clerk;
        }
        return null;
    }

    /** A station of the given company (of any company when null). */
    private JSONObject locationIn(JSONObject company, long id) throws JSONException {
        for (JSONObject location : allLocations()) {
            if (location.getLong("id") == id && (company == null || location.getLong("companyId") == company.getLong("id"))) {
                return location;
            }
        }
        return null;
    }

    private List<JSONObject> allLocations() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int c = 0; c < companies.length(); c++) {
            JSONObject company = companies.getJSONObject(c);
            JSONArray events = company.getJSONArray("events");
            for (int e = 0; e < events.length(); e++) {
                JSONArray locations = events.getJSONObject(e).getJSONArray("locations");
                for (int l = 0; l < locations.length(); l++) {
                    out.add(locations.getJSONObject(l).put("companyId", company.getLong("id")));
                }
            }
        }
        return out;
    }

    private static JSONObject byId(JSONArray rows, long id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("id") == id) return rows.getJSONObject(i);
        }
        return null;
    }

    private String secret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    private static Answer ok(JSONObject body) {
        return new Answer(200, body);
    }

    private static final class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException, JSONException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        try (InputStream seed = args.length > 1 ? Files.newInputStream(Paths.get(args[1]))
                : VendorApiServer.class.getResourceAsStream("/standin/vendor-seed.json")) {
            new VendorApiServer(port, seed);
        }
        System.out.println("vendor API stand-in on http://127.0.0.1:" + port);
    }
}
