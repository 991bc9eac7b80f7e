package com.motorola.ccc.checkin;

import android.content.Context;
import android.os.DropBoxManager;
import android.provider.Settings;

import com.motorola.blur.util.io.IOUtils;
import com.motorola.data.gcs.protobuf.CheckinProtocol;
import com.motorola.data.gcs.protobuf.CommonProtocol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class BcsDSDropBox extends BcsDSBase {
    /** the settings file db name for controlling tags  */
    private static final String DROPBOX_TAG_PREFIX = "dropbox:";

    /** this is the value to "enable" or "disable" via the above DROPBOX_TAG_PREFIX  */
    private static final String DROPBOX_DISABLED = "disabled";

    /** the number of lines to include in a logcat enabled report */
    private static final int DROPBOX_MAX_LOGCAT_LINES = 1024;

    /** the settings value for the size of the dropbox in Kb */
    private static final String DROPBOX_QUOTA_KB = "dropbox_quota_kb";

    /** the settings value for the maximum number of files */
    private static final String DROPBOX_MAX_FILES = "dropbox_max_files";

    /** the settings file db name for controlling logcat in dropbox leaf  */
    private static final String ERROR_LOGCAT_PREFIX = "logcat_for_";

    /** the log entries size limit, used to truncate very large log entries  */
    private static final int MAX_ENTRY_SIZE = 0x40000;

    /** if we get an event value that we couldn't read - some error */
    private static final String ERROR_READ_FAILED = "[FAILED]";

    /** if we get an event value that we couldn't read - it was purged */
    private static final String ERROR_READ_PURGED = "[PURGED]";

    // instance vars

	/** the application context */
	private final Context _context;

	/** the configuration data store object */
	private volatile IBcsConfig _config;

    /** the logger */
    private IBcsPlatform.Logger Log;

    public BcsDSDropBox(IBcsPlatform platform) {
        _context = platform.getAppContext();

		_config = platform.getConfig();

        Log = platform.getLogger();
    }

    public IEventList events(BcsCore.SpecialCheckinType ciType) {
        return null;   // not needed for this DS
    }

    /**
     * Returns entries after the stored cursor whose times fall in the given range and whose tags
     * are not blacklisted. It stops at maxCount accepted entries, or once the character total
     * reaches maxBytes.
     */
    public IEventList events(
        long maxCount,
        long maxBytes,
        long oldestTime,
        long newestTime
    ) {
        // Crash logs data

        long lastCheckinTime = getLastReportedTime();
        long privBitField = _config.getPrivacyBitField();
        Log.d("global frequency", "BcsDropBox.events: last reported time " + lastCheckinTime);

        ArrayList<String> blacklist = _config.getBlacklistedDropboxTagsList();

        EventList events = null;
        DropBoxManager.Entry entry = null;

        try {
            events = new EventList(oldestTime, newestTime);

            if (!_config.reportCrashLogs()) {
                Log.d("global frequency", "BcsDropBox.events Crash Log reporting disabled");
                // When reporting is off the result is an empty list, not null, and the stored
                // cursor is left as it was.
                return events;
            }

            // total characters read so far, checked against maxBytes
            int totalDataSize = 0;

            DropBoxManager dropbox = (DropBoxManager)_context.getSystemService(Context.DROPBOX_SERVICE);

            // A null tag matches every tag, so this returns the first entry of any tag stored
            // after the last reported time.
            entry = dropbox.getNextEntry(null, lastCheckinTime);

            // maxCount drops only on tests that get past the null check, and the size check runs
            // before reading, so the last accepted entry can carry the total past maxBytes by up to
            // one full entry.
            while (entry != null &&
                maxCount-- > 0 &&
                totalDataSize < maxBytes
            ) {
                long entryTime = entry.getTimeMillis();

                // Skipped entries still move the cursor forward. The increment below cancels the
                // decrement made in the loop test.
                if (!events.inRange(entryTime) ||
                    blacklist.contains(entry.getTag())
                ) {
                    entry.close();
                    // Each entry's time becomes the cursor for the next lookup, so the walk
                    // advances in timestamp order. Closing first releases the entry's stream
                    // before moving on.
                    entry = dropbox.getNextEntry(null, entryTime);
                    // skipped entries don't count against maxCount
                    maxCount++;
                    continue;
                }

                    CheckinProtocol.Event.Builder b = CheckinProtocol.Event.newBuilder();
                    b.setTime(entryTime);
                    b.setTag(entry.getTag()); // e.g. system_server_anr
                    String value = read(entry);
                    // This counts characters of the returned text, including the appended newlines
                    // and any error marker.
                    totalDataSize += value.length();
                    b.setValue(value);
                    b.setPrivacy(privBitField);

                    Log.v("global frequency", "BcsDSDropBox.events " + entryTime
                        + " " + entry.getTag()
                        + " " + value.length());

                    events.add(b.build());

                entry.close();
                // Clearing the reference keeps the finally block from closing this entry a second
                // time if the next getNextEntry call throws.
                entry = null;
                entry = dropbox.getNextEntry(null, entryTime);
            }

            Log.i("global frequency", "BcsDSDropBox.events found events " + events.events().size());
        } catch (Exception ex) {
            Log.wtf("global frequency", "BcsDSDropBox.events", ex);
            // Any failure drops the events gathered so far, and the caller gets null instead of a
            // partial list.
            events = null;
        } finally {
            if (entry != null) {
                entry.close();
            }
        }

        return events;
    }

    public void clearEvents(long time) {
        if (_config.reportCrashLogs()) {
            Log.d("global frequency", "BcsDSDropBox.clearEvents " + time);
            // This time becomes the cursor that the next events() call starts after. While
            // reporting is off it is not moved, so a later enabled run resumes from the old
            // cursor.
            setLastReportedTime(time);
        } else {
            Log.d("global frequency", "BcsDSDropBox.clearEvents Crash log reporting disabled. Not clearing events.");
        }
    }

    @SuppressWarnings("unchecked")
    public IStatList stats() {
        return new StatList();
    }

    public void clearStats(IBcsDS.IStatList stats) {
    }

    public void update(IBcsConfig config) {
    }

    public IEventList getUploadLimitRuleEvents() {
        return null;
    }

    public void configure(IBcsConfig config) {
        // The new config is stored before the steps below so each of them reads it. Each step
        // catches its own exceptions, so one failing step does not stop the rest.
        _config = config;

        setDropBoxSize();
        setDropBoxFileCount();
        disableTags();
        configureLogcat();
    }

    @Override
    public String toString() {
        return "BcsDSDropBox";
    }

    public String metaData() {
            return "";
    }

    /*
		PRIVATE METHODS
    */

    private String read(DropBoxManager.Entry entry)  {
        // Always yields a value: the entry text, ERROR_READ_PURGED or ERROR_READ_FAILED. Never
        // returns null.
        String value;

        InputStream in = null;
        BufferedReader reader = null;

        try {
            in = entry.getInputStream();
            if (in == null) {
                // the entry contents were purged before they could be read
                Log.d("global frequency", "BcsDSDropBox.read " + entry.getTimeMillis() + " " + entry.getTag() + " was purged by android for space");
                // The event is still emitted with its tag and time, carrying the marker in place
                // of the contents.
                value = ERROR_READ_PURGED;
            } else {
                reader = new BufferedReader(new InputStreamReader(in));

                // stop reading before we hit the file length limit.
                // this automatically truncates files that are bigger than the limit

                StringBuilder sb = new StringBuilder();
                int left = MAX_ENTRY_SIZE;
                String line;

                // The limit is checked after a line is appended, so the text keeps every line up
                // to and including the one that takes left to zero or below. A single long line
                // can exceed MAX_ENTRY_SIZE (262144 characters) by itself. readLine strips "\n" or
                // "\r\n", and each line is ended with "\n" only.
                do {
                    line = reader.readLine();

                    if (line != null) {
                        left -= line.length(); // this doesn't account for the '\n' but that is ok
                        sb.append(line).append("\n");
                    }
                } while (left > 0 && line != null);

                value = sb.toString();
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.read " + entry.getTag() + " failed ", ex);
            value = ERROR_READ_FAILED;     // so we can post an errored value
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(in);
        }

        return value;

    }

    /** gets the last dropbox entry time we submitted */
    private long getLastReportedTime() {
        // A missing or unparsable stored time falls back to 0, so the next query starts from the
        // oldest entry in the dropbox.
        long lastReportedTime = 0;
        try {
            String time = _config.lastDropboxCheckin();
            if (time != null) {
                lastReportedTime = Long.parseLong(time);
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.getLastReportedTime()", ex);
        }

        return lastReportedTime;
    }

    /** update the last reported time. Dropbox timestamp after this will be processed */
    private void setLastReportedTime(long time) {
            _config.updateLastDropboxCheckin(Long.toString(time));
    }


    /**
    Disables (or enables) tags in dropbox, based on the changes between the previously
    applied list of disabled tags and the newly configured one.
    */
    private void disableTags() {
        try {
            String cValue = _config.getConfigValue(Configuration.CHECKIN_DROPBOX_DISABLE_PRIV.dbName());
            String nValue = _config.getConfigValue(Configuration.CHECKIN_DROPBOX_DISABLE.dbName());
            List<String> added = new LinkedList<>();
            List<String> removed = new LinkedList<>();

            if (!getDifferences(cValue, nValue, added, removed)) {
                Log.w("global frequency", "BcsDSDropBox.disableTags: failed to get differences");
            } else {
                // Additions are applied before removals. Added tags come from a set, so their
                // order is unspecified.
                for (String tag : added) {
                    Log.d("global frequency", "BcsDSDropBox.disableTags: disabling tag " + tag);
                    Settings.Secure.putString(_context.getContentResolver(), DROPBOX_TAG_PREFIX + tag, DROPBOX_DISABLED);
                }

                for (String tag : removed) {
                    Log.d("global frequency", "BcsDSDropBox.disableTags: enabling tag " + tag);
                    // Enabling writes an empty value instead of deleting the key.
                    Settings.Secure.putString(_context.getContentResolver(), DROPBOX_TAG_PREFIX + tag, "");
                }

                // update the list of disabled tags only if we don't get an exception.
                if (nValue != null) {
                    // The stored list is what the next diff compares against. A null new list
                    // leaves it unchanged, so the same tags come out as removed again on the next
                    // configure.
                    _config.setConfigValue(Configuration.CHECKIN_DROPBOX_DISABLE_PRIV.dbName(), nValue);
                }
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.disableTags: failed ", ex);
        }
    }

    /**
     Sets the number of lines to capture in logcat for the specified errors, see
     android.os.DropBoxManager for more info.
    */
    private void configureLogcat() {
        try {
            // get the new list and the old list
            String cValue = _config.getConfigValue(Configuration.CHECKIN_DROPBOX_LOGCAT_PRIV.dbName());
            String nValue = _config.getConfigValue(Configuration.CHECKIN_DROPBOX_LOGCAT.dbName());
            List<String> added = new LinkedList<>();
            List<String> removed = new LinkedList<>();

            if (!getDifferences(cValue, nValue, added, removed)) {
                Log.w("global frequency", "BcsDSDropBox.configureLogcat: failed to get differences");
            } else {
                for (String tag : added) {
                    Log.d("global frequency", "BcsDSDropBox.configureLogcat: enabling logcat for " + tag);
                    Settings.Secure.putInt(_context.getContentResolver(),
                        ERROR_LOGCAT_PREFIX + tag,
                        DROPBOX_MAX_LOGCAT_LINES);
                }

                for (String tag : removed) {
                    Log.d("global frequency", "BcsDSDropBox.configureLogcat: disbling logcat for " + tag);
                    // A removed tag gets 0 lines instead of having its key deleted. Added tags get
                    // DROPBOX_MAX_LOGCAT_LINES (1024).
                    Settings.Secure.putInt(_context.getContentResolver(), ERROR_LOGCAT_PREFIX  + tag, 0);
                }

                // the applied list, which the next configure compares against
                if (nValue != null) {
                    _config.setConfigValue(Configuration.CHECKIN_DROPBOX_LOGCAT_PRIV.dbName(), nValue);
                }
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.configureLogcat: failed ", ex);
        }
    }

    /**
     Sets the size of the dropbox, in Kb. see android.os.DropBoxManager for more info
    */
    private void setDropBoxSize() {
        try {
            String value;

            // non-production devices use the debug limit
            if (_config.deviceType() == CommonProtocol.DeviceType.PRODUCTION) {
                value =  _config.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_DROPBOX_SIZE.dbName());
            } else {
                value =  _config.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_DROPBOX_SIZE_DEBUG.dbName());
            }

            if (value != null) {
                int newSize = Integer.parseInt(value);

                // A zero or negative value leaves the current quota untouched. A non-numeric value
                // throws from parseInt and is only logged.
                if (newSize > 0) {
                    Settings.Secure.putInt(_context.getContentResolver(), DROPBOX_QUOTA_KB, newSize);
                    // This is read back only for the log line. The key was just written, so the
                    // lookup finds it.
                    int confirmSize = Settings.Secure.getInt(_context.getContentResolver(), DROPBOX_QUOTA_KB);

                    Log.d("global frequency", "BcsDSDropBox.setDropBoxSize new dropbox size: " + confirmSize);
                }
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.setDropBoxSize: failed ", ex);
        }
    }

    /**
        Sets the maximum number of files that we keep in dropbox, see
        android.os.DropBoxManager for more info
    */
    private void setDropBoxFileCount() {
        try {
            String value;

            // non-production devices use the debug limit
            if (_config.deviceType() == CommonProtocol.DeviceType.PRODUCTION) {
                value =  _config.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_FILE_COUNT.dbName());
            } else {
                value =  _config.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_FILE_COUNT_DEBUG.dbName());
            }

            if (value != null) {
                int newCount = Integer.parseInt(value);

                // The same rule as the quota: only a positive count is applied.
                if (newCount > 0) {
                    Settings.Secure.putInt(_context.getContentResolver(), DROPBOX_MAX_FILES, newCount);
                    int confirmCount = Settings.Secure.getInt(_context.getContentResolver(),
                        DROPBOX_MAX_FILES);

                    Log.d("global frequency", "BcsDSDropBox.setDropBoxFileCount new file count: " + confirmCount);
                }
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.setDropBoxFileCount: failed ", ex);
        }
    }

    /**
    Get the tags added & removed between the old and new list. Example if old list were "a,b,c"
    and new list is "a,c,d" then this will populate "removed" with "b", and "added" with
    "d".

    @param currentStringList - first list (to be compared against)
    @param newStringList - the second set of things
    @param added - list of things added to the string (that is these are in the 2nd, but not in
    the first)
    @param removed - list of things removed, that were in the 1st string, but not the second.

    @returns true on success, or false on a failure
    */
    private boolean getDifferences(String currentStringList, String newStringList,  List<String> added, List<String> removed) {
        boolean ok = true;

        // A missing output list fails the whole call before either list is touched.
        if (added == null || removed == null) {
            Log.e("global frequency", "BcsDSDropBox.getDifferences no lists passed in to populate");
            ok = false;
        } else {
            // A null list is treated as an empty one.
            if (currentStringList == null) {
                currentStringList = "";
            }

            if (newStringList == null) {
                newStringList = "";
            }

            try {
                // Tags are compared exactly as written, with no trimming or case folding, so "a,
                // b" yields the tag " b".
                String cTag[] = currentStringList.split(",");
                String nTag[] = newStringList.split(",");

                // Repeats in the new list collapse into one entry here.
                final Set<String> nTagsSet = new HashSet<String>();
                for (String s : nTag) {
                    nTagsSet.add(s);
                }

                for (String current : cTag) {
                    // remove both tests membership and consumes the tag, so whatever is left in
                    // the set afterwards is exactly the additions.
                    if (!nTagsSet.remove(current)) {
                        Log.d("global frequency", "BcsDSDropBox.getDifferences: removed " + current);
                        removed.add(current);
                    }
                }

                // what is left in new tags is all the stuff added
                for (String addItem : nTagsSet) {
                    Log.d("global frequency", "BcsDSDropBox.getDifferences: added " + addItem);
                    added.add(addItem);
                }
            } catch (Exception ex) {
                Log.e("global frequency", "BcsDSDropBox.getDifferences: failed to get difference between (" + currentStringList +") and (" + newStringList +")", ex);
                ok = false;
            }
        }

        return ok;
    }

}
