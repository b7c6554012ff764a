/*
 * Keeps telemetry rows in one SQLite table whose AUTOINCREMENT ids follow insertion order, so
 * "ORDER BY id" reads oldest first. Append inserts a row, then counts the table and deletes the
 * lowest ids past the capacity. Peek reads the oldest rows up to a limit without removing them.
 * DeleteUpTo removes every row at or below an acknowledged id, and size runs a COUNT query. Each
 * call opens its own readable or writable handle from the helper.
 */
package com.garbevia.bestring.kds.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Android {@code SQLiteOpenHelper}-backed durable telemetry window, behind {@link TelemetryStore}.
 * {@code detailJson} is stored as plain TEXT.
 */
public class SqliteTelemetryStore extends SQLiteOpenHelper implements TelemetryStore {
    private static final String NAME = "kds_telemetry.db";
    private static final int VERSION = 1;
    private static final String TABLE = "telemetry_event";
    /** Default row cap. Injectable through the package-private constructor so a test can prove the
     *  drop path. */
    public static final int CAPACITY = 10_000;

    private final int capacity;

    public SqliteTelemetryStore(Context context) {
        this(context, CAPACITY);
    }

    /**
     * The application context is passed to the helper, so the store does not keep an activity or
     * service context alive.
     */
    SqliteTelemetryStore(Context context, int capacity) {
        super(context.getApplicationContext(), NAME, null, VERSION);
        this.capacity = capacity;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "action TEXT NOT NULL,"
                + "occurredAtMs INTEGER NOT NULL,"
                + "detailJson TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so rows that were not yet shipped
        // are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    @Override
    public int append(EventAction action, long occurredAtMs, String detailJson) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("action", action.name());
        v.put("occurredAtMs", occurredAtMs);
        v.put("detailJson", detailJson);
        db.insert(TABLE, null, v);

        // The count includes the row just inserted. For example, with capacity 10,000 and 10,001
        // rows, toDrop is 1 and only the lowest id is deleted.
        int total = size();
        int toDrop = total - capacity;
        if (toDrop <= 0) {
            return 0;
        }
        // Drop-oldest the overflow (the freshest signal wins).
        db.execSQL("DELETE FROM " + TABLE + " WHERE id IN (SELECT id FROM " + TABLE
                + " ORDER BY id ASC LIMIT " + toDrop + ")");
        return toDrop;
    }

    @Override
    public List<TelemetryEvent> peek(int limit) {
        List<TelemetryEvent> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query(TABLE, new String[]{"id", "action", "occurredAtMs", "detailJson"},
                null, null, null, null, "id ASC", String.valueOf(limit))) {
            while (c.moveToNext()) {
                EventAction action;
                try {
                    action = EventAction.valueOf(c.getString(1));
                } catch (IllegalArgumentException unknown) {
                    continue; // skip a row whose action this build can't name
                }
                out.add(new TelemetryEvent(c.getLong(0), action, c.getLong(2), c.getString(3)));
            }
        }
        return out;
    }

    @Override
    public void deleteUpTo(long ackedId) {
        // Ids increase with insertion, so this deletes the acknowledged prefix and keeps rows
        // appended after the peek.
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE id <= " + ackedId);
    }

    @Override
    public int size() {
        int n = 0;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            if (c.moveToFirst()) {
                n = c.getInt(0);
            }
        }
        return n;
    }
}
