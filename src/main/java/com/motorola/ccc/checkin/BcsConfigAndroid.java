/*
 * Holds the check-in service's configuration on Android in a private SharedPreferences file and
 * turns its stored strings into typed in-memory values that the rest of the service reads through
 * synchronized getters. The constructor fills in missing defaults and resolves the device type.
 * update() then re-reads every setting, commits them together only when something differs, and
 * finally asks PrivacyHelper to reconfigure privacy. updatePrivacyProfile combines the profile's
 * whitelisted event, process and kernel tags with the blacklists read during update() to produce
 * the tag sets that are actually logged. The hourly check-in counter and the upload-size limit
 * counters are persisted as decimal strings so they outlast the process. Most getters lock on the
 * instance, while raw preference reads and writes lock on the SharedPreferences object.
 */
package com.motorola.ccc.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.data.gcs.protobuf.CommonProtocol;
import com.motorola.data.gcs.protobuf.CommonProtocol.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance binds to the platform given to its constructor. All state shown here lives either
 * in its fields or in its preferences file.
 */
class BcsConfigAndroid implements IBcsConfig
{
    /**
     * Source of the application context and the logger; both are taken once in the constructor.
     */
    private IBcsPlatform _platform;
    private Context _ctxt;
    /**
     * Preferences file named by PREFS_NAME. Every persisted setting and counter in this class is
     * stored here as a string, and this object is also the lock for raw reads and writes.
     */
    private SharedPreferences _prefs;
    /**
     * Event tags actually offered for logging after privacy filtering. Set by
     * updateAllowedEventTagsForPrivacyProfile and returned by checkinEventTagsToLog; null until a
     * privacy profile has been applied.
     */
    private String _allowedCheckinEventTags;
    /**
     * Comma-separated kernel tag numbers left after blacklist filtering, later parsed into
     * _loggedKernelEventTags.
     */
    private String _allowedCheckinKernelTags;
    private String _allowedCheckinProcessTags;
    /**
     * Replaced from the stored provisioning flag in handleConfigChange, where any non-zero number
     * means true.
     */
    private boolean _uploadToGlobalMMApi = true;

    /**
     * Set to true only in an update pass that detected and committed a change, and reset to false
     * at the start of every pass.
     */
    private boolean _updatedConfig = false;
    /**
     * True from construction until the first clearCheckin. While it is true, a change to the
     * hourly limit does not reset the hourly counter.
     */
    private boolean _justBooted = false;
    /**
     * Interval exactly as configured. The interval actually reported is _allowedInterval, which is
     * forced to 60 on development devices.
     */
    private int _configuredInterval = 360; // in minutes
    /**
     * Total event limit. eventsPerCall divides it by MAX_CALLS, so the default 20000 gives 2000
     * per call.
     */
    private int _events = 20000;
    private int _size = 8192;
    private int _maxUploadSize = 256000;
    private int _logLevel = android.util.Log.INFO;
    /**
     * In-memory copy of the forced check-in flag: true when the stored force value is non-empty,
     * and cleared by clearCheckin.
     */
    private boolean _force = false;
    /**
     * The allowed* log flags are what the getters report. They are copied from the configured*
     * flags only in updateConfigsPerPrivacyProfile, so all three read false until a profile is
     * applied.
     */
    private boolean _allowedKernelLogs = false;
    private boolean _allowedCrashLogs = false;
    private boolean _allowedMiscLogs = false;
    private boolean _configuredKernelLogs = false;
    private boolean _configuredCrashLogs = false;
    private boolean _configuredMiscLogs = false;
    /**
     * Raw text of the last committed limit rule, compared with the newly read rule text to detect
     * a change.
     */
    private String _unparsedLimitRule = "";
    /**
     * Default limit rule of 5*1024*1024 = 5242880 bytes per period. parseLimitRule replaces it as
     * soon as a valid, differing rule is read.
     */
    private int _uploadLimitRuleSize = 5*1024*1024;
    private int _configuredMaxCheckinsPerHour = 1;
    /**
     * Limit rule period, which the parseLimitRule documentation gives in days; defaults to 30.
     */
    private int _uploadLimitRulePeriod = 30;
    private boolean _uploadLimitRuleEnabled = false;
    /**
     * Resolved by getDeviceType in the constructor and again on each update. DEVELOPMENT overrides
     * both the interval and the hourly limit.
     */
    private CommonProtocol.DeviceType _deviceType = CommonProtocol.DeviceType.PRODUCTION;
    private boolean _wifiUploadOnly = false;
    /**
     * Field initializers run in declaration order, so this starts at 1 and _allowedInterval starts
     * at 360. Both are recomputed only when handleConfigChange commits a change.
     */
    private int _allowedMaxCheckinsPerHour = _configuredMaxCheckinsPerHour;
    /**
     * Whitelist strings supplied by the privacy profile settings in updatePrivacyProfile, before
     * blacklist filtering.
     */
    private String _configuredCheckinProcessTagsString = "";
    private String _configuredCheckinEventTagsString = "";
    private boolean _privacyProfileMiscLogEnabled = true;
    private boolean _privacyProfileCrashLogEnabled = true;
    private boolean _privacyProfileKernelLogEnabled = true;
    private String _configuredCheckinKernelEventString = "";
    /**
     * Parsed kernel tag numbers, or null when no list is set, the filtered list is empty, or any
     * entry is not an integer.
     */
    private int[] _loggedKernelEventTags = null;
    private int _allowedInterval = _configuredInterval;
    /**
     * Bit field of the active privacy profile. A negative value is reported as profile ALL by
     * logCurrentPrivacyProfile.
     */
    private long _privacyBitField = 1L;
    /**
     * Blacklists read from preferences in handleConfigChange. They start empty and keep their
     * previous value whenever the stored one is empty or fails validation, so they are never null.
     */
    private String _privProfileBlackListedEventTags;
    private String _privProfileBlackListedProcessTags;
    private String _privProfileBlackListedKernelTags;
    private String _blackListedDropboxTags;
    /**
     * Created in the constructor with this object. handleConfigChange calls its reconfigurePrivacy
     * at the end of each pass that does not throw.
     */
    private PrivacyHelper _privacyHelper = null;

    private IBcsPlatform.Logger Log;

    protected static final String PREFS_NAME =  "checkin_config";

    // Last checkin time
    public static final String LAST_CHECKIN_TIME = "com.motorola.blur.service.blur.checkin.last_checkin_time";
    public static final String CHECKIN_DROPBOX_LAST = "blur.service.checkin.dropbox.last";
    public static final String CHECKIN_LAST_CHECKIN_METADATA = "blur.service.checkin.last_checkin_metadata";
    public static final String CHECKIN_LAST_CHECKIN_DEVICE_PROPS = "blur.service.checkin.last_checkin_device_props";
    public static final String CHECKIN_LAST_CHECKIN_SW_VERSION = "blur.service.checkin.last_checkin_sw_version";
    public static final String CHECKIN_SW_VERSION_CHANGE_TIME = "blur.service.checkin.sw_version_change_time";

    // keys for upload limit rule
    public static final String CHECKIN_UPLOAD_LIMIT_START_TIME = "blur.service.checkin.upload_limit_start_time";
    /**
     * Bytes uploaded in the current limit-rule period, stored as a decimal string. Reset to 0 when
     * the rule changes, or on each committed pass while the rule is disabled.
     */
    public static final String CHECKIN_UPLOAD_LIMIT_CURRENT_UPLOADED_SIZE = "blur.service.checkin.upload_limit_current_uploaded_size";

