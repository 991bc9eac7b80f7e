/*
 * Obtains a server device ID and session token for the device, renews them, and stores the
 * returned credentials and settings, announcing results through broadcasts. Work starts in
 * onReceive, which calls createDeviceIdOrLogin; that method checks isRequestAllowed, marks a
 * request outstanding and asks Nonce for a nonce. A later CCE_CONTINUE_PROVISION_DEVICE broadcast
 * carrying nonce and signature drives continueCreateDeviceIdOrLogin, which builds a JSON payload
 * and hands it to MMApiWebService through executeRequest. The web service calls back into
 * handleResponse, which clears the outstanding flag, stores the results and arms an alarm whose
 * expiry broadcast starts the next login. Server errors go through handleDMError and
 * MMApiBackOffService, whose try-now broadcast replays mBackOffReqType.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.CCEUtils;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.util.os.FileUtils;
import com.motorola.dp.exception.DPException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own broadcast receiver for the trigger actions and as the callback that
 * MMApiWebService invokes with the result of each request it starts.
 */
public final class MMApiProvisionService extends BroadcastReceiver implements
        IDeviceProvisioning, MMApiWebService.WSRequestCallback {

    public static final String LOG_TAG = "MMApiProvisionService";

    public static final String MMAPI_FORCED_LOGIN_ACTION = "com.motorola.blur.service.mmapi.force.login";
    public static final String MMAPI_FORCED_LOGIN_REASON = "KEY_REQUEST_REASON";
    public static final String MMAPI_FORCED_LOGIN_REASON_C2DM = "c2dm";
    public static final String MMAPI_FORCED_LOGIN_REASON_SESSION_INVALID = "invalid_session";

    private static final String KEY_ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";
    public static final String UPDATE_DEVICE_INFO = "com.motorola.blur.service.update.device.info";
    public static final String CCE_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.mmapi.config.updated";
    public static final String MMAPI_SESSION_EXPIRED_ACTION = "com.motorola.blur.service.mmapi.session.expired";
    public static final String MMAPI_SUCCESSFUL_LOGIN_ACTION = "com.motorola.blur.service.mmapi.succesful.login";
    /**
     * Back-off identities passed to MMApiBackOffService; the try-now handler in onReceive retries
     * only for the response and login-limit names, not for the request name.
     */
    private static final String BACKOFF_RESPONSE_APP_NAME = "MMApiProvisionServiceResponse";
    private static final String BACKOFF_REQUEST_APP_NAME = "MMApiProvisionServiceRequest";
    private static final String LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME = "MMApiProvisionServiceLimitLoginReqs";
    private static final String VALUE = "value";
    private static final String KEY = "key";
    /**
     * Set once by getInstance and never reset here, so every later getInstance call returns this
     * first object.
     */
    private static MMApiProvisionService instance_ = null;
    /**
     * Upper cap, in seconds, on a server-sent retry_after value: 30 * 60 = 1800 s; handleDMError
     * also uses it when the value is zero or negative.
     */
    private static final int MAX_RETRY_AFTER_SECS = 30 * 60;
    /**
     * Session lengths are in seconds: the default 24 * 60 * 60 = 86400 s is used when the server's
     * expiration cannot be parsed.
     */
    private static final int DEFAULT_SESSION_EXPIRATION_INTERVAL = 24 * 60 * 60;
    /**
     * Lower clamp for the session alarm: 1800 s, so a very short server session still waits at
     * least 30 minutes before the next login.
     */
    private static final int MIN_SESSION_EXPIRATION_INTERVAL = 30 * 60;
    /**
     * Upper clamp for the session alarm: 7 * 24 * 60 * 60 = 604800 s.
     */
    private static final int MAX_SESSION_EXPIRATION_INTERVAL = 7 * 24 * 60 * 60;
    /**
     * Config key under which handleResponse records the wall-clock time, in milliseconds, of the
     * last successful response.
     */
    private static final String PROVISION_TIME = "blur.service.mother.provisionTime";
    /**
     * Config flag that handleResponse resets to "false" and isRequestRequired flips back to
     * "true".
     */
    private static final String PROVISION_FLAG = "provision.flag";
    /**
     * Written once, on the first successful response, by saveActivationTime; its existence is the
     * test in isFirstTimeActivation.
     */
    private static final String ACTIVATION_TIME_FILE_PATH = "/pds/public/svcs/activation_date";
    private static final String ACTIVATION_TIME_FILE_GROUP = "mot_tcmd";

    /**
     * True from the moment createDeviceIdOrLogin accepts a request until handleResponse runs or
     * setOutstandingReq changes it; isRequestAllowed rejects new requests while it is set.
     */
    private boolean mOutstandingReq = false;
    private IPlatform mEnv;
    private IPlatform.Configurations mConfig;
    private IPlatform.Logger mLog;
    private IPlatform.Network mNetwork;
    private String mDeviceId;
    private String mSessionToken;
    /**
     * Holds the raw expiration string from the server, while the stored config value is the
     * clamped number of seconds.
     */
    private String mSessionExpiration;
    private String mSettingsVersion;
    private String mAppId;
    private String mAppSecret;
    private PendingIntent mPendingIntent;
    private MMApiBackOffService mBackOffService;
    private MMApiWebService mMMApiWS;
    /**
     * Request type replayed when the back-off service later broadcasts try-now; set by
     * handleDMError on a server back-off and by onReceive when the forced-login limit is hit.
     */
    private request_type mBackOffReqType;
    /**
     * One-shot override read and cleared by isLoginRequired so that a login is sent even while the
     * stored session is still valid.
     */
    private boolean mForceLogin;
    /**
     * Counts forced logins with the invalid-session reason since the last session-expired alarm;
     * compared against mMaxForcedLoginCnt.
     */
    private int mNumOfForcedLogins;
    /**
     * Limit parsed from config in the constructor; 0, including an unparsable or missing value,
     * means no limit.
     */
    private int mMaxForcedLoginCnt;
    /**
     * Nonce and signature come from the continue broadcast and are copied into every request
     * payload; an empty nonce makes continueCreateDeviceIdOrLogin drop the request.
     */
    private String mNonce = "";
    private String mSignature = "";
    /**
     * Type accepted by the last createDeviceIdOrLogin call; only testprov reads it back.
     */
    private request_type mReqType;
    private IPlatform.DeviceInfo mDevInfo;

    /**
     * Result codes sent, as their names, in the provisioning response broadcast.
     */
    private enum Error {
        ERROR_OK, ERROR_NET, ERROR_ALREADY, ERROR_FAIL
    }

    /**
     * Set when an invalid-credentials reply to a login triggers re-provisioning; it lets that
     * create request past the already-provisioned check and suppresses the next provisioning-done
     * broadcast, which then clears it.
     */
    private boolean provisioningReqOnLoginError = false;

    /**
     * Reads app credentials and the forced-login limit from configuration, prepares the
     * session-expiry PendingIntent and registers for the trigger actions; it runs once, through
     * getInstance.
     */
    private MMApiProvisionService(IPlatform env, MMApiWebService ws) {
        mEnv = env;
        mMMApiWS = ws;
        mConfig = mEnv.getConfiguration();
        mLog = mEnv.getLogger();
        mNetwork = mEnv.getNetwork();
        mAppId = mConfig.getCCEAppId();
        mAppSecret = mConfig.getCCEAppSecret();
        // Senders must hold this permission for their broadcasts to reach this receiver; the same
        // string guards the settings-update broadcasts sent below.
        String permission = "com.motorola.blur.service.blur."
                + "Permissions.INTERACT_BLUR_SERVICE";
        // A single PendingIntent is reused for every session alarm, so each new AlarmManager.set
        // call replaces the previous pending alarm instead of adding another.
        mPendingIntent = PendingIntent.getBroadcast(mEnv.getContext(), 0,
                new Intent(MMAPI_SESSION_EXPIRED_ACTION), 0);
        mBackOffService = MMApiBackOffService.getInstance(env);
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing config value also lands in the catch below.
            mMaxForcedLoginCnt = Integer
                    .parseInt(mConfig
                            .getConfigValue(Configuration.MMAPI_MAX_LOGIN_ATTEMPTS
                                    .dbName()));
            mLog.d(LOG_TAG, "Configuring max forced login attempts to "
                    + mMaxForcedLoginCnt);
        } catch (NumberFormatException e) {
            mLog.e(LOG_TAG, "Error parsing MMAPI_MAX_LOGIN_ATTEMPTS .. ");
            // Zero disables the forced-login limit in onReceive.
            mMaxForcedLoginCnt = 0;
        }

        // Each action added here has a branch in onReceive; the session-expired action is the one
        // fired by the alarm set in handleResponse.
        IntentFilter filter = new IntentFilter(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION);
        filter.addAction(MMAPI_FORCED_LOGIN_ACTION);
        filter.addAction("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE");
        filter.addAction("com.motorola.blur.service.blur.Actions.CCE_CONTINUE_PROVISION_DEVICE");
        filter.addAction("com.motorola.blur.service.mmapi.trynow");
        filter.addAction(UPDATE_DEVICE_INFO);
        // Registered on the context from the environment, so shutdown must unregister on that same
        // context.
        env.getContext().registerReceiver(this, filter, permission, null);
        mLog.registerTag(MMApiProvisionService.LOG_TAG);
        mLog.d(LOG_TAG, "MMApiProvisionService created...");
    }

    /**
     * Double-checked lazy creation: the unlocked test avoids taking the class lock once the
     * instance exists, and the second test inside the lock stops two threads from both
     * constructing one. Arguments after the first call are ignored.
     */
    public static MMApiProvisionService getInstance(IPlatform env,
            MMApiWebService ws) {
        if (instance_ == null) {
            synchronized (MMApiProvisionService.class) {
                if (instance_ == null) {
                    instance_ = new MMApiProvisionService(env, ws);
                }
            }
        }
        return instance_;
    }

    /**
     * Stops delivery of the trigger broadcasts; responses to requests already started may still
     * arrive through handleResponse.
     */
    public void shutdown() {
        mLog.d(LOG_TAG, "Shutting down ...");
        mEnv.getContext().unregisterReceiver(this);
    }

    private boolean _hasPendingReq() {
        return mOutstandingReq;
    }

    /**
     * Used for the NONMOTO device type: writes device ID, token, clamped expiration and the device
     * identifiers into shared preferences in one editor batch.
     */
    private boolean _setMMApiCredInfo(String deviceID, String sToken,
            String sExpiration) {
        mLog.d(LOG_TAG, "_setMMApiCredInfo: storing credential info ");
        SharedPreferences prefs = mEnv.getSharedPreferences();
        IPlatform.DeviceInfo devInfo = mEnv.getDeviceInfo();
        // Locks on the preferences object, as _setMMApiSettings does, so the two methods do not
        // interleave their editor batches.
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            // Storing the value from the response
            edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), deviceID);
            edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), sToken);

            edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), sExpiration);
            // The provision time written here is what isLoginRequired adds the expiration to when
            // deciding whether the session is still valid.
            edit.putString(Configuration.PROVISION_TIME.dbName(), Long.toString(System
                    .currentTimeMillis()));

            edit.putString(Configuration.MMAPI_PHONE_NUM.dbName(), devInfo
                    .getPhoneNumber());
            edit.putString(Configuration.MMAPI_SERIAL_NUM.dbName(), devInfo
                    .getSerialNumber());
            edit.putString(Configuration.MMAPI_IMSI.dbName(), devInfo.getIMSI());
            edit.putString(Configuration.MMAPI_IMEI.dbName(), devInfo.getIMEI());

            // Multi-SIM devices also store the second slot's number, IMSI and IMEI; otherwise a
            // CDMA-only device stores its MEID instead. A device that is neither stores only the
            // first-slot values.
            if(BSUtils.isMultiSimDevice()){
                edit.putString(Configuration.MMAPI_PHONE_NUM2.dbName(), devInfo.getPhoneNumber(1));
                edit.putString(Configuration.MMAPI_IMSI2.dbName(), devInfo.getIMSI(1));
                edit.putString(Configuration.MMAPI_IMEI2.dbName(), devInfo.getIMEI(1));
            }
            else if (BSUtils.isCDMAOnlyDevice(mEnv.getContext())) {
                edit.putString(Configuration.MMAPI_MEID.dbName(), devInfo.getMEID());
            }
            // apply commits asynchronously, so the method returns true before the values reach
            // storage.
            edit.apply();
            return true;
        }
    }

    /**
     * MOTO device-type counterpart of _setMMApiCredInfo: writes the same keys one by one through
     * CCEUtils.insertIntoDB rather than a preferences batch.
     */
    private void setMMApiCredInfoToCentralapp(String deviceID, String sToken,
            String sExpiration) {
        Log.d("", "setMMApiCredInfoToCentralapp: storing credential info ");
        IPlatform.DeviceInfo devInfo = mEnv.getDeviceInfo();

        Log.i(" setMMApiCredInfoToCentralapp ", " value of device "
                + deviceID);

        CCEUtils.insertIntoDB(Configuration.MMAPI_DEVICE_ID.dbName(), deviceID);
        CCEUtils.insertIntoDB(Configuration.MMAPI_SESSION_TOKEN.dbName(), sToken);

        CCEUtils.insertIntoDB(Configuration.MMAPI_SESSION_EXPIRATION.dbName(),
                sExpiration);
        CCEUtils.insertIntoDB(Configuration.MMAPI_PHONE_NUM.dbName(),
                devInfo.getPhoneNumber());
        CCEUtils.insertIntoDB(Configuration.MMAPI_SERIAL_NUM.dbName(),
                devInfo.getSerialNumber());
        CCEUtils.insertIntoDB(Configuration.PROVISION_TIME.dbName(),
                Long.toString(System.currentTimeMillis()));
        CCEUtils.insertIntoDB(Configuration.MMAPI_IMSI.dbName(), devInfo.getIMSI());
        CCEUtils.insertIntoDB(Configuration.MMAPI_IMEI.dbName(), devInfo.getIMEI());

        if(BSUtils.isMultiSimDevice()){
            CCEUtils.insertIntoDB(Configuration.MMAPI_PHONE_NUM2.dbName(), devInfo.getPhoneNumber(1));
            CCEUtils.insertIntoDB(Configuration.MMAPI_IMSI2.dbName(), devInfo.getIMSI(1));
            CCEUtils.insertIntoDB(Configuration.MMAPI_IMEI2.dbName(), devInfo.getIMEI(1));
        }
        else if (BSUtils.isCDMAOnlyDevice(mEnv.getContext())) {
            CCEUtils.insertIntoDB(Configuration.MMAPI_MEID.dbName(), devInfo.getMEID());
        }
    }

    /**
     * Stores server settings and announces which categories changed; the destination depends on
     * the device type, with any value other than MOTO going to shared preferences.
     */
    private boolean _setMMApiSettings(String settingsVersion,
            HashMap<String, String> settings) {
        SharedPreferences prefs = mEnv.getSharedPreferences();
        mLog.d(LOG_TAG,
                "_setMMApiSettings: storing updated settings for settings version: "
                        + settingsVersion);
        ContentValues cVal = new ContentValues();
        String configType = Configuration.MMApiDeviceType.NONMOTO.toString();
        boolean moto = false;

        // A device type that is neither NONMOTO nor MOTO leaves moto false, so those settings go
        // to shared preferences.
        if (BlurServiceMother.getConfigValue(Configuration.DEVICE_TYPE.dbName())
                .equals(configType))
            moto = false;
        else if (BlurServiceMother.getConfigValue(
                Configuration.DEVICE_TYPE.dbName()).equals(
                Configuration.MMApiDeviceType.MOTO.toString()))
            moto = true;

        // The lock covers both storage paths, though only the preferences path uses the editor.
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            // A null or empty map stores nothing, not even the settings version, and sends no
            // broadcast.
            if (settings != null && settings.size() > 0) {
                Map<Configuration.Category, Boolean> settingsCatMap = new EnumMap<Configuration.Category, Boolean>(
                        Configuration.Category.class);
                // keySet is a live view of the EnumMap, so the notification loop below sees every
                // category a stored setting was mapped to.
                Set<Configuration.Category> keySet = settingsCatMap.keySet();
                for (Configuration.Category category : keySet) {
                    settingsCatMap.put(category, false);
                }

                // The version is written before the individual settings, using the same
                // destination as the settings.
                if (moto) {
                    CCEUtils.insertIntoDB(
                            Configuration.MMAPI_SETTINGS_VERSION.dbName(),
                            settingsVersion);
                } else {
                    edit.putString(Configuration.MMAPI_SETTINGS_VERSION.dbName(),
                            settingsVersion);
                }

                // store all of the new settings
                Iterator<Map.Entry<String, String>> it = settings.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    mLog.d(LOG_TAG,
                            "storing setting " + pairs.getKey() + ":"
                                    + pairs.getValue());
                    if (moto) {
                        CCEUtils.insertIntoDB(pairs.getKey(), pairs.getValue());
                    } else {
                        edit.putString(pairs.getKey(), pairs.getValue());

                    }
                    // A key that Configuration does not recognise is counted as a DEFAULT-category
                    // change, which widens the notice to all apps.
                    Configuration configSetting = Configuration
                            .getConfig(pairs.getKey());
                    if (configSetting != null) {
                        settingsCatMap.put(configSetting.category(), true);
                    } else {
                        settingsCatMap.put(Configuration.Category.DEFAULT, true);
                    }
                }
                // Only the preferences path needs a commit; insertIntoDB writes each entry itself.
                if (!moto) {
                    edit.apply();
                }

                // Sent for every non-empty update, before the category-specific notices.
                BSUtils.sendBroadcast(mEnv.getContext(),
                        new Intent(CCE_CONFIG_UPDATED_ACTION));

                // One DEFAULT change sends a single unscoped notice; otherwise one notice per
                // changed category is sent with that category name added, e.g. two keys in two
                // categories produce two broadcasts.
                Boolean defaultCatChanged = settingsCatMap
                        .get(Configuration.Category.DEFAULT);
                if (defaultCatChanged != null && defaultCatChanged) {
                    /**
                     * Sending broadcast if default settings are changed to all
                     * apps
                     */
                    mLog.i(LOG_TAG,
                            "_setMMApiSettings Settings for default category have changed .. notifying all apps ");
                    Intent settingsUpdateIntent = new Intent(
                            "com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
                    BSUtils.sendBroadcast(mEnv.getContext(),
                            settingsUpdateIntent,
                            "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                } else {
                    for (Configuration.Category category : keySet) {
                        if (settingsCatMap.get(category)) {
                            mLog.i(LOG_TAG,
                                    "_setMMApiSettings Settings for "
                                            + category.name()
                                            + " changed .. notifying app");
                            Intent settingsUpdateIntent = new Intent(
                                    "com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
                            settingsUpdateIntent.addCategory(category.name());
                            BSUtils.sendBroadcast(mEnv.getContext(),
                                    settingsUpdateIntent,
                                    "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                        }
                    }
                }
            } else {
                mLog.d(LOG_TAG, "_setMMApiSettings: no settings found");
            }
            return true;
        }
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getSessionToken() {
        return mSessionToken;
    }

    @Override
    public String getSessionExpiration() {
        return mSessionExpiration;
    }

    /**
     * Returns the stored device secret, creating and saving one on first use; the same secret then
     * goes into every later payload.
     */
    private String getDeviceSecret() {
        String deviceSecret = mConfig.getConfigValue(Configuration.MMAPI_DEVICE_SECRET
                .dbName());
        // Only a missing secret triggers generation, so a stored value is reused unchanged.
        if (deviceSecret == null) {
            try {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                // Create 20 random bytes (160 bits)
                byte[] passwordBytes = new byte[20];
                sr.nextBytes(passwordBytes);
                deviceSecret = SRPUtil.tohex(passwordBytes);
                // limit length to 20 characters
                if (deviceSecret.length() > 20)
                    deviceSecret = deviceSecret.substring(0, 20);
                // Saved before return so later requests send the same secret; if generation
                // throws, nothing is saved and null is returned.
                mConfig.setConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName(),
                        deviceSecret);
            } catch (Exception e) {
                mLog.e(LOG_TAG, "Failed to generate device secret...");
                deviceSecret = null;
            }
        }
        return deviceSecret;
    }

    /**
     * Builds the create-device payload: secret, deviceInfo, settingFilters copied from deviceInfo,
     * signature, nonce and certificate. Returns null when the secret or device info is unavailable
     * or any JSON step fails.
     */
    private synchronized String getDeviceIDJSON() {
        String ret = null;
        String deviceSecret = getDeviceSecret();
        if (deviceSecret == null) {
            mLog.e(LOG_TAG, "Failed to generate device secret for "
                    + "getDeviceIDJSON");
        } else {
            try {
                JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(true);
                JSONObject device = new JSONObject();
                if (devInfo != null) {
                    device.put("deviceSecret", deviceSecret);
                    device.put("deviceInfo", devInfo);
                    JSONObject filter = new JSONObject();
                    // getString throws JSONException when deviceInfo lacks one of these keys,
                    // which makes the whole payload null.
                    filter.put("hwType", devInfo.getString("hwType"));
                    filter.put("region", devInfo.getString("region"));
                    filter.put("carrier", devInfo.getString("carrier"));
                    device.put("settingFilters", filter);
                    device.put("signature", mSignature);
                    device.put("nonce", mNonce);
                    try {
                        // A missing certificate is sent as an empty string rather than failing the
                        // request.
                        GDCertificate gdc = new GDCertificate(mEnv.getContext());
                        device.put("certificate", gdc.getCertificate());
                    } catch (GDCertificate.GDCException ex) {
                        device.put("certificate", "");
                        mLog.d(LOG_TAG, "certificate not found. So sending empty "
                                + "string instead.");
                    }
                    ret = device.toString();
                } else
                    mLog.e(LOG_TAG, "Failed to create JSON object "
                            + "for getDeviceIDJSON");
            } catch (JSONException e) {
                mLog.e(LOG_TAG, "Failed to create JSON object "
                        + "for getDeviceIDJSON" + e);
            }
        }

        return ret;
    }

    /**
     * Builds an update payload like the create payload plus the stored device ID, session token
     * and settings version; entries from the caller's map are added at top level last.
     */
    private String getUpdateDeviceInfoJSON(HashMap<String, String> map) {
        String ret = null;
        String deviceSecret = getDeviceSecret();
        if (deviceSecret == null) {
            mLog.e(LOG_TAG, "Failed to generate device secret for "
                    + "getUpdateDeviceInfoJSON");
        } else {
            try {
                JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(true);
                JSONObject device = new JSONObject();
                String deviceID = mConfig.getMMApiDeviceID();
                String sessionToken = mConfig.getMMApiSessionToken();
                String settingsVersion = mConfig.getMMApiSettingsVersion();

                if (devInfo != null) {
                    device.put("deviceId", deviceID);
                    device.put("deviceSecret", deviceSecret);
                    device.put("sessionToken", sessionToken);
                    JSONObject config = new JSONObject();
                    config.put("version", settingsVersion);
                    // The version object is embedded as a JSON string inside deviceInfo, not as a
                    // nested object.
                    devInfo.put("config", config.toString());
                    device.put("deviceInfo", devInfo);
                    JSONObject filter = new JSONObject();
                    filter.put("hwType", devInfo.getString("hwType"));
                    filter.put("region", devInfo.getString("region"));
                    filter.put("carrier", devInfo.getString("carrier"));
                    device.put("settingFilters", filter);
                    device.put("signature", mSignature);
                    device.put("nonce", mNonce);
                    try {
                        GDCertificate gdc = new GDCertificate(mEnv.getContext());
                        device.put("certificate", gdc.getCertificate());
                    } catch (GDCertificate.GDCException ex) {
                        device.put("certificate", "");
                        mLog.d(LOG_TAG, "certificate not found. So sending empty "
                                + "string instead.");
                    }
                    // JSONObject.put replaces existing keys, so a map entry named like a built-in
                    // field, such as nonce, overrides it.
                    Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> pairs = it.next();
                        device.put(pairs.getKey(), pairs.getValue());
                    }
                    ret = device.toString();
                } else {
                    mLog.e(LOG_TAG, "Failed to create JSON object "
                            + "for getUpdateDeviceInfoJSON");
                    ret = null;
                }
            } catch (JSONException e) {
                mLog.e(LOG_TAG, "Failed to create JSON object "
                        + "for getUpdateDeviceInfoJSON" + e);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Builds the login payload, with the same shape as the update payload but without extra
     * entries and with deviceInfo fetched using false.
     */
    private String getLoginJSON(String deviceID, String settingsVersion, String sessionToken) {
        String ret = null;
        String deviceSecret = getDeviceSecret();
        if (deviceSecret != null) {
            // Only logged: the payload is still built, with a missing deviceId omitted, since
            // JSONObject.put removes a key given a null value.
            if ((deviceID == null) || (settingsVersion == null)) {
                mLog.e(LOG_TAG, "getLoginJSON(): deviceID "
                        + " or settingsVersion are not valid");
            }
            try {
                JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(false);
                JSONObject device = new JSONObject();
                if (devInfo != null) {
                    device.put("deviceId", deviceID);
                    device.put("deviceSecret", deviceSecret);
                    device.put("sessionToken", sessionToken);
                    JSONObject config = new JSONObject();
                    config.put("version", settingsVersion);
                    devInfo.put("config", config.toString());
                    device.put("deviceInfo", devInfo);
                    JSONObject filter = new JSONObject();
                    filter.put("hwType", devInfo.getString("hwType"));
                    filter.put("region", devInfo.getString("region"));
                    filter.put("carrier", devInfo.getString("carrier"));
                    device.put("settingFilters", filter);
                    device.put("signature", mSignature);
                    device.put("nonce", mNonce);
                    try {
                        GDCertificate gdc = new GDCertificate(mEnv.getContext());
                        device.put("certificate", gdc.getCertificate());
                    } catch (GDCertificate.GDCException ex) {
                        device.put("certificate", "");
                        mLog.d(LOG_TAG, "certificate not found. So sending empty "
                                + "string instead.");
                    }
                    ret = device.toString();
                } else
                    mLog.e(LOG_TAG, "Failed to create JSON object "
                            + "for getLoginRequest");
            } catch (JSONException e) {
                mLog.e(LOG_TAG, "Failed to create JSON object "
                        + "for getLoginRequest" + e);
            }
        }
        return ret;
    }

    /**
     * Marks the request outstanding again and starts it; the result arrives later through
     * handleResponse on this object.
     */
    private void executeRequest(ProvisionWS.Request req) {
        mOutstandingReq = true;
        mMMApiWS.initiateWebRequest(req, this);
    }

    /**
     * The appId and appSecret parameters go into the request; the payload itself comes from
     * getDeviceIDJSON. A null payload ends the call without starting a request.
     */
    @Override
    public void provisionDevice(String appId, String appSecret) {
        String msgPayload = getDeviceIDJSON();
        if (msgPayload == null) {
            mLog.e(LOG_TAG, "provisionDevice() error: "
                    + "request payload is null");
            return;
        }
        ProvisionWS.Request request = new ProvisionWS.Request(msgPayload,
                IDeviceProvisioning.request_type.create_device, appId,
                appSecret);
        executeRequest(request);
    }

    /**
     * Not reached from onReceive; the UPDATE_DEVICE_INFO branch there uses the login path instead.
     */
    public void updateDeviceInfo(String appId, String appSecret, HashMap<String, String> map) {
        String msgPayload = getUpdateDeviceInfoJSON(map);
        if (msgPayload == null) {
            mLog.e(LOG_TAG, "updateDeviceInfo() error: "
                    + "request payload is null");
            return;
        }
        ProvisionWS.Request request = new ProvisionWS.Request(msgPayload,
                IDeviceProvisioning.request_type.update_device, appId,
                appSecret);
        executeRequest(request);
    }

    /**
     * A null settings version is sent as an empty string so the config object still carries a
     * version field.
     */
    @Override
    public void login(String deviceID, String sessionToken, String settingsVersion,
            String appId, String appSecret) {
        if (settingsVersion == null) {
            settingsVersion = "";
        }
        final String msgPayload = getLoginJSON(deviceID, settingsVersion, sessionToken);
        if (msgPayload == null) {
            mLog.e(LOG_TAG, "login() error: request payload is null");
            return;
        }
        // Sent as update_device, so handleResponse and handleDMError treat a login reply as an
        // update, e.g. invalid credentials on it trigger re-provisioning.
        ProvisionWS.Request request = new ProvisionWS.Request(msgPayload,
                IDeviceProvisioning.request_type.update_device, appId, appSecret);
        executeRequest(request);
    }

    /**
     * Callback from MMApiWebService for each request started by executeRequest. Transport failures
     * notify and report to back-off; server-reported errors go to handleDMError; success stores
     * credentials and settings, arms the session alarm and sends notices.
     */
    @Override
    public synchronized boolean handleResponse(MMApiWSResponse resp) {
        // Resets the flag that isRequestRequired turns back to "true".
        mConfig.setConfigValue(PROVISION_FLAG, "false");
        ProvisionWS.Response response = (ProvisionWS.Response)resp;
        boolean ret = false;
        String descError = Error.ERROR_FAIL.toString();
        mLog.d(LOG_TAG,
                "MMApiProvisionService.handleResponse (" + (response.getType())
                        + ") : " + (response.isOk()) + " ("
                        + (response.getError()) + ")");
        // Cleared before any branch, so a new request is allowed after this response whatever its
        // outcome, unless back-off blocks it.
        mOutstandingReq = false;
        if (!response.isOk()) {
            mLog.e(LOG_TAG,
                    "handleResponse(): Error when provisioning device, error code: "
                            + response.getError());
            // Only a create request sends a failure notice here; a failed login is silent apart
            // from the log.
            if (response.getType() == IDeviceProvisioning.request_type.create_device) {
                notifyProvisioningDone(Error.ERROR_FAIL);
            }
            // A transport failure still reports a successful connection status under the response
            // back-off name, so it starts no back-off of its own.
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
            return false;
        } else {
            descError = response.getDPError();
            // The transport succeeded but the server reported an error; handleDMError decides
            // between re-provisioning, back-off or giving up.
            if (!descError.equals(DPException.Error.OK.toString())) {
                ret = handleDMError(response);
            } else {
                mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
                mDeviceId = response.getDeviceId();
                mSessionToken = response.getSessionToken();
                mSettingsVersion = response.getSettingsVersion();
                mSessionExpiration = response.getSessionExpiration();
                // Any missing field skips storage, alarm and notices; for a create request the
                // check below then reports ERROR_FAIL.
                if ((mDeviceId == null) || (mSessionToken == null) ||
                    (mSessionExpiration == null)) {
                    mLog.e(LOG_TAG, "handleResponse(): "
                            + "Obtained invalid provisioning information");
                } else {
                    // Falls back to 86400 s when the server's value is not a number.
                    long sessionExpTime = DEFAULT_SESSION_EXPIRATION_INTERVAL;
                    AlarmManager alarmManager = (AlarmManager) mEnv.getContext()
                            .getSystemService(Context.ALARM_SERVICE);
                    try {
                        sessionExpTime = Long.parseLong(mSessionExpiration);
                    } catch (NumberFormatException e) {
                        mLog.e(LOG_TAG, "handleResponse(): "
                                + "could not parse session expiration value "
                                + "sent by server : " + mSessionExpiration
                                + " using default value :"
                                + DEFAULT_SESSION_EXPIRATION_INTERVAL);
                        sessionExpTime = DEFAULT_SESSION_EXPIRATION_INTERVAL;
                    }
                    /* session time should be within upper and lower bounds */
                    if (sessionExpTime > MAX_SESSION_EXPIRATION_INTERVAL) {
                        // Clamping example: a server value of 600 becomes 1800 and 1000000 becomes
                        // 604800; a value already in range is kept.
                        sessionExpTime = MAX_SESSION_EXPIRATION_INTERVAL;
                    } else if (sessionExpTime < MIN_SESSION_EXPIRATION_INTERVAL) {
                        sessionExpTime = MIN_SESSION_EXPIRATION_INTERVAL;
                    }
                    // elapsedRealtime with ELAPSED_REALTIME_WAKEUP keeps the alarm independent of
                    // wall-clock changes, e.g. 1800 s fires 1,800,000 ms after now even across a
                    // clock adjustment.
                    long triggerTime = SystemClock.elapsedRealtime()
                            + sessionExpTime * 1000;
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime, mPendingIntent);
                    long timeMilliSec = System.currentTimeMillis();
                    // The wall-clock time saved here is a separate key from the
                    // Configuration.PROVISION_TIME value that the credential writers set and
                    // isLoginRequired reads.
                    mConfig.setConfigValue(PROVISION_TIME,
                            String.valueOf(timeMilliSec));
                    // Writes the activation file only if it does not exist yet, so later logins
                    // leave the first time in place.
                    saveActivationTime(timeMilliSec);
                    mLog.d(LOG_TAG,
                            "handleResponse(): Session Expiration alarm set to expire at: "
                                    + new Date(timeMilliSec + sessionExpTime
                                            * 1000));

                    mLog.i(LOG_TAG, " value of type " + mDeviceId + " "
                            + Long.toString(sessionExpTime));
                    mLog.d(LOG_TAG, " get value of the device "
                            + BlurServiceMother.getConfigValue(Configuration.DEVICE_TYPE
                                    .dbName()));
                    // The device type selects where credentials go; a type matching neither value
                    // stores no credentials, although the alarm is already set and notices still
                    // follow.
                    if (BlurServiceMother
                            .getConfigValue(Configuration.DEVICE_TYPE.dbName())
                            .equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
                        mLog.i(LOG_TAG, " came in non moto ");
                        _setMMApiCredInfo(mDeviceId, mSessionToken,
                                Long.toString(sessionExpTime));
                    } else if (BlurServiceMother
                            .getConfigValue(
                                    Configuration.DEVICE_TYPE.dbName())
                            .equals(Configuration.MMApiDeviceType.MOTO.toString())) {
                        mLog.i(LOG_TAG, " came in moto correct ");
                        CCEUtils.setAppContext(mEnv.getContext());
                        setMMApiCredInfoToCentralapp(mDeviceId, mSessionToken,
                                Long.toString(sessionExpTime));
                    }
                    mLog.i(LOG_TAG, " response.hasSettings() "
                            + response.hasSettings());
                    // Settings are collected into a map first, so a JSONException on any entry
                    // stores none of them.
                    if (response.hasSettings()) {
                        HashMap<String, String> settingsMap = new HashMap<String, String>();
                        JSONObject settings = response.getSettings();
                        try {
                            // names() and length() come from the same object, so the index loop
                            // covers each setting once.
                            JSONArray settingNames = settings.names();
                            int len = settings.length();
                            for (int i = 0; i < len; i++) {
                                String name = settingNames.getString(i);
                                String value = settings.getString(name);
                                settingsMap.put(name, value);
                            }
                            _setMMApiSettings(mSettingsVersion, settingsMap);
                        } catch (JSONException e) {
                            mLog.e(LOG_TAG, "handleResponse(): Exception "
                                    + "while parsing settings from the response, "
                                    + "settings: " + settings.toString());
                        }
                    } else {
                        mLog.e(LOG_TAG, "handleResponse(): "
                                + "no settings sent by the server:");
                    }
                    // Sent after credentials are stored, so receivers reading them see the new
                    // values.
                    notifyLoginDone();
                    descError = Error.ERROR_OK.toString();
                }
                // Reached after a server-OK reply, whether or not the credentials were valid;
                // descError is ERROR_OK only when they were stored.
                if (response.getType() == request_type.create_device) {
                    mLog.i(LOG_TAG, " notifyProvisioningDone ");
                    notifyProvisioningDone((descError.equals(Error.ERROR_OK.toString()))
                                        ? Error.ERROR_OK : Error.ERROR_FAIL);
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sends the provisioning response broadcast with the error name as an extra, unless this
     * result belongs to a re-provisioning started by a failed login.
     */
    private void notifyProvisioningDone(Error errorCode) {
        if (!provisioningReqOnLoginError) {
            mLog.d(LOG_TAG,
                    "notifyProvisioningDone(): Sending Device Provision response intent");
            Intent respIntent = new Intent(
                    "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");

            respIntent.putExtra(KEY_ERROR, errorCode.toString());
            BSUtils.sendBroadcast(mEnv.getContext(), respIntent);
        } else {
            // Swallows one notice and resets the flag, so the next provisioning result is
            // broadcast normally.
            provisioningReqOnLoginError = false;
        }
    }

    /**
     * Tells listeners a session was obtained and asks for notifications to be retrieved.
     */
    private void notifyLoginDone() {
        BSUtils.sendBroadcast(mEnv.getContext(), new Intent(
                MMAPI_SUCCESSFUL_LOGIN_ACTION));
        BSUtils.sendBroadcast(mEnv.getContext(), new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS"));
    }

    /**
     * Handles a server-reported error in an otherwise delivered response. Invalid credentials on a
     * login start re-provisioning; a server error backs off using retry_after; any other error
     * ends with a failure notice.
     */
    private boolean handleDMError(ProvisionWS.Response resp) {
        String descError = resp.getDPError();
        boolean backoff = false;
        if (descError.equals(DPException.Error.DM_INVALID_CREDENTIALS
                .toString())) {
            // Only logins re-provision; invalid credentials on a create request are logged and
            // dropped, with no notice.
            if (resp.getType() == IDeviceProvisioning.request_type.update_device) {
                mLog.e(LOG_TAG, "handleDMError(): got " + descError
                    + " re-provisioning ...");
                // Set before the provisioning intent is sent so that, when it comes back to
                // onReceive, isRequestAllowed does not reject it as already provisioned.
                provisioningReqOnLoginError = true;
                Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE");
                BSUtils.sendIntent(mEnv.getContext(), intent);
            } else {
                mLog.e(LOG_TAG, "handleDMError(): got " + descError
                        + " for create device .. ignoring");
            }
        } else if (descError.equals(DPException.Error.DM_SERVER_ERROR
                .toString())) {
            mLog.e(LOG_TAG, "handleDMError(): got " + descError + " :"
                    + resp.getDPErrorText() + ", so back off and retry later ..."
            );
            JSONObject rdata = null;
            int[] backOff = new int[1];
            Integer retryAfter = null;
            // The raw reply body is parsed again here because retry_after is read from it
            // directly.
            String jsonStr = new String(resp.getRawMsgData());
            try {
                rdata = new JSONObject(jsonStr);
                retryAfter = Integer.parseInt(rdata.optString("retry_after"));
            } catch (JSONException e) {
                mLog.e(LOG_TAG, "handleDMError(): "
                        + "Exception while parsing DP response: " + jsonStr);
            } catch (NumberFormatException e) {
                mLog.e(LOG_TAG, "handleDMError(): "
                        + "Exception while parsing retry_after param from: "
                        + rdata.toString());
            }

            // A missing or unparsable retry_after leaves the service's own back-off values in
            // place; the connect status below is reported as failed either way.
            if (retryAfter != null) {
                backOff[0] = 0;
                // Worked examples: retry_after 120 gives 120 s, 5000 is capped at 1800 s, and 0 or
                // a negative value also gives 1800 s.
                if (retryAfter > 0) {
                    if (retryAfter < MAX_RETRY_AFTER_SECS) {
                        backOff[0] = retryAfter;
                    } else {
                        backOff[0] = MAX_RETRY_AFTER_SECS;
                    }
                } else {
                    backOff[0] = MAX_RETRY_AFTER_SECS;
                }
                mLog.i(LOG_TAG, "handleDMError(): backing off for "
                        + retryAfter + " seconds as server requested ...");
                // MMApiBackOffService receives milliseconds: 120 s becomes 120000 ms. The log line
                // above prints the server's raw number, not the capped one.
                backOff[0] *= 1000;
                mBackOffService.setBackOffValue(
                        BACKOFF_RESPONSE_APP_NAME, backOff);
            }
            // A server error is always treated as a back-off case, even when no retry_after was
            // read.
            backoff = true;
        } else {
            // For a login reply this also sends a provisioning failure notice, unless the
            // re-provisioning flag consumes it.
            mLog.e(LOG_TAG, "handleResponse(): got " + descError
                    + ", nothing can be done with it, so we're bailing...");
            notifyProvisioningDone(Error.ERROR_FAIL);
        }
        // Recording the type lets the try-now broadcast in onReceive replay the same kind of
        // request when back-off ends.
        if (backoff) {
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, false);
            mBackOffReqType = resp.getType();
        } else {
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
        }
        return true;
    }

    /**
     * Gate for createDeviceIdOrLogin; the checks run in order, so an already-provisioned create is
     * answered with ERROR_ALREADY before the outstanding-request and back-off checks are reached.
     */
    private boolean isRequestAllowed(
            IDeviceProvisioning.request_type type) {

        boolean ret = false;

        // The re-provisioning flag lets a create through even though a device ID is already
        // stored.
        if (type == request_type.create_device && isDeviceProvisioned() && !provisioningReqOnLoginError) {
            mLog.d(LOG_TAG, "isRequestAllowed(): "
                    + "Device ID already provisioned ... ignoring request");
            notifyProvisioningDone(Error.ERROR_ALREADY);
        } else if (type == request_type.update_device && !isDeviceProvisioned()) {
            mLog.d(LOG_TAG, "isRequestAllowed(): "
                    + "Ignoring login request as device ID is not provisioned");
        } else if (_hasPendingReq() || mBackOffService.isAppBackingOff(BACKOFF_RESPONSE_APP_NAME)) {
            mLog.d(LOG_TAG, "isRequestAllowed(): "
                    + "already have outstanding request ... ignoring request");
        } else if (mAppId == null || mAppId.equals("")
                || mAppSecret == null || mAppSecret.equals("")) {
            mLog.w(LOG_TAG, "isRequestAllowed(): "
                    + "Invalid App ID or App Secret .. ignoring request");
        } else {
            // Reached only when the type fits the provisioning state, no request is outstanding,
            // the response back-off is idle, and both app ID and secret are non-empty.
            ret = true;
        }
        return ret;
    }

    /**
     * Dispatches on the action; most branches end in createDeviceIdOrLogin, and the continue
     * branch carries the nonce and signature forward.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(MMAPI_SESSION_EXPIRED_ACTION)) {
            mLog.d(LOG_TAG, "Got session expired event.. obtaining new session");
            // A fresh session-expiry cycle resets the forced-login count and ends any login-limit
            // back-off before logging in again.
            mNumOfForcedLogins = 0;
            mBackOffService.connectStatus(LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME,
                    true);
            createDeviceIdOrLogin(request_type.update_device);
        } else if (intent.getAction().equals(MMAPI_FORCED_LOGIN_ACTION)) {
            // Only the invalid-session reason counts toward the limit; other reasons, such as
            // c2dm, force a login without counting.
            if (intent.getStringExtra(MMAPI_FORCED_LOGIN_REASON).equals(
                    MMApiProvisionService.MMAPI_FORCED_LOGIN_REASON_SESSION_INVALID)) {
                // Example with a limit of 3: the fourth invalid-session request since the last
                // alarm gives a count of 4, which exceeds 3, so it backs off instead of logging
                // in.
                mNumOfForcedLogins++;
                // If max attempts is zero, then is treated as unlimited
                if ((mMaxForcedLoginCnt != 0)
                        && (mNumOfForcedLogins > mMaxForcedLoginCnt)) {
                    mLog.i(LOG_TAG,
                            "Reached max login attempts..Backing Off request to obtain new session");
                    mBackOffService.connectStatus(
                            LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME, false);
                    // The login is deferred to the try-now broadcast rather than dropped.
                    mBackOffReqType = request_type.update_device;
                    return;
                }
            }
            mLog.d(LOG_TAG, "Got request to obtain new Session .. doing so now");
            // Set before the call so that isLoginRequired sends the login even if the stored
            // session has not expired.
            mForceLogin = true;
            createDeviceIdOrLogin(request_type.update_device);
        } else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE")) {
            mLog.i(LOG_TAG, "Got request to obtain new Device ID .. doing so now");
            // Missing or "0" single-parent mode is switched to "1" before provisioning; any other
            // value is kept.
            String singleParent = mConfig.getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
            if(singleParent == null || singleParent.equals("0"))
                mConfig.setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(),"1");
            createDeviceIdOrLogin(request_type.create_device);
        }else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_ACCESSORIES")) {
            mLog.d(LOG_TAG, "Received CCE_PROVISION_ACCESSORIES");
        } else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_CONTINUE_PROVISION_DEVICE")) {
            mLog.d(LOG_TAG, "Received CCE_CONTINUE_PROVISION_DEVICE");
            // These values stay in the fields and are reused by every later payload until the next
            // continue broadcast replaces them.
            mNonce = intent.getStringExtra("nonce");
            mSignature = intent.getStringExtra("signature");
            mLog.d(LOG_TAG, "nonce: " + mNonce + "sign: " + mSignature);
            // The type is chosen from the stored device ID here, not from mReqType.
            if (isDeviceProvisioned()) {
                continueCreateDeviceIdOrLogin(request_type.update_device);
            } else {
                continueCreateDeviceIdOrLogin(request_type.create_device);
            }
        } else if (intent.getAction().equals("com.motorola.blur.service.mmapi.trynow")) {
            // Other back-off names are ignored, so only the two names this class reports under can
            // trigger a retry.
            if (intent.getStringExtra(
                    "com.motorola.blur.service.blur.iconnectstatus.appname").equals(
                    BACKOFF_RESPONSE_APP_NAME)
                    || intent.getStringExtra(
                            "com.motorola.blur.service.blur.iconnectstatus.appname").equals(
                            LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME)) {
                mLog.i(LOG_TAG,
                        "MMApiBackOffService told us it's okay to retry the "
                                + "pending device provisioning request");
                // Replays the last recorded type; isRequestAllowed still applies, so a retry
                // during an outstanding request is dropped.
                createDeviceIdOrLogin(mBackOffReqType);
            }
        }  else if (intent.getAction().equals(UPDATE_DEVICE_INFO)) {
            // Expects a serializable HashMap under "map"; without a gcmRegistrationId entry the
            // broadcast does nothing.
            HashMap<String, String> hashMap = (HashMap<String,String>) intent
                    .getSerializableExtra("map");
            mLog.d(LOG_TAG, " UPDATE_DEVICE_INFO ");
            if (hashMap != null && hashMap.containsKey("gcmRegistrationId")) {
                mLog.d(LOG_TAG, " hashMap size " + hashMap.size());
                // The new registration ID is saved before the forced login.
                BlurServiceMother.setConfigValue(Configuration.C2DM_REG_ID.dbName(),
                        hashMap.get("gcmRegistrationId"), false);
                mLog.d(LOG_TAG, " setting mForceLogin to true");
                // A login is forced, rather than calling updateDeviceInfo, so the new ID is sent
                // through the login payload.
                mForceLogin = true;
                createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
            }
        }
    }

    /**
     * Sets nonce and signature directly and continues the last accepted request type, bypassing
     * the continue broadcast.
     */
    public void testprov(String nonce, String sign) {
        mNonce = nonce;
        mSignature = sign;
        continueCreateDeviceIdOrLogin(mReqType);
    }

    /**
     * Provisioned means a non-empty device ID is stored in configuration.
     */
    @Override
    public boolean isDeviceProvisioned() {
        Log.d(LOG_TAG, "mConfig.getMMApiDeviceID() = "
                + mConfig.getMMApiDeviceID());
        return (!(TextUtils.isEmpty(mConfig.getMMApiDeviceID())));
    }

    /**
     * Entry point for both provisioning and login: refuses unless running in the device-management
     * package and isRequestAllowed passes, then requests a nonce; the payload is sent later from
     * continueCreateDeviceIdOrLogin.
     */
    @Override
    public void createDeviceIdOrLogin(
            IDeviceProvisioning.request_type type) {
        Log.i(LOG_TAG, " Nonce createDeviceIdOrLogin " + type);
        if (!mEnv.getContext().getPackageName().equals("com.motorola.ccc.devicemanagement")) {
            Log.d(LOG_TAG, "Not DM app. so login/provision not allowed.");
            return;
        }
        if (isRequestAllowed(type)) {
            // Marked outstanding before the nonce arrives, so another trigger in the meantime is
            // rejected by isRequestAllowed.
            mReqType = type;
            mOutstandingReq = true;
            Log.d(LOG_TAG, "set mOutstandingReq to true.");
            Nonce.getInstance().getNonce(mEnv.getContext(), mEnv, mMMApiWS);
        }
    }

    public void continueCreateDeviceIdOrLogin(
            IDeviceProvisioning.request_type type) {
        // An empty nonce drops the request without clearing mOutstandingReq.
        if (mNonce.isEmpty()) {
            mLog.d(LOG_TAG, "Nonce is empty so dropping the request.");
            return;
        }
        String deviceID = mConfig.getMMApiDeviceID();
        String token = mConfig.getMMApiSessionToken();
        String settingsVersion = mConfig.getMMApiSettingsVersion();
        // Stored device ID, token and version are read fresh here, so a login uses whatever
        // handleResponse last saved.
        switch (type) {
            case create_device:
                mLog.d(LOG_TAG, "createDeviceIdOrLogin(): Got request to "
                        + "provision the device .. processing now");
                provisionDevice(mAppId, mAppSecret);
                break;
            case update_device:
                // A login goes out only when forced or when the stored session has expired;
                // otherwise nothing is sent.
                if (isLoginRequired(deviceID)) {
                    mLog.d(LOG_TAG, "createDeviceIdOrLogin(): Got request "
                            + "to login .. processing now");
                    login(deviceID, token, settingsVersion, mAppId, mAppSecret);
                } else {
                    mLog.d(LOG_TAG, " No login Required ");
                }
                break;
            default:
                mLog.i(LOG_TAG, "createDeviceIdOrLogin(): "
                        + "Got invalid request type .. ignoring");
                break;
        }
    }

    /**
     * Returns true when a forced login is pending, consuming that flag, or when the stored session
     * has expired; with no device ID and no force it returns false.
     */
    private boolean isLoginRequired(String deviceId) {
       boolean reqLogin = true;
       // The force flag is cleared on first read, so it affects one login decision only.
       if (mForceLogin) {
          mForceLogin = false;
          mLog.d(LOG_TAG, "mForceLogin set to false.");
       } else {
          if (!(TextUtils.isEmpty(deviceId))) {
              String provTime = mConfig.getConfigValue(Configuration.PROVISION_TIME.dbName());
              Long pTime = 0L;
              Long sExp;
              Long cTime;
              // A missing provision time counts as 0, which puts the expiry far in the past and
              // forces a login.
              if (provTime != null && !provTime.isEmpty()) {
                 pTime = Long.parseLong(provTime);
              } else {
                 pTime = 0L;
              }
              sExp = Long.valueOf(mConfig
                   .getConfigValue(Configuration.MMAPI_SESSION_EXPIRATION.dbName()));
              cTime = System.currentTimeMillis();
              // Worked example: provision time 1,000,000 ms and expiration 1800 s give 1,000,000 +
              // 1,800,000 = 2,800,000 ms; at 2,000,000 ms no login is needed.
              Long tTime = pTime + (sExp * 1000);
              mLog.d(LOG_TAG, " pTime " + pTime + " sExp " + sExp + " cTime " + cTime + " tTime " + tTime);
              if (cTime < tTime) {
                 reqLogin = false;
              }
          } else {
              // Without a device ID there is nothing to log in with, so no login is requested.
              reqLogin = false;
          }
       }
       return reqLogin;
    }
    /**
     * Returns true and sets the flag to "true" when it is unset, empty or "false"; a value of
     * "true" or anything else returns false and is left unchanged.
     */
    private synchronized boolean isRequestRequired() {
        boolean reqLogin = false;
        String provisionFlag = mConfig.getConfigValue(PROVISION_FLAG);
        mLog.d(LOG_TAG, " value of provisionFlag "
                                    + provisionFlag);

        // A missing or empty flag is treated like "false": it is set to "true" and a request is
        // reported as needed.
        if(provisionFlag == null || provisionFlag.isEmpty()){
            mConfig.setConfigValue(PROVISION_FLAG, "true");
            reqLogin = true;
        }else{
            if(!(provisionFlag.equals("false"))){
                if(!(provisionFlag.equals("true"))){
                    mLog.d(LOG_TAG, " value of provisionFlag "
                            + mConfig.getConfigValue(PROVISION_FLAG));
                }
            } else {
                mConfig.setConfigValue(PROVISION_FLAG, "true");
                reqLogin = true;
            }
        }
        return reqLogin;
    }

    /**
     * Activation counts as first-time while the activation file is absent.
     */
    public boolean isFirstTimeActivation() {
        File f = new File(ACTIVATION_TIME_FILE_PATH);
        return !f.exists();
    }

    /**
     * Records the first activation time once; after the file exists, later calls do nothing.
     */
    protected void saveActivationTime(long activationTime) {
        if (isFirstTimeActivation()) {
            // write out activation time to system server location
            try {
                DataOutputStream out = new DataOutputStream(
                        new FileOutputStream(new File(
                                ACTIVATION_TIME_FILE_PATH)));
                // DataOutputStream.writeLong stores the time as 8 big-endian bytes of epoch
                // milliseconds.
                out.writeLong(activationTime);
                out.close();
            } catch (IOException e) {
                mLog.e(LOG_TAG, "Caught IOException:" + e.getMessage());
            }
            // Owner and group are applied after the write attempt, giving the process and the
            // named group read-write access.
            int uid = android.os.Process.myUid();
            int gid = android.os.Process
                    .getGidForName(ACTIVATION_TIME_FILE_GROUP);
            // mode (660), no permissions for other
            int mode = 0660;
            // A negative result from setPermissions is only logged; the file stays in place.
            if (FileUtils.setPermissions(ACTIVATION_TIME_FILE_PATH, mode, uid,
                    gid) < 0) {
                mLog.e(LOG_TAG, "Error setting permission for activation file");
            }

        }
    }

    /**
     * Lets other code set or clear the outstanding-request flag that isRequestAllowed checks; the
     * log text names false whatever value is passed.
     */
    public void setOutstandingReq(boolean flag) {
        mLog.d(LOG_TAG, "mOutstandingReq set to false");
        mOutstandingReq = flag;
    }
}
