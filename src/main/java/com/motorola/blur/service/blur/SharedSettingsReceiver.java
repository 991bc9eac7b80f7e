/*
 * Answers CCE_SEND_SETTINGS broadcasts from other apps with the values of requested settings,
 * chosen by an explicit key list, a regular expression over key names, or both. onReceive checks
 * the request extras on the caller's thread and, if they are unusable, broadcasts an
 * invalid-parameter error at once. Otherwise _sendSettings reads the values on a new thread, from
 * the CCEUtils database on MOTO devices and from the blur_services_config shared preferences
 * elsewhere. Every response goes out as CCE_SEND_SETTINGS_RESPONSE, with the requesting app name
 * as its category, and requires receivers to hold the INTERACT_BLUR_SERVICE permission. Settings
 * in the CCE category are never returned.
 */
package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SharedSettingsReceiver extends BroadcastReceiver {
    private static final String PREFS_NAME = "blur_services_config";
    private static final String LOG_TAG = "CCE";
    private static final boolean LOCAL_LOGV = false;
    /**
     * Static and created lazily by the first _sendSettings worker; it also serves as the lock that
     * serializes every response build and every pattern query.
     */
    private static SharedPreferences mPrefs = null ;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        CCEUtils.setAppContext(context.getApplicationContext());
        if (action.equals("com.motorola.cce.Actions.CCE_SEND_SETTINGS")) {
            boolean reqOk = true;
            String appName = intent.getStringExtra("com.motorola.cce.sharedsettings.appName");
            String settingsPattern = intent.getStringExtra("com.motorola.cce.sharedsettings.settingsPattern");
            Object settingsList = intent.getSerializableExtra("com.motorola.cce.sharedsettings.settingsList");
            boolean defaultsOk = intent.getBooleanExtra("com.motorola.cce.sharedsettings.defaultsOk", false);
                
            // Without an app name no response can be addressed, so the request is dropped with no
            // reply.
            if (appName == null || appName.equals("")) {
                Log.i(LOG_TAG, "App Name not specified .. ignoring request");
                return;
            }

            Log.d(LOG_TAG, "App " + appName + " requested CCE to send settings");

            // Each check below only clears reqOk, so every problem is logged before the single
            // error response is sent.
            if ((settingsList == null) && (settingsPattern == null)) {
                Log.i(LOG_TAG, "No setting list or pattern found .. ignoring request");
                reqOk = false;
            } 
            // Only an ArrayList is accepted as the list, and its elements are later read as String
            // keys.
            if (settingsList != null && !(settingsList instanceof ArrayList)) {
                Log.i(LOG_TAG, "Expecting settingsList as a HashMap but got some other object .. ignoring request");
                reqOk = false;
            }
            if (settingsPattern != null) {
                try {
                    // Compiling here only validates the pattern; it is compiled again when
                    // queried. An empty pattern compiles, passes this check, and is skipped later,
                    // so a request with "" as its only selector gets an errorOk reply with no
                    // values.
                    Pattern.compile(settingsPattern);
                } catch (PatternSyntaxException e) {
                    Log.i(LOG_TAG, "Settings pattern is not a regular expression .. ignoring request");
                    reqOk = false;
                }
            }
            
            if (!reqOk) {
                Intent rspIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
                rspIntent.putExtra("com.motorola.cce.sharedsettings.error", "com.motorola.cce.sharedsettings.errorInvalidParam");
                rspIntent.addCategory(appName);
                context.sendBroadcast(rspIntent,"com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
            } else {
              // The unchecked cast is reached only after the instanceof test above has passed or
              // with a null list.
              _sendSettings(context, appName, (ArrayList<String>)settingsList, settingsPattern, defaultsOk);
            }
        }
    } // End onReceive

    /**
     * Returns the matching key/value pairs, or null when nothing matched or the preferences could
     * not be read. matches() needs the whole key to fit, so "mmapi.*" selects "mmapi_url" while
     * "mmapi" alone does not. Non-MOTO reads rely on mPrefs having been set by the _sendSettings
     * worker, which already holds the same lock; Java monitors are reentrant, so the nested
     * synchronized does not block.
     */
    private static HashMap<String, String> _querySettingsByPattern(String pattern, Context context) {
        HashMap<String, String> settingsMap = new HashMap<String, String>();

        Pattern p = Pattern.compile(pattern);
        if (BSUtils.getDeviceType(context).equals(Configuration.MMApiDeviceType.MOTO.toString())) {
            HashMap<String, String> keyStore = CCEUtils.readFromDB();
            for(Map.Entry<String, ?> entry : keyStore.entrySet()) {
                String key = entry.getKey();
                // Values of any stored type are turned into strings with toString().
                String val = entry.getValue().toString();
                Matcher m = p.matcher(key);

                if (m.matches()) {
                    Configuration config = Configuration.getConfig(key);
                    if ((config != null) && (config.category() == Configuration.Category.CCE))
                        continue;
                    settingsMap.put(key, val);
                }
            }
        } else {
            synchronized (mPrefs) {
                Map<String, ?> values = mPrefs.getAll();
                settingsMap = new HashMap<String, String>();
                try {
                    for(Map.Entry<String, ?> entry : values.entrySet()) {
                        String key = entry.getKey();
                        String val = entry.getValue().toString();
                        Matcher m = p.matcher(key);

                        if (m.matches()) {
                            Configuration config = Configuration.getConfig(key);
                            if ((config != null) && (config.category() == Configuration.Category.CCE))
                                continue;
                            settingsMap.put(key, val);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "_querySettingsByPattern() failed to read shared prefs: " + e);
                    return null;
                }
            }
        }
        return (settingsMap.isEmpty() ? null : settingsMap);
    }

    /**
     * The whole lookup runs on a new thread per request, so onReceive returns at once; concurrent
     * requests take turns on the mPrefs lock.
     */
    private void _sendSettings(final Context context,final String appName, final ArrayList<String> settingsList, final String settingsPattern, final boolean defaultsOk) {

        final Runnable r = new Runnable() {
            public void run() {
                boolean isNonMoto = false;
                boolean isMoto = false;
                
                // Any device type other than MOTO, including NONMOTO and OLDMOTO, reads from
                // shared preferences below.
                if (BSUtils.getDeviceType(context).equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
                    isNonMoto = true;
                } else if (BSUtils.getDeviceType(context).equals(Configuration.MMApiDeviceType.MOTO.toString())) {
                    isMoto = true;
                }
                
                if (mPrefs == null) {
                    mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
                }
                synchronized (mPrefs) {
                    HashMap<String,String> settingsValues = new HashMap<String,String>();
                    Intent rspIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
                    rspIntent.addCategory(appName);
                    
                    // A missing or empty device id means the device is not provisioned. With
                    // defaultsOk false, the reply then carries only the not-provisioned error and
                    // no values.
                    String deviceId = "";
                    if (isMoto) {
                        deviceId = CCEUtils.getValueFromDB(Configuration.MMAPI_DEVICE_ID.dbName());
                    } else {
                        deviceId = mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(),"");
                    }
                    
                    if (!defaultsOk && (deviceId == null || deviceId.equals(""))) {
                        Log.i(LOG_TAG, "_sendSettings: Error device is not provisioned yet");
                        rspIntent.putExtra("com.motorola.cce.sharedsettings.error", "com.motorola.cce.sharedsettings.errorDeviceNotProvisioned");
                    } else {
                        // List keys that are absent from the store are left out rather than sent
                        // as null.
                        if (settingsList != null) {
                            Iterator<String> it = settingsList.iterator();
                            while (it.hasNext()) {
                                String settingKey = it.next();
                                
                                // Don't query for settings in the CCE category
                                Configuration config = Configuration.getConfig(settingKey);
                                if ((config != null) && (config.category() == Configuration.Category.CCE))
                                    continue;
                                
                                String settingValue = null;
                                if (isMoto) {
                                    settingValue =CCEUtils.getValueFromDB(settingKey);
                                } else {
                                    settingValue = mPrefs.getString(settingKey, null);
                                }
                                if (settingValue != null) {
                                    settingsValues.put(settingKey, settingValue);
                                }
                            }
                        }

                        // Pattern matches are merged after the list, so a key found both ways
                        // takes the pattern query's value; both come from the same store.
                        if (settingsPattern != null && settingsPattern.length() > 0) {
                            HashMap<String, String> matchedSettings= _querySettingsByPattern(settingsPattern,context);

                            if (matchedSettings != null) {
                                Iterator it = matchedSettings.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry pairs = (Map.Entry)it.next();
                                    settingsValues.put((String)pairs.getKey(),(String)pairs.getValue());
                                    it.remove();
                                }
                            }
                        }

                        rspIntent.putExtra("com.motorola.cce.sharedsettings.error", "com.motorola.cce.sharedsettings.errorOk");
                        // The map is sent with errorOk even when it is empty.
                        rspIntent.putExtra("com.motorola.cce.sharedsettings.settingsValues", settingsValues);
                    }
                    
                    context.sendBroadcast(rspIntent,"com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                    
                }
            } // end of run()
        }; // end of runnable

        Thread thread = new Thread(r);
        thread.start();
    } // end send settings
} // end SharedSettingsReceiver
