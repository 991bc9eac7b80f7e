package com.motorola.ccc.checkin;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.data.gcs.protobuf.CommonProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Customer's privacy settings are accessed via an instance of this class.
 *
 */
public class PrivacyHelper extends ContentObserver {

    /**
     * Enum used to determine how to get/store change fields associated with each privacy setting.
     *
     */
    public enum Privacy {
        /**
         * Each constant's ordinal is its bit in the privacy bitfield. Reordering or inserting
         * constants therefore changes the meaning of bitfields already stored under ".bitfield"
         * and of the value broadcast to apps. The seven constants use bits 0 to 6.
         */
        privacy_ota_update, privacy_support_device, privacy_help_improve_products, privacy_always_on_voice,
        privacy_smart_actions, privacy_smart_notifications_chrome, privacy_droid_blast;
    }

    private final static String PRIVACY_PROFILE_PROCESS_TAGS = "process_tags";
    private final static String PRIVACY_PROFILE_EVENT_TAGS = "event_tags";
    private final static String PRIVACY_PROFILE_KERNEL_TAGS = "kernel_tags";
    private final static String PRIVACY_PROFILE_KERNEL_LOG = "kernel_log";
    private final static String PRIVACY_PROFILE_CRASH_LOG = "crash_log";
    private final static String PRIVACY_PROFILE_MISC_LOG = "misc_log";

    private final static String DEV_DEFAULT_PROCESS_TAGS = "";
    /**
     * A lone "." is the placeholder event whitelist. validateTags accepts it as the only string
     * that does not match a pattern, and addToMyMap drops the "." key after merging.
     */
    private final static String DEV_DEFAULT_EVENT_TAGS = ".";
    private final static String DEV_DEFAULT_KERNEL_TAGS = "3000,3100,50020,50021,50022,50023,50024,50025,50100,50101,50102,50103,50104,2722,2723,2728,2730,"
            + "30008,30011,30015,30016,30017,30023,31000,75000,75001,75002,40000,1000100,"
            + "1000101,1000110,1000111,1000200,1040000";

    /* Prefix of the config names holding the settings of each privacy profile. */
    private final static String PRIV_CONFIG_NAME_PREFIX = "blur.service.checkin.privacy";
    /**
     * All 64 bits are set, so getPrivEnumFromBitfield turns this into every Privacy value. The
     * same value also marks a bitfield that could not be read from preferences, so a stored -1 is
     * treated as missing in reconfigurePrivacy.
     */
    private final static long DEV_BITFIELD = -1l;

    private IBcsPlatform _platform;
    private IBcsConfig _config;
    private Context _context;
    private MotorolaSettings _motSettings;
    private IBcsPlatform.Logger Log;
    private String _privQueryStrings; /** string giving query for all priv. settings */
    private final EnumSet<Privacy> _currentPrivacyEnum;
    private long _currentPrivBitField;

    private PrivProfileSettings _currentPrivSettings;

    /**
     * Class to represent all the settings associated with a privacy profile component.
     *
     */
    protected class PrivProfileSettings {

        CommonProtocol.DeviceType deviceType = CommonProtocol.DeviceType.PRODUCTION;

        /** raw string containing list of tags allowed through process whitelist */
        private String mWlProcessTags = DEV_DEFAULT_PROCESS_TAGS;

        /** raw string containing list of tags allowed through event whitelist */
        private String mWlEventTags = DEV_DEFAULT_EVENT_TAGS;

        /** raw string containing list of tags allowed through kernel event whitelist */
        private String mWlKernelTags = DEV_DEFAULT_KERNEL_TAGS;

        /**
         * The sets start empty even though the raw strings start with the default lists. A fresh
         * instance therefore reports the defaults only through the get...String methods, until a
         * setter or combine runs.
         */
        Set<String> mWlKernelTagsSet = new HashSet<String>();
        Set<String> mWlProcessTagsSet = new HashSet<String>();

        /**
         * map containing tag as key and a set of associated events as values...
         */
        HashMap<String, Set<String>> mWlEventTagsMap = new HashMap<String, Set<String>>();
        /**
         * All log types start enabled, and a profile's config value can turn one off.
         */
        public boolean mMiscLogsEnabled = true;
        public boolean mCrashLogsEnabled = true;
        public boolean mKernelLogsEnabled = true;

        /**
         * Convert a comma separated string of tags (in the form "tag1,tag2") into a set holding
         * these tags.
         * 
         * @param tagString The tag string to be processed
         */
        public synchronized void setWlProcessTags(final String tagString) {
            // A null or empty string is ignored and leaves both the set and the raw string as they
            // were. The set is filled from the input as given, while the cached string holds the
            // trimmed form.
            if ((tagString != null) && !tagString.equals("")) {
                mWlProcessTagsSet.clear();
                mWlProcessTags = trimSpaces(tagString);
                String[] tagsArray = tagString.split(",");
                mWlProcessTagsSet.addAll(Arrays.asList(tagsArray));
            }
        }

