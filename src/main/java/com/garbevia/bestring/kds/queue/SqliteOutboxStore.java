/*
 * Keeps pending status writes in a SQLite table that works as a first-in-first-out queue. The head
 * is always the row with the smallest id. enqueue appends a row. peekAll reads the rows oldest
 * first. recordAttemptOnFirst and removeFirst act only on the head row. The attempt count is
 * stored in its own column and restored on every read, so a retry limit can take effect across
 * restarts.
 */
package com.garbevia.bestring.kds.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The durable {@link OutboxStore}. Rows survive the process dying, and attempts
 * count up rather than resetting.
 */
public class SqliteOutboxStore extends SQLiteOpenHelper implements OutboxStore {

    private static final String NAME = "kds_outbox.db";
    /**
     * onUpgrade does nothing, so raising this without adding a migration leaves the existing table
     * unchanged.
     */
    private static final int VERSION = 1;
    private static final String TABLE = "pending_write";

    public SqliteOutboxStore(Context context) {
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, so MIN(id) always finds the
        // oldest surviving row.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "orderId TEXT NOT NULL,"
                + "toStatus INTEGER NOT NULL,"
                + "userId INTEGER NOT NULL,"
                + "queuedAtMs INTEGER NOT NULL,"
                + "attempts INTEGER NOT NULL DEFAULT 0"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only one schema version exists; nothing to migrate.
    }

    @Override
    public void enqueue(PendingWrite write) {
        ContentValues v = new ContentValues();
        v.put("orderId", write.getOrderId());
        v.put("toStatus", write.getToStatus());
        v.put("userId", write.getUserId());
        v.put("queuedAtMs", write.getQueuedAtMs());
        // The row carries the write's current attempt count rather than starting at zero.
        v.put("attempts", write.getAttempts());
        getWritableDatabase().insert(TABLE, null, v);
    }

    @Override
    public List<PendingWrite> peekAll() {
        List<PendingWrite> out = new ArrayList<>();
        // The id column orders the rows but is not returned, so callers address rows only through
        // the head-based methods.
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[] {"orderId", "toStatus", "userId", "queuedAtMs", "attempts"},
                null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                PendingWrite w = new PendingWrite(
                        c.getString(0), c.getInt(1), c.getLong(2), c.getLong(3));
                // PendingWrite is rebuilt from four fields, then its counter is replayed. A stored
                // attempts of 3 calls recordAttempt three times.
                for (int a = 0; a < c.getInt(4); a++) w.recordAttempt();
                out.add(w);
            }
        }
        return out;
    }

    @Override
    public void removeFirst() {
        // On an empty table the subquery yields NULL, no id matches, and nothing is deleted.
        getWritableDatabase().execSQL(
                "DELETE FROM " + TABLE + " WHERE id = (SELECT MIN(id) FROM " + TABLE + ")");
    }

    @Override
    public void recordAttemptOnFirst() {
        // Increments the attempt count in place on the head row, so the count survives even if the
        // send that follows never returns.
        getWritableDatabase().execSQL(
                "UPDATE " + TABLE + " SET attempts = attempts + 1"
                + " WHERE id = (SELECT MIN(id) FROM " + TABLE + ")");
    }

    @Override
    public int size() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            // COUNT(*) always returns one row; the 0 fallback only covers a cursor with no rows.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