    // keys for checkin store privacy settings flags
    public static final String CHECKIN_PRIV_CONFIGURED_CRASH_LOGS_ENABLED = "blur.service.checkin.privacy.configured.crash_log";
    public static final String CHECKIN_PRIV_CONFIGURED_KERNEL_LOGS_ENABLED = "blur.service.checkin.privacy.configured.kernel_log";
    public static final String CHECKIN_PRIV_CONFIGURED_MISC_LOGS_ENABLED = "blur.service.checkin.privacy.configured.misc_tags";
    public static final String CHECKIN_PRIV_CONFIGURED_KERNEL_TAGS = "blur.service.checkin.privacy.configured.kernel_tags";
    public static final String CHECKIN_PRIV_CONFIGURED_EVENT_TAGS  = "blur.service.checkin.privacy.configured.event_tags";
    public static final String CHECKIN_PRIV_CONFIGURED_PROCESS_TAGS  = "blur.service.checkin.privacy.configured.process_tags";
    public static final String CHECKIN_PRIV_CONFIGURED_BITFIELD  = "blur.service.checkin.privacy.configured.bitfield";

   /**
    * Hourly counter key and the start time of its counting window. Written by
    * incCheckinsForLastHour, resetCheckinsForLastHour and updateMaxCheckinCounterStartTime.
    */
   public static final String CHECKIN_CHECKINS_IN_LAST_HOUR = "blur.service.checkins_in_last_hour";
   public static final String CHECKIN_MAX_CHECKINS_PER_HOUR_START_TIME  = "blur.service.max_checkins_per_hour_start_time";
   private static final int EVENT_LOG_SENTINEL_MOT = 1040000;

    public  static final String SETUP_APP_CONTEXT ="com.motorola.setup" ;
    public static final String MOT_PRIVACY_PROFILE_EVT = "PRIVACY";
    public static final String MOT_PRIVACY_PROFILE = "MOT_PRIVACY_PROFILE";
    private static final String PRIV_EVENT_VERSION = "1.1";
    public static final String PRIVACY_INST_VERSION = "1.1";
    public static final String PRIVACY_PROFILE_PREFS = "PRIVACY_PROFILE_PREFS";
    public static final String PRIVACY_PROFILE_NAME_KEY = "privacy_profile_name"; // key for name of active privacy profiles
    public static final String PRIVACY_PROFILE_TAG_BLACKLIST_KEY = "privacy_profile_tag_blacklist"; // key for blacklisted tags for active privacy profile names

    /**
     * Uploads allowed per upload session; also the divisor used by eventsPerCall.
     */
    private static final int MAX_CALLS = 10; // max uploads per upload session

    /**
     * Event tag list: comma-separated tags of word characters, each optionally followed by :name
     * parts. For example, 101:a:b,202 matches, while 101: or any space fails.
     */
    private static final String VALID_CHARS_EVENTS_TAGS = "[\\w]{1,}(:[\\w]{1,})*(,[\\w]{1,}(:[\\w]{1,})*)*";
    /**
     * Kernel tag list: comma-separated digits only. For example, 12,34 matches, while 12, 34 fails
     * because of the space.
     */
    private static final String VALID_CHARS_KERNEL_EVENTS = "[\\d]{1,}(,[\\d]{1,})*";
    /**
     * Process tag list: names of word characters and spaces separated by commas, with no colon
     * parts, so system server,foo matches. The same pattern also validates the dropbox blacklist.
     */
    private static final String VALID_CHARS_PROCESS_TAGS = "[\\w ]{1,}(,[\\w ]{1,})*";
    /**
     * A single dot marks the default tag set. validateTags accepts it without the pattern check,
     * and the privacy filters pass it through untouched.
     */
    private static final String DEFAULT_EVENT_TAGS = ".";
    private static final String DEFAULT_PROCESS_TAGS = ".";

    /**
     * Order matters here. The logger and preferences must exist before setupDefaults writes
     * missing defaults, and those defaults must be stored before getDeviceType reads the stored
     * device type. The blacklists start as empty strings so later comparisons and isEmpty checks
     * never see null.
     */
    public BcsConfigAndroid(IBcsPlatform platform)
    {
        super();
        _platform = platform;
        _ctxt = _platform.getAppContext();
        Log = platform.getLogger();
        _prefs = _ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        setupDefaults();
        _deviceType = getDeviceType();
        _privacyHelper = new PrivacyHelper(_platform, this);
        _privProfileBlackListedEventTags = "";
        _privProfileBlackListedProcessTags = "";
        _privProfileBlackListedKernelTags = "";
        _blackListedDropboxTags = "";
        _justBooted = true;

    }

    @Override
    public synchronized int uploadLimitCurrentUploadedSize() {
        try{
            String numUploadedBytes = this.getConfigValue(CHECKIN_UPLOAD_LIMIT_CURRENT_UPLOADED_SIZE);
            if (numUploadedBytes != null)
                return Integer.parseInt(numUploadedBytes);
    } catch (Exception e) {}
        return 0;
    }

    @Override
    public synchronized long uploadLimitRuleStartTime() {
        try{
            String valueStr  = this.getConfigValue(CHECKIN_UPLOAD_LIMIT_START_TIME);
            if (valueStr != null)
                return Long.parseLong(valueStr);
        } catch (Exception e) {}
        return 0;
    }

    @Override
    public synchronized boolean uploadLimitRuleEnabled() {
        return _uploadLimitRuleEnabled;
    }

    @Override
    public synchronized int uploadLimitRuleSize() {
        return _uploadLimitRuleSize;
    }

    @Override
    public synchronized int uploadLimitRulePeriod() {
        return _uploadLimitRulePeriod;
    }

    @Override
    public synchronized int interval()
    {
        return _allowedInterval;
    }
    @Override
    public synchronized int events()
    {
        return _events;
    }
    @Override
    public synchronized int maxUploadSize()
    {
        return _maxUploadSize;
    }
    @Override
    public synchronized int logLevel()
    {
        return _logLevel;
    }
    @Override
    public synchronized boolean needCheckin()
    {
        return _force;
    }
    @Override
    public ArrayList<String> getBlacklistedDropboxTagsList() {
        return (_blackListedDropboxTags == null || _blackListedDropboxTags.isEmpty())? new ArrayList<String>() :
                new ArrayList<String>(Arrays.asList(_blackListedDropboxTags.split(",")));
    }
    @Override
    public synchronized long getPrivacyBitField()
    {
        return _privacyBitField;
    }
    @Override
    public synchronized boolean softwareWasUpdated() {
        boolean updated = false;
        String oldSw = lastCheckinSwVersion();
        String newSw = getSwVersion();
        if (oldSw != null && oldSw.length() > 0) {
        Log.d("global frequency", String.format("BcsConfigAndroid.softwareWasUpdated comparing %s and %s)",
                oldSw, newSw));
            if (!newSw.equals(oldSw))
                updated = true;
        }
        return updated;
    }

    @Override
    public synchronized boolean reportKernelLogs()
    {
        return _allowedKernelLogs;
    }
    @Override
    public synchronized boolean reportCrashLogs()
    {
        return _allowedCrashLogs;
    }
    @Override
    public synchronized boolean reportMiscLogs()
    {
        return _allowedMiscLogs;
    }

    @Override
    public String lastDropboxCheckin()
    {
        return this.getConfigValue(CHECKIN_DROPBOX_LAST);
    }