        /**
         * Convert a comma separated list of event tags:events (in the form
         * "tag1:event1,tag1:event2,tag2:event3") into a map (tag1 -> event1,event2,tag2 -> event3)
         * and stores it in mWlEventTagsMap.
         * 
         * @param tagString The event string (tag:event,tag) to be processed
         */
        public synchronized void setWlEventTags(final String tagString) {
            // Null or empty input is ignored, so the previous map and string stay in place.
            if ((tagString != null) && !tagString.equals("")) {
                mWlEventTagsMap.clear();
                mWlEventTags = trimSpaces(tagString);

                String[] tagsArray = tagString.split(",");
                addTagsAndEvents(mWlEventTagsMap, tagsArray);

                Log.v("global frequency", "mWlEventTagsMap - initialzed to: " + mWlEventTagsMap.toString());
            }
        }

        /**
         * Convert a comma separated string of kernel tags (in the form "tag1,tag2") into a set
         * holding these tags.
         * 
         * @param tagString The kernel tag string to be processed
         */
        public synchronized void setWlKernelTags(final String tagString) {
            // Null or empty input is ignored, so the default kernel list stays in place.
            if ((tagString != null) && !tagString.equals("")) {
                mWlKernelTagsSet.clear();
                mWlKernelTags = trimSpaces(tagString);

                String[] tagsArray = tagString.split(",");
                mWlKernelTagsSet.addAll(Arrays.asList(tagsArray));
            }
        }

        /**
         * Get the process whitelist.
         * 
         * @return a set containing all the whitelisted process tags
         */
        public synchronized Set<String> getWlProcessTagsSet() {
            // Returns the live set, not a copy. The lock covers only reading the field, so a
            // caller that changes or iterates the set does so outside the lock.
            return mWlProcessTagsSet;
        }

        /**
         * Get the event whitelist
         * 
         * @return A hashmap containing the whitelisted events
         */
        public synchronized HashMap<String, Set<String>> getWlEventTagsMap() {
            return mWlEventTagsMap;
        }

        /**
         * Get the set of kernel whitelisted events
         * 
         * @return A set containing the kernel event whitelist
         */
        public synchronized Set<String> getWlKernelTagsSet() {
            return mWlKernelTagsSet;
        }

        /**
         * Get a comma separated list of all process tags whitelisted.
         * 
         * @return A string containing a comma separated list of process tags whitelisted
         */
        public synchronized String getWlProcessTagsString() {
            // The cached string is null only after combine. It is then rebuilt from the set in
            // HashSet iteration order, so tag order can differ from the configured string.
            if (mWlProcessTags == null) {
                StringBuilder buff = new StringBuilder();
                String sep = "";
                String[] events = mWlProcessTagsSet.toArray(new String[0]);
                for (String str : events) {
                    buff.append(sep);
                    buff.append(str);
                    sep = ",";
                }
                mWlProcessTags = buff.toString();
            }
            return mWlProcessTags;
        }

        /**
         * Get a comma separated list of all event tags whitelisted.
         * 
         * @return A string containing a comma separated list of event tags whitelisted
         */
        public synchronized String getWlEventTagsString() {
            // The string is cached and only rebuilt after the settings were combined.
            if (mWlEventTags == null) {
                mWlEventTags = stringifyMap(mWlEventTagsMap);
            }
            return mWlEventTags;
        }

        /**
         * Get a comma separated list of all kernel tags whitelisted.
         * 
         * @return A string containing a comma separated list of kernel tags whitelisted
         */
        public synchronized String getWlKernelTagsString() {
            // Rebuilt only after combine, in HashSet iteration order.
            if (mWlKernelTags == null) {
                StringBuilder buff = new StringBuilder();
                String sep = "";
                String[] events = mWlKernelTagsSet.toArray(new String[0]);
                for (String str : events) {
                    buff.append(sep);
                    buff.append(str);
                    sep = ",";
                }
                mWlKernelTags = buff.toString();
            }
            return mWlKernelTags;
        }

        /**
         * Convert a hashmap of tag:events to a string.
         * 
         * @param mp The HashMap to convert.
         * @return The string representing the hashmap.
         */
        private String stringifyMap(final HashMap<String, Set<String>> mp) {
            StringBuilder buff = new StringBuilder();

            // Entries are written as "tag:event1:event2" and joined by commas. A tag with an empty
            // event set is written without a colon, which is the form addTagsAndEvents parses
            // back. Example: {a=[x,y], b=[]} gives "a:x:y,b", with entry order following HashMap
            // iteration.
            Iterator<Map.Entry<String, Set<String>> > it = mp.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Set<String>> pairs = it.next();
                String tag = pairs.getKey();
                buff.append(tag);
                Set<String> eventSet = pairs.getValue();
                if (!eventSet.isEmpty()) {
                    String[] events = eventSet.toArray(new String[0]);
                    buff.append(":");
                    String sep = "";
                    for (String str : events) {
                        buff.append(sep);
                        buff.append(str);
                        sep = ":";
                    }
                }
                if (it.hasNext()) {
                    buff.append(",");
                }
            }
            return (buff.toString());
        }

