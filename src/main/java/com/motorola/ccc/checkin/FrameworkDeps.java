/*
 * Writes checkin events, stats and properties as content-provider inserts into whichever checkin
 * store is current. Each store is a CheckinSelector constant that holds three table URIs built
 * from its authority, plus column names shared by both stores. initConstants switches the shared
 * current store; until it runs, every insert goes to the app's own store. Each write reads the
 * current store once, fills ContentValues with its column names and inserts them at its URI.
 */
package com.motorola.ccc.checkin;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.provider.checkin.CCECheckin;

/**
 * The checkin store the service works on: the platform's checkin provider on phones that have
 * one, otherwise this app's own (CCECheckin). Both have the same tables and columns.
 */
final class FrameworkDeps {

    enum CheckinSelector {
        /** the platform's checkin provider */
        FRAMEWORK("com.motorola.android.server.checkin"),
        /** this app's store */
        CCE(CCECheckin.AUTHORITY);

        /** The store in use, chosen by initConstants. */
        static volatile CheckinSelector sCurrent = CCE;

        /**
         * Set per constant by the constructor, unlike the column names below, which are the same
         * for both stores.
         */
        final String EVENTS_CONTENT_URI;
        final String EVENTS_TAG = CCECheckin.Events.TAG;
        final String EVENTS_VALUE = CCECheckin.Events.VALUE;
        final String EVENTS_DATE = CCECheckin.Events.DATE;
        final String EVENTS_PRIV_BITFIELD = CCECheckin.Events.PRIV_BITFIELD;
        /** the query parameter of an events insert naming the tag list it is checked against */
        final String EVENTS_QUERY_KEY = CCECheckin.FILTER;
        final String EVENTS_QUERY_KERNEL_EVENT_TAGS = CCECheckin.KERNEL_TAGS;
        final String STATS_CONTENT_URI;
        final String STATS_TAG = CCECheckin.Stats.TAG;
        final String STATS_COUNT = CCECheckin.Stats.COUNT;
        final String STATS_SUM = CCECheckin.Stats.SUM;
        final String PROPERTIES_CONTENT_URI;
        final String PROPERTIES_NAME = CCECheckin.Properties.NAME;
        final String PROPERTIES_VALUE = CCECheckin.Properties.VALUE;

        CheckinSelector(String authority) {
            EVENTS_CONTENT_URI = "content://" + authority + "/events";
            STATS_CONTENT_URI = "content://" + authority + "/stats";
            PROPERTIES_CONTENT_URI = "content://" + authority + "/properties";
        }
    }

    private FrameworkDeps() {
    }

    static void initConstants(IBcsPlatform platform, CheckinSelector selector) {
        // The field is volatile, so writes on other threads that read sCurrent after this see the
        // new store.
        CheckinSelector.sCurrent = selector;
        platform.getLogger().d("global frequency", "FrameworkDeps: checkin store " + selector);
    }

    /** A constant of the store in use, read as getCheckinConstant(sCurrent.NAME). */
    static String getCheckinConstant(String constant) {
        // The name passed in already belongs to the store in use, so it comes back unchanged.
        return constant;
    }

    /** Logs one of the service's own events (no tag list applies). */
    static void logEvent(Context context, String tag, String value) {
        // Read once into a local so the column names and the URI all come from one store, even if
        // initConstants switches it mid-call.
        CheckinSelector store = CheckinSelector.sCurrent;
        ContentValues values = new ContentValues();
        // Only tag and value are set; the date and privacy columns and the tag-list query
        // parameter are left out.
        values.put(store.EVENTS_TAG, tag);
        values.put(store.EVENTS_VALUE, value);
        context.getContentResolver().insert(Uri.parse(store.EVENTS_CONTENT_URI), values);
    }

    /** Adds count and sum to the tag's stat. */
    static void updateStats(Context context, String tag, int count, double sum) {
        CheckinSelector store = CheckinSelector.sCurrent;
        // Count goes in as an int and sum as a double, under the current store's stats columns.
        ContentValues values = new ContentValues();
        values.put(store.STATS_TAG, tag);
        values.put(store.STATS_COUNT, count);
        values.put(store.STATS_SUM, sum);
        context.getContentResolver().insert(Uri.parse(store.STATS_CONTENT_URI), values);
    }

    static void setProperty(Context context, String name, String value) {
        // Same single read of the current store as the other writes.
        CheckinSelector store = CheckinSelector.sCurrent;
        ContentValues values = new ContentValues();
        values.put(store.PROPERTIES_NAME, name);
        values.put(store.PROPERTIES_VALUE, value);
        context.getContentResolver().insert(Uri.parse(store.PROPERTIES_CONTENT_URI), values);
    }

    /** The system property's value, "" when it is not set. */
    static String getPropertyFromSystem(String key) {
        return BSUtils.getSystemStringProperty(key);
    }
}
