/*
 * Stand-in for the maker's checkin event library: only what this app calls. An event has a tag, a
 * name, a version, a time and key=value pairs; it is written as
 * "[ID=name;ver=version;time=ms;key=value;...;]" and published into the checkin store as an event
 * of its tag, checked against the store's event tags.
 */
package com.motorola.blur.util;

import android.content.ContentResolver;

import com.motorola.provider.checkin.CCECheckin;

import java.util.LinkedHashMap;
import java.util.Map;

public class CheckinEventWrapper {
    private final String mTag;
    private final String mName;
    private final String mVersion;
    private final long mTime;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public CheckinEventWrapper(String tag, String name, String version) {
        this(tag, name, version, System.currentTimeMillis());
    }

    public CheckinEventWrapper(String tag, String name, String version, long time) {
        mTag = tag;
        mName = name;
        mVersion = version;
        mTime = time;
    }

    /** A null value leaves the key out. */
    public void setValue(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    public void setValue(int key, long value) {
        setValue(Integer.toString(key), Long.toString(value));
    }

    public StringBuilder serializeEvent() {
        StringBuilder sb = new StringBuilder("[ID=").append(mName).append(";ver=").append(mVersion)
                .append(";time=").append(mTime).append(';');
        for (Map.Entry<String, String> e : mValues.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        }
        return sb.append(']');
    }

    public void publish(ContentResolver resolver) {
        CCECheckin.logEvent(resolver, mTag, serializeEvent().toString(), CCECheckin.EVENT_TAGS);
    }

    /** Publishes an event with the given key, value, key, value... */
    public static void log(ContentResolver resolver, String tag, String name, String version, String... keyValues) {
        CheckinEventWrapper event = new CheckinEventWrapper(tag, name, version);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            event.setValue(keyValues[i], keyValues[i + 1]);
        }
        event.publish(resolver);
    }
}
