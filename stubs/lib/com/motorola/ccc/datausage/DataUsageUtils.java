/*
 * Stand-in for the maker's data-usage library: only what this app calls.
 */
package com.motorola.ccc.datausage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.motorola.provider.checkin.CCECheckin;

public final class DataUsageUtils {
    private static final String PREFS_NAME = "data_usage";

    private DataUsageUtils() {
    }

    /**
     * Adds the bytes received and sent since the last call to the checkin stats DATA_RX_BYTES and
     * DATA_TX_BYTES. The first call, and one after the counters went back (a reboot), only takes
     * the counts as the new starting point.
     */
    public static void checkinStats(Context context) {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastRx = prefs.getLong("rx", -1);
        long lastTx = prefs.getLong("tx", -1);
        if (lastRx >= 0 && lastTx >= 0 && rx >= lastRx && tx >= lastTx) {
            addStat(context, "DATA_RX_BYTES", rx - lastRx);
            addStat(context, "DATA_TX_BYTES", tx - lastTx);
        }
        prefs.edit().putLong("rx", rx).putLong("tx", tx).apply();
    }

    private static void addStat(Context context, String tag, long bytes) {
        ContentValues values = new ContentValues();
        values.put(CCECheckin.Stats.TAG, tag);
        values.put(CCECheckin.Stats.COUNT, 1);
        values.put(CCECheckin.Stats.SUM, (double) bytes);
        context.getContentResolver().insert(CCECheckin.Stats.CONTENT_URI, values);
    }
}
