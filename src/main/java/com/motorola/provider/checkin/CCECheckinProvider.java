/*
 * Serves checkin events, counters and settings from one SQLite database, choosing the table from
 * the URI path. Event inserts are checked against a tag list read from the properties table. They
 * get defaults for value, date and privacy bits, and the table is then cut to the newest
 * EVENT_LIMIT rows. Stats inserts are folded into a running per-tag row inside a transaction, and
 * properties inserts replace by name. Query, update and delete pass straight through to the
 * matched table, with no filtering or trimming.
 */
package com.motorola.provider.checkin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The checkin store named by CCECheckin, in SQLite. Events are checked against the tag list their
 * insert names (see CCECheckin.FILTER) and the oldest are dropped past EVENT_LIMIT; stats inserts
 * add to their tag's row, which goes away when it is back to nothing.
 */
public class CCECheckinProvider extends ContentProvider {

    private static final int EVENTS = 1;
    private static final int STATS = 2;
    private static final int PROPERTIES = 3;
    /**
     * Indexed by the UriMatcher codes above, which start at 1, so slot 0 is never read.
     */
    private static final String[] TABLES = { null, "events", "stats", "properties" };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(CCECheckin.AUTHORITY, "events", EVENTS);
        sMatcher.addURI(CCECheckin.AUTHORITY, "stats", STATS);
        sMatcher.addURI(CCECheckin.AUTHORITY, "properties", PROPERTIES);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The database is opened lazily by the first getReadable/getWritableDatabase call, so
        // onCreate stays cheap and the tables are created only then.
        mHelper = new SQLiteOpenHelper(getContext(), "checkin_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT NOT NULL,"
                        + " value TEXT NOT NULL DEFAULT '', date INTEGER NOT NULL,"
                        + " priv_bitfield INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE stats (tag TEXT PRIMARY KEY, count INTEGER NOT NULL DEFAULT 0,"
                        + " sum REAL NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Throws for any path not registered above, including one with an id segment, so every public
     * method rejects unknown URIs the same way.
     */
    private static String table(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = table(uri);
        // The filter query is dropped so that callers get a plain table URI back, with the new id
        // appended for events.
        Uri base = uri.buildUpon().clearQuery().build();
        if ("stats".equals(table)) {
            // Stats and properties inserts return the table URI, not a row URI, since their rows
            // are keyed by tag or name rather than by id.
            addStat(db, values);
            return base;
        }
        if ("properties".equals(table)) {
            // name is the primary key, so writing an existing property replaces its value instead
            // of failing.
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return base;
        }
        String filter = uri.getQueryParameter(CCECheckin.FILTER);
        // Any filter other than the two list names, or none, leaves list null, which allowed()
        // treats as letting everything through.
        String list = CCECheckin.EVENT_TAGS.equals(filter) ? property(db, "EVENT_TAGS")
                : CCECheckin.PROCESS_TAGS.equals(filter) ? property(db, "PROCESS_TAGS") : null;
        String tag = values.getAsString(CCECheckin.Events.TAG);
        String value = values.getAsString(CCECheckin.Events.VALUE);
        // A missing tag is refused here because the tag column is NOT NULL.
        if (tag == null || !allowed(list, tag, value)) {
            return null;
        }
        if (value == null) {
            // An explicit null would break the NOT NULL constraint, since the column default
            // applies only when the key is absent.
            values.put(CCECheckin.Events.VALUE, "");
        }
        if (!values.containsKey(CCECheckin.Events.DATE)) {
            values.put(CCECheckin.Events.DATE, System.currentTimeMillis());
        }
        if (!values.containsKey(CCECheckin.Events.PRIV_BITFIELD)) {
            // Stamps the event with the privacy bits stored at logging time, or 0 when the
            // property is missing or not a number.
            values.put(CCECheckin.Events.PRIV_BITFIELD, number(property(db, "PRIV_BITFIELD"), 0));
        }
        long id = db.insert(table, null, values);
        // A missing or unparseable EVENT_LIMIT gives -1, which skips the trim. A limit of 2 with
        // dates 10, 20 and 30 keeps the rows dated 30 and 20, and equal dates are broken by the
        // higher _id. The trim runs after the insert, so an event given an old date, or a limit of
        // 0, can delete the row just added while its URI is still returned.
        long limit = number(property(db, "EVENT_LIMIT"), -1);
        if (limit >= 0) {
            db.execSQL("DELETE FROM events WHERE _id NOT IN"
                    + " (SELECT _id FROM events ORDER BY date DESC, _id DESC LIMIT ?)", new Object[] { limit });
        }
        // db.insert reports failure as -1.
        return id < 0 ? null : ContentUris.withAppendedId(base, id);
    }

    /** Adds the count and sum to the tag's row; a row back at zero is dropped. */
    private static void addStat(SQLiteDatabase db, ContentValues values) {
        String tag = values.getAsString(CCECheckin.Stats.TAG);
        Long count = values.getAsLong(CCECheckin.Stats.COUNT);
        Double sum = values.getAsDouble(CCECheckin.Stats.SUM);
        // A missing count or sum adds zero, so an insert with only a tag leaves an existing row's
        // totals unchanged.
        Object[] args = { count == null ? 0L : count, sum == null ? 0.0 : sum, tag };
        // The three statements run as one transaction, so a reader never sees the empty
        // placeholder row or a row already back at zero.
        db.beginTransaction();
        try {
            // Creates the tag's row at zero totals if it does not exist yet, so the UPDATE that
            // follows always has a row to add to.
            db.execSQL("INSERT OR IGNORE INTO stats (tag) VALUES (?)", new Object[] { tag });
            db.execSQL("UPDATE stats SET count = count + ?, sum = sum + ? WHERE tag = ?", args);
            // For example, count 3 with sum 1.5 and then count -3 with sum -1.5 takes both totals
            // back to zero, and the row is removed.
            db.delete("stats", "tag = ? AND count = 0 AND sum = 0", new String[] { tag });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the first row with that name; null when the property was never set or its value is
     * null.
     */
    private static String property(SQLiteDatabase db, String name) {
        Cursor c = db.query("properties", new String[] { "value" }, "name = ?", new String[] { name }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Surrounding spaces are trimmed before parsing; null or non-numeric text gives the fallback
     * instead of an exception.
     */
    private static long number(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Whether a tag list lets the event through. No list, an empty one or "." lets everything
     * through; otherwise the tag must be listed, as "tag" (every event of it) or "tag:a:b" (the
     * events named a and b) or "tag:-c" (all but c). An event's name is the ID its value starts
     * with, as CheckinEventWrapper writes it: "[ID=name;...".
     */
    static boolean allowed(String list, String tag, String value) {
        if (list == null || list.isEmpty() || ".".equals(list)) {
            return true;
        }
        String name = null;
        // A value that does not start with "[ID=" leaves name null, so it matches no named or
        // excluded entry: "tag:a" then rejects it and "tag:-c" lets it through.
        if (value != null && value.startsWith("[ID=")) {
            int end = value.indexOf(';');
            name = value.substring(4, end < 0 ? value.length() : end);
        }
        // Only the first entry whose tag matches decides, since the loop returns from inside it.
        // With list "GPS:fix:-lost,WIFI" and tag GPS, an event named fix passes, one named lost
        // fails, and one named other fails, because fix makes the entry an inclusion list. Tag BT
        // matches no entry and fails.
        for (String entry : list.split(",")) {
            String[] parts = entry.split(":");
            if (!parts[0].equals(tag)) {
                continue;
            }
            boolean named = false;
            boolean onlyExclusions = true;
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].startsWith("-")) {
                    if (parts[i].substring(1).equals(name)) {
                        return false;
                    }
                } else {
                    onlyExclusions = false;
                    named |= parts[i].equals(name);
                }
            }
            // An entry made only of exclusions, or a bare "tag", admits every event it did not
            // exclude above.
            return onlyExclusions || named;
        }
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unlike insert, delete and update apply no filter, EVENT_LIMIT trim or stats folding.
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
