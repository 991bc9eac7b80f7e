/*
 * Stores activation-location state in one private SharedPreferences file, reached through a single
 * shared instance. Callers get the instance with getInstance, then read and write string and long
 * values by key. Every accessor is synchronized on that instance, and writes use apply, so they
 * return before the change reaches disk. The constants give shared names for keys and values used
 * with these accessors.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.SharedPreferences;

class ActivationLocationSettings {
    private static final boolean DEBUG_ENABLED = ActivationLocationService.DEBUG_ENABLED;
    static final String PREF_KEY_DEVICE_PROVISION_TIMESTAMP = "timestamp";
    static final String PREF_KEY_DATA = "data";
    static final String PREF_VALUE_POLLING_REGISTER = "register";
    static final String PREF_VALUE_POLLING_UNREGISTER = "unregister";
    static final String PREF_KEY_POLLING_MANAGER = "pollingManager";
    static final String PREF_KEY_DID_FIRST_RETRIES = "didFirstRetries";

    private final Context mContext;
    private static final String PREFS_NAME = "activation_location";

    private static final String TAG = "ActivationLocation";

    private static ActivationLocationSettings sInstance;

    /**
     * Creates the instance lazily on the first call, and is synchronized so two threads cannot
     * create two of them. It keeps the application context rather than the caller's, so holding it
     * in a static field does not keep an Activity alive.
     */
    public static synchronized ActivationLocationSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActivationLocationSettings(context.getApplicationContext());
        }
        return sInstance;
    }

    private ActivationLocationSettings(Context context) {
        mContext = context;
    }

    private synchronized SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent.
     */
    synchronized String getString(String key) {
        return getSharedPreferences().getString(key, null);
    }

    synchronized void setString(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 looks the same as no value; use contains to
     * tell them apart.
     */
    synchronized long getLong(String key) {
        return getSharedPreferences().getLong(key, 0);
    }

    synchronized void setLong(String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    synchronized boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    /**
     * Removes every entry in the file and is applied asynchronously, like the setters.
     */
    synchronized void clear() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.clear();
        editor.apply();
    }
}
