/*
 * Builds the top bar of a queue screen and keeps it current: identity text from the current
 * session, click handlers for find, menu and manual refresh, the queue counters, three status
 * tiles and a lamp. The constructor looks up every view once and binds identity and click handlers
 * straight away, so the activity's content view must already hold these views. render(now) asks
 * the strip presenter for one level per area and for the worst area. It then pushes words and
 * colors into the tiles and the lamp, each of which remembers what it last drew. Connection words
 * come from a ConnectionPresenter over the network indicator table.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

public class Chrome {

    private final Activity activity;
    private final AndonStyler styler;
    private final ConnectionPresenter connection;
    private final StripPresenter strip;

    private final View lamp;
    private final View lampGlyph;
    private final TextView lampWord;
    private final Tile flow;
    private final Tile timeliness;
    private final Tile conn;

    /**
     * Null until the first render, so the first render always paints the lamp.
     */
    private AndonLevel drawnLampLevel;
    private String drawnLampWord;

    public Chrome(Activity activity, final QueueStore store) {
        this.activity = activity;
        this.styler = new AndonStyler(activity);
        this.connection = new ConnectionPresenter(NetworkMonitor.table());
        // The strip judges flow and timeliness from queue facts wrapped around the store, and
        // connection from the indicator table.
        this.strip = new StripPresenter(NetworkMonitor.table(), new QueueStoreFacts(store));
        lamp = activity.findViewById(R.id.lamp);
        lampGlyph = activity.findViewById(R.id.lampGlyph);
        lampWord = activity.findViewById(R.id.lampWord);
        flow = new Tile(activity.findViewById(R.id.tileFlow));
        timeliness = new Tile(activity.findViewById(R.id.tileTimeliness));
        conn = new Tile(activity.findViewById(R.id.tileConnection));
        // Identity is bound only here, so a session that changes later shows only when a new
        // Chrome is built.
        bindIdentity();
        bindSheets(store);
    }

    // Event and clerk, with the environment label appended when one is set.
    static String eyebrowText(Context context, Session session) {
        String eyebrow = context.getString(R.string.kds_dot_sep,
                session.getEventName(), session.getClerkName());
        String env = context.getString(R.string.kds_env_label);
        // An empty environment label leaves the eyebrow as is; otherwise the label follows after
        // three spaces.
        return env.isEmpty() ? eyebrow : eyebrow + "   " + env;
    }

    private void bindIdentity() {
        TextView eyebrow = activity.findViewById(R.id.barEyebrow);
        TextView location = activity.findViewById(R.id.barLocation);
        View adminBadge = activity.findViewById(R.id.barAdminBadge);
        Session session = SessionHolder.get();
        // With no session, placeholders fill the bar and the early return keeps the session
        // getters from being called on null.
        if (session == null) {
            eyebrow.setText(R.string.kds_bar_eyebrow_placeholder);
            location.setText(R.string.kds_bar_location_placeholder);
            adminBadge.setVisibility(View.GONE);
            return;
        }
        eyebrow.setText(eyebrowText(activity, session));
        location.setText(session.getLocationName());
        // GONE rather than INVISIBLE, so a non-admin bar leaves no gap where the badge would sit.
        adminBadge.setVisibility(session.isAdmin() ? View.VISIBLE : View.GONE);
    }

    private void bindSheets(final QueueStore store) {
        View find = activity.findViewById(R.id.findOrder);
        View menuButton = activity.findViewById(R.id.appMenu);
        // A missing control is logged but does not stop the other controls from being bound; the
        // new-order count below is optional and is not logged.
        if (find == null || menuButton == null) {
            KdsLog.warn("chrome", "top bar controls missing: find=" + (find != null)
                    + " menu=" + (menuButton != null));
        }
        if (find != null) {
            find.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { FindOrderSheet.show(activity, store); }
            });
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { AppMenuSheet.show(activity, store); }
            });
        }
        // Tapping the new-order count refreshes the queue by hand by starting the poll service.
        View newCount = activity.findViewById(R.id.newCount);
        if (newCount != null) {
            newCount.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    KdsLog.info("chrome", "queue refresh asked for by hand");
                    activity.startService(new Intent(activity, QueuePollService.class));
                }
            });
        }
    }

    // Swaps the queue counts for a back-to-queue button.
    public void showBackToQueue(View.OnClickListener listener) {
        // Both views must exist in the layout, or this throws a NullPointerException.
        View back = activity.findViewById(R.id.backToQueue);
        activity.findViewById(R.id.queueCounts).setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(listener);
    }

    /**
     * Only the ready counter changes; the new and started counters keep their last values.
     */
    public void setReadyCount(int ready) {
        ((TextView) activity.findViewById(R.id.readyCountN)).setText(String.valueOf(ready));
    }

    /**
     * All three counters are written as plain decimals, for example 12 news shows "12".
     */
    public void setQueueCounts(int news, int started, int ready) {
        ((TextView) activity.findViewById(R.id.newCountN)).setText(String.valueOf(news));
        ((TextView) activity.findViewById(R.id.startedCountN)).setText(String.valueOf(started));
        ((TextView) activity.findViewById(R.id.readyCountN)).setText(String.valueOf(ready));
    }

    // Redraws the tiles and the lamp; the lamp is only repainted when its level or word changed.
    public void render(long now) {
        // One now value serves every area, so the tiles and the lamp describe the same instant.
        AndonLevel flowLevel = strip.flowLevel(now);
        AndonLevel timelinessLevel = strip.timelinessLevel(now);
        AndonLevel connLevel = strip.connectionLevel(now);
        flow.bind(activity.getString(R.string.kds_area_flow), flowWord(flowLevel, now), flowLevel);
        timeliness.bind(activity.getString(R.string.kds_area_timeliness),
                timelinessWord(timelinessLevel, now), timelinessLevel);
        // The tile's word comes from the ConnectionPresenter, but its color level comes from the
        // strip.
        conn.bind(activity.getString(R.string.kds_area_connection), connection.word(now), connLevel);
        StripPresenter.Area worst = strip.worstArea(now);
        // When the worst area is OK the lamp reads the normal label; otherwise it shows that
        // area's name, for example a TIMELINESS worst area shows the timeliness area label.
        String word = worst.level == AndonLevel.OK
                ? activity.getString(R.string.kds_lamp_normal)
                : areaName(worst.name);
        // equals is needed because getString returns a new string on each call.
        if (worst.level != drawnLampLevel || !word.equals(drawnLampWord)) {
            drawnLampLevel = worst.level;
            drawnLampWord = word;
            // The lamp's background is drawn at the lamp pitch and the tiles at the tile pitch.
            lamp.setBackground(styler.background(worst.level, AndonStyler.PITCH_LAMP_DP));
            lampGlyph.setBackground(styler.glyph(worst.level));
            lampWord.setTextColor(styler.ink(worst.level));
            lampWord.setText(word);
        }
    }

    private String flowWord(AndonLevel level, long now) {
        // The store is read through QueueActivity.QueueHolder, not taken from the store passed to
        // the constructor.
        return AndonWords.flow(activity, QueueActivity.QueueHolder.store(), level, now);
    }

    private String timelinessWord(AndonLevel level, long now) {
        return AndonWords.timeliness(activity, QueueActivity.QueueHolder.store(), level, now);
    }

    private String areaName(StripPresenter.AreaName name) {
        switch (name) {
            case ORDER_FLOW:
                return activity.getString(R.string.kds_area_flow);
            case TIMELINESS:
                return activity.getString(R.string.kds_area_timeliness);
            // Any name other than ORDER_FLOW and TIMELINESS gets the connection label.
            default:
                return activity.getString(R.string.kds_area_connection);
        }
    }

    static long oldestOpenMs(QueueStore store, long now) {
        // Thin static pass-through to AndonWords, so callers in this package can reach it through
        // Chrome.
        return AndonWords.oldestOpenMs(store, now);
    }

    static int minutesSinceLastArrival(QueueStore store, long now) {
        return AndonWords.minutesSinceLastArrival(store, now);
    }

    /**
     * This returns the indicator table's state, not the AndonLevel that colors the connection
     * tile.
     */
    public IndicatorStatusTable.State connectionLevel(long now) {
        return connection.level(now);
    }

    /**
     * Wraps one tile view and caches the label, word and level it last drew, so that unchanged
     * binds cost nothing.
     */
    private final class Tile {
        private final View root;
        private final View glyph;
        private final TextView label;
        private final TextView state;
        private String drawnLabel;
        private String drawnState;
        private AndonLevel drawnLevel;

        Tile(View root) {
            this.root = root;
            this.glyph = root.findViewById(R.id.tileGlyph);
            this.label = root.findViewById(R.id.tileLabel);
            this.state = root.findViewById(R.id.tileState);
        }

        void bind(String name, String word, AndonLevel level) {
            // All three must match to skip a redraw; name and word must be non-null, or equals
            // throws.
            if (level == drawnLevel && name.equals(drawnLabel) && word.equals(drawnState)) return;
            drawnLabel = name;
            drawnState = word;
            drawnLevel = level;
            // Tiles use the tile pitch, while the lamp in render uses the lamp pitch.
            root.setBackground(styler.background(level, AndonStyler.PITCH_TILE_DP));
            glyph.setBackground(styler.glyph(level));
            // The label and the state word share one ink color.
            int ink = styler.ink(level);
            label.setText(name);
            label.setTextColor(ink);
            state.setText(word);
            state.setTextColor(ink);
        }
    }
}
