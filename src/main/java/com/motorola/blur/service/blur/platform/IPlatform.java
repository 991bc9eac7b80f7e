/*
 * Declares the platform contract with no implementation. The top-level getters hand out a Context,
 * SharedPreferences and one object for each nested interface, so callers such as the user-auth
 * classes reach settings, device data, network state and logging through one IPlatform taken from
 * BlurServiceMother. The nested interfaces only group related queries and hold no state of their
 * own. Caching and call order are left to the implementing class.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Platform services the service's parts (web-service engine, back-off, provisioning, userauth)
 * obtain through BlurServiceMother: Context, settings, log, device and network.
 */
public interface IPlatform {
    /**
     * Fields in an interface are implicitly public, static and final, so TAG is one constant seen
     * by every implementer and caller.
     */
    public String TAG = "IPlatform";
    
    /**
     * Returns a PowerManagerWakeLock, whose only operations are acquire and release.
     */
    public PowerManagerWakeLock newWakeLock();

    /**
     * Takes a tag and a message at the verbose, info, warn, error and debug levels, with overloads
     * of w and e that also carry a Throwable.
     */
    public interface Logger {
        public void v(String tag, String msg);
        public void i(String tag, String msg);
        public void w(String tag, String msg);
        public void w(String tag, String msg, Throwable t);
        public void e(String tag, String msg);
        public void e(String tag, String msg, Throwable t);
        public void d(String tag, String msg);
        public void registerTag(String tag);
        public boolean isDebugLoggable(String tag);
        public boolean isLoggable(String tag, int level);
    }

    public interface Services {
        public void runTask(Runnable r);
    }

    /**
     * Getters typed Integer, Boolean or Long can return null, so code that unboxes them into
     * primitives must check first; getInt, getString and getBoolean take the fallback value as an
     * argument instead.
     */
    public interface Configurations {
        public Integer getSocketTimeout();

        public Integer getSchedulerPoolSize();

        public Integer getThreadPoolSize();

        public Integer getChunkSize();

        public Integer getChunkSizeDefault();

        public int[] getBackOffTimeValues();

        public String getConfigValue(String key);

        public boolean setConfigValue(String key, String value);

        public int getInt(String key, int defaultValue);

        public String getString(String key, String defaultValue);

        public boolean getBoolean(String key, boolean defaultValue);

        public String getProxyHost();

        public int getProxyPort();
        
        public Boolean useIMEIAsUniqueIdentifier();

        public String getMmiApiBaseUrl();

        /**
         * The user-auth classes read this id: LoginUser and CreateUser put it in the JSON body,
         * and UnlinkUser sends no request at all when it is empty.
         */
        public String getMMApiDeviceID();
        public String getMMApiSettingsVersion();
        public String getMMApiSessionToken();

        public Boolean useApnProxy();

        public Long getTimeSkew();

        public Integer getWakelockTime();
        
        public String getOAuthToken();
        
        public String getOAuthSecret();

        public String getCCEAppId();

        public String getCCEAppSecret();
        
        public String getDeviceProvisionedTime();
        
        public Boolean getSendPersonalInfo();
    }

    public interface DeviceInfo {
        public String getBuildNumber();

        public String getHardwareType();

        public String getHardwareTypeFromBlurVersion();

        public String getHardwareRevision();

        public String getSWVersion();

        public String getSWChksum();

        public String getCarrier();

        public String getBotaConfigId();

        public String getCarrierFromBlurVersion();

        public String getCountry();

        public String getCountryFromBlurVersion();

        public String getLanguage();

        public String getOSVersion();

        public String getBuildFingerprint();
        
        public String getSerialNumber();

        public String getBarcode();
        
        public String getPhoneNumber();
        
        /**
         * The overloads with simNumber pick one SIM, while the no-argument forms take no SIM
         * index.
         */
        public String getPhoneNumber(int simNumber);

        public String getIMSI();
        
        public String getIMSI(int simNumber);
        
        public String getIMEI();
        
        public String getIMEI(int simNumber);

        public String getMEID();
    }

    public interface Network {
        public boolean hasNetwork();

        public boolean isWifi();

        public boolean isMobile();

        public boolean isEthernet();

        public Integer getWanType();

        public boolean isWan();

        public String getWanTypeAsString();
        
        public String getApnName();
    }

    public interface PowerManagerWakeLock {
        public void acquire();

        public void release();
    }

    public interface Utilities {
    }

    /**
     * The user-auth classes use this Context to get their package name and to send their result
     * broadcasts.
     */
    public Context getContext();
    
    public SharedPreferences getSharedPreferences();
    
    public Logger getLogger();
    
    public Configurations getConfiguration();

    public DeviceInfo getDeviceInfo();

    public Network getNetwork();
}
