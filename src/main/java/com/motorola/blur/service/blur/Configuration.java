/*
 * Lists every setting as a constant with three fixed values: the key it is stored and looked up
 * under, its default text and its category. Callers use dbName as the storage key and getConfig to
 * map a key that arrives from elsewhere back to its constant. Defaults are strings even for
 * numbers and flags. Flags use two spellings, "0"/"1" for most and "true" for
 * MOTOID_SEND_DEVICE_INFO, so each must be parsed the way its own readers expect. The nested enums
 * are plain value sets that other classes refer to by constant.
 */
package com.motorola.blur.service.blur;

/**
 * The service's settings: each constant pairs the name the setting is stored under with its
 * default (a string; numeric settings hold numbers) and the category whose apps are told when
 * the cloud changes it. An empty default means the setting has none.
 */
public enum Configuration {
    /**
     * BSUtils.getDeviceType reads the stored device type under this constant's dbName.
     */
    DEVICE_TYPE("blur.service.mother.deviceType", "", Category.CCE),
    PROVISION_TIME("blur.service.mother.provisionTime", "", Category.CCE),
    SETUP_APP_PACKAGE_NAME("blur.service.mother.setupAppPackageName", "com.motorola.setup", Category.CCE),

    MOTHER_SINGLE_PARENT_MODE("blur.service.mother.singleParentMode", "0", Category.CCE),
    MOTHER_GLOBAL_PROVISION_ENABLED("blur.service.mother.globalProvisionEnabled", "1", Category.CCE),
    MOTHER_SEND_PERSONAL_INFO("blur.service.mother.sendPersonalInfo", "1", Category.CCE),
    MOTHER_NOTIFICATION_MECHANISM("blur.service.mother.notificationMechanism", "0", Category.CCE),
    MOTHER_CHECKIN_ENABLED("blur.service.mother.checkinEnabled", "1", Category.CCE),
    MOTHER_SSO_ENABLED("blur.service.mother.ssoEnabled", "1", Category.CCE),
    MOTHER_THREAD_POOL_SIZE("blur.service.mother.threadPoolSize", "4", Category.CCE),
    MOTHER_SCHEDULER_POOL_SIZE("blur.service.mother.schedulerPoolSize", "2", Category.CCE),
    MOTHER_MAX_SERVICE_DOWN_COUNT("blur.service.mother.maxServiceDownCount", "5", Category.CCE),
    MOTHER_USE_CUSTOM_KEYSTORE("blur.service.mother.useCustomKeystore", "0", Category.CCE),
    MIN_POLL_TIME("blur.service.pollingmanager.minPollTime", "60000", Category.CCE),

