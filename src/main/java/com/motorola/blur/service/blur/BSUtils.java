/*
 * Static helpers that the service's components call instead of calling the platform APIs directly.
 * The broadcast and receiver methods attach one permission string, so only apps holding it get
 * what this code sends or reach the receivers it registers; sendIntent also limits delivery to
 * this package. The property and settings readers return an empty string, null or false on absence
 * or failure instead of throwing, so callers must read those values as "not available".
 */
package com.motorola.blur.service.blur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Helpers the service's parts share: broadcasts among the apps holding the service permission,
 * the stored device type, system properties and settings.
 */
public final class BSUtils {
    private static final String LOG_TAG = "BSUtils";
    /**
     * Every send and register here uses this permission except the overload that takes its own.
     */
    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
    /**
     * The private shared-preferences file that holds the device type.
     */
    private static final String PREFS_NAME = "blur_services_config";
    private static final String BLUR_VERSION_PROP = "ro.build.version.full";

    private BSUtils() {
    }

    /**
     * Sends to the receivers that hold the service permission.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent, PERMISSION);
    }

    public static void sendBroadcast(Context context, Intent intent, String receiverPermission) {
        context.sendBroadcast(intent, receiverPermission);
    }

    /**
     * Sends an intent to this app's own receivers.
     */
    public static void sendIntent(Context context, Intent intent) {
        // setPackage changes the caller's intent in place, so the intent stays limited to this
        // package if it is sent again.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, PERMISSION);
    }

    public static void sendOrderedBroadcast(Context context, Intent intent, BroadcastReceiver resultReceiver) {
        // RESULT_OK is the initial result code, and no initial data or extras are set; a null
        // scheduler runs resultReceiver on the main thread.
        context.sendOrderedBroadcast(intent, PERMISSION, resultReceiver, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Registers a receiver that only senders holding the service permission reach.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // A null scheduler runs onReceive on the main thread.
        context.registerReceiver(receiver, filter, PERMISSION, null);
    }

    /**
     * A receiver that is not registered is ignored.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, and
            // catching it makes a second unregister harmless.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "unregisterReceiver(): not registered: " + receiver);
        }
    }

    public static Intent getWSProxyServiceIntent(Context context) {
        // The explicit package keeps the bind inside this app and lets it resolve on releases that
        // refuse implicit service intents.
        return new Intent("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC").setPackage(context.getPackageName());
    }

    public static Intent getPollingManagerServiceIntent(Context context) {
        return new Intent("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC").setPackage(context.getPackageName());
    }

    public static void setComponentEnabled(Context context, ComponentName component, boolean enabled) {
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(component,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The device type the startup receiver stored (a Configuration.MMApiDeviceType name), or ""
     * before it has run.
     */
    public static String getDeviceType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key is the setting's dbName, so changing that string leaves a value stored under the
        // old key unread.
        return prefs.getString(Configuration.DEVICE_TYPE.dbName(), "");
    }

    /**
     * The system property's value, "" when it is not set.
     */
    public static String getSystemStringProperty(String key) {
        return SystemProperties.get(key, "");
    }

    public static String getBlurVersion() {
        return getSystemStringProperty(BLUR_VERSION_PROP);
    }

    public static String readBarcode() {
        return getSystemStringProperty("ro.barcode");
    }

    public static String getSWChksum() {
        return getSystemStringProperty("ro.build.version.checksum");
    }

    public static String getBootDevice() {
        return getSystemStringProperty("ro.boot.bootdevice");
    }

    /**
     * The default locale as a language tag, e.g. "en-US".
     */
    public static String composeLangString() {
        return Locale.getDefault().toLanguageTag();
    }

    public static boolean isMultiSimDevice() {
        String config = getSystemStringProperty("persist.radio.multisim.config");
        // Only these two values count; an unset property reads as "" and gives false.
        return "dsds".equals(config) || "dsda".equals(config);
    }

    public static boolean isCDMAOnlyDevice(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives false instead of a NullPointerException.
        return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    public static String getStringFromSettingsProvider(Context context, String name) {
        try {
            // Returns null both when the setting is absent and when the read throws, for example a
            // SecurityException.
            return Settings.System.getString(context.getContentResolver(), name);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "getStringFromSettingsProvider(): " + name + ": " + e);
            return null;
        }
    }

    public static boolean storeStringToSettingsProvider(Context context, String name, String value) {
        try {
            // Returns false both when the provider refuses the write and when the write throws.
            return Settings.System.putString(context.getContentResolver(), name, value);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "storeStringToSettingsProvider(): " + name + ": " + e);
            return false;
        }
    }
}
