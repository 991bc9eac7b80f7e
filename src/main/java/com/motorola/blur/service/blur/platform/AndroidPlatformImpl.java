/*
 * Android implementation of the platform layer that the cloud client code runs on. The outer
 * object owns the context and creates four helpers once per instance: a logger over the service's
 * Log, configuration read through BlurServiceMother's config store, device identifiers from Build,
 * TelephonyManager and the version string, and network state from ConnectivityManager. The
 * configuration and device helpers are inner classes sharing the outer mContext. Nothing is
 * cached, so each call reads the current setting or system state.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.Version;

import java.io.IOException;
import java.util.Locale;

/**
 * IPlatform on Android: settings go through BlurServiceMother's config, the device and network
 * are read from the system services.
 */
public class AndroidPlatformImpl implements IPlatform {
    private static final String LOG_TAG = "AndroidPlatformImpl";

    private final Context mContext;
    /**
     * Name of the preferences file; getSharedPreferences opens it by this name, private to this
     * app, on every call.
     */
    private final String mPrefsName;
    private final Logger mLogger = new AndroidLogger();
    private final Configurations mConfig = new AndroidConfigurations();
    private final DeviceInfo mDeviceInfo = new AndroidDeviceInfo();
    private final Network mNetwork = new AndroidNetwork();