        /**
         * Combine a new collection of settings with an existing collection.
         * 
         * @param newSettings The new settings to add
         */
        public void combine(final PrivProfileSettings newSettings) {

            addToMyMap(mWlEventTagsMap, newSettings.getWlEventTagsMap());
            mWlProcessTagsSet.addAll(newSettings.getWlProcessTagsSet());
            mWlKernelTagsSet.addAll(newSettings.getWlKernelTagsSet());

            // A log type is enabled in the result if any combined profile enables it.
            mMiscLogsEnabled |= newSettings.mMiscLogsEnabled;
            mKernelLogsEnabled |= newSettings.mKernelLogsEnabled;
            mCrashLogsEnabled |= newSettings.mCrashLogsEnabled;

            // Clearing the cached strings makes the get...String methods rebuild them from the
            // merged collections. Without this, storeCurrentSettings would persist the first
            // profile's strings instead of the combined result.
            mWlProcessTags = null;
            mWlEventTags = null;
            mWlKernelTags = null;
        }

        /**
         * Add an additional tag event map to an existing tag event map.
         * 
         * @param myMap The tag event map to add to
         * @param newMap The additional tag event map.
         */
        private void addToMyMap(final HashMap<String, Set<String>> myMap,
                final HashMap<String, Set<String>> newMap) {

            Iterator<Map.Entry<String, Set<String>> > it = newMap.entrySet().iterator();

            Map.Entry pairs;
            while (it.hasNext()) {
                pairs = it.next();
                String tag = pairs.getKey().toString();

                if (myMap.containsKey(tag)) {
                    // UNION
                    if (myMap.get(tag).isEmpty() || (newMap.get(tag).isEmpty())) {
                        myMap.get(tag).clear();
                    } else {
                        myMap.get(tag).addAll(newMap.get(tag));
                    }
                } else {
                    // The set object from newMap is stored as is, not copied. Later additions to
                    // this tag in myMap therefore also show up in the settings object it came
                    // from.
                    myMap.put(tag, newMap.get(tag));
                }
            }

            // Handle the special case of '.'
            myMap.remove(DEV_DEFAULT_EVENT_TAGS);
            // An empty tag comes from an empty entry between commas, as in "a,,b". It is dropped
            // here together with the "." placeholder.
            myMap.remove("");
        }

        /**
         * Add a set of tags associated with their events to a map
         * 
         * @param map The tag event map to be added to
         * @param tagEvts The set of tag events to add
         */
        private void addTagsAndEvents(final HashMap<String, Set<String>> map, final String[] tagEvts) {
            // Each entry is either "tag" or "tag:event1:event2", and a bare tag maps to an empty
            // event set. Example: "a:x:y,b" gives a={x,y} and b={}. A repeated tag adds its events
            // to the set already stored.
            for (String evtTag : tagEvts) {
                ArrayList<String> eventNameList = new ArrayList<String>(Arrays.asList(evtTag.split(":")));
                String tagOnly = eventNameList.get(0);
                eventNameList.remove(0); // remove just the tag and leave only the events

                if (map.containsKey(tagOnly)) {
                    map.get(tagOnly).addAll(eventNameList);
                } else {
                    map.put(tagOnly, new HashSet<String>(eventNameList));
                }
            }
        }

        /**
         * Convert the settings to a string.
         * 
         * return A String representing the settings
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("PROCESS_TAGS:" + mWlProcessTagsSet.toString());
            sb.append(" EVENT_TAGS: " + mWlEventTagsMap.toString());
            sb.append(" KERNEL_TAGS: " + mWlKernelTagsSet.toString());
            sb.append(" KERNEL_LOGS: " + mKernelLogsEnabled);
            sb.append(" CRASH_LOGS: " + mCrashLogsEnabled);
            sb.append(" MISC_LOGS: " + mMiscLogsEnabled);
            return sb.toString();
        }
    }

    /**
     * Ensure the given tags string is a valid tag or set of comma separated tags.
     * 
     * @param tags The tags to process.
     * @return true if tags is valid, otherwise false.
     */
    private boolean validateTags(final String tags, final String VALID_CHARS) {

        // Only the exact one-character "." bypasses the pattern. String.matches requires the whole
        // string to match.
        if (tags.length() == 1 && tags.compareTo(DEV_DEFAULT_EVENT_TAGS) == 0) {
            // Setting is default empty event tag. Should be special case of 1
            // giving period.
            return (true);
        }
        return tags.matches(VALID_CHARS);
    }

    /**
     * Trim leading and trailing whitespace and remove all newlines and tabs from a tag string
     * 
     * @param tags The tag string to work on.
     * @return the cleaned tag string.
     */
    protected String trimSpaces(final String tags) {
        // Example: " a,b\n\tc " becomes "a,bc". Inner spaces are kept.
        return tags.trim().replaceAll("\n", "").replaceAll("\t", "");
    }

    /**
     * Process tags may contain word characters and spaces, event entries are word characters
     * separated by ":", and kernel tags are digits only. Example: "a:x:y,b" is valid event tags,
     * but "a:,b" is not.
     */
    private final static String VALID_CHARS_PROCESS_TAGS = "[\\w ]{1,}(,[\\w ]{1,})*";
    private final static String VALID_CHARS_EVENTS_TAGS = "[\\w]{1,}(:[\\w]{1,})*(,[\\w]{1,}(:[\\w]{1,})*)*";
    private final static String VALID_CHARS_KERNEL_EVENTS = "[\\d]{1,}(,[\\d]{1,})*";