    MMAPI_URL("blur.service.mmapi.url", "YOUR_MMAPI_HOST", Category.CCE),
    MMAPI_URL_OVERRIDE("blur.service.mmapi.urlOverride", "", Category.CCE),
    MASTER_CLOUD("blur.service.mmapi.masterCloud", "", Category.CCE),
    UPGRADE_SERVER_BASE_URL("blur.service.upgrade.serverBaseUrl", "", Category.CCE),
    ACTIVATION_LOCATION_URL("blur.service.activation.locationUrl", "", Category.CCE),
    /**
     * The app id, device id, phone numbers, serial number and privacy bitfield are DEFAULT, while
     * the app secret, device secret and session token beside them are CCE and so stay unshared.
     */
    MMAPI_APP_ID("blur.service.mmapi.appID", "YOUR_MMAPI_APP_ID", Category.DEFAULT),
    MMAPI_APP_SECRET("blur.service.mmapi.appSecret", "YOUR_MMAPI_APP_SECRET", Category.CCE),
    MMAPI_DEVICE_ID("blur.service.mmapi.cred.deviceID", "", Category.DEFAULT),
    MMAPI_DEVICE_SECRET("blur.service.mmapi.cred.deviceSecret", "", Category.CCE),
    MMAPI_SESSION_TOKEN("blur.service.mmapi.cred.sessionToken", "", Category.CCE),
    MMAPI_SESSION_EXPIRATION("blur.service.mmapi.cred.sessionExpiration", "", Category.CCE),
    MMAPI_SETTINGS_VERSION("blur.service.mmapi.settingsVersion", "", Category.CCE),
    MMAPI_PHONE_NUM("blur.service.mmapi.cred.phoneNum", "", Category.DEFAULT),
    MMAPI_PHONE_NUM2("blur.service.mmapi.cred.phoneNum2", "", Category.DEFAULT),
    MMAPI_SERIAL_NUM("blur.service.mmapi.cred.serialNum", "", Category.DEFAULT),
    MMAPI_IMSI("blur.service.mmapi.cred.imsi", "", Category.CCE),
    MMAPI_IMSI2("blur.service.mmapi.cred.imsi2", "", Category.CCE),
    MMAPI_IMEI("blur.service.mmapi.cred.imei", "", Category.CCE),
    MMAPI_IMEI2("blur.service.mmapi.cred.imei2", "", Category.CCE),
    MMAPI_MEID("blur.service.mmapi.cred.meid", "", Category.CCE),
    MMAPI_PRIVACY_BITFIELD("blur.service.mmapi.privacyBitfield", "", Category.DEFAULT),
    MMAPI_MAX_LOGIN_ATTEMPTS("blur.service.mmapi.maxLoginAttempts", "5", Category.CCE),
    MMAPI_RETRY_OAUTH_SIG_INVALID_ERR("blur.service.mmapi.retryOAuthSigInvalidErr", "1", Category.CCE),
    MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT("blur.service.mmapi.oauthSigInvalidErrRetryCount", "1", Category.CCE),
    MMAPI_SOCKET_TIMEOUT("blur.service.mmapi.socketTimeout", "30000", Category.CCE),
    MMAPI_CHUNK_SIZE("blur.service.mmapi.chunkSize", "8192", Category.CCE),
    MMAPI_WAKELOCK_TIME("blur.service.mmapi.wakelockTime", "5000", Category.CCE),
    /** Back-off delays in milliseconds, one per consecutive failure, comma separated. */
    MMAPI_BACKOFF_TIMES("blur.service.mmapi.backoffTimes", "30000,60000,300000,900000,1800000", Category.CCE),
    C2DM_REG_ID("blur.service.mmapi.c2dmRegId", "", Category.CCE),

    XMPP_HOST_PRIVATE("blur.service.push.hostPrivate", "", Category.CCE),
    XMPP_PORT_PRIVATE("blur.service.push.portPrivate", "", Category.CCE),
    XMPP_HOST_PUBLIC("blur.service.push.hostPublic", "", Category.CCE),
    XMPP_PORT_PUBLIC("blur.service.push.portPublic", "", Category.CCE),
    XMPP_SERVICE("blur.service.push.service", "", Category.CCE),
    HEARTBEAT_INTERVAL_PRIVATE("blur.service.push.heartbeatIntervalPrivate", "", Category.CCE),
    HEARTBEAT_INTERVAL_PUBLIC("blur.service.push.heartbeatIntervalPublic", "", Category.CCE),

    MOTOID_CLOUD("blur.service.motoid.cloud", "YOUR_MOTOID_HOST", Category.CCE),
    MOTOID_APPID("blur.service.motoid.appID", "YOUR_MOTOID_APP_ID", Category.CCE),
    MOTOID_SEND_DEVICE_INFO("blur.service.motoid.sendDeviceInfo", "true", Category.CCE),
    MOTOID_RESTORE_DATA_TYPES("blur.service.motoid.restoreDataTypes", "", Category.CCE),
    /** Seconds a Google access token stays valid. */
    MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL("blur.service.motoid.googleTokenValidityInterval", "3600", Category.CCE),

    EMAIL_MARKETING_OPTIN_DEFAULT("blur.service.email.marketingOptinDefault", "", Category.DEFAULT),