    public AndroidPlatformImpl(Context context, String prefsName) {
        mContext = context;
        mPrefsName = prefsName;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    @Override
    public Configurations getConfiguration() {
        return mConfig;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public Network getNetwork() {
        return mNetwork;
    }

    @Override
    public PowerManagerWakeLock newWakeLock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may go off; its tag is this
        // class's log tag.
        final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        return new PowerManagerWakeLock() {
            @Override
            public void acquire() {
                lock.acquire();
            }

            @Override
            public void release() {
                // Checked first because releasing a lock that is not held throws, so an extra
                // release does nothing.
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        };
    }

    /**
     * The service's log, filtered by its log level.
     */
    private static class AndroidLogger implements Logger {
        public void v(String tag, String msg) { Log.v(tag, msg); }
        public void i(String tag, String msg) { Log.i(tag, msg); }
        public void w(String tag, String msg) { Log.w(tag, msg); }
        /**
         * Logs only the throwable's toString after the message, not its stack trace, and passes
         * the same level filter as other warnings.
         */
        public void w(String tag, String msg, Throwable t) { Log.w(tag, msg + ": " + t); }
        public void e(String tag, String msg) { Log.e(tag, msg); }
        public void e(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
        public void d(String tag, String msg) { Log.d(tag, msg); }

        /**
         * Tags need no registration here.
         */
        public void registerTag(String tag) {
        }

        public boolean isDebugLoggable(String tag) {
            // The tag is ignored: one process-wide level decides for every tag.
            return Log.isLoggable(android.util.Log.DEBUG);
        }

        public boolean isLoggable(String tag, int level) {
            return Log.isLoggable(level);
        }
    }

    private class AndroidConfigurations implements Configurations {

        /**
         * The setting as a number; its default when it is unset or not a number.
         */
        private int intValue(Configuration config) {
            // getInt falls back when the setting is unset, because Integer.parseInt(null) throws
            // NumberFormatException. The fallback is the setting's own default, parsed from its
            // text.
            return getInt(config.dbName(), Integer.parseInt(config.defaultValue()));
        }

        public Integer getSocketTimeout() {
            return intValue(Configuration.MMAPI_SOCKET_TIMEOUT);
        }

        public Integer getSchedulerPoolSize() {
            return intValue(Configuration.MOTHER_SCHEDULER_POOL_SIZE);
        }

        public Integer getThreadPoolSize() {
            return intValue(Configuration.MOTHER_THREAD_POOL_SIZE);
        }

        public Integer getChunkSize() {
            return intValue(Configuration.MMAPI_CHUNK_SIZE);
        }

        public Integer getChunkSizeDefault() {
            // Always the built-in default, ignoring any stored value.
            return Integer.parseInt(Configuration.MMAPI_CHUNK_SIZE.defaultValue());
        }

        /**
         * The comma-separated delays of MMAPI_BACKOFF_TIMES; its default when a value is not a
         * number.
         */
        public int[] getBackOffTimeValues() {
            String value = getString(Configuration.MMAPI_BACKOFF_TIMES.dbName(),
                    Configuration.MMAPI_BACKOFF_TIMES.defaultValue());
            try {
                return parseInts(value);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "bad back-off times: " + value);
                // Example: "5, 10 ,20" parses to {5, 10, 20} because each piece is trimmed, while
                // "5,x" or an empty string logs and falls back to the default list.
                return parseInts(Configuration.MMAPI_BACKOFF_TIMES.defaultValue());
            }
        }

        private int[] parseInts(String value) {
            // String.split drops trailing empty pieces, so "5,10," gives {5, 10}, but an inner
            // empty piece, as in "5,,10", fails to parse.
            String[] parts = value.split(",");
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
            return values;
        }

        public String getConfigValue(String key) {
            return BlurServiceMother.getConfigValue(key);
        }

        public boolean setConfigValue(String key, String value) {
            // The false flag is passed through unchanged; its effect lies in BlurServiceMother.
            return BlurServiceMother.setConfigValue(key, value, false);
        }

        public int getInt(String key, int defaultValue) {
            try {
                return Integer.parseInt(getConfigValue(key));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public String getString(String key, String defaultValue) {
            String value = getConfigValue(key);
            return value != null ? value : defaultValue;
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            String value = getConfigValue(key);
            // "1", or "true" in any case, gives true; any other stored text such as "yes" gives
            // false, and only a missing value gives the default.
            return value != null ? ("1".equals(value) || Boolean.parseBoolean(value)) : defaultValue;
        }

        /**
         * The host of the global HTTP proxy setting ("host:port"), or null when none is set.
         */
        public String getProxyHost() {
            String proxy = Settings.Global.getString(mContext.getContentResolver(), Settings.Global.HTTP_PROXY);
            if (proxy == null || proxy.isEmpty()) {
                return null;
            }
            // lastIndexOf splits at the final colon, so "proxy:8080" gives "proxy". With no colon,
            // or one at position 0 as in ":8080", the whole string is returned.
            int colon = proxy.lastIndexOf(':');
            return colon > 0 ? proxy.substring(0, colon) : proxy;
        }

        /**
         * The port of the global HTTP proxy setting, -1 when there is none.
         */
        public int getProxyPort() {
            String proxy = Settings.Global.getString(mContext.getContentResolver(), Settings.Global.HTTP_PROXY);
            int colon = proxy == null ? -1 : proxy.lastIndexOf(':');
            try {
                // "proxy:8080" gives 8080; no setting, no colon past position 0, or a non-numeric
                // port such as "proxy:x" gives -1.
                return colon > 0 ? Integer.parseInt(proxy.substring(colon + 1)) : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        public Boolean useIMEIAsUniqueIdentifier() {
            return false;
        }

        public String getMmiApiBaseUrl() {
            return getConfigValue(Configuration.MMAPI_URL.dbName());
        }

        public String getMMApiDeviceID() {
            return getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
        }

        public String getMMApiSettingsVersion() {
            return getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
        }

        public String getMMApiSessionToken() {
            return getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
        }

        public Boolean useApnProxy() {
            return false;
        }

        /**
         * Seconds between the cloud's clock and ours, null until the cloud has told us.
         */
        public Long getTimeSkew() {
            try {
                // Long.valueOf throws NumberFormatException for null as well as for bad text, so
                // both an unset and a malformed skew give null.
                return Long.valueOf(getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.TIMESKEW));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public Integer getWakelockTime() {
            return intValue(Configuration.MMAPI_WAKELOCK_TIME);
        }

        public String getOAuthToken() {
            return getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
        }

        public String getOAuthSecret() {
            return getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN_SECRET);
        }

        public String getCCEAppId() {
            return getConfigValue(Configuration.MMAPI_APP_ID.dbName());
        }

        public String getCCEAppSecret() {
            return getConfigValue(Configuration.MMAPI_APP_SECRET.dbName());
        }

        public String getDeviceProvisionedTime() {
            return getConfigValue(Configuration.PROVISION_TIME.dbName());
        }

        public Boolean getSendPersonalInfo() {
            return getBoolean(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(), false);
        }
    }

    /**
     * Identifiers the system does not give (no SIM, no permission) read as "".
     */
    private class AndroidDeviceInfo implements DeviceInfo {

        private TelephonyManager telephony(int simNumber) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Slot 0 uses the default manager. A higher slot needs an active subscription there;
            // without one this returns null, which callers read as "".
            if (simNumber > 0) {
                SubscriptionInfo sub = SubscriptionManager.from(mContext).getActiveSubscriptionInfoForSimSlotIndex(simNumber);
                tm = sub != null ? tm.createForSubscriptionId(sub.getSubscriptionId()) : null;
            }
            return tm;
        }

        private String orEmpty(String value) {
            return value != null ? value : "";
        }

        private Version blurVersion() {
            try {
                // Re-parsed on every call; a missing or malformed version string gives null, and
                // the callers below answer "".
                return Version.fromString(BlurServiceMother.getBlurVersion());
            } catch (IOException e) {
                return null;
            }
        }

        public String getBuildNumber() {
            return orEmpty(Build.DISPLAY);
        }

        public String getHardwareType() {
            return orEmpty(Build.MODEL);
        }

        public String getHardwareTypeFromBlurVersion() {
            Version v = blurVersion();
            return v != null ? v.getHardwareType() : "";
        }

        public String getHardwareRevision() {
            return orEmpty(Build.HARDWARE);
        }

        public String getSWVersion() {
            return orEmpty(BlurServiceMother.getBlurVersion());
        }

        public String getSWChksum() {
            return BSUtils.getSWChksum();
        }

        /**
         * The SIM's operator, else the one the build names.
         */
        public String getCarrier() {
            TelephonyManager tm = telephony(0);
            String carrier = tm != null ? tm.getSimOperatorName() : null;
            // An empty SIM operator name counts as missing too, so the build's carrier is used
            // then as well.
            return carrier != null && !carrier.isEmpty() ? carrier : getCarrierFromBlurVersion();
        }

        public String getBotaConfigId() {
            return BSUtils.getSystemStringProperty("ro.bota.config");
        }

        public String getCarrierFromBlurVersion() {
            Version v = blurVersion();
            return v != null ? v.getCarrier() : "";
        }

        public String getCountry() {
            return Locale.getDefault().getCountry();
        }

        public String getCountryFromBlurVersion() {
            Version v = blurVersion();
            return v != null ? v.getGeography() : "";
        }

        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        public String getOSVersion() {
            return orEmpty(Build.VERSION.RELEASE);
        }

        public String getBuildFingerprint() {
            return orEmpty(Build.FINGERPRINT);
        }

        @SuppressWarnings("deprecation")
        public String getSerialNumber() {
            return orEmpty(Build.SERIAL);
        }

        public String getBarcode() {
            return BSUtils.readBarcode();
        }

        public String getPhoneNumber() {
            return getPhoneNumber(0);
        }

        public String getPhoneNumber(int simNumber) {
            // Without phone-state permission the call throws SecurityException; catching it makes
            // a denial look the same to callers as a missing value.
            try {
                TelephonyManager tm = telephony(simNumber);
                return tm != null ? orEmpty(tm.getLine1Number()) : "";
            } catch (SecurityException e) {
                return "";
            }
        }

        public String getIMSI() {
            return getIMSI(0);
        }

        public String getIMSI(int simNumber) {
            try {
                TelephonyManager tm = telephony(simNumber);
                return tm != null ? orEmpty(tm.getSubscriberId()) : "";
            } catch (SecurityException e) {
                return "";
            }
        }

        public String getIMEI() {
            return getIMEI(0);
        }

        public String getIMEI(int simNumber) {
            try {
                // The default manager is asked for the IMEI of the given slot index.
                TelephonyManager tm = telephony(0);
                return tm != null ? orEmpty(tm.getImei(simNumber)) : "";
            } catch (SecurityException e) {
                return "";
            }
        }

        public String getMEID() {
            try {
                TelephonyManager tm = telephony(0);
                return tm != null ? orEmpty(tm.getMeid()) : "";
            } catch (SecurityException e) {
                return "";
            }
        }
    }

    private class AndroidNetwork implements Network {

        private NetworkInfo active() {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        }

        private boolean activeIs(int type) {
            NetworkInfo ni = active();
            // Requires a network that is actually connected, not just active, and of exactly the
            // requested type.
            return ni != null && ni.isConnected() && ni.getType() == type;
        }

        public boolean hasNetwork() {
            NetworkInfo ni = active();
            return ni != null && ni.isConnected();
        }

        public boolean isWifi() {
            return activeIs(ConnectivityManager.TYPE_WIFI);
        }

        public boolean isMobile() {
            return activeIs(ConnectivityManager.TYPE_MOBILE);
        }

        public boolean isEthernet() {
            return activeIs(ConnectivityManager.TYPE_ETHERNET);
        }

        public Integer getWanType() {
            NetworkInfo ni = active();
            // Unlike activeIs, this does not require a connection: an active mobile network that
            // is not connected still gives its subtype, and anything else gives -1.
            return ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE ? ni.getSubtype() : -1;
        }

        public boolean isWan() {
            // Only mobile counts as WAN here, so this shares isMobile's connected check.
            return isMobile();
        }

        public String getWanTypeAsString() {
            NetworkInfo ni = active();
            return ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE ? ni.getSubtypeName() : "";
        }

        public String getApnName() {
            NetworkInfo ni = active();
            // Extra info of whatever network is active, mobile or not; empty when there is none.
            return ni != null ? orEmpty(ni.getExtraInfo()) : "";
        }

        private String orEmpty(String value) {
            return value != null ? value : "";
        }
    }
}