    @Override
    public synchronized void updateLastDropboxCheckin(String lastCheckin) {
        Log.d("global frequency", String.format("BcsConfigAndroid.updateLastDropboxCheckin(\"%s\")", lastCheckin));
        if (lastCheckin.length() == 0) {
            Log.e("global frequency", "BcsConfigAndroid.updateLastDropboxCheckin() passed empty string, ignoring!");
        } else {
            try {
                setConfigValue(CHECKIN_DROPBOX_LAST, lastCheckin);
            } catch (Exception e) {
                Log.e("global frequency", "BcsConfigAndroid.updateLastDropboxCheckin() failed: ", e);
            }
        }
    }

    @Override
    public synchronized String lastCheckinMetadata() {
        return this.getConfigValue(CHECKIN_LAST_CHECKIN_METADATA);
    }

    @Override
    public synchronized String lastCheckinDevProps() {
        return this.getConfigValue(CHECKIN_LAST_CHECKIN_DEVICE_PROPS);
    }

    @Override
    public synchronized String lastCheckinSwVersion() {
        return this.getConfigValue(CHECKIN_LAST_CHECKIN_SW_VERSION);
    }

    @Override
    public synchronized void updateLastCheckinMetadata(String lastCheckinMetadata) {
        if (lastCheckinMetadata.length() == 0) {
            Log.e("global frequency", "BcsConfigAndroid.updateLastCheckinMetadata() passed empty string, ignoring!");
        } else {
            try {
                setConfigValue(CHECKIN_LAST_CHECKIN_METADATA, lastCheckinMetadata);
            } catch (Exception e) {
                Log.e("global frequency", "BcsConfigAndroid.updateLastCheckinMetadata() failed: ", e);
            }
        }
    }

    @Override
    public synchronized void updateLastCheckinDevProps(String lastCheckinDevProps) {
        if (lastCheckinDevProps.length() == 0) {
            Log.e("global frequency", "BcsConfigAndroid.updateLastCheckinDevProps() passed empty string, ignoring!");
        } else {
            try {
                setConfigValue(CHECKIN_LAST_CHECKIN_DEVICE_PROPS, lastCheckinDevProps);
            } catch (Exception e) {
                Log.e("global frequency", "BcsConfigAndroid.updateLastCheckinDevProps() failed ", e);
            }
        }
    }


    @Override
    public synchronized void updateLastCheckinSwVersion(String swVersion) {
        Log.d("global frequency", String.format("BcsConfigAndroid.updateLastCheckinSwVersion(\"%s\")", swVersion));
        if (swVersion.length() == 0) {
            Log.e("global frequency", "BcsConfigAndroid.updateLastCheckinSwVersion() passed empty string, ignoring!");
        } else {
            try {
                setConfigValue(CHECKIN_LAST_CHECKIN_SW_VERSION, swVersion);
            } catch (Exception e) {
                Log.e("global frequency", "BcsConfigAndroid.updateLastCheckinSwVersion() ", e);
            }
        }
    }

    @Override
    public String getSwVersion() {
        return BSUtils.getBlurVersion();
    }

    @Override
    public synchronized String getDeviceId()
    {
        return this.getConfigValue("blur.service.mmapi.cred.deviceID");
    }
    @Override
    public synchronized void clearCheckin()
    {
        if (_force)
        {
            _force = false;
            try {
                setConfigValue(Configuration.CHECKIN_FORCE.dbName(), "");
            } catch (Exception e) { Log.e("global frequency", "Failed to reset the forced checkin flag", e); }
        }
        if(_justBooted)
        {
            _justBooted = false;
        }

    }
    @Override
    public synchronized void updateSWChangeTime(long millis) {
        try{
            setConfigValue(CHECKIN_SW_VERSION_CHANGE_TIME, Long.toString(millis));
        } catch (Exception e) {
            Log.e("global frequency", "Failed updateSWChangeTime()", e);
        }
    }

    @Override
    public synchronized String getSWChangeTime() {
        String retStr = this.getConfigValue(CHECKIN_SW_VERSION_CHANGE_TIME);
        if(retStr==null){retStr="0";}
        return retStr;
    }

    @Override
    public synchronized void updateUploadLimitStartTime(long millis) {
        try{
            setConfigValue(CHECKIN_UPLOAD_LIMIT_START_TIME, Long.toString(millis));
        } catch (Exception e) {
            Log.e("global frequency", "Failed updateUploadLimitStartTime()", e);
        }
    }

    @Override
    public synchronized void updateUploadLimitCurrentUploadedSize(int uploadedBytes) {
        try{
            setConfigValue(CHECKIN_UPLOAD_LIMIT_CURRENT_UPLOADED_SIZE, Integer.toString(uploadedBytes));
        } catch (Exception e) {
            Log.e("global frequency", "Failed updateUploadLimitCurrentUploadedSize()", e);
        }
    }

    @Override
    public synchronized int maxCalls()
    {
        return MAX_CALLS;
    }
    @Override
    public synchronized int eventsPerCall()
    {
        return _events/MAX_CALLS;
    }
    @Override
    public synchronized void update()
    {
        handleConfigChange();
    }
    @Override
    public synchronized int[] kernelEventTagsToLog() {
        return _loggedKernelEventTags;
    }
    @Override
    public synchronized String checkinEventTagsToLog() {
    return _allowedCheckinEventTags;
    }
    @Override
    public synchronized String processTagsToLog() {
        return _allowedCheckinProcessTags;
    }
    @Override
    public synchronized int tagsSentinel() {
        return EVENT_LOG_SENTINEL_MOT;
    }
    @Override
    public synchronized boolean updatedConfig()
    {
        return _updatedConfig;
    }
    @Override
    public synchronized boolean justBooted()
    {
        return _justBooted;
    }
    @Override
    public synchronized DeviceType deviceType() {
        return _deviceType;
    }
    public synchronized boolean uploadToGlobalMMApi() {
        return _uploadToGlobalMMApi;
    }
    @Override
    public synchronized boolean uploadCheckinOverWifi() {
        return _wifiUploadOnly;
    }

    @Override
    public synchronized void updatePrivacyProfile(long bitField, Object privProfileSettings) {
        _privacyBitField = bitField;
        PrivacyHelper.PrivProfileSettings configuredPrivacy = (PrivacyHelper.PrivProfileSettings)privProfileSettings;
        if(configuredPrivacy==null) {
            Log.e("global frequency", "BcsConfigAndroid.updatePrivacyProfile was passed null config ... bailing!");
        }
        else {
            _configuredKernelLogs = configuredPrivacy.mKernelLogsEnabled;
            _configuredCrashLogs = configuredPrivacy.mCrashLogsEnabled;
            _configuredMiscLogs = configuredPrivacy.mMiscLogsEnabled;
            _configuredCheckinProcessTagsString = configuredPrivacy.getWlProcessTagsString();
            _configuredCheckinEventTagsString = configuredPrivacy.getWlEventTagsString();
            _configuredCheckinKernelEventString = configuredPrivacy.getWlKernelTagsString();
            updateConfigsPerPrivacyProfile();
            logCurrentPrivacyProfile();
        }

    }

