/*
 * Turns a Report into one formatted text block, wraps it as a JSON object with a single "text"
 * field, and posts it to a webhook URL read from a string resource. postAsync does the checks and
 * builds the body on the calling thread, then starts a new named thread for the network call. That
 * call uses one static OkHttp client shared by every post. The caller gets no result back, and a
 * failed post is never retried.
 */
package com.garbevia.bestring.kds.help;

import android.content.Context;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Posts a station's "Help" request to a Slack incoming-webhook when one is configured for the build
 *  flavour. Without a configured webhook nothing is posted.
 *
 *  <p>Posting is fire-and-forget and off the UI thread: a refused or failed post is only logged at warn. */
public final class HelpNotifier {

    private static final String TAG = "help";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * This limit applies separately to connecting, reading and writing, so one post can take
     * longer than 8 seconds in total.
     */
    private static final long TIMEOUT_SECONDS = 8L;

    /**
     * A single client is shared by all posts so that its connection pool and dispatcher are
     * reused.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    private HelpNotifier() {}

    /** The snapshot a station sends when it asks for help. */
    public static final class Report {
        public String deviceId;
        public String locationName;
        public String companyName;
        public String clerkName;
        public String eventName;
        public String detectedIssue;
        public String detectedLink;    // shown in parentheses after the issue when present
        public List<String> recent;    // one line each under "Recent"
        public int openOrders;
        public String links;
        public String station;
        public String build;
        public String note;            // optional free text
    }

    /** Post the report to Slack on a background thread if a webhook is configured for this flavour. */
    public static void postAsync(final Context context, final Report report) {
        // A null context or report returns silently, without logging.
        if (context == null || report == null) return;
        // The URL comes from a resource, so each build flavour can supply its own value; an empty
        // value turns posting off.
        final String webhookUrl = context.getString(R.string.help_slack_webhook_url);
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            KdsLog.info(TAG, "no help webhook configured for this flavour, not posting");
            return;
        }
        final String body;
        try {
            // JSONObject escapes quotes and newlines in the message. Any failure here ends the
            // call before a thread is started.
            body = new JSONObject().put("text", formatMessage(report)).toString();
        } catch (Exception e) {
            KdsLog.warn(TAG, "could not build the help message: " + e);
            return;
        }
        // Each call starts its own thread, and nothing queues, orders or limits concurrent posts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(webhookUrl)
                        .post(RequestBody.create(JSON, body)).build();
                // try-with-resources closes the response, which releases its connection back to
                // the shared pool.
                try (Response response = HTTP.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        KdsLog.warn(TAG, "Slack refused the help post: " + response.code());
                    } else {
                        KdsLog.info(TAG, "help posted to Slack");
                    }
                } catch (Exception e) {
                    KdsLog.warn(TAG, "help post failed, telemetry still holds it: " + e);
                }
            }
        }, "kds-help-post").start();
    }

    /** Render the report as the Slack message text. */
    static String formatMessage(Report report) {
        // The asterisks mark bold labels in Slack's text formatting. For example, deviceId "K1",
        // recent ["a","b"] and a null note give "*Device ID*: K1" and "*Recent*: " followed by "
        // a" and "  b" on their own lines, and no Note line.
        StringBuilder line = new StringBuilder();
        line.append("*KDS Help Request*\n");
        line.append("*Device Type*: KDS (Kitchen Display)\n");
        line.append("*Device ID*: ").append(orEmpty(report.deviceId)).append('\n');
        line.append("*Location Name*: ").append(orEmpty(report.locationName)).append('\n');
        line.append("*Company Name*: ").append(orEmpty(report.companyName)).append('\n');
        line.append("*Clerk Name*: ").append(orEmpty(report.clerkName)).append('\n');
        line.append("*Event*: ").append(orEmpty(report.eventName)).append('\n');
        line.append("*Detected issue*: ").append(orEmpty(report.detectedIssue));
        // With detectedIssue "No Wi-Fi" and detectedLink "x" the line reads "*Detected issue*: No
        // Wi-Fi (x)"; an empty link adds nothing.
        if (report.detectedLink != null && !report.detectedLink.isEmpty()) {
            line.append(" (").append(report.detectedLink).append(')');
        }
        line.append('\n');
        line.append("*Links*: ").append(orEmpty(report.links)).append('\n');
        // Open orders and station share one line, separated by four spaces.
        line.append("*Open orders*: ").append(report.openOrders)
                .append("    *Station*: ").append(orEmpty(report.station)).append('\n');
        line.append("*App*: ").append(orEmpty(report.build)).append('\n');
        line.append("*Recent*: ");
        if (report.recent != null && !report.recent.isEmpty()) {
            line.append('\n');
            for (String recent : report.recent) {
                // A null entry in the list is appended as the text "null".
                line.append("  ").append(recent).append('\n');
            }
        } else {
            // A null or empty list prints "none" on the same line as the label.
            line.append("none\n");
        }
        // Unlike the other fields, which always print their label, the note line is left out
        // entirely when the note is null or empty.
        if (report.note != null && !report.note.isEmpty()) {
            line.append("*Note*: ").append(report.note).append('\n');
        }
        return line.toString();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