    public PrivacyHelper(final IBcsPlatform platform,
                         final IBcsConfig config) {
        // No Handler is passed, so onChange is called directly on the thread that delivers the
        // notification rather than posted to a Handler.
        super(null);
        _platform = platform;
        _config = config;
        Log = platform.getLogger();

        _context = platform.getAppContext();
        _motSettings = MotorolaSettings.getInstance(_context);

        // Without MotorolaSettings no observer is registered, and reconfigurePrivacy falls back to
        // the stored settings.
        if (_motSettings != null) {
            registerObservers();
        } else {
            Log.e("global frequency", "PrivacyHelper() cannot find MotorolaSettings!");
        }

        _privQueryStrings = buildQueryString();
        _currentPrivacyEnum = EnumSet.noneOf(Privacy.class);
        _currentPrivSettings = null;
    }

    /**
     * Register an observer with the Motorola settings object (content provider) for context changes
     * affecting each privacy field...
     */
    public void registerObservers() {
        try {

            EnumSet<Privacy> elements = EnumSet.allOf(Privacy.class);
            for (Privacy el : elements) {
                Uri uri = _motSettings.getUriFor(el.toString());
                // A setting with no URI is skipped, so changes to it never trigger onChange.
                if (uri != null) {
                    // register this observer with each of the privacy settings....
                    _context.getContentResolver().registerContentObserver(uri, true, this);
                } else {
                    Log.d("global frequency", "PrivacyHelper.registerObservers failed to find setting:" + el
                            + " so ignoring it");
                }
            }

        } catch (Exception e) {
            // An exception here stops registration for all remaining settings.
            Log.e("global frequency", "PrivacyHelper.registerObservers failed!", e);
        }
    }

    /**
     * Reset the checkin privacy based on privacy and device type
     */
    public void reconfigurePrivacy() {
        // Only PRODUCTION reads the toggles. Every other device type, not just DEVELOPMENT, takes
        // the all-enabled branch below.
        if (_config.deviceType() == CommonProtocol.DeviceType.PRODUCTION) {
            Log.d("global frequency", "PrivacyHelper.reconfigurePrivacy()");

            /**
             * get the current set of privacy settings and the corresponding settings and poke the
             * config object with this new set of privacy settings...
             */
            if ((_motSettings != null) && readPrivacy()) {

                Log.d("global frequency", "PrivacyHelper.reconfigurePrivacy() READING TOGGLES");

                _currentPrivBitField = getPrivacyBitField();

                // get the privacy settings...configure reflector...
                updatePrivacyProfile(_currentPrivBitField, getEnabledProfilesAsStrings());

            } else {

                /**
                 * We weren't able to read the settings properly. Load the last stored settings.
                 */
                long bitField = getPrivBitFieldFromPrefs();

                // Fallback order: the last stored settings if both the bitfield and the profile
                // data are present, otherwise OTA update only.
                PrivProfileSettings privSetting = getPrivConfigFromPrefs();

                // A bitfield of -1 disables this path, whether it was missing, unparsable or
                // stored from a development device.
                if ((bitField != DEV_BITFIELD) && (privSetting != null)) {

                    _currentPrivBitField = bitField;
                    // The enum set is rebuilt from the stored bitfield so that
                    // getEnabledProfilesAsStrings matches the restored profile.
                    _currentPrivacyEnum.clear();

                    _currentPrivacyEnum.addAll(getPrivEnumFromBitfield(_currentPrivBitField));

                    _config.updatePrivacyProfile(_currentPrivBitField, privSetting);
                    _currentPrivSettings = privSetting;

                } else {

                    Log.d("global frequency", "PrivacyHelper.reconfigurePrivacy() setting to OTA cuz we failed");
                    // Unable to read pref key. Revert to OTA only.
                    _currentPrivacyEnum.removeAll(EnumSet.allOf(Privacy.class));
                    _currentPrivacyEnum.add(Privacy.privacy_ota_update);

                    _currentPrivBitField = getPrivacyBitField();

                    updatePrivacyProfile(_currentPrivBitField, getEnabledProfilesAsStrings());
                }
            }
        } else {
            // Set to always checkin everything on development devices.
            _currentPrivSettings = new PrivProfileSettings();
            // A fresh instance carries the default tag strings with all logs enabled, and that is
            // what storeCurrentSettings persists with the -1 bitfield.
            _currentPrivBitField = DEV_BITFIELD;
        }

        // The config gets the new profile before the data sources are reconfigured from the
        // platform config, and only then are the settings persisted.
        notifyBcsConfig();
        updateDataSources();

        storeCurrentSettings(_currentPrivBitField, _currentPrivSettings);
    }

