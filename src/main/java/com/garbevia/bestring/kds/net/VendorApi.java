/*
 * Wraps the vendor HTTP API for the kitchen display: enrolment and token minting go over the
 * credential-free client, and every queue, search, action, station and telemetry call goes over
 * the client that carries the authenticator, which gets tokens from mintToken. Each call builds a
 * JSON body or URL, checks the status code (mapping specific codes to the IOException subclasses
 * declared here), then parses the JSON answer. Order arrays go through parseOrders and parseOrder
 * into QueueOrder objects, with missing fields replaced by defaults or the current time.
 * Reachability is shared static state: the interceptor marks every answered request, and
 * fetchQueue also marks each poll's success and duration or its failure. Each queue fetch also
 * updates the volatile eventTimeZone that other threads read.
 */
package com.garbevia.bestring.kds.net;

import android.net.TrafficStats;

import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.queue.FulfillmentStep;
import com.garbevia.bestring.kds.queue.GuestMessage;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePoller;
import com.garbevia.bestring.kds.station.StationState;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Kitchen Display's calls to the vendor API.
 *
 * <p><b>Two HTTP clients.</b> {@code plain} carries no credentials and is used for enrolment
 * and token minting; {@code client} is built on top of it and carries
 * {@link VendorAuthenticator}, and every other call goes through it.
 *
 * <p>Every method is blocking; call from a background thread.
 */
public class VendorApi {

    /**
     * Log tag passed as the first argument to every KdsLog call in this class.
     */
    private static final String WHERE = "api";
    /**
     * Media type for every request body built here, whether through post or directly.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Applies to both clients, since client is derived from plain with newBuilder and keeps its
     * timeouts.
     */
    private static final long READ_TIMEOUT_SECONDS = 12;

    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    /**
     * Stored without trailing slashes, and every path appended here starts with "/", so URLs get
     * exactly one slash: "x/api//" becomes "x/api", then "/v1/vendor/orders" is appended.
     */
    private final String baseUrl;
    private final CredentialStore credentials;
    /**
     * Also the base of client, which therefore inherits its timeouts, tagging socket factory and
     * reachability interceptor.
     */
    private final OkHttpClient plain;
    private final OkHttpClient client;

    public VendorApi(String baseUrl, CredentialStore credentials) {
        // A null base URL becomes "", so every request URL is just its path; "/+$" strips one or
        // more trailing slashes.
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        this.credentials = credentials;
        this.plain = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                // Tags every socket this client opens for traffic accounting.
                .socketFactory(new TaggingSocketFactory())
                .addInterceptor(chain -> {
                    // proceed throws when no answer arrives, so the success mark below is skipped
                    // for network failures and set for any status code.
                    Response response = chain.proceed(chain.request());
                    // Reached only when the server answered, whatever the status code.
                    ApiReachability.markSuccess(System.currentTimeMillis());
                    return response;
                })
                .build();

        // mintToken posts over plain, so the token request never carries a bearer header and never
        // passes through this authenticator.
        VendorAuthenticator authenticator =
                new VendorAuthenticator(credentials, this::mintToken);
        // One instance serves as both interceptor and OkHttp Authenticator; OkHttp consults the
        // Authenticator when a response comes back 401.
        this.client = plain.newBuilder()
                .addInterceptor(authenticator)
                .authenticator(authenticator)
                .build();
    }

    // ------------------------------------------------------------------ enrolment / auth

    public void enrol(long companyId, long locationId, long onlineOrderingUserId,
                      String deviceId) throws IOException {
        // JSON build failures are wrapped as IOException, so callers of enrol handle a single
        // exception type.
        JSONObject body = new JSONObject();
        try {
            body.put("companyId", companyId);
            body.put("locationId", locationId);
            body.put("userId", onlineOrderingUserId);
            body.put("deviceId", deviceId);
        } catch (JSONException e) {
            throw new IOException("could not build the enrolment request", e);
        }

        try {
            // Sent over plain because the device holds no credential yet; a 401 here raises
            // Refused, which is caught by the IOException branch below, logged and rethrown.
            JSONObject reply = post(plain, "/v1/vendor/enrol", body);
            // Runs only when the reply has a string deviceCredential; if it is missing, getString
            // throws JSONException and the credential store is left untouched.
            credentials.saveEnrolment(
                    reply.getString("deviceCredential"), deviceId, companyId, locationId);
            KdsLog.info(WHERE, "enrolled device " + deviceId
                    + " company=" + companyId + " location=" + locationId);
        } catch (JSONException e) {
            KdsLog.warn(WHERE, "enrol: no credential in the answer", e);
            throw new IOException("the server did not return a device credential", e);
        } catch (IOException e) {
            KdsLog.warn(WHERE, "enrol failed against " + baseUrl
                    + " (this tablet will not poll until it enrols)", e);
            throw e;
        }
    }

