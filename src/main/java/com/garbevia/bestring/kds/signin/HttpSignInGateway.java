package com.garbevia.bestring.kds.signin;

import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
 * Live sign-in over the vendor API: {@code POST /v1/vendor/company} to authenticate the company,
 * then {@code POST /v1/vendor/clerk} to authenticate a clerk within it.
 *
 * <p>Network work is synchronous and must be called off the main thread (the activity runs
 * {@code submitCompany} / {@code submitClerk} on a background thread).
 */
public class HttpSignInGateway implements SignInGateway {

    private static final String TAG = "signin";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Connect and read are each bounded separately, so a slow call can spend up to this long in
     * each phase.
     */
    private static final long TIMEOUT_SECONDS = 5;

    private final String baseUrl;
    private final OkHttpClient client;

    /** Carries from the company call into the clerk call, which needs the same scope. */
    private long companyId;

    public HttpSignInGateway(String baseUrl) {
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        this.client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public Company authenticateCompany(String companyCode, String companyPassword) throws IOException {
        try {
            JSONObject body = new JSONObject();
            try {
                body.put("tabletLogin", companyCode);
                body.put("password", companyPassword);
            } catch (JSONException e) {
                throw new IOException("could not build the request", e);
            }

            // Null here means only a 401; every other non-2xx status arrives as an exception from
            // post.
            JSONObject json = post("/v1/vendor/company", body);
            if (json == null) {
                KdsLog.info(TAG, "company: refused");
                return null; // 401 — no match
            }

            // A missing or mistyped field throws JSONException, which is reported below as an
            // IOException.
            long id = json.getLong("companyId");
            Company company = new Company(id, json.getString("displayName"),
                    choices(json.getJSONArray("events"), id));
            KdsLog.info(TAG, "company: " + company.displayName + " id=" + id
                    + " events=" + company.events.size());
            return company;
        } catch (JSONException e) {
            KdsLog.warn(TAG, "company: answer shape unexpected from " + baseUrl, e);
            // Wrapped so callers deal with IOException types only, never the JSON library's
            // exception.
            throw new IOException("the server's answer was not the shape this app expects", e);
        } catch (IOException e) {
            KdsLog.warn(TAG, "company: failed against " + baseUrl, e);
            throw e;
        }
    }

    @Override
    public Clerk authenticateClerk(String login, String pin, String eventId)
            throws IOException {
        JSONObject body = new JSONObject();
        try {
            // This is whatever the last company call or useCompany left; it is 0 if neither has
            // run on this instance.
            body.put("companyId", companyId);
            body.put("username", login);
            body.put("password", pin);
            // Parsed as a long so a malformed id fails here rather than at the server.
            body.put("locationGroupId", Long.parseLong(eventId));
        } catch (JSONException | NumberFormatException e) {
            throw new IOException("could not build the request", e);
        }

        try {
            JSONObject json = post("/v1/vendor/clerk", body);
            if (json == null) {
                KdsLog.info(TAG, "clerk: refused");
                return null; // 401 — no match
            }

            Clerk clerk = new Clerk(String.valueOf(json.getLong("userId")),
                    json.getString("name"), json.getBoolean("admin"),
                    choices(json.getJSONArray("locations"), companyId));
            KdsLog.info(TAG, "clerk: " + clerk.name + " admin=" + clerk.admin
                    + " locations=" + clerk.locations.size());
            return clerk;
        } catch (NoLocationsException e) {
            KdsLog.warn(TAG, "clerk: authentic but has no location at this event");
            throw e;
        } catch (JSONException e) {
            KdsLog.warn(TAG, "clerk: answer shape unexpected from " + baseUrl, e);
            throw new IOException("the server's answer was not the shape this app expects", e);
        } catch (IOException e) {
            KdsLog.warn(TAG, "clerk: failed against " + baseUrl, e);
            throw e;
        }
    }

    @Override
    public void useCompany(long companyId) {
        this.companyId = companyId;
    }

    // ---- wire ----------------------------------------------------------------

    /** Rows arrive as {@code {id, name, sub, eyebrow}} — already render-ready. */
    private List<Choice> choices(JSONArray rows, long companyId) throws JSONException {
        // Every parse of rows overwrites the clerk-call scope with this id.
        this.companyId = companyId;
        List<Choice> out = new ArrayList<>();
        // An empty array gives an empty list, not an error.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // ids are read as a long and carried as an opaque String identifier.
            // eyebrow / sub may be absent on some rows — `optString` keeps them strings.
            out.add(new Choice(String.valueOf(r.getLong("id")), r.optString("eyebrow", ""),
                    r.getString("name"), r.optString("sub", "")));
        }
        return out;
    }

    /**
     * POSTs and reads the JSON answer.
     *
     * @return the parsed body for a 2xx; {@code null} for a 401 (no match)
     * @throws NoLocationsException on a 403; the message is the body's
     * @throws RequestRejectedException on a 400
     * @throws CannotVerifyException on a 503
     * @throws IOException for anything else
     */
    private JSONObject post(String path, JSONObject body) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        // Try-with-resources closes the response and its body on every path, including the status
        // exceptions thrown below.
        try (Response response = client.newCall(request).execute()) {
            // Method, path, status — never the body, which carries the credentials.
            KdsLog.http(TAG, "POST", path, response.code());

            // These specific statuses are checked before isSuccessful so each maps to its own
            // outcome; any other non-2xx becomes a plain IOException.
            if (response.code() == 401) {
                return null;
            }
            if (response.code() == 403) {
                throw new NoLocationsException(messageFrom(response));
            }
            if (response.code() == 400) {
                throw new RequestRejectedException(messageFrom(response));
            }
            if (response.code() == 503) {
                throw new CannotVerifyException(messageFrom(response));
            }
            if (!response.isSuccessful()) {
                throw new IOException("server returned " + response.code());
            }

            try {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException("empty response");
                }
                // The top level must be a JSON object; an array or empty text throws JSONException
                // and is reported as an IOException.
                return new JSONObject(responseBody.string());
            } catch (JSONException e) {
                throw new IOException("could not read the server's answer", e);
            }
        }
    }

    /**
     * Best effort: a missing, unreadable or non-JSON body, or one without "message", yields ""
     * rather than an exception.
     */
    private static String messageFrom(Response response) {
        try {
            ResponseBody body = response.body();
            if (body == null) {
                return "";
            }
            JSONObject json = new JSONObject(body.string());
            return json.optString("message", "");
        } catch (IOException | JSONException e) {
            return "";
        }
    }
}
