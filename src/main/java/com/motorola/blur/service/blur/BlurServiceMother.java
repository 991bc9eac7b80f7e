/*
 * Runs as an Android service that owns one process-wide instance holding configuration access, a
 * background thread pool, registered stats, and the web-service, polling and provisioning
 * components. onCreate calls _init, which builds the platform and preferences, applies defaults,
 * validates the version string and creates the web service; onCreate then starts the polling
 * manager, registers receivers and may send a provisioning or login request. Static methods reach
 * that instance through getInstance, which throws until _init has stored it. Config reads and
 * writes choose between the CCEUtils database and shared preferences by device type, always while
 * holding the mPrefs lock. Broadcast receivers handle connectivity, login, config and reset
 * intents, and a wake-up alarm is re-armed while the connection stays down.
 */
package com.motorola.blur.service.blur;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.deviceprovisioning.AccProvisionWS;
import com.motorola.blur.service.blur.deviceprovisioning.IDeviceProvisioning;
import com.motorola.blur.service.blur.deviceprovisioning.MMApiProvisionService;
import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.userauth.UserAuthService;
import com.motorola.blur.service.blur.ws.AndroidMMApiWSImpl;
import com.motorola.blur.service.blur.ws.AppWSProxy;
import com.motorola.blur.service.blur.ws.IWsENV;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.cce.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The service keeps a static pointer to itself in _instance, set by _init, so code without a
 * Context can reach the running instance through the static wrappers further down.
 */
public class BlurServiceMother extends Service {
    
    public static final boolean         LOCAL_LOGV = false;
    public static final String          LOG_TAG = "CCE";
    public static final String          OVERRIDE_FILE_DIR = "/sdcard/blur_overrides";
    public static final String          OVERRIDE_FILENAME = "blur_override.properties";
    public static final String          CLOUD_OVERRIDE_FILENAME = "cloud_override.prop";
    
    /**
     * Delay in milliseconds for the restart alarm, added to elapsed realtime in
     * _registerRestartAlarm: 1800000 ms is 30 minutes.
     */
    private static final int            CCE_WAKE_UP_ALARM_TIME = 1800000;
    static final String                 BLUR_INFRASTRUCTURE_VERSION_1_0 = "1.0";
    static final String                 BLUR_INFRASTRUCTURE_VERSION_1_1 = "1.1";
    public static final String          SETTINGS_DATA = "blur.service.mother.settingsdata";
    public static final String          CLOUD_ID = "blur.service.mother.cloudId";
    public static final String          MOTHER_TRY_NOW_ACTION = "com.motorola.blur.service.mother.trynow";
    public static final String          MOTHER_CONFIG_UPDATED_ACTION="com.motorola.blur.service.mother.config.updated";
    public static final String          CCE_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.mmapi.config.updated";
    static final int                    THREAD_POOL_MIN_THREAD_COUNT = 1;
    /**
     * Passed to MyThreadPool as the keep-alive time, in seconds.
     */
    static final int                    THREAD_POOL_THREAD_TIMEOUT = 60; // seconds
    
    /**
     * Name of this service's own preferences file. getCCEPrefs opens a preferences file with the
     * same name in another package, and checkCCESharedPrefsFile looks for
     * blur_services_config.xml, which is the file behind this name.
     */
    private static final String         PREFS_NAME = "blur_services_config";
    private static final String         SERVER_VERSION = "blur.service.mother.serverVersion";
    /**
     * Stored as the decimal string of a long. _init reads it into mProvisionTime, and
     * _getVitalStats adds the session lifetime to it.
     */
    private static final String         PROVISION_TIME = "blur.service.mother.provisionTime";
    private static final String         BLUR_VERSION_PROP = "ro.build.version.full";
    /**
     * Compared with the subscriber ID in _init to choose between the two fallback version strings.
     */
    private static final String         EMULATOR_IMSI = "310260000000000";
    
    /**
     * Action of mPendingIntent and also one of the actions in MyIntentReceiver's filter, so a
     * firing restart alarm is delivered back to this service's own receiver.
     */
    private static final String         CCE_RESTART_ACTION = "com.motorola.ccc.cce.alarmintent";
    private final String                CCE_PACKAGE_NAME = "com.motorola.ccc.cce";

    private static final String         ACCOUNT_DISABLED_PUSH_POSTFIX = ".accountDisabled";
    
    private static final String         FORCE_SYNC_APP_IDS_DELIM = ",";
    
    /**
     * Registered in onCreate through BSUtils and unregistered through BSUtils in onDestroy; the
     * locale receiver below uses the plain Context calls for both steps.
     */
    private MyIntentReceiver            mRecv = new MyIntentReceiver();
    private MyLocaleChangedReceiver     mLocaleRecv = new MyLocaleChangedReceiver();
    /**
     * Set in _init before anything else there runs; getInstance throws while it is null.
     */
    private static BlurServiceMother    _instance;
    private AppWSProxy                  mAppWsProxy;
    private PollingManagerService       mPollingManager;
    private UserAuthService             mUserAuthService;
    private IWsENV                      mIWebServiceENV;
    /**
     * Static, and also used as the lock object for every config read and write. It must be
     * assigned in _init before the first _getConfigValue call, because synchronizing on a null
     * reference throws.
     */
    private static SharedPreferences    mPrefs;
    private MMApiWebService             mMMApiWebService;
    private Locale                      mLocale;
    /**
     * Read once in _init from PROVISION_TIME; 0 when the stored value is missing or empty.
     */
    private long                        mProvisionTime;
    private IPlatform                   mIPlatform;
    /**
     * Set by MyLocaleChangedReceiver when the default locale differs from mLocale.
     */
    private boolean                     mLocaleChanged;
    private String                      mBlurVersion;
    private ExecutorService             mThreadPool;
    private boolean                     mOkayToRemoveAccount;
    /**
     * Incremented under the instance lock by pushHavingConnectIssues; mMaxServiceDownCount comes
     * from MOTHER_MAX_SERVICE_DOWN_COUNT in _init.
     */
    private int                         mServiceDownCount = 0;
    private int                         mMaxServiceDownCount;
    /**
     * Stat name to wrapper. The concurrent map lets registerStat and _getRunningStats run without
     * the instance lock.
     */
    private ConcurrentHashMap<String, StatWrapper> mStats = new ConcurrentHashMap<String, StatWrapper>();
    /**
     * Starts false for each new instance and is set true by the successful-login broadcast; while
     * false, each connect event retries the login.
     */
    private boolean                     mLoggedInSinceStarted;
    /**
     * Holds the override host only when _findMMApiMasterCloud accepted it; _setupDefaults then
     * writes it over MMAPI_URL.
     */
    private String                      mMasterCloud;
    /**
     * Created in onCreate only when mGlobalProvisioningEnabled was true, and null otherwise, so
     * every later use checks for null first.
     */
    private MMApiProvisionService       mDMService;
    /**
     * Broadcast intent for CCE_RESTART_ACTION, with request code 0. It is created at the end of
     * _init, armed by _registerRestartAlarm and cancelled in onDestroy.
     */
    private PendingIntent               mPendingIntent;
    /**
     * Snapshot taken in _init. onCreate and onDestroy use this snapshot, while the receivers and
     * _pushAuthFailed call _useGlobalDeviceProvisioning again to read the current value.
     */
    private boolean                     mGlobalProvisioningEnabled = false;
    
