/*
 * Declares the configuration store used by checkin. It covers the interval, event and upload
 * limits, and log level, along with which logs to report and state kept from the last checkin. It
 * also holds per-hour checkin counting, the upload limit rule, dropbox tracking and plain string
 * key access. BcsTimer relies on interval() and on getConfigValue and setConfigValue to keep its
 * last-checkin time.
 */
package com.motorola.ccc.checkin;

import com.motorola.data.gcs.protobuf.CommonProtocol;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * The Checkin Service Configuration interface
 */
interface IBcsConfig {
    /**
     * BcsTimer multiplies this by 60,000, so it reads the value as minutes; 360 gives 21,600,000
     * ms.
     */
    public int interval();

    public int events();

    public int eventsPerCall();

    /**
     * The most uploads one checkin run makes; BcsCore stops the run once its call count passes it.
     */
    public int maxCalls();

    public int maxUploadSize();

    public int logLevel();

    public int tagsSentinel();

    public boolean reportKernelLogs();

    public boolean reportCrashLogs();

    public boolean reportMiscLogs();

    public boolean justBooted();

    public String checkinEventTagsToLog();

    public String processTagsToLog();

    public int[] kernelEventTagsToLog();

    public String lastCheckinMetadata();

    public String lastCheckinDevProps();

    public String lastCheckinSwVersion();

    public boolean uploadCheckinOverWifi();

    public String getSWChangeTime();

    public void clearCheckin();

    public boolean needCheckin();

    public boolean softwareWasUpdated();

    public void update();

    public boolean updatedConfig();

    public void updateSWChangeTime(long newChangeTime);

    public void updateLastCheckinMetadata(String metadata);

    public void updateLastCheckinDevProps(String devProps);

    public void updateLastCheckinSwVersion(String version);

    public CommonProtocol.DeviceType deviceType();

    /**
     * Declared with increment, reset, a per-hour maximum and a counter start time; the shown code
     * does not say how the hour window is measured.
     */
    public int checkinsInLastHour();

    public void incCheckinsForLastHour();

    public void resetCheckinsForLastHour();

    public int maxCheckinsPerHour();

    public long maxCheckinCounterStartTime();

    public void updateMaxCheckinCounterStartTime(long time);

    public long getPrivacyBitField();

    public void logCurrentPrivacyProfile();

    public void updatePrivacyProfile(long bitField, Object profile);

    public boolean uploadLimitRuleEnabled();

    public int uploadLimitRuleSize();

    public int uploadLimitRulePeriod();

    public long uploadLimitRuleStartTime();

    public void updateUploadLimitStartTime(long time);

    public int uploadLimitCurrentUploadedSize();

    public void updateUploadLimitCurrentUploadedSize(int size);

    public String lastDropboxCheckin();

    public void updateLastDropboxCheckin(String lastDBEntry);

    public ArrayList<String> getBlacklistedDropboxTagsList();

    /**
     * BcsTimer treats a null result as no stored value and catches any exception from parsing it.
     */
    public String getConfigValue(String name);

    public String getDeviceId();

    public String getSwVersion();

    /**
     * BcsTimer ignores the boolean result when it stores the last checkin time.
     */
    public boolean setConfigValue(String name, String value);

    public void updateSettings(HashMap checkinSettings);
}
