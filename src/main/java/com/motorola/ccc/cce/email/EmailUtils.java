/*
 * Shared helpers for the email package. Prefs wraps the private SharedPreferences file
 * "email_service" with typed get, set and remove calls that tolerate a null Context, and it holds
 * the retry state of MarketingOptInGetterReceiver. Utils reads and writes service configuration,
 * MotoID account data and build-version details. It logs any failure and returns null or false
 * instead, so callers must treat every string getter as possibly null.
 */
package com.motorola.ccc.cce.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Version;
import com.motorola.blur.service.blur.accounts.AccountHelper;

import java.io.IOException;

public class EmailUtils {
    /**
     * Prefix of the log tags used by the other classes in this package.
     */
    public static final String LOG_TAG = "EmailService";

    /**
     * Every method returns the default or does nothing when the Context is null. Writes use
     * apply(), which updates the in-memory values at once so the next read sees them, while saving
     * to disk in the background.
     */
    static class Prefs {
        private static final String PREFS_NAME = "email_service";

        /**
         * Returns defaultValue for a null Context, a missing key, or a key that holds another
         * type. For example, a key written with the int setter and read here throws
         * ClassCastException, which is swallowed, so defaultValue comes back.
         */
        public static String getValue(Context context, String key, String defaultValue) {
            String result = defaultValue;

            if (context != null) {
                try {
                    result = getPrefs(context).getString(key, defaultValue);
                } catch (ClassCastException e) {
                    // the value is of different type; ignore
                }
            }

            return result;
        }

        public static void setValue(Context context, String key, String value) {
            if (context != null) {
                getPrefs(context).edit().putString(key, value).apply();
            }
        }

        /**
         * Same fallback rules as the String getter: a null Context, a missing key or a key of
         * another type all give defaultValue.
         */
        public static boolean getValue(Context context, String key, boolean defaultValue) {
            boolean result = defaultValue;

            if (context != null) {
                try {
                    result = getPrefs(context).getBoolean(key, defaultValue);
                } catch (ClassCastException e) {
                    // the value is of different type; ignore
                }
            }

            return result;
        }

        public static void setValue(Context context, String key, boolean value) {
            if (context != null) {
                getPrefs(context).edit().putBoolean(key, value).apply();
            }
        }

        /**
         * Same fallback rules as the other getters; a missing key gives defaultValue, which lets
         * callers treat absence as zero.
         */
        public static int getValue(Context context, String key, int defaultValue) {
            int result = defaultValue;

            if (context != null) {
                try {
                    result = getPrefs(context).getInt(key, defaultValue);
                } catch (ClassCastException e) {
                    // the value is of different type; ignore
                }
            }

            return result;
        }

        public static void setValue(Context context, String key, int value) {
            if (context != null) {
                getPrefs(context).edit().putInt(key, value).apply();
            }
        }

        public static boolean hasValue(Context context, String key) {
            // Returns false for a null Context.
            return context != null ? getPrefs(context).contains(key) : false;
        }

        public static void removeValue(Context context, String key) {
            if (context != null) {
                getPrefs(context).edit().remove(key).apply();
            }
        }

        public static void clearAll(Context context) {
            if (context != null) {
                getPrefs(context).edit().clear().apply();
            }
        }

        /**
         * Returns null for a null Context, but every caller checks the Context first, so the null
         * is never dereferenced.
         */
        private static SharedPreferences getPrefs(Context context) {
            return context != null
                    ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    : null
                    ;
        }
    }

    /**
     * Each lookup catches its failures, logs them under LOG_TAG and returns null, false or nothing
     * instead of throwing.
     */
    static class Utils {
        public static String getConfigValue(String key) {
            String result = null;

            try {
                // Any exception, not only a missing key, makes this return null.
                result = BlurServiceMother.getConfigValue(key);
            } catch (final Exception e) {
                Log.e(LOG_TAG, "got " + e);
            }

            return result;
        }

        public static void setConfigValue(String key, String value) {
            try {
                BlurServiceMother.setConfigValue(key, value, false);
            } catch (final Exception e) {
                Log.e(LOG_TAG, "got " + e);
            }
        }

        /**
         * Boolean.parseBoolean is true only for "true" in any letter case, so a missing, null or
         * failed configuration value gives false.
         */
        public static boolean getOptInDefault() {
            final String optin = EmailUtils.Utils.getConfigValue(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName());

            return Boolean.parseBoolean(optin);
        }

        /**
         * Normalises the stored text to "true" or "false": "TRUE" is stored as "true", while "yes"
         * or null is stored as "false".
         */
        public static void setOptInDefault(String state) {
            EmailUtils.Utils.setConfigValue(
                    Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName(),
                    Boolean.toString(Boolean.parseBoolean(state))
                    );
        }

        public static String getAppId() {
            return EmailUtils.Utils.getConfigValue(Configuration.MMAPI_APP_ID.dbName());
        }

        public static String getAppSecret() {
            return EmailUtils.Utils.getConfigValue(Configuration.MMAPI_APP_SECRET.dbName());
        }

        public static String getDeviceId() {
            return EmailUtils.Utils.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
        }

        /**
         * A device counts as provisioned only when a device id is present; a failed lookup returns
         * null and so counts as not provisioned.
         */
        public static boolean isDeviceProvisioned() {
            return !TextUtils.isEmpty(EmailUtils.Utils.getDeviceId());
        }

        /**
         * Reads one account field for the fixed account type below; a null Context or any
         * exception gives null.
         */
        private static String getUserData(Context context, String key) {
            String result = null;

            if (context != null) {
                try {
                    result = AccountHelper.getAccountData(
                            context.getContentResolver(),
                            key,
                            "com.motorola.blur.service.bsutils.motorola"
                            );
                } catch (final Exception e) {
                    Log.e(LOG_TAG, "got " + e);
                }

            }

            return result;
        }

        /**
         * Returns user id as obtained from MotoID.
         *
         * May be <code>null</code>.
         */
        public static String getUserId(Context context) {
            return getUserData(context, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
        }

        /**
         * Returns user access token as obtained from MotoID.
         *
         * May be <code>null</code>.
         */
        public static String getUserToken(Context context) {
            return getUserData(context, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN");
        }

        /**
         * Provides carrier from BSS libs.
         */
        public static String getCarrier() {
            String result = null;

            // getCarrier and getCountry both parse the same version string. Only IOException is
            // caught, so any other exception from the parse reaches the caller.
            try {
                result = Version
                        .fromString(BSUtils.getBlurVersion())
                        .getCarrier()
                        ;
            } catch (final IOException e) {
                Log.e(LOG_TAG, "got " + e);
            }

            return result;
        }

        /**
         * Provides country from BSS libs.
         */
        public static String getCountry() {
            String result = null;

            try {
                result = Version
                        .fromString(BSUtils.getBlurVersion())
                        .getGeography()
                        ;
            } catch (IOException e) {
                Log.e(LOG_TAG, "got " + e);
            }

            return result;
        }

        /**
         * Tests if the device is network connected.
         */
        public static boolean isNetworkConnected(Context context) {
            // Returns false when the Context is null, when there is no ConnectivityManager, or
            // when there is no active network; otherwise it returns that network's connected
            // state.
            boolean isConnected = false;

            if (context != null) {
                final ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo info = mgr != null ? mgr.getActiveNetworkInfo() : null;
                isConnected = (info != null) && info.isConnected();
            }

            return isConnected;
        }
    }
}