    /** Called by the authenticator: this device's credential in, a bearer token out. */
    private String mintToken(String deviceId, String deviceCredential) throws IOException {
        // The body pairs the device id with its stored credential; the reply's accessToken is the
        // bearer token handed back to the authenticator.
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            body.put("deviceCredential", deviceCredential);
        } catch (JSONException e) {
            throw new IOException("could not build the token request", e);
        }
        try {
            // Refused must be caught before the general IOException branch because it is a
            // subclass of IOException; only a 401 yields null, and every other failure is thrown.
            String token = post(plain, "/v1/vendor/token", body).getString("accessToken");
            KdsLog.info(WHERE, "token minted for " + deviceId);
            return token;
        } catch (Refused e) {
            // A 401 on the token call means the credential itself was refused; null tells
            // the caller there is no token to retry with.
            KdsLog.warn(WHERE, "token refused for " + deviceId
                    + " -- this device looks revoked, it will stop retrying", e);
            return null;
        } catch (JSONException e) {
            KdsLog.warn(WHERE, "token: no accessToken in the answer", e);
            throw new IOException("the server did not return a token", e);
        } catch (IOException e) {
            KdsLog.warn(WHERE, "token: failed against " + baseUrl, e);
            throw e;
        }
    }

    // ------------------------------------------------------------------ the queue

    /** The open orders, over the authenticated client. Records the poll's outcome and duration. */
    public List<QueueOrder> fetchQueue() throws IOException {
        // The full poll: GET the open orders, update the event timezone, parse, and record the
        // poll's outcome with ApiReachability.
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/orders")
                .get()
                .build();
        // Timed from before the request is sent.
        long startedAt = System.currentTimeMillis();
        // try-with-resources closes the response on every path, including the throws below.
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders", response.code());
            if (!response.isSuccessful()) {
                ApiReachability.markQueueFetchFailed();
                throw new IOException("queue returned " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                ApiReachability.markQueueFetchFailed();
                throw new IOException("empty queue response");
            }
            try {
                // The body is read once into a string; an OkHttp ResponseBody can only be consumed
                // once.
                JSONObject root = new JSONObject(responseBody.string());
                // Runs before the orders are parsed, so a timezone in this answer is kept even if
                // parseQueue then throws.
                rememberTimeZone(root);
                // An answer without an "orders" array gives an empty list, which still counts as a
                // successful fetch.
                List<QueueOrder> orders = parseQueue(root);
                KdsLog.info(WHERE, "queue: " + orders.size() + " open order(s)");
                // Marked only once the body has been read and parsed.
                ApiReachability.markQueueFetch(System.currentTimeMillis() - startedAt);
                return orders;
            } catch (JSONException e) {
                KdsLog.warn(WHERE, "queue: could not read the answer", e);
                ApiReachability.markQueueFetchFailed();
                throw new IOException("could not read the queue", e);
            }
        } catch (IOException e) {
            // Catches execute and body-read failures as well as the IOExceptions thrown above,
            // then rethrows each one unchanged.
            ApiReachability.markQueueFetchFailed();
            throw e;
        }
    }

    // ------------------------------------------------------------------ actions

    public void advance(String orderId, int toStatus, long clerkUserId) throws IOException {
        // Moves an order to toStatus on behalf of the clerk and tags it with this device's id from
        // the credential store.
        JSONObject body = new JSONObject();
        try {
            body.put("toStatus", toStatus);
            body.put("userId", clerkUserId);
            body.put("deviceId", credentials.getDeviceId());
        } catch (JSONException e) {
            throw new IOException("could not build the fulfillment request", e);
        }
        // The reply is parsed but not used; any non-2xx status, or an answer that is not a JSON
        // object, surfaces as an IOException.
        post(client, "/v1/vendor/orders/" + orderId + "/fulfillment", body);
    }

    /**
     * Same shape as advance but without a target status; the server resolves the undo from the
     * order id.
     */
    public void undoPickup(String orderId, long clerkUserId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", clerkUserId);
            body.put("deviceId", credentials.getDeviceId());
        } catch (JSONException e) {
            throw new IOException("could not build the undo request", e);
        }
        post(client, "/v1/vendor/orders/" + orderId + "/undo-pickup", body);
    }

    /** Open orders matching the term, searched server-side. */
    public List<QueueOrder> lookup(String term) throws IOException {
        // One round trip; the finished-orders list from the same answer is dropped.
        return search(term).open;
    }

    /**
     * Open orders matching the term, plus recent finished ones. Same single round trip as
     * {@link #lookup}, two lists from it.
     */
    public SearchResult search(String term) throws IOException {
        // addQueryParameter percent-encodes the term, so a term containing spaces or "&" stays a
        // single parameter.
        HttpUrl url = HttpUrl.parse(baseUrl + "/v1/vendor/orders/lookup").newBuilder()
                .addQueryParameter("term", term).build();
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders/lookup", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("lookup returned " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("empty lookup response");
            }
            try {
                JSONObject root = new JSONObject(responseBody.string());
                // Open matches come from the "orders" array and finished ones from "recent";
                // either key may be missing and gives an empty list.
                return new SearchResult(
                        parseQueue(root), parseOrders(root, "recent"));
            } catch (JSONException e) {
                throw new IOException("could not read the lookup answer", e);
            }
        }
    }

    /** Finished orders. Same shape as the queue. */
    public List<QueueOrder> previous() throws IOException {
        // No reachability marks here; only fetchQueue records them.
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/orders/previous")
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders/previous", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("previous returned " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("empty previous response");
            }
            try {
                // Reads the same "recent" key as the finished half of search.
                return parseOrders(new JSONObject(responseBody.string()), "recent");
            } catch (JSONException e) {
                throw new IOException("could not read the previous answer", e);
            }
        }
    }

    /** One order with its handover detail, resolved server-side from the given code. */
    public QueueOrder handover(String code) throws IOException {
        // The code is placed as a path segment, unencoded.
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/orders/" + code + "/handover")
                .get().build();
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders/{id}/handover", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("handover returned " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("empty handover response");
            }
            try {
                // Expects a single order object at the root rather than an array.
                return parseOrder(new JSONObject(responseBody.string()));
            } catch (JSONException e) {
                throw new IOException("could not read the handover answer", e);
            }
        }
    }

    /** What the server made of a void request; anything unrecognised reads as PENDING. */
    public enum VoidOutcome {
        /**
         * Returned when the answer's outcome is exactly "requested".
         */
        REQUESTED,
        /**
         * Returned for an outcome of "pending", for any other or missing outcome, and for a 2xx
         * body that cannot be read as JSON.
         */
        PENDING,
        /**
         * Returned when the answer's outcome is exactly "rejected".
         */
        REJECTED
    }

    /**
     * @param orderItemIds the lines to take off. Null or empty means the whole order. A 501
     *                     answer raises {@link VoidItemsUnsupported}.
     * @throws IOException {@link VoidRefused} when the code did not match this menu, or
     * {@link VoidNotConfigured} when the menu has no manager code configured.
     */
    public VoidOutcome voidOrder(String orderId, String adminCode, List<Long> orderItemIds)
            throws IOException {
        // orderItemIds is only added when non-empty, so null and an empty list produce the same
        // whole-order request.
        JSONObject body = new JSONObject();
        try {
            body.put("adminCode", adminCode);
            if (orderItemIds != null && !orderItemIds.isEmpty()) {
                JSONArray ids = new JSONArray();
                // Each element is unboxed with longValue, so every id in the list must be
                // non-null.
                for (Long id : orderItemIds) ids.put(id.longValue());
                body.put("orderItemIds", ids);
            }
        } catch (JSONException e) {
            throw new IOException("could not build the void request", e);
        }
        String path = "/v1/vendor/orders/" + orderId + "/void";
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // Built directly rather than through post, because post would turn a 403 or 501 into a
        // plain IOException and would not keep the body needed to tell 403s apart.
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", path, response.code());
            ResponseBody responseBody = response.body();
            // The body is read before the status checks, since a 403 is told apart by it.
            String raw = responseBody == null ? "" : responseBody.string();
            // A 403 whose body contains "no_admin_code" anywhere gives VoidNotConfigured; any
            // other 403 body, including an empty one, gives VoidRefused.
            if (response.code() == 403) {
                if (raw.contains("no_admin_code")) {
                    KdsLog.warn(WHERE, "void " + orderId + ": the menu has no manager code");
                    throw new VoidNotConfigured("no manager code is configured for this menu");
                }
                KdsLog.warn(WHERE, "void " + orderId + ": manager code not accepted");
                throw new VoidRefused("that manager code was not accepted");
            }
            // Checked whether or not line ids were sent.
            if (response.code() == 501) {
                KdsLog.warn(WHERE, "void " + orderId + ": line voids are not available");
                throw new VoidItemsUnsupported("voiding single lines is not available");
            }
            // Any other non-2xx code ends as a plain IOException carrying the code.
            if (!response.isSuccessful()) {
                throw new IOException("void returned " + response.code());
            }
            try {
                // A missing outcome defaults to "", which is neither "requested" nor "rejected":
                // {"outcome":"approved"} and {} both give PENDING.
                String outcome = new JSONObject(raw).optString("outcome", "");
                VoidOutcome result = "requested".equals(outcome)
                        ? VoidOutcome.REQUESTED
                        : "rejected".equals(outcome) ? VoidOutcome.REJECTED : VoidOutcome.PENDING;
                KdsLog.info(WHERE, "void " + orderId + ": " + result);
                return result;
            } catch (JSONException e) {
                // The server accepted the request; an unreadable answer is not a failure.
                KdsLog.warn(WHERE, "void " + orderId + ": accepted, answer unreadable", e);
                return VoidOutcome.PENDING;
            }
        }
    }

    /** Thrown when the manager's code did not match. */
    public static final class VoidRefused extends IOException {
        /**
         * Extends IOException, so a caller catching only IOException still receives it; to tell it
         * apart, catch it before IOException.
         */
        VoidRefused(String message) { super(message); }
    }

    /** Thrown when the menu has no manager code at all. Distinct, because "try again" is not
     *  the advice for it. */
    public static final class VoidNotConfigured extends IOException {
        VoidNotConfigured(String message) { super(message); }
    }

    /** Thrown when line voids are not available. */
    public static final class VoidItemsUnsupported extends IOException {
        /**
         * Raised by voidOrder on any 501, whether or not line ids were sent.
         */
        VoidItemsUnsupported(String message) { super(message); }
    }

    /** Thrown when the manager code for a station change was not accepted. */
    public static final class StationRefused extends IOException {
        /**
         * Raised by setStation on any 403, whatever the body says.
         */
        StationRefused(String message) { super(message); }
    }

    /** Thrown when this station was closed centrally and will not reopen here. */
    public static final class StationServerClosed extends IOException {
        /**
         * Raised by setStation on a 409.
         */
        StationServerClosed(String message) { super(message); }
    }

    /** Read the kitchen's station switch. */
    public StationState readStation() throws IOException {
        // A plain GET; no admin code is needed to read the switch.
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/station").get().build();
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/station", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("station returned " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) throw new IOException("empty station response");
            try {
                // The answer is handed whole to StationState.from; any JSONException it raises
                // becomes an IOException here.
                return StationState.from(new JSONObject(responseBody.string()));
            } catch (JSONException e) {
                throw new IOException("could not read the station", e);
            }
        }
    }

    /**
     * Close or reopen the station.
     *
     * @throws StationRefused       the code did not match
     * @throws StationServerClosed  central has closed this station and will not reopen it here
     */
    public StationState setStation(boolean closed, String adminCode, long clerkUserId)
            throws IOException {
        // Both closing and reopening send the manager code and the clerk's id.
        JSONObject body = new JSONObject();
        try {
            body.put("closed", closed);
            body.put("adminCode", adminCode);
            body.put("userId", clerkUserId);
        } catch (JSONException e) {
            throw new IOException("could not build the station request", e);
        }
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/station")
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", "/v1/vendor/station", response.code());
            ResponseBody responseBody = response.body();
            // Read before the status checks, as in voidOrder, though only a successful answer is
            // parsed.
            String raw = responseBody == null ? "" : responseBody.string();
            // Status codes are checked in this order: 403, then 409, then any other non-2xx.
            if (response.code() == 403) {
                KdsLog.warn(WHERE, "station: manager code not accepted");
                throw new StationRefused("that manager code was not accepted");
            }
            if (response.code() == 409) {
                KdsLog.warn(WHERE, "station: closed centrally, not reopenable here");
                throw new StationServerClosed("this station was closed centrally");
            }
            if (!response.isSuccessful()) {
                throw new IOException("station returned " + response.code());
            }
            try {
                // The returned state is the server's view after the change, not the requested
                // value.
                StationState result = StationState.from(new JSONObject(raw));
                KdsLog.info(WHERE, "station is now " + result.getStatus());
                return result;
            } catch (JSONException e) {
                throw new IOException("could not read the station's answer", e);
            }
        }
    }

    /**
     * Ship a batch of telemetry events over the authenticated client.
     *
     * @return how many events the server accepted; the batch size when it does not say
     */
    public int postTelemetry(List<TelemetryEvent> batch) throws IOException {
        // detailJson is left out entirely when the event has none.
        JSONObject body = new JSONObject();
        // An empty batch still sends {"events":[]}.
        try {
            JSONArray events = new JSONArray();
            for (TelemetryEvent e : batch) {
                JSONObject one = new JSONObject();
                // The action is sent as its enum constant name.
                one.put("action", e.getAction().name());
                one.put("occurredAtMs", e.getOccurredAtMs());
                if (e.getDetailJson() != null) one.put("detailJson", e.getDetailJson());
                events.put(one);
            }
            body.put("events", events);
        } catch (JSONException e) {
            throw new IOException("could not build the telemetry batch", e);
        }

        JSONObject reply = post(client, "/v1/vendor/telemetry", body);
        // Falls back to the batch size when the reply has no readable "accepted": a batch of 5
        // with reply {} returns 5, while {"accepted":3} returns 3.
        return reply.optInt("accepted", batch.size());
    }

    /**
     * Each fetch on the returned adapter runs the full fetchQueue, including its reachability
     * marks and timezone update.
     */
    public QueuePoller.QueueFetcher asFetcher() {
        return new QueuePoller.QueueFetcher() {
            @Override
            public List<QueueOrder> fetch() throws IOException {
                return VendorApi.this.fetchQueue();
            }
        };
    }

    /** A searched term's matches, split into open and finished orders. */
    public static final class SearchResult {
        /** Orders still open. */
        public final List<QueueOrder> open;
        /** Recent finished orders. */
        public final List<QueueOrder> previous;
        /**
         * Stores the given lists as they are.
         */
        SearchResult(List<QueueOrder> open, List<QueueOrder> previous) {
            this.open = open;
            this.previous = previous;
        }
    }

    /** A 401 from the server. */
    private static final class Refused extends IOException {
        /**
         * Thrown only by post on a 401; mintToken turns it into a null token, and every other
         * caller just sees an IOException.
         */
        Refused(String m) { super(m); }
    }

    /** Tags the calling thread and every socket it creates with this API's traffic tag. */
    private static final class TaggingSocketFactory extends SocketFactory {
        /**
         * Tag value given to TrafficStats for both the calling thread and each socket.
         */
        private static final int TAG_VENDOR_API = 0x004B4453;
        /**
         * Creates the actual sockets; this class only tags them.
         */
        private final SocketFactory delegate = SocketFactory.getDefault();

        /**
         * The thread tag is set first because tagSocket applies the calling thread's current tags;
         * the thread stays tagged after this call returns.
         */
        private Socket tag(Socket socket) throws IOException {
            TrafficStats.setThreadStatsTag(TAG_VENDOR_API);
            TrafficStats.tagSocket(socket);
            return socket;
        }

        /**
         * Every overload delegates and then tags, so the tag applies whichever form the HTTP
         * client uses.
         */
        @Override public Socket createSocket() throws IOException {
            return tag(delegate.createSocket());
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return tag(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
                throws IOException {
            return tag(delegate.createSocket(host, port, local, localPort));
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return tag(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress local,
                                             int localPort) throws IOException {
            return tag(delegate.createSocket(host, port, local, localPort));
        }
    }

    // ------------------------------------------------------------------ plumbing

    private JSONObject post(OkHttpClient http, String path, JSONObject body) throws IOException {
        // Shared POST path for JSON calls over either client; the caller picks plain or client.
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = http.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", path, response.code());
            // Checked before isSuccessful so a 401 gets its own type, which mintToken relies on to
            // detect a refused credential.
            if (response.code() == 401) {
                throw new Refused("refused by the server");
            }
            if (!response.isSuccessful()) {
                throw new IOException("server returned " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) throw new IOException("empty response");
            try {
                // The answer must be a JSON object; an array, empty text or non-JSON fails with
                // IOException.
                return new JSONObject(responseBody.string());
            } catch (JSONException e) {
                throw new IOException("could not read the server's answer", e);
            }
        }
    }

    /** The event's timezone, as the server last reported it; null until it has. */
    private volatile String eventTimeZone;

    /**
     * Volatile, so a zone written on the polling thread is visible to readers on other threads.
     */
    public String eventTimeZone() { return eventTimeZone; }

    /** Read on every queue fetch, so a changed setting is picked up without a restart. */
    private void rememberTimeZone(JSONObject root) {
        // isNull is true for both a missing key and JSON null, so a JSON null is never read as
        // text.
        String zone = root.isNull("timezone") ? null : root.optString("timezone", null);
        // A missing or blank zone keeps the previous value, so once set the zone is never cleared.
        if (zone != null && !zone.trim().isEmpty()) {
            zone = zone.trim();
            // Logged only on change: "Europe/Berlin" on two polls in a row logs once.
            if (!zone.equals(eventTimeZone)) {
                KdsLog.info(WHERE, "event timezone from server: " + zone
                        + " (device is " + TimeZone.getDefault().getID() + ")");
            }
            eventTimeZone = zone;
        }
    }

    /**
     * The queue's orders live under the "orders" key.
     */
    private static List<QueueOrder> parseQueue(JSONObject root) throws JSONException {
        return parseOrders(root, "orders");
    }

    private static List<QueueOrder> parseOrders(JSONObject root, String key)
            throws JSONException {
        // optJSONArray gives null for a missing key or a value that is not an array, and both
        // return an empty list.
        JSONArray orders = root.optJSONArray(key);
        List<QueueOrder> out = new ArrayList<>();
        if (orders == null) return out;
        for (int i = 0; i < orders.length(); i++) {
            // getJSONObject throws when an element is not an object, which fails the whole list
            // rather than skipping that element.
            out.add(parseOrder(orders.getJSONObject(i)));
        }
        return out;
    }

    private static QueueOrder parseOrder(JSONObject o) throws JSONException {
        // A missing or null fulfillmentStatus counts as status 0.
        int status = o.isNull("fulfillmentStatus") ? 0 : o.getInt("fulfillmentStatus");
        // With no "orderId", the "id" value is turned to text; if both are absent the id becomes
        // the text "null". A missing receivedTimestamp gives the current time.
        QueueOrder order = new QueueOrder(
                o.optString("orderId", String.valueOf(o.opt("id"))),
                o.optString("uniqueServingNumber", ""),
                o.optString("customerName", ""),
                status,
                parseTimestamp(o.optString("receivedTimestamp", null)));
        // A JSON null destination becomes "" rather than the text "null".
        order.withDestination(o.isNull("destinationName")
                ? "" : o.optString("destinationName", ""));
        // Each missing threshold falls back to OrderTimings.DEFAULT, except the start-to-ready
        // minimum, which falls back to 0: sending only newToStartMaxSeconds=300 gives 300, 0, then
        // the two defaults.
        order.withTimings(parseTimestamp(o.optString("stateSince", null)),
                new OrderTimings(
                        o.optInt("newToStartMaxSeconds",
                                OrderTimings.DEFAULT.getNewToStartMaxSeconds()),
                        o.optInt("startToReadyMinSeconds", 0),
                        o.optInt("startToReadyMaxSeconds",
                                OrderTimings.DEFAULT.getStartToReadyMaxSeconds()),
                        o.optInt("readyToPickupMaxSeconds",
                                OrderTimings.DEFAULT.getReadyToPickupMaxSeconds())));
        order.withItems(parseItems(o));
        // Set for every parsed order, not only handover answers; a missing fulfilledAt becomes the
        // current time and voided defaults to false.
        order.setHandoverDetail(
                parseTimestamp(o.optString("fulfilledAt", null)),
                o.optBoolean("voided", false),
                parseHistory(o),
                parseGuestMessages(o));
        return order;
    }

    /** Empty when the answer carries no guest messages. */
    private static List<GuestMessage> parseGuestMessages(JSONObject o) throws JSONException {
        // A missing kind or outcome is stored as -1; a missing occurredAt becomes the current
        // time.
        List<GuestMessage> out = new ArrayList<>();
        JSONArray arr = o.optJSONArray("guestMessages");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.getJSONObject(i);
            out.add(new GuestMessage(
                    m.optInt("kind", -1),
                    m.optInt("outcome", -1),
                    parseTimestamp(m.optString("occurredAt", null))));
        }
        return out;
    }

    /** The fulfillment history, in the order sent. Empty when the answer has none. */
    private static List<FulfillmentStep> parseHistory(JSONObject o) throws JSONException {
        // A missing toStatus becomes 0, and each missing or null name field becomes null rather
        // than "".
        List<FulfillmentStep> out = new ArrayList<>();
        JSONArray arr = o.optJSONArray("history");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject h = arr.getJSONObject(i);
            out.add(new FulfillmentStep(
                    h.optInt("toStatus", 0),
                    parseTimestamp(h.optString("occurredAt", null)),
                    h.isNull("clerk") ? null : h.optString("clerk", null),
                    h.isNull("deviceId") ? null : h.optString("deviceId", null),
                    h.isNull("stationName") ? null : h.optString("stationName", null)));
        }
        return out;
    }

    /** Empty when the answer has no items. */
    private static List<LineItem> parseItems(JSONObject o) throws JSONException {
        // A missing "items" key gives an immutable empty list; a present key that is null or not
        // an array makes getJSONArray throw and fails the whole order.
        if (!o.has("items")) return Collections.emptyList();
        JSONArray arr = o.getJSONArray("items");
        List<LineItem> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.getJSONObject(i);
            List<String> mods = new ArrayList<>();
            JSONArray m = it.optJSONArray("modifiers");
            if (m != null) {
                // Modifiers are kept as strings in the order sent.
                for (int j = 0; j < m.length(); j++) mods.add(m.getString(j));
            }
            // A missing orderItemId becomes 0, a missing quantity 1 and a missing name "".
            out.add(new LineItem(
                    it.optLong("orderItemId", 0L),
                    it.optInt("quantity", 1),
                    it.optString("name", ""),
                    mods));
        }
        return out;
    }

    /**
     * Reads the first 19 characters of an ISO timestamp as UTC; anything after them, such as
     * an offset, is ignored. Missing or unparseable input gives the current time.
     */
    private static long parseTimestamp(String iso) {
        // A null or empty timestamp returns the current time rather than failing the order.
        if (iso == null || iso.isEmpty()) return System.currentTimeMillis();
        try {
            // A fresh SimpleDateFormat per call, so no instance is shared between threads;
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat format =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // An offset such as "+02:00" after the seconds is cut off, so the clock time is read
            // as UTC as written; input shorter than 19 characters is parsed whole, and a parse
            // failure gives the current time.
            return format.parse(iso.length() >= 19 ? iso.substring(0, 19) : iso).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }
}
