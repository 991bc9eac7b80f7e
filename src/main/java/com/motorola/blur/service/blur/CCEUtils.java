/*
 * Reads and writes name/value rows in another app's content provider through one static Context.
 * setAppContext must run before any other call. Until it does, resolver() throws
 * NullPointerException, which the catch blocks take as a RuntimeException, so reads give null or
 * an empty map and writes only log. Every failure is logged and swallowed, so callers can't tell a
 * missing setting from an unreadable store.
 */
package com.motorola.blur.service.blur;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

/**
 * The settings store of the central app (package com.motorola.ccc.mainplm) that MOTO devices keep
 * their settings in: a provider of name/value rows.
 */
public final class CCEUtils {
    private static final String LOG_TAG = "CCEUtils";
    private static final Uri CONTENT_URI = Uri.parse("content://com.motorola.ccc.mainplm.settings/config");
    private static final String NAME = "name";
    private static final String VALUE = "value";

    /**
     * Whatever Context is passed stays referenced until it is replaced.
     */
    private static Context sContext;

    private CCEUtils() {
    }

    public static void setAppContext(Context context) {
        sContext = context;
    }

    private static ContentResolver resolver() {
        return sContext.getContentResolver();
    }

    /**
     * The stored value, or null when there is none or the store can't be read.
     */
    public static String getValueFromDB(String name) {
        Cursor c = null;
        try {
            // The name is a bound argument, not spliced into the selection; if several rows match,
            // the first one the provider returns wins.
            c = resolver().query(CONTENT_URI, new String[] { VALUE }, NAME + "=?", new String[] { name }, null);
            return (c != null && c.moveToFirst()) ? c.getString(0) : null;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "getValueFromDB(): " + name + ": " + e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Every stored setting; empty when the store can't be read.
     */
    public static HashMap<String, String> readFromDB() {
        HashMap<String, String> values = new HashMap<String, String>();
        Cursor c = null;
        try {
            c = resolver().query(CONTENT_URI, new String[] { NAME, VALUE }, null, null, null);
            while (c != null && c.moveToNext()) {
                // A later row with the same name overwrites an earlier one in the map.
                values.put(c.getString(0), c.getString(1));
            }
        } catch (RuntimeException e) {
            // Rows read before a failure stay in the returned map.
            Log.e(LOG_TAG, "readFromDB(): " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return values;
    }

    public static void insertIntoDB(String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, name);
        cv.put(VALUE, value);
        try {
            // Whether an existing row with this name is replaced or duplicated depends on the
            // provider.
            resolver().insert(CONTENT_URI, cv);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "insertIntoDB(): " + name + ": " + e);
        }
    }

    public static void removeFromDB(String name) {
        try {
            // Deletes every row that has this name.
            resolver().delete(CONTENT_URI, NAME + "=?", new String[] { name });
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "removeFromDB(): " + name + ": " + e);
        }
    }
}