    /**
     * Get the list of enabled privacy settings corresponding to the given bitfield
     * 
     * @param bitField The bitfield
     * @return The enabled privacy setting enumerations
     */
    EnumSet<Privacy> getPrivEnumFromBitfield(final long bitField) {

        EnumSet<Privacy> elements = EnumSet.allOf(Privacy.class);
        EnumSet<Privacy> includedEl = EnumSet.noneOf(Privacy.class);
        Iterator<Privacy> it = elements.iterator();
        long ord;
        Privacy el;

        while (it.hasNext()) {
            el = it.next();
            // Example: bitField 5 (binary 101) selects privacy_ota_update and
            // privacy_help_improve_products. Bits above 6 are ignored.
            ord = 1l << el.ordinal();
            if ((bitField & ord) == ord) {
                includedEl.add(el);
            }
        }

        return includedEl;
    }

    /**
     * Store off the current privacy settings for recovery in case the asynchronous read of privacy
     * fails...
     * 
     * @param bitField The privacy bitfield for the current privacy settings
     * @param settings The privacy settings to store
     */
    private void storeCurrentSettings(final long bitField, final PrivProfileSettings settings) {

        // These keys must match the ones read by getPrivBitFieldFromPrefs and
        // getPrivConfigFromPrefs. Flags are written as "1" or "0", and misc logs are kept under
        // ".misc_tags".
        try {

            // build the configuration keyname....
            String keyname = "blur.service.checkin.privacy.configured";

            String bitFieldStr = String.valueOf(bitField);
            _config.setConfigValue(keyname + ".bitfield",
                    bitFieldStr);
            _config.setConfigValue(keyname
                    + ".event_tags", settings.getWlEventTagsString());
            _config.setConfigValue(keyname
                    + ".process_tags", settings.getWlProcessTagsString());
            _config.setConfigValue(keyname
                    + ".kernel_tags", settings.getWlKernelTagsString());
            _config.setConfigValue(keyname + ".crash_log",
                    (settings.mCrashLogsEnabled ? "1" : "0"));
            _config.setConfigValue(keyname + ".misc_tags",
                    (settings.mMiscLogsEnabled ? "1" : "0"));
            _config.setConfigValue(keyname + ".kernel_log",
                    (settings.mKernelLogsEnabled ? "1" : "0"));

        } catch (Exception e) {
            Log.e("global frequency", "PrivacyHelper.storeCurrentSettings failed!", e);
        }
    }

    /**
     * Get the current privacy bitfield from the preferences. If the read fails, return
     * DEV_BITFIELD (all 1s).
     * 
     * @return The bitfield
     */
    private long getPrivBitFieldFromPrefs() {

        // Stays -1 when the key is missing or does not parse as a long.
        long bitField = DEV_BITFIELD;
        try {

            // fetch the appropriate keyname...
            String keyname = "blur.service.checkin.privacy.configured";

            String s = _config.getConfigValue(keyname
                    + ".bitfield");
            if (s == null) {
                Log.d("global frequency", "PrivacyHelper.getPrivBitFieldFromPrefs failed to read priv bitfield!");
            } else {
                bitField = Long.parseLong(s);
            }
        } catch (Exception e) {
            Log.e("global frequency", "PrivacyHelper.getPrivBitFieldFromPrefs failed!", e);
        }

        return bitField;
    }

