/*
 * Bridges the device's checkin content providers and the checkin protocol: it reads buffered
 * events and counter stats into protobuf lists, deletes or zeroes what was sent, and writes fresh
 * kernel log events, device properties and a root status event. A call to update records uptime
 * deltas, copies new kernel events through a sentinel marker, then logs properties. configure
 * pushes config values out as framework properties and replaces the config that the report gates
 * read. The upload-limit path both publishes a rule event and returns an in-memory list holding
 * it.
 */
package com.motorola.ccc.checkin;

import static com.motorola.ccc.checkin.FrameworkDeps.CheckinSelector.sCurrent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.EventLog;

import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.ccc.checkin.BcsCore.SpecialCheckinType;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BcsDSCheckin extends BcsDSBase
{
    //
    // BuildVars
    //

    public static final String PROPERTIES_TAG = "DEVICE_PROPERTIES";

    /**
     * Tag of the event that carries the root status value under the key RTST.
     */
    private static final String DEV_ATTRIBS_TAG = "DEV_ATTRIBS";

    private static final String ROOT_STATUS_VERSION = "1.0.0";
    /**
     * Prefix for the RTST value when persist.qe is empty or not a key of deviceStatusRootMap; the
     * raw value or a reason follows it.
     */
    private static final String ROOT_STATUS_ERROR_PREFIX = "unavailable ";

    /**
     * Lookup from exact persist.qe values to short status codes; any other value falls through to
     * ROOT_STATUS_ERROR_PREFIX in logProperties.
     */
    private static final Map<String, String> deviceStatusRootMap = new HashMap<String, String>() {{
        put("qe 0/0", "1");
        put("qe 0/1", "2");
        put("qe 1/0", "3");
        put("qe 1/1", "4");
        put("qe 2/0", "5");
        put("qe 2/1", "6");
    }};

    //
    // State
    //

    private final Context _context;
    private IBcsPlatform _platform;
    /**
     * Volatile because configure swaps it while other methods read it for the report gates and
     * upload-limit numbers.
     */
    private volatile IBcsConfig _config;
    private IBcsPlatform.Logger Log;

    //
    // Metrics
    //

    private long _realtime = SystemClock.elapsedRealtime();
    /**
     * Baselines for updateUptime, taken when the object is built; each call reports the time since
     * the last baseline and then moves the baseline forward.
     */
    private long _uptime = SystemClock.uptimeMillis();

    //
    // Constructors
    //

    public BcsDSCheckin(IBcsPlatform platform)
    {
        // Config comes from the platform here and stays in use until configure supplies a new one.
        _platform = platform;
        _config = platform.getConfig();
        Log = platform.getLogger();
        _context = platform.getAppContext();
    }

    //
    // IBcsDS
    //

    @Override
    public IBcsDS.IEventList events(SpecialCheckinType ciType) {
        // Only UPLOAD_LIMIT is handled; any other type returns null.
        IBcsDS.IEventList events = null;

        switch (ciType) {
            case UPLOAD_LIMIT:
                // Yes, I know that this is technically a side-effect, so sue me
                logUploadLimitEvent();
                // The rule event has just been published through the content resolver and is also
                // returned here as an in-memory list.
                events = getUploadLimitRuleEvents();
                break;
        }

        return events;
    }
    /**
     * Returns null rather than a partial list if anything fails, including a null cursor; the
     * cursor is closed in every case.
     */
    @Override
    public IBcsDS.IEventList events(long maxEvents, long maxBytes, long minDate, long maxDate)
    {
        Cursor cursor = null;
        BcsDSBase.EventList events = null;

        try {
            String eventsContentUri = FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_CONTENT_URI);

            // The last argument is the sort order, so rows come back ordered by the event date
            // column.
            cursor = _context.getContentResolver().query(
                Uri.parse(eventsContentUri),
                null,
                null,
                null,
                FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_DATE)
            );


            int tagCol = cursor.getColumnIndex(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_TAG));
            int valueCol = cursor.getColumnIndex(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_VALUE));
            int timeCol = cursor.getColumnIndex(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_DATE));

            int privacyCol = cursor.getColumnIndex(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_PRIV_BITFIELD));


            // Counts characters of event values, not encoded bytes.
            int byteCount = 0;
            events = new EventList(minDate, maxDate);
            // The order of the conditions matters: maxEvents is checked before moveToNext, so a
            // limit of 0 consumes no row. The byte check runs before each row, so the last row may
            // push past maxBytes. For example, with maxBytes 100 and 60-character values, two rows
            // are taken (0, then 60, both under 100) for a total of 120, and the third is never
            // read.
            while (maxEvents-- > 0 && byteCount < maxBytes && cursor.moveToNext()) {
                long eventTime = cursor.getLong(timeCol);
                // A rejected row already took one from maxEvents in the loop test, so the
                // increment below restores it.
                if (!events.inRange(eventTime)) {
                    // events out of range do not count against the limit
                    maxEvents++;
                    continue;
                }

                CheckinProtocol.Event.Builder eventBuilder = CheckinProtocol.Event.newBuilder();
                eventBuilder.setTag(cursor.getString(tagCol));

                // an event logged without data has no value
                String value = cursor.getString(valueCol);
                if (value != null) {
                    byteCount += value.length();
                    eventBuilder.setValue(value);
                }
                eventBuilder.setTime(eventTime);

                // Copied into the event exactly as stored, without interpretation here.
                long privacyMask = cursor.getLong(privacyCol);
                eventBuilder.setPrivacy(privacyMask);

                events.add(eventBuilder.build());

            }

            Log.i("global frequency", "BcsDSCheckin.events found events " + events.events().size());
        }
        catch (Exception e) {
            events = null;
            Log.wtf("global frequency", "BcsDSCheckin.events failed", e);
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Deletes every event dated at or before the given time; the bound is passed as a string
     * argument. Failures are only logged, so the rows may remain.
     */
    @Override
    public void clearEvents(long date)
    {
        try {
            String eventsContentUri = FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_CONTENT_URI);

            _context.getContentResolver().delete(
                Uri.parse(eventsContentUri),
                FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_DATE) + "<=?",
                new String[] { Long.toString(date) }
            );
        }
        catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.clearEvents failed", e);
        }
    }

    /**
     * Returns an empty list when misc logging is off, a filled list on success and null on
     * failure; the finally block still runs on the early return with a null cursor.
     */
    @Override
    public IBcsDS.IStatList stats()
    {
        Cursor cursor = null;
        BcsDSBase.StatList stats = null;

        try {
            stats = new StatList();
            if (!_config.reportMiscLogs()){
                Log.d("global frequency", "BcsDSCheckin.stats Misc Logging disabled.");
                return stats;
            }

            String statsContentUri = FrameworkDeps.getCheckinConstant(sCurrent.STATS_CONTENT_URI);

            // Rows are sorted by stat tag.
            cursor = _context.getContentResolver().query(
                Uri.parse(statsContentUri),
                null,
                null,
                null,
                FrameworkDeps.getCheckinConstant(sCurrent.STATS_TAG)
            );


            int tagCol = cursor.getColumnIndex(FrameworkDeps.getCheckinConstant(sCurrent.STATS_TAG));
            int countCol = cursor.getColumnIndex(FrameworkDeps.getCheckinConstant(sCurrent.STATS_COUNT));
            int sumCol = cursor.getColumnIndex(FrameworkDeps.getCheckinConstant(sCurrent.STATS_SUM));

            while (cursor.moveToNext()) {

                CheckinProtocol.Stat.Builder statBuilder = CheckinProtocol.Stat.newBuilder();
                statBuilder.setTag(cursor.getString(tagCol));
                statBuilder.setCount(cursor.getInt(countCol));
                statBuilder.setSum(cursor.getLong(sumCol));

                stats.addStat(statBuilder.build());
            }
        }
        catch (Exception e) {
            stats = null;
            Log.wtf("global frequency", "BcsDSCheckin.stats failed", e);
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return stats;
    }

    /**
     * Cancels the reported stats by inserting rows with the negated count and sum for each one;
     * for example a stat with count 5 and sum 120 inserts -5 and -120.0.
     */
    @Override
    public void clearStats(IBcsDS.IStatList stats)
    {
        if (null == stats){
            // nothing to do
            return;
        }
        // The same gate as stats, so while misc logging is off nothing is read and nothing is
        // cancelled.
        if (!_config.reportMiscLogs()){
            Log.d("global frequency", "BcsDSCheckin.clearStats Reporting of misc logs disabled. Not clearing stats");
            return;
        }

        List<CheckinProtocol.Stat> statList = stats.stats();
        if ((null == statList) || statList.isEmpty()) {
            // nothing to do
            return;
        }

        try {
            ContentValues[] values = new ContentValues[statList.size()];

            int j = 0;
            for (CheckinProtocol.Stat stat : statList) {
                // We keep appending inverse values to the same stats and the framework resolves to the correct numbers
                ContentValues statValue = new ContentValues();

                statValue.put(FrameworkDeps.getCheckinConstant(sCurrent.STATS_TAG), stat.getTag());
                statValue.put(FrameworkDeps.getCheckinConstant(sCurrent.STATS_COUNT), Integer.valueOf(-stat.getCount()));
                statValue.put(FrameworkDeps.getCheckinConstant(sCurrent.STATS_SUM), Double.valueOf(-stat.getSum()));

                values[j++] = statValue;
            }

            _context.getContentResolver().bulkInsert(
                Uri.parse(FrameworkDeps.getCheckinConstant(sCurrent.STATS_CONTENT_URI)),
                values
            );
        }
        catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.clearStats failed", e);
        }
    }

    //
    // BcsDSBase (overrides)
    //

    @Override
    public void update(IBcsConfig config)
    {
        // Steps run in this order: uptime stats, then kernel events, then properties. The tags
        // come from the passed config, while the kernel report gate reads the stored _config.
        updateUptime();
        logKernelEvents(config.kernelEventTagsToLog(), config.tagsSentinel());
        logProperties();
    }

    @Override
    public String toString()
    {
        return "BcsDSCheckin";
    }

    // Metadata needed for building checkin headers
    @Override
    public String metaData() {
        // A null from the platform is concatenated as the text "null".
        String properties = _platform.getDeviceProperties();
        String metaData = PROPERTIES_TAG + ":" + properties;
        return metaData;
    }

    //
    // Impl
    //

    private void updateUptime()
    {
        try {
            // The delta is taken since the last baseline. For example, a baseline of 10000 and a
            // clock at 25500 give 15500 ms, reported as 15.5 seconds.
            int realtime = (int)(SystemClock.elapsedRealtime() - _realtime);
            int uptime = (int)(SystemClock.uptimeMillis()  - _uptime);

            FrameworkDeps.updateStats(_context, "ELAPSED_REALTIME_SEC", 0, realtime / 1000.0);
            FrameworkDeps.updateStats(_context, "ELAPSED_UPTIME_SEC", 0, uptime / 1000.0);

            // The baseline is only advanced after both updates succeed; if one throws, the next
            // call reports the whole span again.
            _realtime += realtime;
            _uptime += uptime;
        }
        catch (Exception e) {
            Log.w("global frequency", "BcsDSCheckin.updateUptime failed", e);
        }
    }

    @Override
    public void configure(IBcsConfig config) {
        // Stored first so later gates see the new config even if a property push below fails.
        _config = config;

        set("EVENT_LIMIT",      Integer.toString(config.events()));
        set("LOG_LEVEL",        Integer.toString(config.logLevel()));
        set("PROCESS_TAGS",     config.processTagsToLog());
        set("EVENT_TAGS",       config.checkinEventTagsToLog());
        set("PRIV_BITFIELD",    String.valueOf(config.getPrivacyBitField()));

    }

    /**
     * Logs and forwards one name/value pair to the framework property store.
     */
    private boolean set(String name, String value) {
        Log.d("global frequency", String.format("BcsDSCheckin:set Tag: %s, Value: %s", name, value));
        FrameworkDeps.setProperty(_context, name, value);

        return true;
    }


    /**
     * Collects only the kernel events logged since the previous call by bracketing them with
     * sentinel events stamped with the current time. A null tag array stops before any sentinel is
     * written. Sentinel entries are only seen if the tag array includes the sentinel tag, since
     * readEvents returns only the listed tags.
     */
    private void logKernelEvents(int[] tags, int sentinel)
    {
        if (null == tags) {
            Log.e("global frequency", "no tags to log");
            return;
        }

        try {
            // check setting
            if (! _config.reportKernelLogs()) {
                Log.d("global frequency", "BcsDSCheckin.logKernelEvents: Reporting of kernel logs is disabled");
                return;
            }

            // append sentinel event to all events so that we can safely disregard
            // all previously logged events, as we only collect events in between two
            // sentinel events
            final long time = System.currentTimeMillis();
            // This marker closes the window being read now and opens the next one.
            EventLog.writeEvent(sentinel, time);

            // dump kernel events created since last session
            ArrayList<EventLog.Event> events = new ArrayList<EventLog.Event>();
            // Reads every buffered event for the tags, oldest first, including those collected by
            // earlier calls.
            EventLog.readEvents(tags, events);

            Log.v("global frequency", "BcsDSCheckin.logKernelEvents: found events : " + events.size());

            // copy kernel events into checkin events
            ArrayList<ContentValues> eventArray = new ArrayList<ContentValues>();
            // Example: a buffer of A, S(old), B, C, S(now) adds A, clears it at S(old), adds B and
            // C, and stops at S(now), so only B and C are inserted.
            for (EventLog.Event event : events) {
                int tag = event.getTag();
                if (sentinel != tag) {
                    // by default EventLog API gives us an integer but we want this event as a string
                    // even if there is no equivalent string
                    String tagName = EventLog.getTagName(tag);
                    if (null == tagName) {
                        tagName = Integer.toString(tag);
                    }
                    Log.v("global frequency", "BcsDSCheckin.logKernelEvents: logging event " + tagName);

                    ContentValues value = new ContentValues();

                    value.put(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_TAG), tagName);
                    // Event time in nanoseconds is converted to milliseconds.
                    value.put(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_DATE), event.getTimeNanos() / 1000000);

                    // copy data (if available only)
                    Object data = event.getData();
                    if (null != data) {
                        StringBuilder builder = new StringBuilder();
                        formatKernelEvent(data, builder);
                        value.put(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_VALUE), builder.toString());
                    }

                    eventArray.add(value);
                }
                else {
                    // all we have to do to determine whether we should toss previously
                    // observed (uncommitted) events is to check the value, hence we
                    // require value type to be long
                    Object value = event.getData();

                    // test whether we've hit a flush/commit event
                    if (null != value && value.equals(time)) {
                        // The sentinel written above ends the window, so any later events wait for
                        // the next call.
                        break;
                    }

                    // toss all previous events as those have been already committed
                    Log.v("global frequency", "BcsDSCheckin.logKernelEvents: tossing events already logged " + eventArray.size());

                    // Events before an older sentinel were inserted by an earlier call.
                    eventArray.clear();
                }
            }

            // write out captured events
            Uri.Builder uriBuilder = Uri.parse(FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_CONTENT_URI)).buildUpon();
            // Marks this insert with the kernel-event query key and value from the framework
            // constants.
            uriBuilder.appendQueryParameter(
                FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_QUERY_KEY),
                FrameworkDeps.getCheckinConstant(sCurrent.EVENTS_QUERY_KERNEL_EVENT_TAGS)
            );

            // Runs even when nothing was collected, with an empty array.
            _context.getContentResolver().bulkInsert(
                uriBuilder.build(),
                eventArray.toArray(new ContentValues[0])
            );
        }
        catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.logKernelEvents", e);
        }
    }

    /**
     * Appends data as nested text: arrays become bracketed comma-separated lists, numbers are bare
     * and anything else is toString in double quotes without escaping. For example, {1, "x", {2L}}
     * gives [1,"x",[2]]. If an exception occurs, whatever was appended so far stays.
     */
    private void formatKernelEvent(Object data, StringBuilder out) {

        try {
            if (null == data) {
                out.append("null");
                return;
            }

            // Recurses per element, so nested arrays and null elements are handled by the same
            // rules.
            if (data instanceof Object[]) {
                Object[] array = (Object[])data;
                out.append("[");

                for (int i = 0; i < array.length; ++i) {
                    if (i > 0) {
                        out.append(",");
                    }
                    formatKernelEvent(array[i], out);
                }

                out.append("]");

                return;
            }

            // Checked before the quoted fallback so numbers stay unquoted.
            if (data instanceof Number) {
                out.append(data.toString());
                return;
            }

            out.append("\"");
            out.append(data.toString());
            out.append("\"");
        }
        catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.formatKernelEvent", e);
        }
    }

    /**
     * Logs device properties, then publishes a DEV_ATTRIBS event whose RTST value comes from
     * persist.qe. This method has no try/catch, so a failure here propagates to update's caller.
     */
    private void logProperties()
    {
        // log device properties as a checkin event
        String properties = _platform.getDeviceProperties();

        // With null properties no event is written, only an error log.
        if (null != properties) {
            FrameworkDeps.logEvent(_context, PROPERTIES_TAG, properties);
        }
        else {
            Log.e("global frequency", "BcsDSCheckin.logProperties() failed to log " + PROPERTIES_TAG + " event!");
        }

        // get device status from system properties as checkin event
        String rtst;
        String rootStatus = FrameworkDeps.getPropertyFromSystem("persist.qe");

        // Empty and null are treated alike and reported as unavailable in system properties.
        if (TextUtils.isEmpty(rootStatus))
        {
            rtst = ROOT_STATUS_ERROR_PREFIX + "in system properties";
            Log.e("global frequency", "BcsDSCheckin.logProperties: root status from persist.qe is null or empty");
        }
        else
        {
            Log.i("global frequency",  "BcsDSCheckin.logProperties: root status from persist.qe is" + rootStatus);

            // translate/provide alternate status
            rtst=deviceStatusRootMap.get(rootStatus);
            // Unknown values keep their raw text after the prefix, such as "unavailable " followed
            // by the property value.
            if (rtst==null)
                rtst=ROOT_STATUS_ERROR_PREFIX + rootStatus;
        }

        // The record carries the root status version, and its timestamp is the time of publishing.
        CheckinEventWrapper event = new CheckinEventWrapper(DEV_ATTRIBS_TAG, "SW", ROOT_STATUS_VERSION, System.currentTimeMillis());

        event.setValue("RTST", rtst);
        event.publish(_context.getContentResolver());
    }

    /**
     * Writes the rule event to the content provider at once, separately from the list that events
     * returns.
     */
    private void logUploadLimitEvent() {
        CheckinEventWrapper event = newUploadLimitEvent();
        event.publish(_context.getContentResolver());
    }

    /**
     * Builds the rule snapshot from the current config: field 1 period, field 2 limit size, field
     * 3 size uploaded so far. Its tag is the enum constant's name.
     */
    private CheckinEventWrapper newUploadLimitEvent() {
        CheckinEventWrapper event = new CheckinEventWrapper(SpecialCheckinType.UPLOAD_LIMIT.toString(), "rule", "1.0", System.currentTimeMillis());
        event.setValue(1, _config.uploadLimitRulePeriod());
        event.setValue(2, _config.uploadLimitRuleSize());
        event.setValue(3, _config.uploadLimitCurrentUploadedSize());
        return event;
    }

    /**
     * Returns null if building the list fails; otherwise one or two events, as the comment below
     * describes.
     */
    private IBcsDS.IEventList getUploadLimitRuleEvents() {
        BcsDSBase.EventList events = null;
        // device properties, sent as the first event of the list
        String properties = _platform.getDeviceProperties();

        long currentTime = System.currentTimeMillis();

        try {
            // The range 0..0 is kept as given. Both events get the same timestamp, and device
            // properties come first; without properties, as in logProperties, there is no such
            // event.
            events = new EventList(0, 0);

            CheckinProtocol.Event.Builder eventBuilder = CheckinProtocol.Event.newBuilder();
            eventBuilder.setTag(PROPERTIES_TAG);
            eventBuilder.setTime(currentTime);
            if (null != properties) {
                eventBuilder.setValue(properties);
                events.add(eventBuilder.build());
            }

            eventBuilder = CheckinProtocol.Event.newBuilder();
            eventBuilder.setTag(SpecialCheckinType.UPLOAD_LIMIT.toString());

            CheckinEventWrapper uploadLimitEvent = newUploadLimitEvent();
            // The wrapper is serialized rather than published, and that text becomes the protobuf
            // event value.
            String uploadJss = uploadLimitEvent.serializeEvent().toString();
            eventBuilder.setValue(uploadJss);
            eventBuilder.setTime(currentTime);

            events.add(eventBuilder.build());

            Log.d("global frequency", "BcsDSCheckin.getUploadLimitRuleEvents() - found events total: " + events.events().size());
        }
        catch (Exception e) {
            events = null;
            Log.wtf("global frequency", "BcsDSCheckin.getUploadLimitRuleEvents() failed", e);
        }

        return events;
    }
}