    CHECKIN_INTERVAL("blur.service.checkin.interval", "360", Category.Checkin),
    CHECKIN_EVENT_LIMIT("blur.service.checkin.event_limit", "20000", Category.Checkin),
    CHECKIN_MAX_UPLOAD_SIZE("blur.service.checkin.max_upload_size", "256000", Category.Checkin),
    /**
     * A level name, not a number like most other checkin defaults.
     */
    CHECKIN_LOG_LEVEL("blur.service.checkin.log_level", "INFO", Category.Checkin),
    CHECKIN_PRIV_EVENT_TAGS_DISABLED("blur.service.checkin.privacy.event_tags.disabled", "", Category.Checkin),
    CHECKIN_PRIV_PROCESS_TAGS_DISABLED("blur.service.checkin.privacy.process_tags.disabled", "", Category.Checkin),
    CHECKIN_PRIV_KERNEL_TAGS_DISABLED("blur.service.checkin.privacy.kernel_tags.disabled", "", Category.Checkin),
    CHECKIN_FORCE("blur.service.checkin.force", "", Category.Checkin),
    CHECKIN_MAX_CHECKINS_PER_HOUR("blur.service.checkin.max_checkins_per_hour", "1", Category.Checkin),
    CHECKIN_UPLOAD_LIMIT_RULE("blur.service.checkin.upload_limit_rule", "5242880,30", Category.Checkin),
    CHECKIN_UPLOAD_LIMIT_RULE_ENABLED("blur.service.checkin.upload_limit_rule_enabled", "0", Category.Checkin),
    CHECKIN_DEVICE_TYPE("blur.service.checkin.device_type", "", Category.Checkin),
    CHECKIN_WIFI_UPLOAD_ONLY("blur.service.checkin.wifi_upload_only", "", Category.Checkin),
    CHECKIN_DROPBOX_DISABLE("blur.service.checkin.dropbox.disabled", "", Category.Checkin),
    CHECKIN_DROPBOX_BLACKLIST("blur.service.checkin.dropbox.blacklist", "", Category.Checkin),
    CHECKIN_DROPBOX_DISABLE_PRIV("blur.service.checkin.dropbox.disabled_priv", "0", Category.Checkin),
    CHECKIN_DROPBOX_LOGCAT("blur.service.checkin.dropbox.logcat", "", Category.Checkin),
    CHECKIN_DROPBOX_LOGCAT_PRIV("blur.service.checkin.dropbox.logcat_priv", "", Category.Checkin),
    CHECKIN_DROPBOX_MAX_DROPBOX_SIZE("blur.service.checkin.dropbox.max_dropbox_size", "5242880", Category.Checkin),
    CHECKIN_DROPBOX_MAX_DROPBOX_SIZE_DEBUG("blur.service.checkin.dropbox.max_dropbox_size_debug", "5242880", Category.Checkin),
    CHECKIN_DROPBOX_MAX_FILE_COUNT("blur.service.checkin.dropbox.max_file_count", "1000", Category.Checkin),
    CHECKIN_DROPBOX_MAX_FILE_COUNT_DEBUG("blur.service.checkin.dropbox.max_file_count_debug", "1000", Category.Checkin);

    /**
     * The groups of apps that settings belong to; a category's name is the intent category its
     * settings-updated broadcast carries. CCE settings are the service's own and are not shared.
     */
    public enum Category {
        /**
         * A category's constant name is the intent category its broadcast carries, so renaming a
         * constant changes what receivers must match.
         */
        DEFAULT, CCE, Checkin
    }

    public enum MMApiDeviceType {
        /**
         * BSUtils.getDeviceType returns one of these names as stored, so renaming a constant
         * leaves older stored names with no match.
         */
        MOTO, NONMOTO, OLDMOTO
    }

    public enum MMApiUrlType {
        QA, PRODUCTION
    }

    /**
     * The storage key; changing its text leaves values saved under the old key unread.
     */
    private final String mName;
    private final String mDefault;
    private final Category mCategory;

    /**
     * Enum constructors are private, so the constants above are the only settings there can be.
     */
    Configuration(String name, String value, Category category) {
        mName = name;
        mDefault = value;
        mCategory = category;
    }

    public String dbName() {
        return mName;
    }

    public String defaultValue() {
        return mDefault;
    }

    public Category category() {
        return mCategory;
    }

    /**
     * The setting stored under dbName, or null when no constant has that name.
     */
    public static Configuration getConfig(String dbName) {
        // A linear scan over all constants: a null or unknown name returns null, and if two
        // constants shared a name, the first one declared would win.
        for (Configuration config : values()) {
            if (config.mName.equals(dbName)) {
                return config;
            }
        }
        return null;
    }

    /**
     * The compiled-in activation location URL.
     */
    public static String getActivationLocationUrl() {
        // Returns the compiled-in default, never a value stored under this setting's key.
        return ACTIVATION_LOCATION_URL.defaultValue();
    }
}