    @Override
    public void logCurrentPrivacyProfile() {
        String privNamesString;
        if (_privacyBitField > -1) {
            List<String> enabledPrivNames = _privacyHelper.getEnabledProfilesAsStrings();
            StringBuilder buff = new StringBuilder();
            String sep = "";
            for (String str : enabledPrivNames) {
                buff.append(sep).append(str);
                sep = ",";
            }
            privNamesString = buff.toString();
        } else {
            privNamesString = "ALL";
        }
        // The event carries the profile names and the bit field in decimal, stamped with the
        // current time, and is published through the context's content resolver.
        CheckinEventWrapper privEvent = new CheckinEventWrapper(MOT_PRIVACY_PROFILE, MOT_PRIVACY_PROFILE_EVT, PRIV_EVENT_VERSION, System.currentTimeMillis());
        privEvent.setValue("ProfileNames", privNamesString);
        privEvent.setValue("BitField", Long.toString(_privacyBitField));
        privEvent.publish(_ctxt.getContentResolver());
    }
    @Override
    public synchronized void updateMaxCheckinCounterStartTime(long millis) {
        try{
            setConfigValue(CHECKIN_MAX_CHECKINS_PER_HOUR_START_TIME, Long.toString(millis));
        } catch (Exception e) {
            Log.e("global frequency", "Failed updateMaxCheckinCounterStartTime()", e);
        }
    }

    @Override
    public synchronized long maxCheckinCounterStartTime() {
        try{
            String valueStr  = this.getConfigValue(CHECKIN_MAX_CHECKINS_PER_HOUR_START_TIME);
            if (valueStr != null)
                return Long.parseLong(valueStr);
        } catch (Exception e) {
            Log.e("global frequency", "Failed updateMaxCheckinCounterStartTime()", e);
            }
        return 0;
    }

    @Override
    public synchronized void incCheckinsForLastHour() {
        int counter = 0;
        try{
            String counterString  = this.getConfigValue(CHECKIN_CHECKINS_IN_LAST_HOUR);
            if (counterString != null)
            {
                counter = Integer.parseInt(counterString);
            }
            counter++;
            setConfigValue(CHECKIN_CHECKINS_IN_LAST_HOUR, Long.toString(counter));
        } catch (Exception e) {
            Log.e("global frequency", "Failed incCheckinsPerHour()", e);
        }
    }

    @Override
    public synchronized void resetCheckinsForLastHour() {
        int counter = 0;
        try{
            setConfigValue(CHECKIN_CHECKINS_IN_LAST_HOUR, Long.toString(counter));
        } catch (Exception e) {
            Log.e("global frequency", "Failed incCheckinsPerHour()", e);
        }
    }

    @Override
    public synchronized int checkinsInLastHour() {
        int count=0;
        try{
            String valueStr  = this.getConfigValue(CHECKIN_CHECKINS_IN_LAST_HOUR);
            if (valueStr != null)
                return Integer.parseInt(valueStr);
        } catch (Exception e) {
            Log.e("global frequency", "Failed checkinsInLastHour()", e);
        }
        return count;
    }

    @Override
    public synchronized int maxCheckinsPerHour()
    {
        return _allowedMaxCheckinsPerHour;
    }

    /**
     * A stored value wins only when it is exactly the string form of DEVELOPMENT or PRODUCTION.
     * Otherwise the build type decides: user gives PRODUCTION, any other non-empty type gives
     * DEVELOPMENT, and a missing or empty type also gives DEVELOPMENT.
     */
    private DeviceType getDeviceType() {
        DeviceType deviceType = DeviceType.PRODUCTION;
        String devTypeflag = this.getConfigValue(Configuration.CHECKIN_DEVICE_TYPE.dbName());
        if((devTypeflag != null) && !devTypeflag.isEmpty() && ((devTypeflag.equals(DeviceType.DEVELOPMENT.toString()))||(devTypeflag.equals(DeviceType.PRODUCTION.toString())))  )
        {
            deviceType = DeviceType.valueOf(devTypeflag);
        } else {

        // An IllegalArgumentException during this lookup leaves the initial PRODUCTION value in
        // place.
        try {
            String roBuildType = Build.TYPE;
            if((roBuildType != null) && !(roBuildType.isEmpty())) {
                boolean userBuild = roBuildType.equals("user");
                if (userBuild)// user build type
                {
                    deviceType = DeviceType.PRODUCTION;
                } else // engg/eng type
                {
                    deviceType = DeviceType.DEVELOPMENT;
                }
            }
            else
            {
                deviceType = DeviceType.DEVELOPMENT;
                Log.d("global frequency", String.format("failed to get ro.build.type system property. Setting deviceType to default: %s", deviceType.toString()));
            }
        }
        catch(IllegalArgumentException e) // when system property is not there (ro.build.type) - keep deviceType=DeviceType.PRODUCTION(default)
        {
            Log.e("global frequency", String.format("failed to get ro.build.type system property. Setting deviceType to default: %s", deviceType.toString()));

        }
        }
        return deviceType;
    }

