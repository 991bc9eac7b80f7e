/*
 * Reaches a settings provider class only through reflection, so the app keeps running on devices
 * where that class is absent. The single shared instance resolves the provider's static getInt,
 * putInt and getUriFor methods once. Each public call then invokes the resolved method with the
 * stored context's content resolver. Any lookup or call failure is logged and turned into a
 * fallback value instead of an exception.
 */
package com.motorola.ccc.checkin;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Helper class to interact with the Motorola Settings.
 *
 * Implementation notes: should not crash if accessing settings not
 * available. Also, there is no way to check settings availability, other than trying to
 * get a value and seeing if an exception is raised.
 */
public class MotorolaSettings {

    private static final String TAG = "global frequency";

    static final int SETTING_AVAILABLE = 1;
    static final int SETTING_UNAVAILABLE = 0;
    static final int SETTING_UNKNOWN = -1;

    private static final String MOTO_SETTINGS_PROVIDER_CLASS_NAME =
        "com.motorola.android.provider.MotorolaSettings";

    /**
     * Created on the first getInstance call and kept for the process; later calls ignore their
     * context argument.
     */
    private static MotorolaSettings sInstance;

    private final Context mContext;

    /**
     * Each Method stays null if its lookup failed, and every public method tests for null before
     * invoking.
     */
    private Method mPutInt;
    private Method mGetInt;
    private Method mGetIntNoDefault;
    private Method mGetUriFor;

    private MotorolaSettings(Context context) {
        mContext = context;

        try {
            Class<?> klass = Class.forName(MOTO_SETTINGS_PROVIDER_CLASS_NAME);

            mGetInt =
                    klass.getMethod("getInt", ContentResolver.class, String.class,
                            int.class);
            mPutInt =
                    klass
                            .getMethod("putInt", ContentResolver.class,
                                    String.class, int.class);
            mGetIntNoDefault =
                    klass.getMethod("getInt", ContentResolver.class, String.class);
            mGetUriFor =
                    klass.getMethod("getUriFor", String.class);
        } catch (Throwable t){
            Log.e(TAG, "MotorolaSettings class error: ", t);
        }
    }

    public static final synchronized MotorolaSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MotorolaSettings(context);
        }

        return sInstance;
    }

    // By doing the getInt() with no default value, it will throw an exception
    // if there is no such setting.
    public int isIntSettingAvailable(String name) {
        // Only SETTING_AVAILABLE or SETTING_UNAVAILABLE is returned here, never SETTING_UNKNOWN; a
        // failed lookup counts as unavailable.
        if(mGetIntNoDefault != null) {
            try {
                mGetIntNoDefault.invoke(null, mContext.getContentResolver(), name);
                return SETTING_AVAILABLE;
            }catch (Throwable t){
                Log.d(TAG, "MotorolaSettings - Setting not available for: " + name);
                return SETTING_UNAVAILABLE;
            }
        }
        else
            return SETTING_UNAVAILABLE;
    }

    public int getInt(String name, int def) {
        try{
            // The static method is invoked with a null receiver and the boxed Integer is unboxed.
            // A missing method, a thrown exception or a failed cast all yield def.
            return (mGetInt != null) ? (Integer) mGetInt.invoke(null, mContext
                    .getContentResolver(), name, def) : def;

        } catch (Throwable t) {
            Log.e(TAG, "MotorolaSettings - getInt error: ", t);
            return def;
        }
    }

    public boolean putInt(String name, int value) {
        boolean ret = false;
        try {
            // Returns false when the method is missing, when the call throws, or when the provider
            // itself reports false.
            ret = (mPutInt != null) ? (Boolean) mPutInt.invoke(null, mContext
                    .getContentResolver(), name, value) : false;
        } catch (Throwable t) {
            Log.e(TAG, "MotorolaSettings - putInt error: ", t);
        }

        return ret;
    }

    public Uri getUriFor(String name) {
        Uri uri = null;
        try {
            // Null means either a failed lookup or a failed call; callers cannot tell which.
            uri = (mGetUriFor != null) ? (Uri) mGetUriFor.invoke(null, name) : null;
        } catch (Throwable t) {
            Log.e(TAG, "MotorolaSettings - getUriFor error: ", t);
        }

        return uri;
    }
}
