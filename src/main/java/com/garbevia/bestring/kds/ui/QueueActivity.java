package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.PickupHandler;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueuePoller;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

/**
 * The queue screen: the bar, the status lamp, the strip tiles, the connection
 * band and the ticket grid.
 */
public class QueueActivity extends AppCompatActivity
        implements QueueAdapter.OnTicketTapped {

    private static final int COLUMNS = 3;

    /** Self-healing refresh of the data even when nothing is pushed. */
    private static final long DATA_SELF_HEAL_MS = 30_000L;

    /** How long a touch holds off the data refresh. */
    private static final long TOUCH_DEFER_CAP_MS = 1_500L;

    /** The smallest gap between two nudges at the poller. */
    private static final long POLL_REQUEST_GAP_MS = 5_000L;

    private QueuePresenter presenter;
    private BandPresenter bands;
    private ConnectionPresenter connection;
    private StripPresenter strip;
    private QueueAdapter adapter;
    private AndonStyler styler;
    private QueueStore store;

    private RecyclerView list;

    /** The chrome under the bar, reading the same store the board draws. */
    private Chrome chrome;

    // The connection band: a title and a line of guidance.
    private View band;
    private TextView bandTitle;
    private TextView bandSub;

    private View lamp;
    private View lampGlyph;
    private TextView lampWord;
    /** What the lamp is currently showing, so a re-render that changes nothing
     *  re-draws nothing. */
    private AndonLevel drawnLampLevel;
    private String drawnLampWord;

    private TextView barEyebrow;
    private TextView barLocation;
    private View barAdminBadge;

    private View emptyState;
    private TextView emptyTitle;
    private TextView emptyHelp;

    private LinearLayout undoTray;

    private Tile tileFlow;
    private Tile tileTimeliness;
    private Tile tileConnection;

    private TextView newCountN;
    private TextView startedCountN;
    private TextView readyCountN;
    /**
     * -1 never equals a real count, so the first renderStrip paints all three numbers, zeros
     * included.
     */
    private int drawnNewCount = -1;
    private int drawnStartedCount = -1;
    private int drawnReadyCount = -1;

    /**
     * The handler is bound to the main looper, so tick, the posted catch-up and the receivers all
     * run on the UI thread. That lets them share these fields without locking.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();

            adapter.tickClocks(list, now);     // the ticket clocks, no re-bind
            renderChrome(now);                 // windows and lamp age even with no writes

            // Re-read the data periodically even if nothing announced a change.
            if (now - lastDataRefreshMs >= DATA_SELF_HEAL_MS) {
                refreshData();
            }

            // Keep the polling fallback going while the queue is watched.
            pollIfDue(now);

            // The floor of 100 ms keeps the loop from spinning while a touch defers the self-heal.
            // lastDataRefreshMs does not move while a refresh is deferred, so this difference
            // reaches zero or goes below it. Example: a last refresh 30,400 ms ago gives -400,
            // which is raised to 100.
            long selfHealIn = Math.max(RedrawSchedule.MIN_SLEEP_MS,
                    DATA_SELF_HEAL_MS - (now - lastDataRefreshMs));
            long cadenceIn  = RedrawSchedule.sleepMs(store,
                    NetworkMonitor.table(), now);

            // Wake for whichever comes first: the next redraw or the self-heal.
            ticker.postDelayed(this, Math.min(cadenceIn, selfHealIn));
        }
    };
    /**
     * This starts at 0, so the first tick always finds the self-heal due and refreshes.
     */
    private long lastDataRefreshMs;

    /**
     * When the poller was last asked to come back around.  This is not a
     * timer of its own (there is already one, {@link #tick}) — it only keeps
     * service restarts from stacking on top of each other.
     */
    private long lastPollRequestMs;

    private final RecyclerView.OnItemTouchListener touchWatch =
            new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchingList = true;
                    touchStartedMs = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchingList = false;
                    // The refresh is posted rather than called, so it runs after this touch event
                    // has been dispatched, on the main thread like every other refresh.
                    if (refreshDeferred) {
                        // A refresh came due under the finger.  Catch up now,
                        // not on our own 30-second schedule.
                        ticker.post(new Runnable() {
                            @Override
                            public void run() { refreshData(); }
                        });
                    }
                    break;
            }
            // Returning true would take the gesture away from the list and stop its scrolling and
            // taps.
            return false; // observe only
        }
    };

    private boolean touchingList;
    private long touchStartedMs;
    private boolean refreshDeferred;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

        // A ticket screen does not get to sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        styler = new AndonStyler(this);

        store = QueueHolder.store();
        presenter = new QueuePresenter(store);
        bands = new BandPresenter(NetworkMonitor.table());
        connection = new ConnectionPresenter(NetworkMonitor.table());
        // Every presenter here reads the one NetworkMonitor table or the one process-wide store,
        // so the strip, band and list work from the same facts.
        strip = new StripPresenter(NetworkMonitor.table(), new StoreFacts());

        adapter = new QueueAdapter(presenter, this);
        list = findViewById(R.id.queueList);
        list.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        list.setAdapter(adapter);
        list.setItemAnimator(null);             // a clock is not an animation
        list.addOnItemTouchListener(touchWatch);

        emptyState = findViewById(R.id.emptyState);
        emptyTitle = findViewById(R.id.emptyTitle);
        emptyHelp = findViewById(R.id.emptyHelp);

        band = findViewById(R.id.band);
        bandTitle = findViewById(R.id.bandTitle);
        bandSub = findViewById(R.id.bandSub);

        lamp = findViewById(R.id.lamp);
        lampGlyph = findViewById(R.id.lampGlyph);
        lampWord = findViewById(R.id.lampWord);

        barEyebrow = findViewById(R.id.barEyebrow);
        barLocation = findViewById(R.id.barLocation);
        barAdminBadge = findViewById(R.id.barAdminBadge);

        newCountN = findViewById(R.id.newCountN);
        startedCountN = findViewById(R.id.startedCountN);
        readyCountN = findViewById(R.id.readyCountN);

        undoTray = findViewById(R.id.undoTray);

        tileFlow = new Tile(findViewById(R.id.tileFlow));
        tileTimeliness = new Tile(findViewById(R.id.tileTimeliness));
        tileConnection = new Tile(findViewById(R.id.tileConnection));

        // The count reads the same store the board draws, so the two cannot
        // disagree about how much is open.
        chrome = new Chrome(this, store);

        bindIdentity();
    }

    /** Fills the bar's eyebrow, location and admin badge from the session. */
    private void bindIdentity() {
        // The session is read only from onCreate. A session that changes later is not shown until
        // the activity is created again.
        Session session = SessionHolder.get();
        if (session == null) {
            // No session: show placeholders rather than crash.
            barEyebrow.setText(R.string.kds_bar_eyebrow_placeholder);
            barLocation.setText(R.string.kds_bar_location_placeholder);
            barAdminBadge.setVisibility(View.GONE);
            return;
        }

        barEyebrow.setText(Chrome.eyebrowText(this, session));
        barLocation.setText(session.getLocationName());
        barAdminBadge.setVisibility(session.isAdmin() ? View.VISIBLE : View.GONE);
    }

    /**
     * Nudge the poller once the store's data has aged enough, and no more
     * often than {@link #POLL_REQUEST_GAP_MS}.
     */
    private void pollIfDue(long now) {
        // There are two gates. Data younger than 20,000 ms needs no nudge, and a nudge within
        // 5,000 ms of the last one is dropped. Example: with data 25 s old and the last nudge 3 s
        // ago, no service is started, and a tick 2 s later starts it. Ticks can come far more
        // often than either gate.
        if (store.getAgeMs(now) < QueuePoller.POLL_INTERVAL_MS) {
            return;
        }
        if (now - lastPollRequestMs < POLL_REQUEST_GAP_MS) {
            return;
        }
        lastPollRequestMs = now;
        startService(new Intent(this, QueuePollService.class));
    }

    private void renderUndoTray(long ignoredNow) {
        // The undo tray is never shown.
        undoTray.setVisibility(View.GONE);
    }

    private void bindUndoRow(View row, final UndoTray.Entry entry, long now) {
        TextView text = row.findViewById(R.id.undoText);
        TextView timer = row.findViewById(R.id.undoTimer);
        final Button action = row.findViewById(R.id.undoAction);

        text.setText(getString(R.string.kds_undo_text, entry.code, entry.guestName));
        text.setTextColor(color(R.color.kds_ink));

        timer.setVisibility(View.VISIBLE);
        timer.setText(getString(R.string.kds_undo_seconds,
                UndoTray.secondsLeft(entry, now)));

        action.setVisibility(View.VISIBLE);
        action.setEnabled(true);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { undo(entry, action); }
        });
    }

    /** Take the pickup back on the write thread; the row holds until the
     *  handler has an answer. */
    private void undo(final UndoTray.Entry entry, final Button action) {
        // The button is disabled before the write is queued, so a second tap cannot send a second
        // undo for the same entry.
        action.setEnabled(false);
        KdsLog.info("undo", "taking back " + entry.code);

        final long clerkId = DetailActivity.clerkId();
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                final PickupHandler.UndoResult result =
                        Writes.pickups(QueueActivity.this)
                              .undo(entry.order, clerkId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { undone(entry, result); }
                });
            }
        });
    }

    private void undone(UndoTray.Entry entry, PickupHandler.UndoResult result) {
        if (result == PickupHandler.UndoResult.UNDONE) {
            KdsLog.info("undo", entry.code + " is back on the queue");
            UndoTray.remove(entry.order.getOrderId());
            render();
            return;
        }

        // Refused: replace the row's text with the reason and hide its timer
        // and button.
        KdsLog.warn("undo", entry.code + " was not taken back: " + result);
        for (int i = 0; i < undoTray.getChildCount(); i++) {
            View row = undoTray.getChildAt(i);
            TextView text = row.findViewById(R.id.undoText);
            if (getString(R.string.kds_undo_text, entry.code, entry.guestName)
                    .contentEquals(text.getText())) {
                text.setText(undoRefusal(result));
                text.setTextColor(color(R.color.kds_alert_text));
                row.findViewById(R.id.undoTimer).setVisibility(View.GONE);
                row.findViewById(R.id.undoAction).setVisibility(View.GONE);
            }
        }
    }

    private int undoRefusal(PickupHandler.UndoResult result) {
        switch (result) {
            case TOO_LATE:        return R.string.kds_undo_too_late;
            case NOTHING_TO_UNDO: return R.string.kds_undo_nothing;
            default:              return R.string.kds_undo_unreachable;
        }
    }

    private int color(int id) { return ContextCompat.getColor(this, id); }

    private int dimen(int id) { return getResources().getDimensionPixelSize(id); }

    @Override
    protected void onResume() {
        super.onResume();

        // Our own write queue tells us when a local write has finished.
        Writes.setListener(new Writes.Listener() {
            @Override
            public void onLocalChange() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { render(); }
                });
            }
        });

        registerReceiver(queueChanged, new IntentFilter(QueuePollService.BROADCAST_QUEUE_CHANGED),
                Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(networkChanged, new IntentFilter(NetworkMonitor.BROADCAST_NETWORK_CHANGED),
                Context.RECEIVER_NOT_EXPORTED);

        // This start is unconditional, unlike pollIfDue, and it leaves lastPollRequestMs
        // untouched.
        startService(new Intent(this, QueuePollService.class));

        // Run a network check now rather than wait for the next cycle.
        NetworkMonitor.runCycleAsync(this);

        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tick is removed first, so no tick runs against a paused screen.
        ticker.removeCallbacks(tick);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is swallowed here.
        try {
            Writes.setListener(null);
            unregisterReceiver(queueChanged);
            unregisterReceiver(networkChanged);
        } catch (IllegalArgumentException ignored) {
            // Receivers were not registered.
        }
    }

    /** Something about the room changed; re-level everything at once. */
    private void render() {
        renderChrome(System.currentTimeMillis());
        refreshData();
    }

    /** Everything that changes with time alone: strip, band, tray, empty state. */
    private void renderChrome(long now) {
        renderStrip(now);
        renderBand(now);
        renderUndoTray(now);
        renderEmpty(now);
    }

    /** Re-bind what arrived or left — deferred under a live touch. */
    private void refreshData() {
        long now = System.currentTimeMillis();

        // A touch holds the refresh off only for its first 1,500 ms, so a finger held longer no
        // longer blocks it. Example: down at 10,000 and a refresh due at 11,600 means the refresh
        // runs under the finger. While deferred, lastDataRefreshMs is left alone, so the next tick
        // still finds the self-heal due.
        if (touchingList && (now - touchStartedMs) < TOUCH_DEFER_CAP_MS) {
            refreshDeferred = true;
            return;
        }

        refreshDeferred = false;
        // Only a refresh that actually ran restarts the 30-second self-heal window.
        lastDataRefreshMs = now;
        adapter.refresh(now, strip.connectionLevel(now));
        settleScroll();
        // This runs again after the rebind so the empty state matches the data just bound, even
        // when renderChrome ran it moments earlier.
        renderEmpty(now);
    }

    /**
     * A list that fits in the viewport should not stay scrolled; snap it back
     * to the top if it is.
     */
    private void settleScroll() {
        // Content no taller than the view has nowhere to scroll. Example: a range of 900 px in a
        // 1,200 px list with an offset of 40 snaps back to 0.
        if (list.computeVerticalScrollRange() > list.getHeight()) {
            return;                                // overflows — the offset is real
        }
        if (list.computeVerticalScrollOffset() == 0) {
            return;                                // already settled
        }
        list.scrollToPosition(0);
    }

    private final BroadcastReceiver networkChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    private final BroadcastReceiver queueChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    private void renderStrip(long now) {
        AndonLevel flow = strip.flowLevel(now);
        AndonLevel timeliness = strip.timelinessLevel(now);
        AndonLevel conn = strip.connectionLevel(now);

        tileFlow.bind(getString(R.string.kds_area_flow),
                flowWord(flow, now), flow);
        tileTimeliness.bind(getString(R.string.kds_area_timeliness),
                timelinessWord(timeliness, now), timeliness);
        tileConnection.bind(getString(R.string.kds_area_connection),
                connection.word(now), conn);

        // The lamp shows the worst area, or "normal" when everything is OK.
        StripPresenter.Area worst = strip.worstArea(now);
        String lampText = worst.level == AndonLevel.OK
                ? getString(R.string.kds_lamp_normal)
                : areaName(worst.name);
        // drawnLampLevel and drawnLampWord start null, so the first pass always draws. After that,
        // a tick that changes neither the level nor the word touches no view.
        if (worst.level != drawnLampLevel || !lampText.equals(drawnLampWord)) {
            drawnLampLevel = worst.level;
            drawnLampWord = lampText;

            lamp.setBackground(styler.background(worst.level, AndonStyler.PITCH_LAMP_DP));
            lampGlyph.setBackground(styler.glyph(worst.level));
            lampWord.setTextColor(styler.ink(worst.level));
            lampWord.setText(lampText);
        }

        // Counts per fulfillment status (new, started, ready); only
        // re-painted when they change.
        int news = countAt(QueueOrder.PLACED);
        int inProgress = countAt(QueueOrder.PREPARING);
        int ready = countAt(QueueOrder.READY_FOR_PICKUP);

        if (news != drawnNewCount || inProgress != drawnStartedCount || ready != drawnReadyCount) {
            drawnNewCount = news;
            drawnStartedCount = inProgress;
            drawnReadyCount = ready;
            newCountN.setText(String.valueOf(news));
            startedCountN.setText(String.valueOf(inProgress));
            readyCountN.setText(String.valueOf(ready));
        }
    }

    /** Every word comes from the shared composer {@link AndonWords}. */
    private String flowWord(AndonLevel level, long now) {
        return AndonWords.flow(this, store, level, now);
    }

    private String timelinessWord(AndonLevel level, long now) {
        return AndonWords.timeliness(this, store, level, now);
    }

    private String areaName(StripPresenter.AreaName name) {
        switch (name) {
            case ORDER_FLOW: return getString(R.string.kds_area_flow);
            case TIMELINESS: return getString(R.string.kds_area_timeliness);
            default:         return getString(R.string.kds_area_connection);
        }
    }

    /** Show the band the presenter picks, or hide it. */
    private void renderBand(long now) {
        BandPresenter.Result r = bands.band(now);

        if (r.band == BandPresenter.Band.NONE) {
            band.setVisibility(View.GONE);
            return;
        }

        AndonLevel level;
        String linkName = linkName(r.link);
        // actionFor switches on the guidance enum, so r.guidance must not be null whenever a band
        // is shown.
        String action = getString(actionFor(r.guidance));

        switch (r.band) {
            case CONNECTION_DOWN:
                level = AndonLevel.STOP;
                bandTitle.setText(getString(R.string.kds_band_stop_title, linkName));
                bandSub.setText(getString(R.string.kds_band_stop_sub, action, pendingWrites()));
                break;
            case CONNECTION_UNKNOWN:
                level = AndonLevel.UNKNOWN;
                bandTitle.setText(getString(R.string.kds_band_unknown_title, linkName));
                bandSub.setText(getString(R.string.kds_band_unknown_sub, pendingWrites()));
                break;
            default:
                level = AndonLevel.WARN;
                bandTitle.setText(getString(R.string.kds_band_warn_title, linkName));
                // trim() drops whitespace that the format leaves around the action.
                bandSub.setText(getString(R.string.kds_band_warn_sub, action).trim());
                break;
        }

        band.setBackground(styler.background(level, AndonStyler.PITCH_PANEL_DP));
        int ink = styler.ink(level);
        bandTitle.setTextColor(ink);
        bandSub.setTextColor(ink);
        band.setVisibility(View.VISIBLE);
    }

    /** Show the empty state for the reason the queue is empty, or the list. */
    private void renderEmpty(long now) {
        IndicatorStatusTable.State conn = connection.level(now);
        QueuePresenter.EmptyReason reason = presenter.emptyReason(now, conn);

        if (reason == QueuePresenter.EmptyReason.NOT_EMPTY) {
            emptyState.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            return;
        }

        list.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);

        BandPresenter.Result r = bands.band(now);
        String linkName = linkName(r.link);
        AndonLevel level;

        switch (reason) {
            case UNREACHABLE:
                level = AndonLevel.STOP;
                emptyTitle.setText(getString(R.string.kds_empty_unreachable_title, linkName));
                emptyHelp.setText(getString(R.string.kds_empty_unreachable_help,
                        getString(actionFor(r.guidance))));
                break;
            case UNKNOWN:
                level = AndonLevel.UNKNOWN;
                emptyTitle.setText(getString(R.string.kds_empty_unknown_title, linkName));
                emptyHelp.setText(R.string.kds_empty_unknown_help);
                break;
            case DEGRADED:
                level = AndonLevel.WARN;
                emptyTitle.setText(R.string.kds_empty_degraded_title);
                emptyHelp.setText(getString(R.string.kds_empty_degraded_help, linkName));
                break;
            case NEVER_FETCHED:
                level = AndonLevel.OFF;
                emptyTitle.setText(R.string.kds_empty_never_fetched_title);
                emptyHelp.setText(R.string.kds_empty_never_fetched_help);
                break;
            case STALE:
                level = AndonLevel.WARN;
                emptyTitle.setText(R.string.kds_empty_stale_title);
                emptyHelp.setText(R.string.kds_empty_stale_help);
                break;
            default:
                // The normal nothing state.
                level = AndonLevel.OFF;
                emptyTitle.setText(R.string.kds_empty_quiet_title);
                emptyHelp.setText(R.string.kds_empty_quiet_help);
                break;
        }

        emptyState.setBackground(styler.background(level, AndonStyler.PITCH_PANEL_DP));
        int ink = styler.ink(level);
        emptyTitle.setTextColor(ink);
        emptyHelp.setTextColor(ink);
        // A help string that resolves to nothing hides the line instead of leaving a blank gap.
        emptyHelp.setVisibility(emptyHelp.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    private String linkName(IndicatorStatusTable.Indicator indicator) {
        if (indicator == null) {
            // A null indicator gives an empty name, and the band and empty-state formats then
            // carry that name blank.
            return "";
        }
        switch (indicator) {
            case WIFI:          return getString(R.string.kds_link_wifi);
            case LOCAL_NETWORK: return getString(R.string.kds_link_local);
            case INTERNET:      return getString(R.string.kds_link_internet);
            default:            return getString(R.string.kds_link_cloud);
        }
    }

    private static int actionFor(BandPresenter.Guidance guidance) {
        switch (guidance) {
            case WIFI_WARN:      return R.string.kds_act_wifi_warn;
            case WIFI_STOP:      return R.string.kds_act_wifi_stop;
            case LOCAL_WARN:     return R.string.kds_act_local_warn;
            case LOCAL_STOP:     return R.string.kds_act_local_stop;
            case INTERNET_WARN:  return R.string.kds_act_internet_warn;
            case INTERNET_STOP:  return R.string.kds_act_internet_stop;
            case CLOUD_WARN:     return R.string.kds_act_cloud_warn;
            case CLOUD_STOP:     return R.string.kds_act_cloud_stop;
            default:             return R.string.kds_act_unknown;
        }
    }

    /** How many queue orders sit at {@code fulfillmentStatus}. */
    private int countAt(int fulfillmentStatus) {
        // This counts the whole store on every call. An order at any other status is counted in
        // none of the three.
        int count = 0;
        for (QueueOrder order : store.getOrders()) {
            if (order.getFulfillmentStatus() == fulfillmentStatus) {
                count++;
            }
        }
        return count;
    }

    /** Changes waiting in the write queue. */
    private int pendingWrites() {
        return Writes.pendingCount(this);
    }

    /** How long the oldest open order has been waiting, in ms. */
    private long oldestOpenMs(long now) {
        return AndonWords.oldestOpenMs(store, now);
    }

    /** The shortest time since any open order arrived, in whole minutes. */
    private int minutesSinceLastArrival(long now) {
        long youngest = Long.MAX_VALUE;
        for (QueueOrder o : store.getOrders()) {
            youngest = Math.min(youngest, o.elapsedMs(now));
        }
        if (youngest == Long.MAX_VALUE) {
            return 0;                       // nothing left to time from
        }
        // Whole minutes, rounded down: 179,999 ms gives 2. An empty store also gives 0, the same
        // as an arrival less than a minute ago.
        return (int) (youngest / 60_000L);
    }

    // ---- tap handling ------------------------------------------------------

    /** A tap opens the detail screen. */
    @Override
    public void onTicketTapped(QueueOrder order) {
        startActivity(new Intent(this, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId()));
    }

    /** Advance the order on the write thread. */
    @Override
    public void onTicketAdvanced(final QueueOrder order, final int toStatus) {
        // The time and the clerk are read on the UI thread at the tap, so the write carries the
        // tap's time, not the moment the write thread reaches it.
        final long now = System.currentTimeMillis();
        final long clerkId = DetailActivity.clerkId();

        // Nothing is redrawn here. The Writes listener set in onResume is what re-renders after a
        // local write, and only while the screen is resumed.
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                boolean ok = Writes.taps(QueueActivity.this)
                        .advanceTo(order, toStatus, clerkId, now);
                if (ok) {
                    KdsLog.info("queue", "advanced " + order.getPickupCode()
                            + " to " + toStatus);
                }
            }
        });
    }

    /** Hand-over goes through the pickup screen; it never writes from here. */
    @Override
    public void onTicketHandOver(QueueOrder order) {
        startActivity(new Intent(this, PickupActivity.class)
                .putExtra(PickupActivity.EXTRA_ORDER_ID, order.getOrderId()));
    }

    /** One strip tile — a label above a level word. */
    private final class Tile {

        private final View root;
        private final View glyph;
        private final TextView label;
        private final TextView state;

        private AndonLevel drawnLevel;
        private String drawnLabel;
        private String drawnState;

        Tile(View root) {
            this.root = root;
            glyph = root.findViewById(R.id.tileGlyph);
            label = root.findViewById(R.id.tileLabel);
            state = root.findViewById(R.id.tileState);
        }

        void bind(String name, String word, AndonLevel level) {
            // The drawn fields start null, so the first bind always draws. name and word must not
            // be null, because equals is called on them.
            if (level == drawnLevel && name.equals(drawnLabel)
                    && word.equals(drawnState)) {
                return;                 // nothing changed, nothing redrawn
            }

            drawnLabel = name;
            drawnState = word;
            drawnLevel = level;

            // The tint, the glyph and the type all follow the level.
            root.setBackground(styler.background(level, AndonStyler.PITCH_TILE_DP));
            glyph.setBackground(styler.glyph(level));
            int ink = styler.ink(level);
            label.setText(name);
            label.setTextColor(ink);
            state.setText(word);
            state.setTextColor(ink);
        }
    }

    /** The facts the strip reads from this screen's store and station. */
    private final class StoreFacts implements StripPresenter.Facts {

        @Override public boolean isStationOpen() {
            return StationHolder.get().isOpen();
        }

        @Override public int openOrderCount() {
            return store.getOrders().size();
        }

        @Override public int minutesSinceLastArrival() {
            // Each fact reads the clock on its own call, so the facts in one strip pass can be a
            // few milliseconds apart.
            return QueueActivity.this.minutesSinceLastArrival(System.currentTimeMillis());
        }

        @Override public long oldestOpenMs() {
            return QueueActivity.this.oldestOpenMs(System.currentTimeMillis());
        }

        @Override public TimelinessPresenter.Level worstTimeliness() {
            return TimelinessPresenter.worst(store.getOrders(), System.currentTimeMillis());
        }
    }

    /** The one {@link QueueStore} this process holds. */
    public static final class QueueHolder {
        private static QueueStore instance;
        /**
         * The method is synchronized so two first calls from different threads cannot create two
         * stores.
         */
        public static synchronized QueueStore store() {
            if (instance == null) {
                instance = new QueueStore();
            }
            return instance;
        }
    }

    /** Return to the existing queue screen and close the calling one. */
    static void returnTo(Activity from) {
        // CLEAR_TOP with SINGLE_TOP brings back the queue screen already in the task and drops the
        // screens above it, rather than stacking a new instance.
        from.startActivity(new Intent(from, QueueActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        from.finish();
    }
}