    /**
     * Reads every setting into locals, falling back to the current in-memory value for most
     * missing ones, and commits them all together only if at least one differs from what is held.
     * A pass with no difference changes nothing except the logger level and any limit-rule values
     * parseLimitRule already applied. Any exception, such as a non-numeric interval, is logged and
     * returns before the privacy reconfiguration at the end.
     */
    private void handleConfigChange() {
        DeviceType deviceType= DeviceType.PRODUCTION;
        // Reset first, so a pass that fails or finds no change reports false.
        _updatedConfig = false;
        try {
            String logLevelstr = getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName());
            // An unrecognized level name leaves WARN, so TRACE yields WARN.
            int logLevel = android.util.Log.WARN;
            if (logLevelstr.equals("VERBOSE"))
            {
                logLevel = android.util.Log.VERBOSE;
            }
            else if (logLevelstr.equals("DEBUG"))
            {
                logLevel = android.util.Log.DEBUG;
            }
            else if (logLevelstr.equals("INFO"))
            {
                logLevel = android.util.Log.INFO;
            }
            else if (logLevelstr.equals("WARN"))
            {
                logLevel = android.util.Log.WARN;
            }
            else if (logLevelstr.equals("ERROR"))
            {
                logLevel = android.util.Log.ERROR;
            }
            else if (logLevelstr.equals("ASSERT"))
            {
                logLevel = android.util.Log.ASSERT;
            }
            // Applied to the logger at once, before the change check, so logging follows the
            // stored level even when nothing else changed.
            Log.setLogLevel(logLevel);
            String globalProvEnabledStr = getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
            // Starts from the current flag so a missing value keeps it; any non-zero stored number
            // later means enabled.
            int uploadToGlobal= _uploadToGlobalMMApi ? 1:0;
            if (globalProvEnabledStr != null)
            {
                uploadToGlobal = Integer.parseInt(globalProvEnabledStr);
            }
            String limitRule = getConfigValue(Configuration.CHECKIN_UPLOAD_LIMIT_RULE.dbName());
            // parseLimitRule has already updated the rule size and period, and may have reset the
            // limit counters, before the change check below runs.
            boolean limitRuleIsParseable = parseLimitRule(limitRule);
            if (limitRule==null || limitRuleIsParseable==false) {
                Log.e("global frequency", "handleConfigChange, Error in reading config file or parsing limit rule and period");
            }
            String limitRuleFlagString = getConfigValue( Configuration.CHECKIN_UPLOAD_LIMIT_RULE_ENABLED.dbName());
            // A missing enabled flag keeps the current state; a present value counts as enabled
            // when non-zero.
            int limitRuleFlag = _uploadLimitRuleEnabled? 1:0;
            if(limitRuleFlagString != null)
            {
                limitRuleFlag = Integer.parseInt(limitRuleFlagString);

            }

            String intervalStr = getConfigValue(Configuration.CHECKIN_INTERVAL.dbName());
            // A missing interval, event limit or upload size keeps the current value. A present
            // but non-numeric one throws and aborts the pass.
            int interval = _configuredInterval;
            if (intervalStr != null)
            {
                interval = Integer.parseInt(intervalStr);
            }
            String limitStr = getConfigValue(Configuration.CHECKIN_EVENT_LIMIT.dbName());
            int limit = _events;
            if (limitStr != null)
            {
                limit = Integer.parseInt(limitStr);
            }
            String maxUploadSizeStr = getConfigValue(Configuration.CHECKIN_MAX_UPLOAD_SIZE.dbName());
            int maxUploadSize = _maxUploadSize;
            if (maxUploadSizeStr != null)
            {
                maxUploadSize = Integer.parseInt(maxUploadSizeStr);
            }
            // Each blacklist follows the same steps. A missing or empty value keeps the current
            // list; otherwise line breaks and tabs are stripped, and the result must match its
            // pattern or the current list is kept. For example, 1,2 is accepted for kernel tags
            // while 1, x is rejected.
            String configuredEventTagsBlackList = getConfigValue(Configuration.CHECKIN_PRIV_EVENT_TAGS_DISABLED.dbName());
            if (configuredEventTagsBlackList==null || configuredEventTagsBlackList.length() == 0) {
                Log.d("global frequency", "Empty string for blacklisted event tags...");
                configuredEventTagsBlackList = _privProfileBlackListedEventTags;
            } else {
                configuredEventTagsBlackList = trimSpaces(configuredEventTagsBlackList);
                if (!validateTags(configuredEventTagsBlackList, VALID_CHARS_EVENTS_TAGS)) {
                    Log.d("global frequency", String.format("invalid characters in event blacklist: %s.  so keeping what we have: %s", configuredEventTagsBlackList, _privProfileBlackListedEventTags));
                    configuredEventTagsBlackList = _privProfileBlackListedEventTags;
                }
            }
            String configuredProcessTagsBlackList = getConfigValue(Configuration.CHECKIN_PRIV_PROCESS_TAGS_DISABLED.dbName());
            if (configuredProcessTagsBlackList==null || configuredProcessTagsBlackList.length() == 0) {
                Log.d("global frequency", "Empty string for blacklisted process tags...");
                configuredProcessTagsBlackList = _privProfileBlackListedProcessTags;
            } else {
                configuredProcessTagsBlackList = trimSpaces(configuredProcessTagsBlackList);
                if (!validateTags(configuredProcessTagsBlackList, VALID_CHARS_PROCESS_TAGS)) {
                    Log.v("global frequency", String.format("invalid characters in process blacklist: %s.  so keeping what we have: %s", configuredProcessTagsBlackList, _privProfileBlackListedProcessTags));
                    configuredProcessTagsBlackList = _privProfileBlackListedProcessTags;
                }
            }
            String configuredKernelTagsBlackList = getConfigValue(Configuration.CHECKIN_PRIV_KERNEL_TAGS_DISABLED.dbName());
            if (configuredKernelTagsBlackList==null || configuredKernelTagsBlackList.length() == 0) {
                Log.v("global frequency", "Empty string for blacklisted kernel tags...");
                configuredKernelTagsBlackList = _privProfileBlackListedKernelTags;
            } else {
                configuredKernelTagsBlackList = trimSpaces(configuredKernelTagsBlackList);
                if (!validateTags(configuredKernelTagsBlackList, VALID_CHARS_KERNEL_EVENTS)) {
                    Log.d("global frequency", String.format("invalid characters in kernel blacklist: %s.  so keeping what we have: %s", configuredKernelTagsBlackList, _privProfileBlackListedKernelTags));
                    configuredKernelTagsBlackList = _privProfileBlackListedKernelTags;
                }
            }
            // The dropbox blacklist reuses the process-tag pattern, so its names may contain
            // spaces.
            String configuredDropboxBlackList = getConfigValue(Configuration.CHECKIN_DROPBOX_BLACKLIST.dbName());
            if (configuredDropboxBlackList==null || configuredDropboxBlackList.length() == 0) {
                Log.v("global frequency", "Empty string for blacklisted dropbox tags...");
                configuredDropboxBlackList = _blackListedDropboxTags;
            } else {
                configuredDropboxBlackList = trimSpaces(configuredDropboxBlackList);
                if (!validateTags(configuredDropboxBlackList, VALID_CHARS_PROCESS_TAGS)) {
                    Log.d("global frequency", String.format("invalid characters in dropbox blacklist: %s.  so keeping what we have: %s", configuredDropboxBlackList, _blackListedDropboxTags));
                    configuredDropboxBlackList = _blackListedDropboxTags;
                }
            }

            String maxCheckinsPerHr = getConfigValue(Configuration.CHECKIN_MAX_CHECKINS_PER_HOUR.dbName());
            int maxCheckins = _configuredMaxCheckinsPerHour;
            if (maxCheckinsPerHr != null)
            {
                // A negative limit becomes 0, so -5 is held as 0.
                if(Integer.parseInt(maxCheckinsPerHr) < 0) {  // A negative number disables it
                    maxCheckins = 0;
                } else {
                    maxCheckins = Integer.parseInt(maxCheckinsPerHr);
                }
            }
            // Outside the boot period, a new hourly limit zeroes the count and restarts the window
            // at now. During boot the persisted counter is kept.
            if (maxCheckins != _configuredMaxCheckinsPerHour && justBooted()==false) {
                resetCheckinsForLastHour();//checkins in an hour dont apply to new maxCheckinsPerHour config!
                updateMaxCheckinCounterStartTime(System.currentTimeMillis());
            }
            // Re-resolved on every pass so a new stored override is picked up.
            deviceType = getDeviceType();
            String force = getConfigValue(Configuration.CHECKIN_FORCE.dbName());
            String wifiUploadOnlyFlag = getConfigValue(Configuration.CHECKIN_WIFI_UPLOAD_ONLY.dbName());
            int wifiUpload = _wifiUploadOnly ? 1 : 0; // old flag value
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing or bad flag keeps the previous value.
            try {
                wifiUpload = Integer.parseInt(wifiUploadOnlyFlag);
            } catch (NumberFormatException e) {}
            Log.d("global frequency", "read interval = " + interval);

            boolean checkinFlagEnabled = false;
            // Any non-empty stored force value means forced; clearCheckin stores an empty one.
            if(force!=null) {
                checkinFlagEnabled = !force.equals("") ? true : false;
            }
            boolean uploadLimitRuleFlagEnabled = limitRuleFlag == 0? false:true;
            boolean globalProvFlagEnabled = uploadToGlobal == 0? false:true;
            boolean wifiUploadOnlyEnabled = wifiUpload == 0? false:true;
            // Some checkin config has changed
            if ((interval != _configuredInterval || limit != _events || maxUploadSize != _maxUploadSize
                    || checkinFlagEnabled != _force || logLevel != _logLevel
                    || maxCheckins != _configuredMaxCheckinsPerHour
                    || (limitRuleIsParseable  && !(limitRule.equals(_unparsedLimitRule))) //DIFS is parseable and not the same as the last config
                    || uploadLimitRuleFlagEnabled != _uploadLimitRuleEnabled //uploadLimitRule Flag different from before
                    )
                    || (deviceType != _deviceType) || (globalProvFlagEnabled != _uploadToGlobalMMApi) || (wifiUploadOnlyEnabled != _wifiUploadOnly)
                    || (!configuredEventTagsBlackList.equals(_privProfileBlackListedEventTags))
                    || (!configuredKernelTagsBlackList.equals(_privProfileBlackListedKernelTags))
                    || (!configuredProcessTagsBlackList.equals(_privProfileBlackListedProcessTags))
                    || !configuredDropboxBlackList.equals(_blackListedDropboxTags)
                    )
            {
                   // Commit block: every local is copied in one step, so the in-memory settings
                   // always come from a single read of preferences.
                   _updatedConfig = true;
                Log.d("global frequency", String.format("reading config interval(%s) eventLimit(%s) maxUploadSize(%d) logLevel(%s) force (%s)  deviceType(%s) maxCheckinsPerHour(%d) wifiUpload(%d)uploadToGlobalMMApi(%d)", interval, limit,maxUploadSize, logLevelstr, force,deviceType.toString(), maxCheckins,wifiUpload,uploadToGlobal));
                Log.d("global frequency", String.format("reading config  uploadLimitRuleEnabled (%s) uploadLimitRuleSize(%d) uploadLimitRulePeriod(%d)", limitRuleFlag,_uploadLimitRuleSize,_uploadLimitRulePeriod));
                _events = limit;
                _maxUploadSize = maxUploadSize;
                _configuredMaxCheckinsPerHour = maxCheckins;
                _force = checkinFlagEnabled;
                _privProfileBlackListedEventTags = configuredEventTagsBlackList;
                _privProfileBlackListedKernelTags = configuredKernelTagsBlackList;
                _privProfileBlackListedProcessTags = configuredProcessTagsBlackList;
                _blackListedDropboxTags = configuredDropboxBlackList;
                _uploadLimitRuleEnabled = uploadLimitRuleFlagEnabled;
                _unparsedLimitRule = limitRule;
                _deviceType = deviceType;
                _logLevel = logLevel;
                _configuredInterval = interval;
                _uploadToGlobalMMApi = globalProvFlagEnabled;
                _wifiUploadOnly = wifiUploadOnlyEnabled;
                // Development devices always use a 60-minute interval and an hourly limit of 0,
                // whatever is configured. The configured values are still kept for the next
                // comparison.
                if (_deviceType == DeviceType.DEVELOPMENT) {
                    Log.d("global frequency", "deviceType==DEVELOPMENT - override checkin interval to be 1 hour and disable max checkin per hour feature.");
                    _allowedInterval = 1 * 60; // one hour
                    _allowedMaxCheckinsPerHour = 0;
                } else {
                    _allowedInterval = _configuredInterval;
                    _allowedMaxCheckinsPerHour = _configuredMaxCheckinsPerHour;
                }
                // While the rule is disabled, each committed pass sets the period start and byte
                // count to 0, so enabling the rule later starts a fresh period.
                if (!_uploadLimitRuleEnabled) // reset limit rule counters while the limit rule is disabled
                {
                    updateUploadLimitStartTime(0);
                    updateUploadLimitCurrentUploadedSize(0);
                }

            } else {
                Log.d("global frequency", "No checkin configurations have changed.");
            }
        } catch (Exception e) {
            // Returning here skips reconfigurePrivacy, so privacy settings stay as they were after
            // a failed read.
            Log.e("global frequency", "failed to parse configuration", e);
            return;
        }
        //For privacy irrespective of limit rule or anything else
        _privacyHelper.reconfigurePrivacy();
    }

    /**
     * parse limit rule and if there is a change reset uploadlimit counters so that the new rule applies
     * @param limitRule is of the format bytelimit(size in bytes of upload per time period), number of days.(time period in days)
     * @return true if the rule was parsed and applied
     */
    private boolean parseLimitRule(String limitRule) {
        boolean parsed = false;
        try {
            // A null rule throws here and is caught, returning false. Only exactly two
            // comma-separated integers count: 1000000,7 gives size 1000000 and period 7, while
            // 1000, 1,2,3 or " 1000,7" return false.
            String names[] = limitRule.split(",");
            boolean valuesChanged = false;
            if(names.length ==2) {
                int rule[] = new int[2];//rule is byte limit(size), number of days. (time period in days)
                for (int i = 0; i < names.length; i++) {
                    rule[i] = Integer.parseInt(names[i]);
                }
                // Zero passes both checks; only negative values are refused, and a refused rule
                // leaves the held size and period unchanged.
                if(rule[0] < 0) { // limit rule check
                    Log.e("global frequency", "Upload Limit Rule - byte limit(size) is not a positive integer");
                    return parsed;
                }
                if(rule[1] < 0) { // limit rule check
                    Log.e("global frequency", "Upload Limit Rule - limit Period(Days) is not a positive integer");
                    return parsed;
                }
                //At this point rule[0], rule[1] are both parseable
                if (rule[0] != _uploadLimitRuleSize) {
                    valuesChanged = true;
                    _uploadLimitRuleSize = rule[0];
                }
                if (rule[1] != _uploadLimitRulePeriod) {
                    valuesChanged = true;
                    _uploadLimitRulePeriod = rule[1];
                }
               // The fields above are updated directly, before handleConfigChange decides whether
               // anything changed. A differing size or period also zeroes the period start and the
               // uploaded byte count. For example, going from 5242880,30 to 5242880,7 changes only
               // the period but still resets both counters.
               if(valuesChanged) { //Reset counters. if new rule is different from old rule
                    updateUploadLimitStartTime(0);
                    updateUploadLimitCurrentUploadedSize(0);
               }
                // True for any valid rule, whether or not it differs from the held one.
                parsed = true;
            }

        } catch (Exception e) {
            Log.e("global frequency", String.format("Upload Limit Rule - failed to parse new limit rule (%s)", limitRule),e);
        }
        return parsed;
    }

    /**
     * @param events
     *            comma-seperated list of numbers, null for don't log specific
     *            events
     * @param whatTags
     *            description of the tags, used in log messages
     */
    private int[] parseTags(String events,String whatTags) {
        // Null input returns null without an error. Every entry must be an integer with no spaces,
        // or the whole result is null. For example, 12,34 gives [12, 34], and an empty string also
        // gives null because its single empty entry fails to parse.
        int eventNumbers[] = null;
        if (events == null) {
            Log.d("global frequency", String.format("parseTags no %s", whatTags));
            return eventNumbers;
        }
        try {
            String names[] = events.split(",");
            eventNumbers = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                eventNumbers[i] = Integer.parseInt(names[i]);
            }
        } catch (Exception e) {
            Log.e("global frequency",
                    String.format("failed parsing %s in configuration", whatTags), e);
            eventNumbers = null;
        }
        return eventNumbers;
    }

    /**
     * Concatenates two arrays, first then second, so [1,2] and [3] give [1,2,3]. When one is null
     * the other array is returned as it is, not copied, and two nulls give null.
     */
    private int[] composeTags(int[] array1, int[] array2) {
        if(array1 == null) {
            return array2;
        }
        if(array2 == null) {
           return array1;
        }
        int[] ret = new int[array1.length + array2.length];
        for (int i = 0; i < array1.length; i++) {
            ret[i] = array1[i];
        }
        for (int i = 0; i < array2.length; i++) {
            ret[array1.length+i] = array2[i];
        }
        return ret;
    }
    /**
     * Inside the string only tabs and line feeds are removed; ordinary spaces stay. So a, b keeps
     * its space and then fails the event pattern.
     */
    private String trimSpaces(String tags) {
        String trimmedTags = tags.trim(); //removes leading and trailing line breaks and white spaces
        //removes line breaks and tabs elsewhere
        trimmedTags = trimmedTags.replaceAll("\n", "");
        trimmedTags = trimmedTags.replaceAll("\t", "");
        return trimmedTags;
    }

    /**
     * The single dot is accepted before the pattern check because it matches none of the patterns.
     * matches requires the whole string to fit, and the input must be non-null.
     */
    private boolean validateTags(String checkinEvents, String pattern) {
        if(((checkinEvents.length())==1)&&(checkinEvents.compareTo("."))==0)
        {
            return true;
        }
        return  checkinEvents.matches(pattern);
    }
    /**
     * When either the whitelist or the blacklist is missing or empty, the whitelist is used as it
     * is. Otherwise blacklist entries are removed as a set difference on each number's text. The
     * HashSet drops duplicates and does not keep input order, so whitelist 1,2,3,3 with blacklist
     * 2 gives 1 and 3 in whatever order the set yields.
     */
    private void updateAllowedKernelTagsForPrivacyProfile() {
        String tagsConfiguredFromDifs = _configuredCheckinKernelEventString;
        if ((tagsConfiguredFromDifs == null ) || tagsConfiguredFromDifs.isEmpty() || (_privProfileBlackListedKernelTags==null) || _privProfileBlackListedKernelTags.isEmpty()) {
            // An empty whitelist string parses to null, the same as a null one.
            _allowedCheckinKernelTags = _configuredCheckinKernelEventString;
            // the tags to log are parsed in this branch too, not only in the filtered one
            _loggedKernelEventTags = parseTags(_allowedCheckinKernelTags, "kernel events");
            Log.d("global frequency", "BcsConfigAndroid:updateAllowedKernelTagsForPrivacyProfile blacklist OR configured kernel tags are empty."
                    + " so new whitelisted checkin process tags: "+_allowedCheckinKernelTags);
        } else {
            Set<String> checkinTagSet = new HashSet<String>();
            checkinTagSet.clear();
            String[] tags = tagsConfiguredFromDifs.split(",");
            String[] blTags = _privProfileBlackListedKernelTags.split(",");
            checkinTagSet.addAll(Arrays.asList(tags));
            // Matching is on exact text, so 02 in the blacklist does not remove 2.
            checkinTagSet.removeAll(Arrays.asList(blTags));
            StringBuilder buff = new StringBuilder();
            String sep = "";
            for(String str: checkinTagSet.toArray(new String[0])) { buff.append(sep).append(str); sep = ","; }
            _allowedCheckinKernelTags = buff.toString();
            // If every tag is removed, the joined string is empty and parseTags yields null.
            _loggedKernelEventTags = parseTags(_allowedCheckinKernelTags, "kernel events");
            Log.d("global frequency", "BcsConfigAndroid:updateAllowedKernelTagsForPrivacyProfile . DIFS defaults for checkin kernel tags set to:"+_allowedCheckinKernelTags);
        }
    }

    /**
     * Event, process and kernel tags are recomputed first, then the three log flags are copied. An
     * exception from the kernel step skips the flag copy, while the event and process steps catch
     * their own exceptions.
     */
    private void updateConfigsPerPrivacyProfile() {
        try {
            updateAllowedEventTagsForPrivacyProfile();
            updateAllowedProcessTagsForPrivacyProfile();
            updateAllowedKernelTagsForPrivacyProfile();
            _allowedKernelLogs = _configuredKernelLogs;
            _allowedCrashLogs = _configuredCrashLogs;
            _allowedMiscLogs = _configuredMiscLogs;
            Log.d("global frequency", String.format("BcsConfigAndroid:updateConfigsPerPrivacyProfile privacy crashLog(%s)  privacy kernelLog(%s) privacy miscLog(%s)", _allowedCrashLogs,_allowedKernelLogs,_allowedMiscLogs));
        }catch (Exception e) {
                Log.e("global frequency", "BcsConfigAndroid:updateConfigsPerPrivacyProfile failed to read/update privacy profile settings. Not making any changes to crash/misc/kernel log flags", e);
            }
    }

    /**
     * Cases in order: a missing whitelist clears both strings; the default dot is kept and the
     * blacklist ignored; an empty blacklist passes the whitelist through; otherwise the filtered
     * string is used, and a null filter result keeps the previous allowed tags.
     */
    private void updateAllowedProcessTagsForPrivacyProfile() {
        try {
            if ((_configuredCheckinProcessTagsString == null) || _configuredCheckinProcessTagsString.isEmpty()) {
                _configuredCheckinProcessTagsString = "";
                _allowedCheckinProcessTags = "";
            } else if (_configuredCheckinProcessTagsString.equals(DEFAULT_PROCESS_TAGS)) { //ignore privacy profile settings if DIFS defaults are in effect
                _allowedCheckinProcessTags = _configuredCheckinProcessTagsString;
                Log.d("global frequency", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile DeviceType:" + _deviceType.toString() + ". DIFS defaults for checkin process tags set to:" + _allowedCheckinProcessTags + " Ignoring privacy profile settings");
            } else {
                // The blacklist is never null here, because it starts empty and handleConfigChange
                // only assigns non-null strings to it.
                if (_privProfileBlackListedProcessTags.isEmpty()) {
                    _allowedCheckinProcessTags = _configuredCheckinProcessTagsString;
                    Log.d("global frequency", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile Blacklisted tags for profile  is empty. New whitelisted checkin process tags: " + _allowedCheckinProcessTags);
                } else {
                    Log.d("global frequency", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile Configured process tags: " + _configuredCheckinProcessTagsString);
                    String allowedProcTags = getAllowedTagsFilteredForPrivacy(_configuredCheckinProcessTagsString, _privProfileBlackListedProcessTags);
                    if (allowedProcTags==null) {
                        Log.e("global frequency", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed process tags");
                    } else {
                        _allowedCheckinProcessTags = allowedProcTags;
                        Log.d("global frequency", String.format("BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile Blacklisted tags: (%s)", _privProfileBlackListedProcessTags));
                        Log.d("global frequency", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile new whitelisted checkin process tags: " + _allowedCheckinProcessTags);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("global frequency", "BcsConfigAndroid:updateAllowedProcessTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed process tags", e);
        }
    }

    /**
     * Same cases as the process-tag method, using the event blacklist; the result is what
     * checkinEventTagsToLog returns.
     */
    private void updateAllowedEventTagsForPrivacyProfile() {
        try {
            if ((_configuredCheckinEventTagsString == null) || _configuredCheckinEventTagsString.isEmpty()) {
                _configuredCheckinEventTagsString = "";
                _allowedCheckinEventTags = "";
            } else if (_configuredCheckinEventTagsString.equals(DEFAULT_EVENT_TAGS)) { //ignore privacy profile settings if DIFS defaults are in effect
                _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                Log.d("global frequency", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile DeviceType:" + _deviceType.toString() + ". DIFS defaults for checkin event tags set to:" + _allowedCheckinEventTags + " Ignoring privacy profile settings");
            }
             else{
                if (_privProfileBlackListedEventTags.isEmpty()) {
                    _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                    Log.d("global frequency", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Blacklisted tags for profile  is empty. New whitelisted checkin event tags: " + _allowedCheckinEventTags);
                } else {
                    Log.d("global frequency", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Configured event tags: " + _configuredCheckinEventTagsString);
                    String allowedEvTags = getAllowedTagsFilteredForPrivacy(_configuredCheckinEventTagsString, _privProfileBlackListedEventTags);
                    if (allowedEvTags==null) {
                        Log.e("global frequency", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed event tags");
                    } else {
                        _allowedCheckinEventTags = allowedEvTags;
                        Log.i("global frequency", String.format("BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Blacklisted tags: (%s)", _privProfileBlackListedEventTags));
                        Log.i("global frequency", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile new whitelisted checkin event tags: " + _allowedCheckinEventTags);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("global frequency", "BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile failed to read/update privacy profile settings. Not making anychanges to allowed event tags", e);
                }
    }

    /**
     * Whitelist entries are either a bare tag or tag:name:name, where a bare tag means every event
     * under it. Example: whitelist 101,202:a:b,303:c with blacklist 101:x,202:a,303 gives 101:-x
     * and 202:b, and drops 303. Output order follows the HashMap, not the input, and a failure
     * returns null.
     */
    private String getAllowedTagsFilteredForPrivacy(String setUpTagsString, String disabledTagsString) {
        try {
            // A tag repeated in the whitelist keeps only its last entry, because put replaces the
            // earlier name list.
            List<String> configuredCheckinEvents = new ArrayList<String>(Arrays.asList(setUpTagsString.split(","))); //comma separated list of configured tags, each optionally followed by :name entries
            List<String> disabledEvents = Arrays.asList(disabledTagsString.split(","));   // comma separated list of event tags that have privacy set
            //contruct  maps of events enabled in setup  and ones not to be included in this checkin due to privacy
            HashMap<String, ArrayList<String>> setupEventsMap = new HashMap<String, ArrayList<String>>(); //eventTag,eventNameList
                            //construct set up data into a map
            for (String str : configuredCheckinEvents) {
                ArrayList<String> tempList = new ArrayList<String>(Arrays.asList(str.split(":"))); //list of 1 element e.g. 101OR a name list like 101:a:b..
                String tagOnly = tempList.get(0);
                tempList.remove(0);
                setupEventsMap.put(tagOnly, tempList); //tag -> list of configured event names
            }
            //process disabled list & modify the setup data to create final checkin data we'll offer to checkin store
            for (String str : disabledEvents) {
                // Blacklisted tags absent from the whitelist are ignored.
                ArrayList<String> disabledList = new ArrayList<String>(Arrays.asList(str.split(":"))); //list of 1 element e.g. 101OR a name list like 101:a:b..
                String blEventtagOnly = disabledList.get(0);
                disabledList.remove(0); //Now  consists of list of names to be disabled
                if (setupEventsMap.containsKey(blEventtagOnly)) { //if this tag has been enabled in setup data
                    List<String> setUpEvtNameList = setupEventsMap.get(blEventtagOnly);//list of allowed and disabled event names under this tag
                    // A leading minus marks a name excluded from a tag that is otherwise collected
                    // in full. A repeated disabled name is added once.
                    if (setUpEvtNameList.size()==0) //if all events under this tag are being collected during setup/DIFS
                    {
                        if (disabledList.size() ==0)//the whole tag is blacklisted
                        {
                            setupEventsMap.remove(blEventtagOnly); //do not aggregate this tag
                        } else {//exclude only the blacklisted names under this tag
                            StringBuilder configNameList = new StringBuilder();
                            ArrayList<String> configuredEvents = new ArrayList<String>();
                            for(String disabledName : disabledList)
                            {
                                String finalName = "-"+disabledName;
                                if(!configuredEvents.contains(finalName)) {
                                    configuredEvents.add(finalName);
                                }
                            }
                            setupEventsMap.put(blEventtagOnly,configuredEvents);//name list has disabled names with - prepended
                        }
                    } else { //only specific names under this tag are being collected in setup
                        // Only names present in the whitelist are removed, and a tag whose names
                        // all go is dropped entirely.
                        if (disabledList.size() > 0) //specific names under this tag are blacklisted
                        {
                            for (String disabledName : disabledList) {
                                if (setUpEvtNameList.contains(disabledName)) { //if name has been allowed in setup
                                    setUpEvtNameList.remove(disabledName); //drop the blacklisted name
                                }
                            }
                            if(setUpEvtNameList.size() ==0)  //no names left under this tag
                            {
                                setupEventsMap.remove(blEventtagOnly);
                            }
                        } else //the whole tag is blacklisted, so don't collect this tag
                        {
                            setupEventsMap.remove(blEventtagOnly);
                        }
                    }
                }
            }
            StringBuilder finalString = new StringBuilder(); //with blacklisted names removed
            //compose string back from final map
            Iterator it = setupEventsMap.entrySet().iterator();
            // Rebuilds the tag:name entries joined by commas. The iterator removes each entry
            // after use, which empties the local map.
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                String tagEventStr = new String(pairs.getKey().toString());//1st is tag
                List<String> nameList = (List<String>) pairs.getValue();
                for (String name : nameList) {
                    tagEventStr+=":";//each event name is separated by colon
                    tagEventStr += name;
                }
                finalString.append(tagEventStr); //append event name list after a comma
                if (it.hasNext()) finalString.append(","); //next tag exists, hence comma separation is needed
                it.remove();
            }
            return finalString.toString();
        }catch (Exception e){
            Log.e("global frequency", String.format("BcsConfigAndroid:getPrivacyFilteredAllowedEventTags:Error applying privacy profile - %s" , e.toString()));
            }
        return null;
    }


    /**
     * A null key is logged and returns null. A missing key also returns null, which most callers
     * treat as keep the current value.
     */
    @Override
    public String getConfigValue(String var)
    {
                if (var == null)
        {
            Log.e("global frequency", "Asking to look up config with NULL name!!");
            return null;
        }
        // Locking on the preferences object serialises this read with setConfigValue,
        // updateSettings and setupDefaults.
        synchronized (_prefs)
        {
            return _prefs.getString(var, null);
        }
    }

    /**
     * apply makes the value visible to later reads at once and writes it to disk in the
     * background, so this method always returns true.
     */
    @Override
    public boolean setConfigValue(String var, String val)
    {
        synchronized (_prefs)
        {
            SharedPreferences.Editor edit = _prefs.edit();
            edit.putString(var, val);
            edit.apply();
            return true;
        }
    }

    /**
     * Writes each entry's key and value as strings through one editor and a single apply. It
     * removes each entry from the caller's map as it goes, so the map is empty afterwards.
     * In-memory values change only when update runs next.
     */
    @Override
    public void updateSettings(HashMap settings) {
        Log.d("global frequency", "BcsConfigAndroid.updateSettings ...");

        synchronized (_prefs)
        {
            SharedPreferences.Editor edit = _prefs.edit();
            Iterator it = settings.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    // Only keys containing blur.service.checkin are logged, at verbose level.
                    if( pairs.getKey().toString().contains("blur.service.checkin")){
                        Log.v("global frequency", pairs.getKey() + " = " + pairs.getValue(),true);
                    }
                    String val = pairs.getValue().toString();
                    edit.putString(pairs.getKey().toString(), val);
                    it.remove();
                }
            edit.apply();
        }

    }

    /**
     * Stores a default only for keys that have no stored value and a non-empty default, so an
     * existing value, even an empty string, is never overwritten. All writes share one editor and
     * a single apply.
     */
    private void setupDefaults()
    {
        synchronized (_prefs)
        {
            SharedPreferences.Editor edit = _prefs.edit();

            for (Configuration config : Configuration.values())
            {
                if (config.defaultValue().length() > 0 && _prefs.getString(config.dbName(), null) == null)
                {
                    Log.d("global frequency", "setting " + config.dbName() + " to " + config.defaultValue());
                    edit.putString(config.dbName(), config.defaultValue());
                }
            }
            edit.apply();
        }
    }
}
