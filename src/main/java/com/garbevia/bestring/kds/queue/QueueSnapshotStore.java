/*
 * Keeps one SQLite snapshot of the order queue plus its fetch time, so the queue can be shown
 * again after a restart. save replaces every order row and upserts the fetch-time row in one
 * transaction. load and loadFetchedAtMs read them back as separate queries. Only six fields of
 * each order are persisted, so orders read back carry no items or timings.
 */
package com.garbevia.bestring.kds.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** One-row-set cache of the queue so it survives an app restart. */
public class QueueSnapshotStore extends SQLiteOpenHelper {

    private static final String NAME = "kds_queue.db";
    /**
     * Any version change runs onUpgrade, which discards the cached rows rather than migrating
     * them.
     */
    private static final int VERSION = 2;
    private static final String TABLE = "queue_order";
    private static final String META  = "queue_meta";

    public QueueSnapshotStore(Context context) {
        // The helper holds the application context, not the caller's, because it may outlive an
        // activity.
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // orderId is the primary key, so each order appears at most once in a snapshot.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "orderId TEXT PRIMARY KEY,"
                + "pickupCode TEXT,"
                + "guestName TEXT,"
                + "fulfillmentStatus INTEGER NOT NULL,"
                + "placedAtMs INTEGER NOT NULL,"
                + "destinationName TEXT"
                + ")");
        // Key/value table. save writes only the "fetchedAtMs" key, and loadFetchedAtMs reads only
        // that key.
        db.execSQL("CREATE TABLE " + META + " (k TEXT PRIMARY KEY, v INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // The tables hold a cache that the next fetch rebuilds, so dropping them loses nothing
        // that a poll cannot restore.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + META);
        onCreate(db);
    }

    /** Replaces the snapshot with `orders`, stamping fetchedAtMs. */
    public void save(List<QueueOrder> orders, long fetchedAtMs) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete, the inserts and the meta upsert commit together, so a reader never sees new
        // orders paired with an old fetch time.
        db.beginTransaction();
        try {
            // The old snapshot is wiped first. An empty orders list therefore leaves no rows but
            // still records the fetch time.
            db.delete(TABLE, null, null);
            for (QueueOrder o : orders) {
                ContentValues v = new ContentValues();
                v.put("orderId", o.getOrderId());
                v.put("pickupCode", o.getPickupCode());
                v.put("guestName", o.getGuestName());
                v.put("fulfillmentStatus", o.getFulfillmentStatus());
                v.put("placedAtMs", o.getPlacedAtMs());
                v.put("destinationName", o.getDestinationName());
                // insert returns -1 instead of throwing on a primary-key clash, so a repeated
                // orderId keeps its first row and skips the later one.
                db.insert(TABLE, null, v);
            }
            ContentValues m = new ContentValues();
            m.put("k", "fetchedAtMs");
            m.put("v", fetchedAtMs);
            // CONFLICT_REPLACE overwrites the single fetchedAtMs row in place of adding a second
            // one.
            db.insertWithOnConflict(META, null, m, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            // If anything threw before setTransactionSuccessful, endTransaction rolls back and the
            // previous snapshot stays intact.
            db.endTransaction();
        }
    }

    /** The last saved orders (oldest first), or empty if nothing was saved. */
    public List<QueueOrder> load() {
        List<QueueOrder> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[] {"orderId", "pickupCode", "guestName", "fulfillmentStatus", "placedAtMs", "destinationName"}, null, null, null, null, "placedAtMs ASC")) {
            while (c.moveToNext()) {
                // Column indexes follow the projection order above. A NULL destination is passed
                // as null rather than as an empty string.
                out.add(new QueueOrder(
                        c.getString(0), c.getString(1), c.getString(2),
                        c.getInt(3), c.getLong(4)).withDestination(c.isNull(5) ? null : c.getString(5)));
            }
        }
        return out;
    }

    /** When the snapshot was fetched, or 0 if nothing is saved. */
    public long loadFetchedAtMs() {
        try (Cursor c = getReadableDatabase().query(META, new String[] {"v"}, "k = ?", new String[] {"fetchedAtMs"}, null, null, null)) {
            // A missing row, meaning the snapshot was never saved, reads as 0.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }
}
