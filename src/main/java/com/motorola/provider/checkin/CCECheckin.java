/*
 * Names the SQLite checkin store that CCECheckinProvider serves: its authority, the URIs and
 * columns of its events, stats and properties tables, and one helper that logs an event through a
 * ContentResolver. An event insert carries a filter query parameter that names which stored tag
 * list the provider checks the event against.
 */
package com.motorola.provider.checkin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * The checkin store this app holds (CCECheckinProvider): its URIs and columns, and logging into
 * it. Phones with a platform checkin provider use that one instead (FrameworkDeps).
 */
public final class CCECheckin {

    /**
     * Shared by the URIs below and by the provider's UriMatcher, so it must match the authority
     * the provider is registered under.
     */
    public static final String AUTHORITY = "com.motorola.ccc.checkin.provider";

    /**
     * Tag lists a logged event is checked against (the stored property of that name), given as the
     * query parameter FILTER of an events insert: the process tags, the event tags, or none for
     * kernel events, which were chosen by their tag numbers already.
     */
    public static final String FILTER = "filter";
    public static final String PROCESS_TAGS = "processTags";
    public static final String EVENT_TAGS = "eventTags";
    /**
     * The provider looks up a list only for EVENT_TAGS and PROCESS_TAGS; this value, like any
     * other or none, makes it check against no list, so the event always passes.
     */
    public static final String KERNEL_TAGS = "kernelTags";

    /** Logged events, oldest first by date. */
    public static final class Events {
        /**
         * Matched exactly by path, so an insert URI may carry the filter query but no id segment.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
        public static final String TAG = "tag";
        public static final String VALUE = "value";
        /** ms since the epoch; the time of the insert when not given */
        public static final String DATE = "date";
        /** the privacy bit field in effect when the event was logged */
        public static final String PRIV_BITFIELD = "priv_bitfield";

        private Events() {
        }
    }

    /** Counters: an insert adds its count and sum to the row of its tag. */
    public static final class Stats {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stats");
        public static final String TAG = "tag";
        public static final String COUNT = "count";
        public static final String SUM = "sum";

        private Stats() {
        }
    }

    /**
     * Settings of the store: EVENT_TAGS, PROCESS_TAGS (tag lists as BcsConfigAndroid builds them),
     * PRIV_BITFIELD, EVENT_LIMIT (the most events kept), LOG_LEVEL.
     */
    public static final class Properties {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/properties");
        public static final String NAME = "name";
        public static final String VALUE = "value";

        private Properties() {
        }
    }

    private CCECheckin() {
    }

    /**
     * Logs an event now, if the tag list named by tagList lets its tag through.
     *
     * @return the new row, or null when the event was left out
     */
    public static Uri logEvent(ContentResolver resolver, String tag, String value, String tagList) {
        ContentValues values = new ContentValues();
        values.put(Events.TAG, tag);
        values.put(Events.VALUE, value);
        // The filter rides in the query string rather than in the values, so it is never stored as
        // a column; the provider strips the query from the URI it returns.
        Uri uri = Events.CONTENT_URI.buildUpon().appendQueryParameter(FILTER, tagList).build();
        // The result comes straight from the provider: null when the filter rejects the tag, or
        // when the value has a tag but the row cannot be written.
        return resolver.insert(uri, values);
    }
}