    public static class CREDENTIAL_CONFIG_NAMES {
        public static final String ACCOUNT_ID = "blur.service.cred.accountID";
        public static final String OAUTH_TOKEN = "blur.service.cred.oauthToken";
        public static final String OAUTH_TOKEN_SECRET = "blur.service.cred.oauthTokenSecret";
        public static final String AUTO_LOGIN_KEY = "blur.service.cred.autoLoginKey";
        public static final String DEVICE_ID = "blur.service.cred.deviceID";
        public static final String EMAIL = "blur.service.cred.email";
        public static final String CHUNK_TOKEN = "blur.service.cred.chunkToken";
        public static final String CHUNK_TOKEN_SECRET = "blur.service.cred.chunkTokenSecret";
        public static final String LOCATION_TOKEN = "blur.service.cred.locationToken";
        public static final String USERS_NAME = "blur.service.cred.usersName";
        public static final String TIMESKEW = "blur.service.cred.timeskew";
        public static final String LB_INFO = "blur.service.cred.lbInfo";
        
        public static final String IMSI = "blur.service.cred.imsi";
        public static final String PASSWORD = "blur.service.cred.password";
        public static final String SERIAL_NUM = "blur.service.cred.serialNum";
        public static final String PHONE_NUM = "blur.service.cred.phoneNum";
    }
    /**
     * Key names in the settings provider that the three backed-up credentials are stored under.
     */
    private static final String SETTINGS_SESSION_TOKEN_NAME = "ccc.sst";
    private static final String SETTINGS_DEVICE_SECRET_NAME = "ccc.dsec";
    private static final String SETTINGS_DEVICE_ID_NAME = "ccc.did";
    // local config name -> settings provider name of the credentials that get backed up
    private static final Map<String, String> CREDS_SETTINGS_TO_BACKUP = new HashMap<String, String>();
    /**
     * Fills CREDS_SETTINGS_TO_BACKUP with three pairs. The restore, backup and clear methods all
     * loop over this map, so adding a pair here adds it to all three.
     */
    static
    {
        CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_SESSION_TOKEN.dbName(), SETTINGS_SESSION_TOKEN_NAME);
        CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_DEVICE_SECRET.dbName(), SETTINGS_DEVICE_SECRET_NAME);
        CREDS_SETTINGS_TO_BACKUP.put(Configuration.MMAPI_DEVICE_ID.dbName(), SETTINGS_DEVICE_ID_NAME);
    }
    private static AtomicBoolean mRequestedSettingsBroadcast = new AtomicBoolean(false);
    private static AtomicBoolean mBroadcastSettings = new AtomicBoolean(false);
    
    // Server-managed config values; credential values are not included.
    private static Set<String> uniqueProps = new HashSet<String>();
    static
    {
        uniqueProps.add(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
        uniqueProps.add(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
        uniqueProps.add(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
        uniqueProps.add(Configuration.MOTHER_CHECKIN_ENABLED.dbName());
        uniqueProps.add(Configuration.MOTHER_SSO_ENABLED.dbName());
        uniqueProps.add(Configuration.CHECKIN_INTERVAL.dbName());
        uniqueProps.add(Configuration.CHECKIN_LOG_LEVEL.dbName());
        uniqueProps.add(Configuration.CHECKIN_EVENT_LIMIT.dbName());
        uniqueProps.add(Configuration.CHECKIN_MAX_UPLOAD_SIZE.dbName());
        uniqueProps.add(Configuration.CHECKIN_FORCE.dbName());
        uniqueProps.add(Configuration.CHECKIN_DROPBOX_DISABLE.dbName());
        uniqueProps.add(Configuration.CHECKIN_DROPBOX_DISABLE_PRIV.dbName());
        uniqueProps.add(Configuration.CHECKIN_DROPBOX_LOGCAT.dbName());
        uniqueProps.add(Configuration.CHECKIN_DROPBOX_LOGCAT_PRIV.dbName());
        uniqueProps.add(Configuration.MIN_POLL_TIME.dbName());
    }
    
    /**
     * Reads the current config value, not the snapshot in mGlobalProvisioningEnabled, and throws
     * IllegalStateException before _init has run.
     */
    public static boolean useGlobalDeviceProvisioning() {
        return getInstance()._useGlobalDeviceProvisioning();
    } 
    
    /**
     * The declaration order sets the output order in _getRunningStats: HIGH reports print first
     * and LOW reports print last.
     */
    public enum StatLevels {HIGH, MEDIUM, LOW};
    
    /**
     * Pairs a registered stat with the level that decides which section of the running-stats
     * report it appears in.
     */
    private static class StatWrapper
    {
        public final IStat mStat;
        public final StatLevels mLevel;
        
        public StatWrapper(IStat stat, StatLevels level)
        {
            mStat = stat;
            mLevel = level;
        }
    }
    
    public IPlatform getPlatform()
    {
        return mIPlatform;
    }
    
    public MMApiWebService getMMApiWebService()
    {
        return mMMApiWebService;
    }
    
    public IWsENV getEnv()
    {
        return mIWebServiceENV;
    }
    
    /**
     * Reads the device ID through the platform configuration rather than _getConfigValue; a null
     * or empty ID counts as not provisioned.
     */
    private boolean _isDeviceProvisioned() {
        String deviceID = mIPlatform.getConfiguration().getMMApiDeviceID();
        return (deviceID != null && !deviceID.isEmpty());
    }
    
    /**
     * Tries three locations in order: cloud_override.prop under SECONDARY_STORAGE, then
     * cloud_override.prop under primary external storage when it is mounted, then the fixed
     * blur_overrides properties file. The last candidate is returned even if it does not exist,
     * and null only on an exception, so callers must check exists(). When SECONDARY_STORAGE is
     * unset, the parent is null and the first candidate is just the relative file name.
     */
    private File _getOverrideFileIfExists() {
        String externalSDPath = System.getenv("SECONDARY_STORAGE");
        File file;
        
        try {
            // look for the cloud override file, falling back to the older property override file
            file = new File(externalSDPath, CLOUD_OVERRIDE_FILENAME);
            if (!file.exists()) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    File sdcardPath = Environment.getExternalStorageDirectory();
                    file = new File(sdcardPath, CLOUD_OVERRIDE_FILENAME);
                } 
            }
            if (!file.exists()) {
                file = new File(OVERRIDE_FILE_DIR, OVERRIDE_FILENAME);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "_getOverrideFileIfExists(): Exception while attempting to read override file: ", e);
            file = null;
        }
        return file;
    }
    
    /**
     * Acts only before the device has an MMApi device ID. It reads MMAPI_URL from the override
     * file and accepts it only when isValidMasterCloud finds it in the resource list. Acceptance
     * stores the URL and sets MMAPI_URL_OVERRIDE to "true", which stops _setupDefaults from
     * treating the non-default URL as a reason to wipe the config. In _init this runs after the
     * first _setupDefaults call, so mMasterCloud is applied there only by later calls from
     * _removeConfigValue and _resetDB.
     */
    private void _findMMApiMasterCloud() {
        Resources res = getResources();
        if (!_isDeviceProvisioned()) {
            synchronized (mPrefs) {
                SharedPreferences.Editor edit = mPrefs.edit();
                File overrideFile = _getOverrideFileIfExists();
                if (overrideFile != null && overrideFile.exists()) {
                    String validIndigoMasters = res.getString(R.string.validIndigoMasters);
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(overrideFile);
                        Properties props = new Properties();
                        props.load(inputStream);
                        
                        // A file without an MMAPI_URL entry changes nothing; the editor applied in
                        // the finally block then holds no changes.
                        String master = props.getProperty(Configuration.MMAPI_URL.dbName());
                        if (master != null) {
                            // anyone may write the file, so only a whole entry of the resource
                            // string passes
                            if (isValidMasterCloud(validIndigoMasters, master)) {
                                mMasterCloud = master;
                                edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
                                edit.putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");
                            }
                            else 
                                Log.w(LOG_TAG, "_findMMApiMasterCloud(): ignoring override master cloud: " + master);
                        }
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "override file, io ex", e);
                    } finally {
                        // Runs on success and after an IOException alike. After a failed load only
                        // the writes made before the failure are in the editor, and normally there
                        // are none.
                        edit.apply();
                        if (inputStream != null) {
                            try { inputStream.close();
                            } catch (IOException e ) { Log.e(LOG_TAG, "_findMMApiMasterCloud(): exception closing input stream", e); }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs four passes under the mPrefs lock. First, a stored URL that differs from the compiled
     * default without the override flag wipes the store. Second, resource overlays fill unset
     * known keys. Third, compiled defaults fill any key still unset. Fourth, an accepted override
     * host replaces MMAPI_URL. The editor is reused after its commit calls, so later puts still
     * reach the final apply.
     */
    private void _setupDefaults() {
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            Resources res = getResources();
            String[] overlayedConfigs = null;
            String[] overlayedConfigsValues = null;
            try 
            {
                // Both overlay arrays are optional resources; if either lookup throws, both stay
                // null and the overlay pass below is skipped.
                overlayedConfigs = res.getStringArray(R.array.overlayed_configs);
                overlayedConfigsValues = res.getStringArray(R.array.overlayed_configs_values);
            } 
            catch (Resources.NotFoundException ignore) 
            {
                Log.d(LOG_TAG, "No overlayed resource found");
            }
            
            String localCloudUrl = mPrefs.getString(Configuration.MMAPI_URL.dbName(), null);
            // Example: the stored URL is a host other than the default and MMAPI_URL_OVERRIDE is
            // absent. The store is then cleared and only MOTHER_SINGLE_PARENT_MODE is written back
            // before the later passes refill defaults. An absent URL, or a URL that matches the
            // default, skips the wipe.
            if ((localCloudUrl != null) && !localCloudUrl.equals(Configuration.MMAPI_URL.defaultValue()) && 
                    !mPrefs.getString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "").equals("true")) {
                Log.i(LOG_TAG, "Default cloud URL does not match to one in our config .. deleting config to force device to reprovision");
                edit.clear();
                edit.putString(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "1"); // clear will nuke this too.
                // Commits synchronously, then blanks the backed-up credentials in the settings
                // provider so they are not restored after the wipe.
                edit.commit();
                _clearDeviceCredsInSettings();
            }

            // Names and values pair by index, so the two arrays must have equal length. With three
            // names and two values, no overlay is applied at all.
            if (overlayedConfigs != null && overlayedConfigsValues != null && overlayedConfigs.length == overlayedConfigsValues.length) {
                for (int i = 0; i < overlayedConfigs.length; ++i)
                {
                    String config = overlayedConfigs[i];
                    String value = overlayedConfigsValues[i];

                    // A pair is applied only when the name is a known Configuration entry and the
                    // value is non-empty; an empty value leaves the key for the defaults pass.
                    if ((Configuration.getConfig(config) != null) && (value.length() > 0)) {
                        // don't override preferences already set
                        if (mPrefs.getString(config, null) == null) {
                            Log.d(LOG_TAG, "_setupDefaults() applying overlayed setting: " + config);
                            edit.putString(config, value);
                            edit.commit();
                        }
                    } else
                        Log.d(LOG_TAG, "_setupDefaults() ignoring overlayed setting " + config + " as it is not defined in our Configuration");
                }
            }

            // An entry whose default is the empty string is never written here; any other default
            // is written only when the key has no stored value, so overlay and stored values win.
            for (Configuration config : Configuration.values()) {
                if ((config.defaultValue().length() > 0) && (mPrefs.getString(config.dbName(), null)==null))
                    edit.putString(config.dbName(), config.defaultValue());
            }
            
            if (mMasterCloud != null) {
                edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud); 
            }
            
            edit.apply();
        }
    }
    
    /**
     * Repairs the provisioning switch only when the compiled default is "1" and the stored value
     * is exactly "0". It then writes the default back and resets MMAPI_URL and
     * UPGRADE_SERVER_BASE_URL to their defaults. An absent value reads as "" here and changes
     * nothing. The check reads mPrefs directly, not through _getConfigValue.
     */
    private void _setupGlobalConfig() {
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            
            // If the global provisioning switch has been changed, change the URLs as well
            if (Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue().equals("1") && mPrefs.getString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), "").equals("0")) {
                Log.i(LOG_TAG, "_setupGlobalConfig() updating global provisioning settings");
                edit.putString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue());
                edit.putString(Configuration.MMAPI_URL.dbName(), Configuration.MMAPI_URL.defaultValue());
                edit.putString(Configuration.UPGRADE_SERVER_BASE_URL.dbName(), Configuration.UPGRADE_SERVER_BASE_URL.defaultValue());
            }
            
            edit.apply();
        }
    }
    
    /**
     * Synchronized on the instance, the same lock the broadcast receivers take, so no intent is
     * handled halfway through setup. The steps must stay in order: _instance before the static
     * getConfigValue call, and mPrefs before any _getConfigValue, because both depend on these
     * being set.
     */
    private synchronized void _init() 
    {
        _instance = this;

        Log.setContext(this);
        
        mIPlatform = new AndroidPlatformImpl(this, PREFS_NAME);
        mPrefs = mIPlatform.getSharedPreferences();
        
        // DEVICE_TYPE must be stored before this point, because the returned value is
        // dereferenced. Only the NONMOTO type gets defaults written to preferences.
        if (getConfigValue(Configuration.DEVICE_TYPE.dbName()).equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
            _setupDefaults();
        }
        
        Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));
        
        _setupGlobalConfig();
        
        // determine whether global device provisioning is used
        mGlobalProvisioningEnabled = _useGlobalDeviceProvisioning();
        
        // Integer.parseInt throws NumberFormatException if the pool size is missing or not
        // numeric. A value of 0 or less is raised to 1, so the pool always has at least one
        // thread.
        int numThreads = Integer.parseInt(_getConfigValue(Configuration.MOTHER_THREAD_POOL_SIZE.dbName()));
        if (numThreads < THREAD_POOL_MIN_THREAD_COUNT)
        {
            numThreads = THREAD_POOL_MIN_THREAD_COUNT;
        }
        mThreadPool = new MyThreadPool(numThreads, THREAD_POOL_THREAD_TIMEOUT);
        
        if (Integer.parseInt(_getConfigValue(Configuration.MOTHER_SCHEDULER_POOL_SIZE.dbName())) < THREAD_POOL_MIN_THREAD_COUNT)
        {
        }

        // Same parsing precondition: MOTHER_MAX_SERVICE_DOWN_COUNT must hold a decimal integer.
        mMaxServiceDownCount = Integer.parseInt(_getConfigValue(Configuration.MOTHER_MAX_SERVICE_DOWN_COUNT.dbName()));

        mBlurVersion = BSUtils.getBlurVersion();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        // When the build gives no version string, a fallback is chosen. The first string is used
        // when the subscriber ID equals EMULATOR_IMSI or when no telephony service or subscriber
        // ID is available; any other subscriber ID selects the second string.
        if (mBlurVersion == null || mBlurVersion.equals("")) {
            if (tm != null && tm.getSubscriberId() != null)
                mBlurVersion = tm.getSubscriberId().equals(EMULATOR_IMSI) ? "Blur_Version.0.0.1.MB200.Blurdev.en.US" : "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
            else
                mBlurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
        }
        
        Log.d(LOG_TAG, "blur version: " + mBlurVersion);
        
        try {
            // this method rejects the string if there is an error
            Version.fromString(mBlurVersion);
        }
        catch (IOException ioe)
        {
            Log.e(LOG_TAG, "invalid blur version :" + mBlurVersion + ":" + ioe.toString());
            // A version string that Version.fromString rejects ends the whole process with exit
            // status -1; nothing after this point runs.
            System.exit(-1);
        }
        
        mLocale = Locale.getDefault();
        
        // Stays 0 for a missing or empty value; a non-numeric value throws NumberFormatException
        // from Long.parseLong.
        String provTimeStr = _getConfigValue(PROVISION_TIME);
        if (provTimeStr == null || provTimeStr.isEmpty()) 
            mProvisionTime = 0;
        else
            mProvisionTime = Long.parseLong(provTimeStr);
        
        mIWebServiceENV = new AndroidMMApiWSImpl(this, mIPlatform);
        
        // Runs after the web-service environment is built and before MMApiWebService.getInstance,
        // so any accepted override URL is already in preferences when the web service is created.
        _findMMApiMasterCloud();
        
        mMMApiWebService = MMApiWebService.getInstance(mIPlatform, mIWebServiceENV);
        mAppWsProxy = new AppWSProxy(mMMApiWebService, mIPlatform);
        
        mPendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(CCE_RESTART_ACTION), 0);
    }    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // an accessory request that arrived while the service was not running (StartupReceiver)
        if (intent != null && "com.motorola.ccc.AccProvisionRequest".equals(intent.getAction()))
            AccProvisionWS.getInstance().provisionAccessory(getApplicationContext(), intent.getStringExtra("serial"));
        // START_NOT_STICKY tells Android not to recreate the service after its process is killed
        // unless another start request arrives.
        return START_NOT_STICKY;
    } 
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        CCEUtils.setAppContext(getApplicationContext());

        // When the device type is OLDMOTO the whole body is skipped. _init does not run, so
        // _instance and the components stay null; getInstance then throws and onBind returns null.
        if(!BSUtils.getDeviceType(this).equals(Configuration.MMApiDeviceType.OLDMOTO.toString())) {
        // old Moto devices are not initialized here
        _init();
        
        // The polling manager is created after _init because it is built from this service, whose
        // platform and config are only ready once _init returns.
        mPollingManager = PollingManagerService.getInstance(this);
        mPollingManager.init();
        

        IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        filter.addAction("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB");
        filter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");
        filter.addAction(CCE_CONFIG_UPDATED_ACTION);
        filter.addAction("com.motorola.blur.service.mmapi.succesful.login");
        filter.addAction("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO");
        filter.addAction("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE");
        filter.addAction(CCE_RESTART_ACTION);
        filter.addAction("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
        
        // The CCE_RESTART_ACTION entry in this filter is what lets the alarm armed by
        // _registerRestartAlarm reach MyIntentReceiver.
        BSUtils.registerReceiver(this, mRecv, filter);
        
        // Register receiver for locale change
        registerReceiver(mLocaleRecv, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Announce the start of services when running in the device management package
        if(this.getPackageName().equals("com.motorola.ccc.devicemanagement"))
        {
          Intent myIntent = new Intent("com.motorola.blur.service.blur.Actions.SERVICES_STARTED");
           BSUtils.sendBroadcast(this, myIntent);  
        }
        
        // When running in the notification package
        if(this.getPackageName().equals("com.motorola.ccc.notification")){
            Intent intent = new Intent("com.motorola.ccc.notification.monitor");
            intent.putExtra("persistent", true);  
            this.sendBroadcast(intent);
            Log.d(LOG_TAG, "Persistent intent sent from notif.");
            
        }
        
        // isSsoEnabled returns a constant true, so the user-auth service is created and
        // initialized on every start that reaches this line.
        boolean isSsoEnabled = isSsoEnabled();
        if(isSsoEnabled){
        mUserAuthService= new UserAuthService(this);
        mUserAuthService.init();
        }
        
        if (mGlobalProvisioningEnabled) {
            mDMService = MMApiProvisionService.getInstance(mIPlatform, mMMApiWebService);

            // The request is a login (update_device) by default. It becomes create_device only
            // when no device is provisioned yet and single-parent mode is on, for example a fresh
            // device with the single-parent value "1".
            IDeviceProvisioning.request_type reqType = IDeviceProvisioning.request_type.update_device;
            if (!mDMService.isDeviceProvisioned() && _amSingleParent()) {
                reqType = IDeviceProvisioning.request_type.create_device;
            }
            Log.d(LOG_TAG, "sending request: (" + reqType + ") to MMApiprovisionService");
            
                mDMService.createDeviceIdOrLogin(reqType);
            
        }

        // Checkin is launched only from the checkin package, and only when MOTHER_CHECKIN_ENABLED
        // parses to 1.
        if(this.getPackageName().equals("com.motorola.ccc.checkin"))
        {
            if(isCheckinEnabled()){
                Log.d(LOG_TAG, "Checkin is enabled ... launching it.");
                BSUtils.sendBroadcast(this, new Intent("com.motorola.cce.Actions.CCE_LAUNCH_CHECKIN"));
            }
        }
        }       
    }
    
    /**
     * Returns the polling manager binder or the web-service proxy binder by action. Any other
     * action, or a component that was never created, yields null, which means the caller gets no
     * binding.
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
        IBinder binder = null;

        Log.d(LOG_TAG, "onBind() called: " + intent.getAction());
        if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC"))
        {
            if (mPollingManager!=null)
                binder = mPollingManager.getBinder();
        }
        else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC"))
        {
            if (mAppWsProxy != null) binder = mAppWsProxy.getBinder();
        }
        
        return binder;
    }
    
    /**
     * Shuts components down in sequence inside one try block. If any step throws, the remaining
     * steps are skipped, including the alarm cancel and the provisioning shutdown, and the
     * exception is only logged.
     */
    @Override
    public void onDestroy() 
    {
        try
        {
          BSUtils.unregisterReceiver(this, mRecv);
          
          unregisterReceiver(mLocaleRecv);
          
          mPollingManager.shutdown();
          if(mAppWsProxy != null) mAppWsProxy.shutdown();
          if(mUserAuthService != null) mUserAuthService.shutdown();
          mThreadPool.shutdown();
          
          Log.d(LOG_TAG, " who called destory " + this.getApplicationContext().getPackageName());
          
          AlarmManager am = ((AlarmManager)this.getSystemService(Context.ALARM_SERVICE));
          //Cancelling the Wake up CCE Intent.
          am.cancel(mPendingIntent);
          
          if (mGlobalProvisioningEnabled)
              mDMService.shutdown();
          Log.d(LOG_TAG, "onDestroy() called");
        }
        catch (Exception ex)
        {
            Log.d(LOG_TAG, "onDestroy() caught an exception - which is odd");
        }
    }
   
    /**
     * Triggered through CCE_CONFIG_UPDATED_ACTION, so a write made with sendUpdate true also
     * refreshes this instance's log level.
     */
    public synchronized void serverSettingsUpdated() {
        Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));
    }   
    
    private synchronized void _setSingleParentMode(boolean on) {
        Log.d(LOG_TAG, "_setSingleParentMode(): setting single parent mode setting to:" + on);
        // Written without an update broadcast, so serverSettingsUpdated is not triggered by this
        // change.
        _setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), on ? "1" : "0", false);
    }
    
    /**
     * Any stored value other than exactly "0" counts as enabled; "1" and "yes" both return true. A
     * missing value cannot be compared and must not occur.
     */
    private boolean _useGlobalDeviceProvisioning() {
        return (!_getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName()).equals("0"));
    }
    
    /**
     * Same rule as above: anything but "0" means single-parent mode is on.
     */
    private boolean _amSingleParent() {
        return !_getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName()).equals("0");
    }
    
    /**
     * True when the package manager knows the package named by SETUP_APP_PACKAGE_NAME;
     * NameNotFoundException is logged and gives false.
     */
    private boolean _isMotoSetupAppAvailable() {
        boolean result = false;
        PackageManager pm = this.getPackageManager();
        String setupPackageName = _getConfigValue(Configuration.SETUP_APP_PACKAGE_NAME.dbName());
        try {
            pm.getPackageInfo(setupPackageName, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.e(LOG_TAG, "_isMotoSetupAppAvailable(): Setup App not available, Exception: " + nameNotFound);
        }
        return result;
    }
    
    /**
     * Reads each backed-up credential from the settings provider, decrypts it and writes it into
     * local preferences. It returns true only when all three entries were restored. A blank or
     * missing entry, a decrypt exception or a null result returns false at once, and entries
     * written before that point stay written. HashMap iteration order is unspecified, so which
     * entries those are is not fixed.
     */
    private boolean _restoreDeviceCredsFromSettings()
    {
         for (Map.Entry<String, String> entry : CREDS_SETTINGS_TO_BACKUP.entrySet())
            {  
                // The lock is taken per entry, so other config access can run between two restored
                // entries.
                synchronized (mPrefs) 
                {
                    String localConfigName = entry.getKey();
                    String settingsConfigName = entry.getValue();
                    String settingsValue = BSUtils.getStringFromSettingsProvider(BlurServiceMother.this, settingsConfigName);
                    if(settingsValue != null && !settingsValue.trim().isEmpty()) // we backed this guy up before...
                    {
                        String decryptedValue = null;
                        try
                        {
                            decryptedValue = CryptoHelper.decryptString(settingsValue);
                        }
                        catch (Exception ce)
                        {
                            Log.e(LOG_TAG, "_restoreDeviceCredsFromSettings(): Error derypting config " + settingsConfigName + " error: " + ce);
                            return false;
                        }

                        if ( decryptedValue != null )
                        {
                            Log.i(LOG_TAG, "_restoreDeviceCredsFromSettings(): Restoring " + localConfigName);
                            SharedPreferences.Editor edit = mPrefs.edit();
                            edit.putString(localConfigName, decryptedValue);
                            edit.apply();
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                        return false;
                }
            }
            return true;
    }
    
    /**
     * Stores the device credentials, encrypted, to the settings provider.
     */
    private void _backupDeviceCredsToSettings() {
        for (Map.Entry<String, String> entry : CREDS_SETTINGS_TO_BACKUP.entrySet()) {
            String localConfigName = entry.getKey();
            String settingsConfigName = entry.getValue();
            String configValue = _getConfigValue(localConfigName);
            String encryptedValue = null;
            try {
                // An encryption failure breaks out of the loop and leaves later entries unwritten,
                // while a storage failure below is only logged and the loop continues.
                encryptedValue = CryptoHelper.encryptString(configValue);
            } catch (Exception ce) {
                Log.e(LOG_TAG, "_backupDeviceCredToSettings(): Error enrypting config " + localConfigName + "error: " + ce);
                break;
            }
            
            boolean success = BSUtils.storeStringToSettingsProvider(BlurServiceMother.this, settingsConfigName, encryptedValue);
            if (!success) {
                Log.e(LOG_TAG, "_backupDeviceCredToSettings(): Error storing " + localConfigName + " to settings db");
            } 
        }
    }
    
    /**
     * Writes the empty string for each entry. _restoreDeviceCredsFromSettings treats a blank value
     * as missing, so a restore after this returns false.
     */
    private void _clearDeviceCredsInSettings() {
            for(Map.Entry<String, String> entry : CREDS_SETTINGS_TO_BACKUP.entrySet())
            {
                String localConfigName = entry.getKey();
                String settingsConfigName = entry.getValue();
                boolean success = BSUtils.storeStringToSettingsProvider(BlurServiceMother.this, settingsConfigName, "");
                if( !success )
                {
                    Log.e(LOG_TAG, "_clearDeviceCredsInSettings(): Error storing "+ localConfigName + " to settings db");
                }
            }
    }
    
    private boolean isCheckinEnabled(){
        // Only the value 1 enables checkin. Integer.valueOf throws NumberFormatException for a
        // missing or non-numeric value and never returns null.
        Integer val = Integer.valueOf(_getConfigValue(Configuration.MOTHER_CHECKIN_ENABLED.dbName()));
        return (val != null && val.intValue() == 1);
    }
    
    private boolean isSsoEnabled(){
        return  true;
    }
    /**
     * Switches the named package's application-enabled state with DONT_KILL_APP, so its running
     * process is not stopped. Any exception, for example a missing package or a lack of
     * permission, is logged and ignored.
     */
    private void setSsoComponentEnabled(boolean enabled){
        try {
                int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                this.getPackageManager().setApplicationEnabledSetting("com.motorola.ccc.sso.app", state, PackageManager.DONT_KILL_APP);
                Log.d(LOG_TAG, "set sso " + (enabled ?"enabled":"disabled"));
            } catch (Exception e) {
                Log.e(LOG_TAG, "unable enable/disable sso: " + e);
            }
    }
    
    /**
     * Same "anything but 0" rule as the other switches, and throws before _init via getInstance.
     */
    public static boolean useCustomKeystore() {
        return (!getConfigValue(Configuration.MOTHER_USE_CUSTOM_KEYSTORE.dbName()).equals("0"));
    }
    
    public synchronized void pushHavingConnectIssues()
    {
        // Counter of connection problems, guarded by the instance lock that this method holds.
        mServiceDownCount++;
        if (mServiceDownCount >= mMaxServiceDownCount)
        {
        } 
    }
    
    /**
     * A fixed-size pool, since core and maximum size are equal. The LinkedBlockingQueue has no
     * bound, so execute queues tasks rather than rejecting them while the pool is running. Threads
     * come from BlurThreadFactory at background priority.
     */
    private static class MyThreadPool extends ThreadPoolExecutor
    {
        MyThreadPool(int maxPoolSize, int threadTimeOut)
        {
            super(maxPoolSize, maxPoolSize, threadTimeOut, TimeUnit.SECONDS, 
                  new LinkedBlockingQueue<Runnable>(),
                    new BlurThreadFactory("Mother-MyThreadPool", Process.THREAD_PRIORITY_BACKGROUND));
        }
        
        @Override
        protected void afterExecute(Runnable r, Throwable t)
        {
            super.afterExecute(r, t);
            // For tasks passed to execute, t is the exception that escaped run. Tasks wrapped in a
            // Future hold their exception in the Future, so t is null for them and nothing is
            // logged.
            if (t != null)
            {
                Log.i(LOG_TAG, "got uncaught exception: " + t + " from runnable: " + r + " stack: " + android.util.Log.getStackTraceString(t));
            }
        }
    }
    
    /**
     * Compares the new default locale with the one seen last. Only a real change updates mLocale
     * and sets mLocaleChanged, so a repeated broadcast for the same locale does nothing.
     */
    private class MyLocaleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (BlurServiceMother.this) {
                
                Locale newLocale = Locale.getDefault();
                if (!mLocale.equals(newLocale)) {
                    mLocale = newLocale;
                    Log.i(LOG_TAG, "MyLocaleChangedReceiver(): locale changed, logging in to tell server: " +
                            BSUtils.composeLangString());
                    mLocaleChanged = true;
                    if( mPollingManager.isConnected() ){
                  }
                }
            }
        }
    }
    
    /**
     * Each action is handled while holding the service instance lock, the same lock as _init and
     * the locale receiver, so intent handling never overlaps setup or another handler.
     */
    private class MyIntentReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            synchronized (BlurServiceMother.this)
            {
                String action = intent.getAction();
                if(action.equals("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE")){
                  // The value is stored without an update broadcast. A missing extra leaves the
                  // stored bitfield unchanged.
                  String privBitfield =  intent.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA");
                  if(privBitfield != null){
                      BlurServiceMother.this._setConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName(), privBitfield, false);
                      Log.d(LOG_TAG, "CCE got new privacy settings");
                  }else{
                      Log.e(LOG_TAG, "CCE missing extra in PRIVACY_SELECTION_CHANGE intent!");
                  }
                }else if(action.equals("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO")){
                    Intent fwdIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE");
                    // The caller's extra is copied into the response unchanged, when present, so
                    // the requester can match the response to its request.
                    String extra = intent.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA");
                    fwdIntent.putExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO", 
                            DeviceInfo.getDeviceInfoJsonObj(false).toString());
                    if(extra != null)
                        fwdIntent.putExtra("com.motorola.cce.Actions.KEY_EXTRA", extra);
                    BSUtils.sendBroadcast(BlurServiceMother.this, fwdIntent);
                }else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY"))
                {
                    boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
                    // One connect event can send two requests: create_device when single-parent,
                    // global and not provisioned, and then update_device when no login has
                    // succeeded since start. Both requests need mDMService, so nothing is sent
                    // when it was never created.
                    if (connected)
                    {
                        if (_amSingleParent()) {
                            if (_useGlobalDeviceProvisioning() && mDMService != null && !mDMService.isDeviceProvisioned()) {
                                mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.create_device);
                                Log.i(LOG_TAG, "trying to provision device since I haven't yet and the radio is up now");
                            }
                        }
                        
                        // Login is retried on each connect until the successful-login broadcast
                        // sets mLoggedInSinceStarted. Nothing resets that flag.
                        if (!mLoggedInSinceStarted && _useGlobalDeviceProvisioning() && mDMService != null) {
                            Log.d(LOG_TAG, "trying to auto login since I haven't yet and the radio is up now");
                            mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
                        }
                        
                    }
                    else
                    {
                        // Losing the connection arms the 30-minute restart alarm. When it fires,
                        // the CCE_RESTART_ACTION branch below re-arms it for as long as the
                        // polling manager still reports no connection.
                        _registerRestartAlarm();
                    }
                    
                }
                else if (action.equals(CCE_CONFIG_UPDATED_ACTION))
                {
                    // Re-reads the log level after any config update broadcast, including those
                    // sent by this service's own writes.
                    BlurServiceMother.this.serverSettingsUpdated();
                }
                else if(action.equals("com.motorola.blur.service.mmapi.succesful.login"))
                {
                    mLoggedInSinceStarted = true;
                }
                else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE"))
                {
                    intent.getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false);
                    intent.getBooleanExtra("com.motorola.blur.service.blur.pm.dataroaming", false);
                }
                else if (action.equals("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB"))
                {
                    Log.i(LOG_TAG, "mother asked to reset her db from outside source!");
                    // Clears local preferences except the device type and then broadcasts a config
                    // update.
                    BlurServiceMother.this._resetDB();
                }
                else if(action.equals(CCE_RESTART_ACTION)){
                    // AlarmManager.set with the same PendingIntent replaces the earlier alarm, so
                    // at most one restart alarm is pending.
                    if(!mPollingManager.isConnected())
                        _registerRestartAlarm();
                }else if(action.equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")){
                    Log.d(LOG_TAG, "NOT Backing up config to settings provider");
                }else{
                    Log.w(LOG_TAG, "ignoring intent with action: "+intent.getAction());
                }
            }
        }
    }

    // STATIC METHODS AND MEMBERS HERE ==============================================
    
    /** Whether host is a whole entry of validMasters (R.string.validIndigoMasters). */
    public static boolean isValidMasterCloud(String validMasters, String host) {
        // The list is split on runs of whitespace, commas and semicolons, and the host must equal
        // one piece exactly. With the list "hostA, hostB", the host "hostB" passes, while "host"
        // or "hostB:443" does not.
        return Arrays.asList(validMasters.split("[\\s,;]+")).contains(host);
    }

    /**
     * Throws IllegalStateException until _init has stored the instance; every static wrapper below
     * goes through this check.
     */
    public static BlurServiceMother getInstance()
    {
        if (_instance == null)
        {
            throw new IllegalStateException("Blur Services Mother is not initialized");
        }
        return _instance;
    }

    public boolean setNotificationValue( String newValue )
    {
            // Parsing normalizes the value: "007" is stored as "7". A non-numeric string throws
            // NumberFormatException before anything is written, so true is returned only after a
            // successful write and broadcast.
            final int newVal = Integer.valueOf(newValue);
            BlurServiceMother.this._setConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), String.valueOf(newVal), true);
            
            Log.i(LOG_TAG, "mother asked to change her notification mechanism to: " + newVal + " and it ");
        return true;
    }
    
    /**
     * Queues the task on the shared fixed-size pool; tasks run in submission order only when the
     * pool has one thread.
     */
    public static void runTask(Runnable task)
    {
        getInstance()._runTask(task);
    }

    /**
     * Returns null when the key has no stored value.
     */
    public static String getConfigValue(String name)
    {
        return getInstance()._getConfigValue(name);
    }
    
    /**
     * Always returns true because _setConfigValue does; with sendUpdate true, every
     * CCE_CONFIG_UPDATED_ACTION listener, this service included, is notified.
     */
    public static boolean setConfigValue(String name, String value, boolean sendUpdate)
    {
        return getInstance()._setConfigValue(name, value, sendUpdate);
    }
    
    public static boolean removeConfigValue(String name, boolean sendUpdate)
    {
        return getInstance()._removeConfigValue(name, sendUpdate);
    }
  
    /**
     * Returns false when the name is already registered; the first registration is kept and the
     * new stat is not stored.
     */
    public static boolean registerStat(String name, IStat stat, StatLevels level)
    {
        return getInstance()._registerStat(name, stat, level);
    }
    
    /**
     * Returns null for a name that was never registered.
     */
    public static IStat getStat(String name)
    {
        return getInstance()._getStat(name);
    }
    
    public static PollingManagerService getPollingManager()
    {
        return getInstance().mPollingManager;
    }
    
    public static String getBlurVersion()
    {
        return getInstance()._getBlurVersion();
    }
    
    public static String getVitalStats()
    {
        return getInstance()._getVitalStats();
    }
    
    public static void resetDB() 
    {
        getInstance()._resetDB();
    }
    
    public static String getRunningStats(boolean dateFirst)
    {
        return getInstance()._getRunningStats(dateFirst);
    }
    
    public static void pushAuthFailed()
    {
        getInstance()._pushAuthFailed();
    }
    
    /**
     * Returns the value parsed in _init; later writes to PROVISION_TIME do not change it.
     */
    public static long getProvisionTime() {
        return getInstance().mProvisionTime;
    }
    
    public static void setSingleParentMode(boolean on) { 
        getInstance()._setSingleParentMode(on);
    }
    
    public static void initiateWebRequest(MMApiWSRequest req, MMApiWebService.WSRequestCallback callback) {
        getInstance()._initiateWebRequest(req, callback);
    }

    // PRIVATE METHODS AND MEMBERS HERE =============================================
    
    private String _getConfigValue(String name)
    {
        // On MOTO devices every key except DEVICE_TYPE is read from the CCEUtils database, while
        // DEVICE_TYPE always comes from preferences. The device type is looked up again on each
        // call.
        synchronized(mPrefs) {
            String value;
            if(BSUtils.getDeviceType(this).equals(Configuration.MMApiDeviceType.MOTO.toString())){   
                if(Configuration.DEVICE_TYPE.dbName().equals(name)) {
                    value = mPrefs.getString(name, null);
                } else {
                    value = CCEUtils.getValueFromDB(name);
                }
            } else {
                value = mPrefs.getString(name, null);
            }
            return value;
        }
    }

    /**
     * Writes to the same store that _getConfigValue reads for this device type. The optional
     * broadcast goes out only after the write, so receivers read the new value. For preferences,
     * apply updates memory at once and writes to disk in the background.
     */
    private boolean _setConfigValue(String name, String value, boolean sendUpdate)
    {
        synchronized(mPrefs) {
            if(BSUtils.getDeviceType(this).equals(Configuration.MMApiDeviceType.MOTO.toString())){
                CCEUtils.insertIntoDB(name, value);
            } else {
                SharedPreferences.Editor prefs = mPrefs.edit();
                prefs.putString(name, value);
                prefs.apply();
            }
            if (sendUpdate)
                BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
            return true;
        }
    }
    
    /**
     * On non-MOTO devices with type NONMOTO, removal is followed by _setupDefaults. A key that has
     * a compiled default is therefore written back at once: removing CHECKIN_INTERVAL resets it to
     * its default instead of leaving it unset.
     */
    private boolean _removeConfigValue(String name, boolean sendUpdate)
    {
        synchronized(mPrefs) {
            if(BSUtils.getDeviceType(this).equals(Configuration.MMApiDeviceType.MOTO.toString())){
                CCEUtils.removeFromDB(name);
            } else {
                SharedPreferences.Editor prefs = mPrefs.edit();
                prefs.remove(name);
                prefs.apply();
                
                // The static getConfigValue re-enters the mPrefs lock this thread already holds,
                // which Java monitors allow.
                if (getConfigValue(Configuration.DEVICE_TYPE.dbName()).equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
                    _setupDefaults(); // if a default exists for this config param then add it back in
                }
            }
            
            if (sendUpdate)
                BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
            return true;
        }
    }
    
    private void _runTask(Runnable task)
    {
        // After onDestroy shuts the pool down, tasks are logged and dropped instead of queued.
        if (!mThreadPool.isShutdown())
        {
            mThreadPool.execute(task);
        }
        else
        {
            Log.e(LOG_TAG, "_runTask(): trying to execute task after I've been killed: " + task);
        }
    }
    
    private String _getBlurVersion()
    {
        return mBlurVersion;
    }
    
    /**
     * Builds a plain-text report from config values. The provisioning block appears only when
     * global provisioning is on.
     */
    private String _getVitalStats()
    {
        StringBuilder ret = new StringBuilder("\nBlur Version: ");
        ret.append(_getBlurVersion()).append("\n");
        String value = _getConfigValue(SERVER_VERSION);
        ret.append("Server Version: ").append(value).append("\n\n");
        
        if (_useGlobalDeviceProvisioning()) {
            value = _getConfigValue(Configuration.MMAPI_URL.dbName());
            ret.append("Master Cloud: ").append(value).append("\n\n");
            value = _getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
            ret.append("DeviceID: ").append(value).append("\n\n");

        // sessionToken
            value = _getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
            ret.append("Session Token: ").append(value).append("\n\n");

            // SettingsVersion
            value = _getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
            ret.append("Settings Version: ").append(value).append("\n\n");
            
            long sExpiration = 0;
            try {
                sExpiration = Long.parseLong(_getConfigValue(Configuration.MMAPI_SESSION_EXPIRATION.dbName()));
                long provisionTime = Long.parseLong(_getConfigValue(PROVISION_TIME));
                // Session expiration is stored in seconds and the provision time in milliseconds.
                // For example, provision time 1,000,000 and expiration 3600 give 1,000,000 +
                // 3,600,000 = 4,600,000 ms. If the first parse fails the date is built from 0; if
                // only the second fails, the raw seconds count is read as a date.
                sExpiration = provisionTime + (1000 * sExpiration);
            } catch (Exception e) {
                Log.i("CCE", "_getVitalStats() Unable to parse the session expiration value");
            }
            Date dt = new Date(sExpiration);
            ret.append("Session Expiration: ").append(dt.toString()).append("\n\n");
        }
        
        value = _getConfigValue(Configuration.XMPP_HOST_PRIVATE.dbName());
        ret.append("Push host private: ").append(value).append("\n");
        value = _getConfigValue(Configuration.XMPP_PORT_PRIVATE.dbName());
        ret.append("Push port private: ").append(value).append("\n");
        value = _getConfigValue(Configuration.XMPP_HOST_PUBLIC.dbName());
        ret.append("Push host public: ").append(value).append("\n");
        value = _getConfigValue(Configuration.XMPP_PORT_PUBLIC.dbName());
        ret.append("Push port public: ").append(value).append("\n");
        value = _getConfigValue(Configuration.XMPP_SERVICE.dbName());
        ret.append("Push service: ").append(value).append("\n");
        value = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PRIVATE.dbName());
        ret.append("Push heartbeat interval private: ").append(value).append("\n");
        value = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PUBLIC.dbName());
        ret.append("Push heartbeat interval public: ").append(value).append("\n");
        value = _getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
        ret.append("Notification mechanism: current value: ").append(value).append("\n\n");
        
        
        return ret.toString();
    }
   
    /**
     * Clears the local preferences store, all but the device type, and always broadcasts a config
     * update. The CCEUtils store is not touched here.
     */
    private void _resetDB()
    {
        Log.i(LOG_TAG, "resetDB(): say bye bye to mother's settings.");
        synchronized(mPrefs) {
            SharedPreferences.Editor prefs = mPrefs.edit();
            // The device type is read before clear() and written back afterwards, because
            // _getConfigValue and the NONMOTO check below both depend on it.
            String deviceType = mPrefs.getString(Configuration.DEVICE_TYPE.dbName(), null);
            prefs.clear();
            prefs.putString(Configuration.DEVICE_TYPE.dbName(), deviceType); // clear would nuke it too
            prefs.apply();
            
            if (getConfigValue(Configuration.DEVICE_TYPE.dbName()).equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
                _setupDefaults();
            }
            
            BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
        }
    }
    
    private boolean _registerStat(String name, IStat stat, StatLevels level)
    {
        // putIfAbsent checks and inserts as one atomic step, so two threads registering the same
        // name cannot both succeed.
        return mStats.putIfAbsent(name, new StatWrapper(stat, level)) == null;
    }
    
    private IStat _getStat(String name)
    {
        StatWrapper wrapper = mStats.get(name);
        return wrapper!=null ? wrapper.mStat : null;
    }
    
    /**
     * Collects each stat's report into a sorted set for its level. A null report is skipped, and
     * identical report strings at the same level appear once. The output is the header, then HIGH
     * lines, a blank line, MEDIUM lines, a blank line, LOW lines and a final blank line. For
     * example, reports "b" and "a" at HIGH print as "a" then "b".
     */
    private String _getRunningStats(boolean dateFirst)
    {
        // make use of TreeSet to having a sorted list of things
        // and it leaves it up to a stat to determine formatting
        TreeSet<String> high = new TreeSet<String>();
        TreeSet<String> medium = new TreeSet<String>();
        TreeSet<String> low = new TreeSet<String>();
        
        Iterator<Map.Entry<String, StatWrapper>> it = mStats.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<String, StatWrapper> entry = it.next();
            StatWrapper stat = entry.getValue();
            String rep = stat.mStat.report(dateFirst);
            if (rep!=null)
            {
                switch(stat.mLevel)
                {
                case HIGH:
                    high.add(rep);
                    break;
                
                case MEDIUM:
                    medium.add(rep);
                    break;
                
                case LOW:
                    low.add(rep);
                    break;
                }
            }
        }
        
        // now format it all out
        StringBuilder ret = new StringBuilder("\nRunning Stats\n");
        Iterator<String> itStrings = high.iterator();
        while(itStrings.hasNext())
        {
            String v = itStrings.next();
            ret.append(v).append("\n");
        }
        ret.append("\n");
        itStrings = medium.iterator();
        while(itStrings.hasNext())
        {
            String v = itStrings.next();
            ret.append(v).append("\n");
        }
        ret.append("\n");
        itStrings = low.iterator();
        while(itStrings.hasNext())
        {
            String v = itStrings.next();
            ret.append(v).append("\n");
        }
        ret.append("\n");
        
        return ret.toString();
    }

    /**
     * Acts only when global provisioning is enabled, and was at the start that created mDMService;
     * it sends a login (update_device) request.
     */
    private void _pushAuthFailed()
    {
        if (_useGlobalDeviceProvisioning() && mDMService != null) {
            Log.i(LOG_TAG, "push auth failed - sending login request to MMApiprovisionService");
            mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
        }
    }
  
    /**
     * Passes the request and callback straight to the web service created in _init.
     */
    private void _initiateWebRequest(MMApiWSRequest req, MMApiWebService.WSRequestCallback callback) {
        mMMApiWebService.initiateWebRequest(req, callback);
    }
    
    private void _registerRestartAlarm(){
        Log.d(LOG_TAG, "Registering with Alarm Manager to restart CCE");
        AlarmManager am = ((AlarmManager)this.getSystemService(Context.ALARM_SERVICE));
        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device when the
        // alarm is due.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                SystemClock.elapsedRealtime() + CCE_WAKE_UP_ALARM_TIME, 
                mPendingIntent);
    }
    
    /**
     * Reads a key from the same-named preferences file of another package; returns null when that
     * package is missing, access is denied or the key is absent.
     */
    public String readFromCCE(String key) {
        String value = null;
        SharedPreferences cccPrefs = getCCEPrefs();
        if (cccPrefs != null) {
            value = cccPrefs.getString(key, null);
        }
        return value;
    }
    
    /**
     * Does nothing when the other package's preferences cannot be opened; the write is applied in
     * the background.
     */
    public void insertIntoCCE(String key, String value) {
        SharedPreferences cccPrefs = getCCEPrefs();
        if (cccPrefs != null) {
            cccPrefs.edit().putString(key, value).apply();
        }
    }
    
    private SharedPreferences getCCEPrefs() {
        try {
            // createPackageContext throws NameNotFoundException when the package is not installed
            // and may throw SecurityException; both are logged and yield null.
            Context contextCCE = createPackageContext(CCE_PACKAGE_NAME, 0);
            SharedPreferences cccPrefs = contextCCE.getSharedPreferences(PREFS_NAME, 0);
            return cccPrefs;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, CCE_PACKAGE_NAME + " App not found ");
        } catch (SecurityException e) {
            Log.e(LOG_TAG, CCE_PACKAGE_NAME + " App is Secured. ");
        }
        return null;
    }
    
    /**
     * Returns "present" when the other package's preferences file exists under its data directory,
     * and null otherwise. It also returns null when the package is missing or access is denied, so
     * a null result alone cannot tell those cases apart.
     */
    public String checkCCESharedPrefsFile() {
    	String value = null;
		try {
			Context contextCCE = createPackageContext(CCE_PACKAGE_NAME, 0);
			Log.d(LOG_TAG, " Path of the folder " + contextCCE.getFilesDir().getParentFile().getPath());
			File sharedPrefsFile = new File(
					contextCCE.getFilesDir().getParentFile().getPath() + "/shared_prefs/blur_services_config.xml");
			if (sharedPrefsFile.exists()) {
				Log.d(LOG_TAG, " File present ");
				value = "present";

				return value;
			} else {
				Log.d(LOG_TAG, " File not present ");

				return value;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, CCE_PACKAGE_NAME + " App not found ");
		} catch (SecurityException e) {
			Log.e(LOG_TAG, CCE_PACKAGE_NAME + " App is Secured. ");
		}
		return null;
    }

}