    /**
     * Get the current privacy settings from the preferences, and store them in a
     * PrivProfileSettings.
     * 
     * @return The PrivProfileSettings representing the current priv settings
     */
    private PrivProfileSettings getPrivConfigFromPrefs() {

        // All six keys must be present. The first missing one, or any parse failure, yields null.
        // A stored empty tag string is ignored by the setters, so that field keeps its default.
        PrivProfileSettings privSettings = new PrivProfileSettings();

        try {
            // fetch the appropriate keyname...
            String keyname = "blur.service.checkin.privacy.configured";

            String s = _config.getConfigValue(keyname
                    + ".event_tags");
            if (s == null) {
                privSettings = null;
                Log.v("global frequency",
                        "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
            } else {
                privSettings.setWlEventTags(s);

                // check on process tags...
                s = _config.getConfigValue(keyname
                        + ".process_tags");
                if (s == null) {
                    privSettings = null;
                    Log.v("global frequency",
                            "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                } else {
                    privSettings.setWlProcessTags(s);

                    s = _config.getConfigValue(keyname
                            + ".kernel_tags");
                    if (s == null) {
                        privSettings = null;
                        Log.v("global frequency",
                                "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                    } else {
                        privSettings.setWlKernelTags(s);

                        s = _config.getConfigValue(keyname
                                + ".crash_log");
                        if (s == null) {
                            privSettings = null;
                            Log.v("global frequency",
                                    "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                        } else {
                            // Stored flags treat any nonzero integer as true, whereas profile
                            // settings require a positive value.
                            privSettings.mCrashLogsEnabled = (Integer.parseInt(s) != 0);

                            s = _config.getConfigValue(keyname
                                    + ".misc_tags");
                            if (s == null) {
                                privSettings = null;
                                Log.v("global frequency",
                                        "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                            } else {
                                privSettings.mMiscLogsEnabled = (Integer.parseInt(s) != 0);

                                s = _config.getConfigValue(keyname
                                        + ".kernel_log");
                                if (s == null) {
                                    privSettings = null;
                                    Log.v("global frequency",
                                            "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                                } else {
                                    privSettings.mKernelLogsEnabled = (Integer.parseInt(s) != 0);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("global frequency", "PrivacyHelper.loadPrivConfigFromPrefs failed!", e);
            privSettings = null;
        }
        return privSettings;
    }

    /**
     * Get the current privacy enabled settings as an array of strings...
     * 
     * @return A list of current privacy enabled-settings
     */
    public List<String> getEnabledProfilesAsStrings() {
        List<String> retList = new ArrayList<String>();
        // EnumSet iterates in declaration order, so the list order matches bit order.
        EnumSet<Privacy> elements = _currentPrivacyEnum;

        for (Privacy el : elements) {
            retList.add(el.toString());
        }

        return retList;
    }

    /**
     * Get the all the privacy settings as an array of strings
     * 
     * @return A list of all possible privacy settings
     */
    public List<String> getAllProfilesAsStrings() {
        List<String> retList = new ArrayList<String>();
        EnumSet<Privacy> elements = EnumSet.allOf(Privacy.class);

        for (Privacy el : elements) {
            retList.add(el.toString());
        }

        return retList;
    }

    /**
     * Updates the various data sources with the new pointer to the bcs configuration object. Called
     * when the privacy settings are reset...
     */
    private void updateDataSources() {
        IBcsDS[] dss = _platform.getDataSources();

        for (IBcsDS ds : dss) {
            ds.configure(_platform.getConfig());
        }
    }

    /**
     * Builds a parenthesized, comma separated list of all quoted privacy setting names, such as
     * ('privacy_ota_update','privacy_support_device')
     * 
     * @return a new query string
     */
    private static String buildQueryString() {
        String str = new String("(");
        EnumSet<Privacy> elements = EnumSet.allOf(Privacy.class);
        Iterator<Privacy> it = elements.iterator();
        Privacy el;

        while (it.hasNext()) {
            el = it.next();
            str += "'" + el.toString() + "'";
            if (it.hasNext()) {
                str += ",";
            }
        }

        str += ")";

        return str;
    }

    /**
     * Build the bitfield corresponding to the current privacy settings
     * 
     * @return The privacy bitfield
     */
    public long getPrivacyBitField() {
        // Example: privacy_ota_update (ordinal 0) plus privacy_smart_actions (ordinal 4) gives 1 +
        // 16 = 17.
        long r = 0;
        for (Privacy privacy : _currentPrivacyEnum) {
            r |= (1l << privacy.ordinal());
        }
        return r;
    }

    /**
     * Rebuilds the profile settings from the currently enabled privacy settings.
     * 
     * @return the combined profile settings, or null on failure
     */
    public PrivProfileSettings getReloadedPrivSettings() {
        PrivProfileSettings thePrivSettings;

        // Only DEVELOPMENT gets the defaults here. Other types are combined from the enabled
        // profiles and give null when none is enabled.
        if (_config.deviceType() == CommonProtocol.DeviceType.DEVELOPMENT) {
            // Set to always checkin everything on development devices.
            thePrivSettings = new PrivProfileSettings();

        } else {
            thePrivSettings = getPrivacyProfile(getEnabledProfilesAsStrings());
            if (thePrivSettings == null) {
                Log.e("global frequency", "PrivacyHelper.getReloadedPrivSettings: failed to read/process privacy settings!");
            }
        }
        return thePrivSettings;
    }

    /**
     * Reads each privacy setting using the Motorola settings provider (content provider in hood),
     * and updates the set of privacy privileges.
     * 
     * @return false on error - true success
     */
    private boolean readPrivacy() {
        /**
         * getting the list of enabled privacy elements is done in 2 steps: -- query the settings
         * for all the elements and collect the elements for which a setting's value is 1. ...if
         * the setting doesn't exist, assume it's turned OFF. -- collect the set and return it
         */

        /**
         * Get the value for each privacy setting and regenerate the set of enabled profiles...
         */
        boolean success = true;
        synchronized (_currentPrivacyEnum) {
            try {
                // The set is cleared first, so an exception part way through leaves only the
                // settings read so far and the method returns false.
                _currentPrivacyEnum.removeAll(EnumSet.allOf(Privacy.class));
                EnumSet<Privacy> elements = EnumSet.allOf(Privacy.class);
                int val;
                for (Privacy el : elements) {
                    String privSettingName = el.toString();
                    // A missing setting reads as 0. Only a value of exactly 1 enables it.
                    val = _motSettings.getInt(privSettingName, 0);
                    Log.v("global frequency", "PrivacyHelper read setting " + privSettingName + " = " + val);
                    if (val == 1) {
                        _currentPrivacyEnum.add(el);
                    }
                }

            } catch (Exception e) {
                Log.e("global frequency", "PrivacyHelper.readPrivacy() failed: " + e);
                success = false;
            }
        }
        return success;
    }

    /**
     * A change to privacy settings has occurred (or may have occurred)....update the checkin
     * configuration preference settings...
     * 
     * @param selfChange
     */
    @Override
    public void onChange(final boolean selfChange) {

        super.onChange(selfChange);
        Log.d("global frequency", "PrivacyHelper.onChange(): " + selfChange);

        // make sure this isn't a development device...
        if (_config.deviceType() == CommonProtocol.DeviceType.DEVELOPMENT) {
            Log.v("global frequency", "PrivacyHelper.onChange(): device type is DEVELOPMENT so don't do anything..");
            // checkin everything - do nothing.

        } else {

            /**
             * Re-read the privacy settings and only take action if the new settings differ from
             * the current ones
             */
            if (readPrivacy()) {

                long newBitField = getPrivacyBitField();
                // Nothing is applied when the re-read toggles give the same bitfield, so repeated
                // or spurious notifications cost only the re-read.
                if (newBitField != _currentPrivBitField) {

                    // make sure we can set up the correct privacy for this set of priv. settings.
                    if (!updatePrivacyProfile(newBitField, getEnabledProfilesAsStrings())) {
                        Log.e("global frequency", "PrivacyHelper.onChange(): failed to re-configure"
                                + " with new settings! bailing out - no change to checkin config.");
                        return;
                    }

                    // The bitfield is committed only after the profile was built. After a failed
                    // update the next notification still sees a difference and tries again.
                    _currentPrivBitField = newBitField;

                    notifyBcsConfig();

                    updateDataSources();

                    notifyAppsOfPrivChange();

                    storeCurrentSettings(_currentPrivBitField, _currentPrivSettings);

                } else {

                    Log.v("global frequency", "PrivacyHelper.onChange(): " + "no actual change to privacy settings, "
                            + "bailing out without touching anything...");
                }

                List<String> profiles = getEnabledProfilesAsStrings();
                Log.v("global frequency", "PrivacyHelper.onChange() enabled privacy: " + profiles.toString());
                profiles = getAllProfilesAsStrings();
                Log.v("global frequency", "PrivacyHelper.onChange() all privacy: " + profiles.toString());

            } else {
                Log.e("global frequency", "PrivacyHelper.onChange(): failed to read privacy settings!"
                        + " bailing out - no change to checkin config.");
            }
        }
    }

    /**
     * Notifies apps that the privacy settings have changed...sends a broadcast (intent) containing
     * the current checkin privacy configuration.
     */
    private void notifyAppsOfPrivChange() {
        // Prepare the message...
        Intent privChangeIntent =
                new Intent("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE");
        // whenever the privacy settings change the checkin service will send a broadcast containing
        // the current PRIV bitfield.
        String bitFieldStr = String.valueOf(_currentPrivBitField);

        // The extra carries the bitfield as a decimal string, for example "1" when only OTA update
        // is enabled.
        privChangeIntent.putExtra("com.motorola.cce.Actions.KEY_EXTRA", bitFieldStr);

        // Send broadcast...
        BSUtils.sendBroadcast(_context, privChangeIntent);

        Log.v("global frequency", "PrivacyHelper.notifyAppsOfPrivChange() notify apps of new privacy bit-field: "
                + bitFieldStr);
    }

    /**
     * Trigger a read of the given profile's process/event/kernel tags and logging boolean values.
     * Tags are stored in a comma separated string and booleans use 1 for true and 0 for false.
     * Tags/bools are read from the config object and stored in a profile settings object for
     * handling the profile.
     * 
     * @param profileName The profile to look up
     * @return A profile settings object holding the profile's tags and logging information
     */
    private PrivProfileSettings getProfileSettings(final String profileName) {
        // Never returns null. Missing or invalid values leave the defaults in place. An exception,
        // such as a non-numeric log flag, stops reading and returns whatever was set so far.
        PrivProfileSettings thePrivSettings = new PrivProfileSettings();

        if ((profileName != null) && (profileName.length() > 0)) {
            try {

                String prefix = PRIV_CONFIG_NAME_PREFIX + "." + profileName;
                String settingName = prefix + "." + PRIVACY_PROFILE_PROCESS_TAGS;

                String s = _config.getConfigValue(settingName);
                String trimmed = null;
                if ((s != null) && (s.length() > 0)) {
                    trimmed = trimSpaces(s);
                    if (!validateTags(trimmed, VALID_CHARS_PROCESS_TAGS)) {
                        Log.e("global frequency", String.format("invalid process tags: %s, setting to allow none:", trimmed));
                        thePrivSettings.setWlProcessTags(DEV_DEFAULT_PROCESS_TAGS);
                    } else {
                        thePrivSettings.setWlProcessTags(trimmed);
                    }

                } else {
                    Log.d("global frequency", "failed to find privacy profile setting: " + settingName
                            + " so setting to allow none");
                    thePrivSettings.setWlProcessTags(DEV_DEFAULT_PROCESS_TAGS);
                }

                settingName = prefix + "." + PRIVACY_PROFILE_EVENT_TAGS;
                s = _config.getConfigValue(settingName);
                if ((s != null) && (s.length() > 0)) {
                    trimmed = trimSpaces(s);
                    if (!validateTags(trimmed, VALID_CHARS_EVENTS_TAGS)) {
                        Log.e("global frequency", String.format("invalid event tags: %s so setting to allow none!", trimmed));
                        thePrivSettings.setWlEventTags(DEV_DEFAULT_PROCESS_TAGS);
                    } else {
                        thePrivSettings.setWlEventTags(trimmed);
                    }

                } else {
                    Log.d("global frequency", "failed to find privacy profile setting: " + settingName
                            + " so setting to allow none");
                    thePrivSettings.setWlEventTags(DEV_DEFAULT_PROCESS_TAGS);
                }

                settingName = prefix + "." + PRIVACY_PROFILE_KERNEL_TAGS;
                s = _config.getConfigValue(settingName);
                if ((s != null) && (s.length() > 0)) {
                    // Spaces are removed everywhere because the kernel pattern allows only digits
                    // and commas.
                    trimmed = trimSpaces(s).replaceAll(" ", "");
                    if (!validateTags(trimmed, VALID_CHARS_KERNEL_EVENTS)) {
                        Log.e("global frequency", String.format("invalid kernel tags: %s so setting to allow none!", trimmed));
                        thePrivSettings.setWlKernelTags(DEV_DEFAULT_PROCESS_TAGS);
                    } else {
                        thePrivSettings.setWlKernelTags(trimmed);
                    }

                } else {
                    Log.d("global frequency", "failed to find privacy profile setting: " + settingName
                            + " so keeping defaults...");
                }

                settingName = prefix + "." + PRIVACY_PROFILE_KERNEL_LOG;
                s = _config.getConfigValue(settingName);
                if ((s != null) && (s.length() > 0)) {
                    // Any positive integer enables the log; 0 or a negative value disables it.
                    thePrivSettings.mKernelLogsEnabled = (Integer.parseInt(s) > 0);
                } else {
                    Log.d("global frequency", "failed to find profile setting: " + settingName + " so keeping default...");
                }

                settingName = prefix + "." + PRIVACY_PROFILE_CRASH_LOG;
                s = _config.getConfigValue(settingName);
                if ((s != null) && (s.length() > 0)) {
                    thePrivSettings.mCrashLogsEnabled = (Integer.parseInt(s) > 0);
                } else {
                    Log.d("global frequency", "failed to find privacy profile setting: " + settingName
                            + " so keeping default...");
                }

                settingName = prefix + "." + PRIVACY_PROFILE_MISC_LOG;
                s = _config.getConfigValue(settingName);
                if ((s != null) && (s.length() > 0)) {
                    thePrivSettings.mMiscLogsEnabled = (Integer.parseInt(s) > 0);
                } else {
                    Log.e("global frequency", "Failed to find privacy profile setting: " + settingName
                            + " so keeping default...");
                }

            } catch (Exception e) {
                Log.e("global frequency", "failed to look up privacy profile: " + profileName + " :", e);
            }

        }

        return thePrivSettings;
    }

    /**
     * Apply the current process/event whitelists and logging settings to the config object.
     */
    private void notifyBcsConfig() {
        _config.updatePrivacyProfile(_currentPrivBitField, _currentPrivSettings);
    }

    /**
     * Reads in the current privileges and configures the BCS whitelists accordingly.
     * 
     * @param newBitField The privacy bitfield corresponding to the settings
     * @param profileNames The current privacy profile
     * @return true on success, false if the settings could not be read
     */
    private synchronized boolean updatePrivacyProfile(final long newBitField, final List<String> profileNames) {
        boolean success;
        // On failure _currentPrivSettings keeps its previous value.
        PrivProfileSettings theCombinedSettings = getPrivacyProfile(profileNames);
        if (theCombinedSettings == null) {
            Log.e("global frequency", "PrivacyHelper.updatePrivacyProfile: failed to read/update privacy profile "
                    + "settings. Not making any changes");
            success = false;
        } else {
            _currentPrivSettings = theCombinedSettings;

            Log.v("global frequency", "PrivacyHelper:updatePrivacyProfile - COMBINED:  " + theCombinedSettings.toString());
            success = true;
        }
        return success;
    }

    /**
     * Query the config object for the persisted data of each given profile name. All data is
     * aggregated into a single whitelist.
     * 
     * @return the combined settings, or null if there are none or the read failed
     */
    private synchronized PrivProfileSettings getPrivacyProfile(final List<String> profileNames) {

        // Stays null for an empty list, and callers treat that as a failure. With no privacy
        // setting enabled, no profile can be built.
        PrivProfileSettings theCombinedSettings = null;

        try {
            for (String s : profileNames) {

                // get the settings for this privacy element and add them into the settings set
                PrivProfileSettings privSettings = getProfileSettings(s);
                if (theCombinedSettings == null) {

                    // The first profile's own object becomes the accumulator and is changed in
                    // place by combine.
                    theCombinedSettings = privSettings;

                } else {

                    theCombinedSettings.combine(privSettings);
                }

                Log.v("global frequency", "PrivacyHelper:getPrivacyProfile for " + s + " read: " + privSettings.toString());
            }

        } catch (Exception e) {
            Log.e("global frequency", "PrivacyHelper:getPrivacyProfile failed to read/update privacy profile "
                    + "settings. Not making any changes", e);
            // getProfileSettings catches its own exceptions, so this handles only failures while
            // combining or logging.
            theCombinedSettings = null;
        }

        return theCombinedSettings;
    }
}
