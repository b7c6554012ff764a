/*
 * Lazily builds and shares a single StateTapHandler and a single PickupHandler, wired to the
 * shared queue store, the SQLite outbox and the vendor API. Handler sends run on one "KdsSend"
 * thread. That thread serializes them, so flushes never overlap. A separate single "KdsWrite"
 * thread runs work that callers hand to onWriteThread. drainBlocking lets a caller wait until the
 * outbox has been flushed. Local changes reach whichever Listener was last registered.
 */
package com.garbevia.bestring.kds.queue;

import android.content.Context;

import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/** One place that owns the single {@link StateTapHandler} and {@link PickupHandler}, wired to the store and sender. */
public final class Writes {

    /**
     * Volatile because it is read from the threads that make local changes, not under this class's
     * lock.
     */
    private static volatile Listener listener;
    public interface Listener { void onLocalChange(); }

    private static StateTapHandler handler;
    private static PickupHandler pickups;
    private static ExecutorService thread;
    private static ExecutorService sendThread;
    private static final String WRITE_THREAD_NAME = "KdsWrite";
    private static final String SEND_THREAD_NAME = "KdsSend";

    private Writes() {}

    public static synchronized void setListener(Listener l) { listener = l; }

    /**
     * Every caller gets the same handler; the first call builds it through ensure.
     */
    public static synchronized StateTapHandler taps(Context ctx) {
        ensure(ctx);
        return handler;
    }

    public static synchronized PickupHandler pickups(Context ctx) {
        ensure(ctx);
        return pickups;
    }

    /**
     * Every task runs in submission order on the single write thread.
     */
    public static synchronized void onWriteThread(Runnable r) {
        writeThread().execute(r);
    }

    private static synchronized ExecutorService writeThread() {
        if (thread == null) {
            thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) { return new Thread(r, WRITE_THREAD_NAME); }
            });
        }
        return thread;
    }

    private static synchronized ExecutorService sendThread() {
        if (sendThread == null) {
            sendThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) { return new Thread(r, SEND_THREAD_NAME); }
            });
        }
        return sendThread;
    }

    public static void drainBlocking(Context ctx) {
        final StateTapHandler taps = taps(ctx);
        if (taps.pendingCount() == 0) return;
        // The send executor has one thread. Submitting from that thread and waiting on the result
        // would block forever, so the flush runs inline instead.
        if (SEND_THREAD_NAME.equals(Thread.currentThread().getName())) {
            taps.flush(); return;
        }
        // The flush is queued behind any flushes already requested, so it also waits for them to
        // finish.
        Future<?> f = sendThread().submit(new Runnable() {
            @Override public void run() { taps.flush(); }
        });
        try {
            f.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting for the flush to finish.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // An exception thrown by flush is only logged. Rows that were not sent stay in the
            // outbox.
            KdsLog.warn("writes", "drain did not finish", e.getCause());
        }
    }

    public static int pendingCount(Context ctx) {
        return taps(ctx).pendingCount();
    }

    private static void ensure(Context ctx) {
        // The check runs without a lock of its own and relies on taps and pickups holding the
        // class lock, so construction happens only once.
        if (handler != null) return;
        final Context app = ctx.getApplicationContext();
        final QueueStore store = QueueActivity.QueueHolder.store();
        final StateTapHandler taps = new StateTapHandler(store, new StateTapHandler.WriteSender() {
            @Override
            public void send(PendingWrite w) throws IOException {
                VendorApiHolder.get(app).advance(w.getOrderId(), w.getToStatus(), w.getUserId());
            }
        }, new StateTapHandler.Listener() {
            @Override
            public void onLocalChange() {
                // Reads the field once, so a concurrent setListener(null) cannot cause a null call
                // between the check and the call.
                Listener l = listener;
                if (l != null) l.onLocalChange();
            }
        }, new SqliteOutboxStore(app), Telemetry.logger());
        handler = taps;
        // Replaces the handler's default drain, which flushes on the caller's thread, so taps
        // return immediately and the send runs on the send thread.
        taps.setDrain(new StateTapHandler.Drain() {
            @Override
            public void request() { sendThread().execute(new Runnable() { @Override public void run() { taps.flush(); } }); }
        });
        // The pickup handler shares the same store, telemetry logger and tap handler as the status
        // writes.
        pickups = new PickupHandler(store, new PickupHandler.PickupSender() {
            @Override
            public void markPickedUp(String orderId, long userId) throws IOException {
                // A pickup is sent as an advance to PICKED_UP.
                VendorApiHolder.get(app).advance(orderId, QueueOrder.PICKED_UP, userId);
            }
            @Override
            public void undoPickup(String orderId, long userId) throws IOException {
                // Undo goes through its own API call rather than as an advance.
                VendorApiHolder.get(app).undoPickup(orderId, userId);
            }
        }, Telemetry.logger(), handler);
        // The count comes from the on-disk outbox, so it includes writes left over from an earlier
        // run.
        KdsLog.info("writes", "outbox ready, " + handler.pendingCount() + " write(s) carried over");
    }
}
