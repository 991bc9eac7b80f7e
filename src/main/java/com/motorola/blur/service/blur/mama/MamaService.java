/*
 * Runs the device side of a cloud user account: account requests arrive as broadcast intents, and
 * the result goes back as a response broadcast. MyIntentReceiver turns each request into a
 * Runnable queued through BlurServiceMother.runTask. Each handler checks, in a fixed order, its
 * input, the shutdown flag, connectivity, the server host and the local account, and answers early
 * with an error code if a check fails. Otherwise it holds a partial wake lock while it calls the
 * shared static AccountManager or AssociationManager, mirrors the result into the platform account
 * store (GAMS), and always broadcasts a status code, where 0 is success. MyLocalIntentReceiver
 * handles account wipes and config updates, and it starts account recovery when the configured
 * server host changes.
 */
package com.motorola.blur.service.blur.mama;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.accounts.AccountManager;
import com.motorola.blur.accounts.AssociationManager;
import com.motorola.blur.accounts.MotorolaAccountFactory;
import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.AssociationException;
import com.motorola.blur.accounts.exception.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.accounts.protocol.MotoAccount.AccountInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.AppInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.Association;
import com.motorola.blur.service.accounts.protocol.MotoAccount.DeviceInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.RestoreLevel;
import com.motorola.blur.service.accounts.protocol.MotoAccount.SessionData;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserProfile;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.association.AssociationConstants;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.util.StringUtils;
import com.motorola.ccc.cce.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class MamaService {
    /**
     * Default application id. readConfig replaces mAppId with the configured value, but logoutUser
     * still builds its association from this constant directly.
     */
    private static final String BLUR_DEVICE_APPID = "YOUR_BLUR_DEVICE_APP_ID";
    /**
     * Written into every stored account bundle under the account-version key, so stored accounts
     * carry the layout they were written with.
     */
    private static final String CURRENT_MOTOID_ACCOUNT_VERSION = "1";
    private static final String LOG_TAG = "MamaService";
    private static final String EMPTY_STRING = "";

    /**
     * Lets the two receivers run one at a time: request dispatch and the config-update check hold
     * this lock while they read intents and account state.
     */
    private final Object mLock = new Object();
    private final Service mParent;
    private PowerManager mPowerManager;
	private android.accounts.AccountManager mGamsAccountManager;
	private final MyIntentReceiver myRecv = new MyIntentReceiver();
	private final MyLocalIntentReceiver myLocalRecv = new MyLocalIntentReceiver();
    /**
     * Created in init and set by shutdown; every handler reads it before doing network work and
     * answers ShutdownError once it is true, including tasks already queued.
     */
    private AtomicBoolean mShutdown;
	private boolean mBound = false;
    /**
     * Decides whether createUser, recoverAccount and a non-restore loginUser send a DeviceInfo;
     * restore, forgot-password and session refresh always send one.
     */
    private boolean mSendDeviceInfo = true;
	/**
	 * Set only when readOverrides accepts a host from the properties file; after that,
	 * config-update broadcasts are ignored, so the override host is never replaced.
	 */
	private boolean mServerOverride = false;
	/**
	 * True only while this class is itself removing GAMS accounts, from the duplicate cleanup in
	 * _getAccount or from _removeGamsAccount; okayToRemoveAccount exposes it to the owning
	 * service.
	 */
	private boolean mOkayToRemoveAccount;
	
	/**
	 * Static and built lazily, so every instance shares one client bound to the host at creation
	 * time; the config-update path sets it to null to force a rebuild against a new host.
	 */
	private static AccountManager mAccountManager;
	private static AssociationManager mAssociationManager;
	/**
	 * Null means no server is configured; cloudConfigured tests exactly this, and the stored
	 * account records the value in effect when it was written.
	 */
	private static String mServerHostName;
    private static final int CLIENT_SETTINGS_SYNC_APP_ID = 5;
    private static String mAppId = BLUR_DEVICE_APPID;
    protected static final String CONTACTS_HANDLER_NAME = "BlurContactsSyncHandler";
    protected static final String SNFRIENDS_HANDLER_NAME = "BlurSNFriendsSyncHandler";

    /**
     * Stores the owning Service only; receivers, managers and config are not ready until init
     * runs.
     */
    public MamaService(Service parent) {
		mParent = parent;
		Log.d(LOG_TAG, "MamaService()");
	}
	
	/**
	 * Read by the owning service to tell whether a MotoId account removal was started by this
	 * class.
	 */
	public boolean okayToRemoveAccount() {
		return mOkayToRemoveAccount;
	}
	
	/**
	 * Must run before any request arrives: it creates mShutdown, which every handler dereferences,
	 * and sets up the account manager and power manager that the handlers use.
	 */
	public void init() {
		Log.d(LOG_TAG, "init()");
        mShutdown = new AtomicBoolean(false);

        IntentFilter myfilter = new IntentFilter();
        myfilter.addAction("com.motorola.blur.service.blur.Actions.MAMA_WIPE_ACCOUNT");
        myfilter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
        // Wipe and config-update actions go to the separate local receiver, which does not hold
        // mLock for wipes and can start recovery.
        BSUtils.registerReceiver(mParent, myLocalRecv, myfilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newuser.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newlogin.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newpasswd.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.forgotpasswd.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.validatesession.req");
        filter.addAction("com.motorola.blur.service.blur.association.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.restoredevice.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.logout.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.getverifiedstatus.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.requestverifyemail.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.verifyaccount.req");
        BSUtils.registerReceiver(mParent, myRecv, filter);

        // Must be assigned before readConfig, because readOverrides calls _hasAccountInGams, which
        // queries this manager.
        mGamsAccountManager = android.accounts.AccountManager.get(mParent);
        mPowerManager = (PowerManager)mParent.getSystemService(Context.POWER_SERVICE);

		readConfig();

        if (!cloudConfigured()) {
			Log.i(LOG_TAG, "init(): starting without server address");
		}
		// Apart from the log, this lookup also runs the duplicate cleanup in _getAccount, so extra
		// accounts left in the store are trimmed at startup.
		Account account = _getAccount();
		Log.i(LOG_TAG, "init(): account exists: " + (account != null));
	}

	/**
	 * Unregisters both receivers, then raises the flag so tasks still queued in BlurServiceMother
	 * answer ShutdownError instead of contacting the server.
	 */
	public void shutdown() {
		Log.d(LOG_TAG, "shutdown()");
        BSUtils.unregisterReceiver(mParent, myRecv);
        BSUtils.unregisterReceiver(mParent, myLocalRecv);
        mShutdown.set(true);
	}

	/**
	 * Overrides run first; an accepted override is also written to the config store under the same
	 * key that the next line reads back into mServerHostName.
	 */
	private void readConfig() {
		readOverrides();
		mServerHostName = BlurServiceMother.getConfigValue(Configuration.MOTOID_CLOUD.dbName());
        mAppId = BlurServiceMother.getConfigValue(Configuration.MOTOID_APPID.dbName());
        // Boolean.valueOf yields true only for "true" in any case; a missing (null) setting gives
        // false, so device info is left out of those calls.
        mSendDeviceInfo = Boolean.valueOf(BlurServiceMother.getConfigValue(Configuration.MOTOID_SEND_DEVICE_INFO.dbName()));
    }
	
	/**
	 * Overrides apply only while no MotoId account exists, so an account already stored is never
	 * moved to a different host by this file.
	 */
	private void readOverrides() {
		if (!_hasAccountInGams()) {
			// A fixed path on external storage, read as Java properties; the host key is the same
			// config name as MOTOID_CLOUD.
			File filename = new File("/sdcard/blur_overrides", "blur_override.properties");
			if (filename.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(filename);
					Properties props = new Properties();
					props.load(in);
					String ssoServer = props.getProperty(Configuration.MOTOID_CLOUD.dbName());
					// anyone may write the file, so only a host of the valid clouds list is taken
					String validHosts = mParent.getResources().getString(R.string.validIndigoMasters);
					if (ssoServer != null && BlurServiceMother.isValidMasterCloud(validHosts, ssoServer)) {
						Log.d(LOG_TAG, "readOverrides(): using server: " + ssoServer);
						mServerHostName = ssoServer;
						mServerOverride = true;
						// Persisting the host lets readConfig, which reads the config store right
						// after this, keep the override instead of the regular value.
						BlurServiceMother.setConfigValue(Configuration.MOTOID_CLOUD.dbName(), mServerHostName, false);
					}	
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "readOverrides(): override file IOExeption", e);
				}
				finally {
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException e) {
							Log.e(LOG_TAG, "readOverrides(): exception closing input stream", e);
						}
					}
				}
			}
		}
	}

    /**
     * Checks only that a host string is set, not that a manager could be built from it; the
     * getters below can still return null.
     */
    private static boolean cloudConfigured() {
        return mServerHostName != null;
    }
    
    public String getServerAddress() {
        return mServerHostName;
    }

    private static PollingManagerService getPollingManager() {
        return BlurServiceMother.getPollingManager();
    }

    /**
     * Both managers reuse the HTTP client of the shared MMApi web-service base, so connection
     * settings are shared with that service.
     */
    private static DefaultHttpClient getWSBaseHttpClient() {
    	return MMApiWebService.getMMApiWSBase().getHttpClient();
    }

    // the setting may name a port too ("host:port"), as the stand-in cloud's does: HttpHost.create
    // reads [scheme://]host[:port]
    private static AccountManager getAccountManager() {
        // Built once on first use; stays null when no host is configured or the factory throws,
        // and callers either check cloudConfigured first or test the result for null.
        if (mAccountManager == null) {
            if (cloudConfigured()) {
                try {
                    mAccountManager = MotorolaAccountFactory.getAccountManager(mAppId,
                            HttpHost.create(mServerHostName), getWSBaseHttpClient());
                } catch (AccountException e) {
                    Log.e(LOG_TAG, "Failed to create an instance of AccountManager. Should never happen!");
                }
            }
        }
        return mAccountManager;
    }

    /**
     * Same lazy, static pattern as getAccountManager, using the same app id, host and HTTP client.
     */
    private static AssociationManager getAssociationManager() {
        if (mAssociationManager == null) {
            if (cloudConfigured()) {
                try {
                    mAssociationManager = MotorolaAccountFactory.getAssociationManager(mAppId,
                            HttpHost.create(mServerHostName), getWSBaseHttpClient());
                } catch (AccountException e) {
                    Log.e(LOG_TAG, "Failed to create an instance of AssociationManager. Should never happen!");
                }
            }
        }
        return mAssociationManager;
    }
    
    /**
     * Uses the polling manager's view of connectivity; handlers answer RadioDownError when this is
     * false.
     */
    private boolean _isConnected() {
        return getPollingManager().isConnected();
    }

    /**
     * Every user-data getter and setter goes through here, so the duplicate cleanup below can run
     * as a side effect of any account read.
     */
    private Account _getAccount() {
    	Account account = null;

		Account[] accounts = mGamsAccountManager.getAccountsByType("com.motorola.blur.service.bsutils.motorola");
		// Exactly one account of the MotoId type is the normal case; zero accounts returns null
		// and callers treat that as no account.
		if (1 == accounts.length) {
			account = accounts[0];
		}
		else if (accounts.length > 1) {
			Log.i(LOG_TAG, "_getAccount(): found more than one MotoId account in the GAMS: " + accounts.length);
			for (int i=0; i<accounts.length; i++) {
				Log.i(LOG_TAG, "_getAccount(): account: " + i + " " + accounts[i]);
			}
			// The flag stays true until the removal callback runs; removal is asynchronous, so the
			// first account can still be listed briefly after this returns.
			mOkayToRemoveAccount = true;
			mGamsAccountManager.removeAccount(accounts[0], new AccountManagerCallback<Boolean>() {
				@Override
                public void run(AccountManagerFuture<Boolean> future) {
					Log.i(LOG_TAG, "_getAccount(): old account has been removed from AccountManager");
					mOkayToRemoveAccount = false;
				}
			}, null);
			// With two or more accounts the last is used and only the first is removed per call;
			// for accounts [A, B] this removes A and returns B, and with [A, B, C] a later call
			// removes whichever is first then.
			account = accounts[accounts.length-1];
		}
		return account;
    }

    /**
     * Returns null when no account exists; otherwise the password kept by the platform account
     * store.
     */
    private String _getUserPassword() {
    	String userPassword = null;
    	Account account = _getAccount();
    	if (account != null) {
    		userPassword = mGamsAccountManager.getPassword(account);
    	}
    	return userPassword;
    }

    /**
     * Silently does nothing when no account exists.
     */
    private void _setUserPassword(String userPassword) {
    	Account account = _getAccount();
    	if (account != null) {
    		mGamsAccountManager.setPassword(account, userPassword);
    	}
    }

    /**
     * The login is stored both as the account name and under this user-data key; this reads the
     * user-data copy.
     */
    private String _getUserEmail() {
    	return _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
    }

    /**
     * The account name cannot be edited in place, so a full new account is added under the new
     * login with every other field copied from the current one; storeCredsInGams then recomputes
     * the token expiration, which is why it is read first here.
     */
    private void _setUserEmail(String userEmail) {
        String tokenExpiration = _getUserData("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME");
    	storeCredsInGams(userEmail, _getUserPassword(), _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME"),
    			_getUserId(), _getUserToken(), _getUserData("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN"),
                _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER"),
                _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS"));
        // Look up the stored account again; the token keeps its expiration
        _getAccount();
        // Runs after the lookup above, which removes the first of the now duplicated accounts, and
        // writes the saved expiration onto the account that lookup returns.
        _setUserData("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME", tokenExpiration);
    }

    private String _getUserId() {
    	return _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
    }

    /**
     * Null when there is no account or the key was never set.
     */
    private String _getUserData(final String key) {
    	String userData = null;
    	Account account = _getAccount();
    	if (account != null) {
    		userData = mGamsAccountManager.getUserData(account, key);
    	}
    	return userData;
    }

    private void _setUserData(final String key, final String value) {
    	Account account = _getAccount();
    	if (account != null) {
    		mGamsAccountManager.setUserData(account, key, value);
    	}
    }

    /**
     * Copies a value to a new key and clears the old one; returns false without changes for a null
     * account, equal keys, or a missing or empty old value.
     */
    private boolean _moveUserData(final Account account, final String oldKey, final String newKey) {
        if (account == null || TextUtils.equals(oldKey, newKey)) {
            return false;
        }
        String oldValue = mGamsAccountManager.getUserData(account, oldKey);
        if (!TextUtils.isEmpty(oldValue)) {
            mGamsAccountManager.setUserData(account, newKey, oldValue);
            // Clear the value under the old key
            mGamsAccountManager.setUserData(account, oldKey, null);
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match of the stored provider against the GOOGLE enum name; a null account
     * or missing provider gives false.
     */
    private boolean _hasGoogleProvider(Account account) {
        String provider = null;
        if (account != null) {
            provider = mGamsAccountManager.getUserData(account, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER");
            return MotoAccount.UserInfo.ProviderType.GOOGLE.toString().equalsIgnoreCase(provider);
        }
        return false;
    }

    private String _getUserToken() {
    	return _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
    }
    
    private void _setUserToken(String userToken) {
    	_setUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN", userToken);
    }

    /**
     * The configured value is taken as milliseconds, because storeCredsInGams adds it to
     * SystemClock.elapsedRealtime.
     */
    private long _getAccessTokenValidityInterval() {
        long validityInterval = 0L;
        final String validityIntervalString = BlurServiceMother.getConfigValue(
                Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL.dbName());
        // Missing or unparsable settings give 0, so a token's expiration equals the moment it was
        // stored.
        if (!TextUtils.isEmpty(validityIntervalString)) {
            try {
                validityInterval = Long.parseLong(validityIntervalString);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "got " + e);
            }
        }
        return validityInterval;
    }

    /**
     * Runs _getAccount, so it can also start the duplicate cleanup.
     */
    private boolean _hasAccountInGams() {
   		return _getAccount() != null;
    }
    
    /**
     * Removes every account of the MotoId type one after another; each removal waits for its
     * result, so this blocks and must not run on the main thread.
     */
    private void _removeGamsAccount() {
        Account[] account = mGamsAccountManager.getAccountsByType("com.motorola.blur.service.bsutils.motorola");
        if (account.length > 0) {
            mOkayToRemoveAccount = true;
            for (Account accnt : account) {
                AccountManagerFuture<Boolean> result =
                    mGamsAccountManager.removeAccount(accnt,
                            new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            Log.d(LOG_TAG, "_removeGamsAccount(): account has been removed from gams");
                        }
                    }, null);
                try {
                    // getResult waits for the removal; a failure is only logged and the loop goes
                    // on to the next account.
                    result.getResult();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "_removeGamsAccount(): failed to remove gams account");
                }
            }
            // Cleared only after all removals have finished, unlike the asynchronous cleanup in
            // _getAccount.
            mOkayToRemoveAccount = false;
        }
    }

    private void storeCredsInGams(String userLogin, String userPassword, String userName, String userId, String userToken,
            String googleToken, String idProvider, String verifiedStatus) {
        // Zero means no Google token was stored; callers such as createUser and recoverAccount
        // pass null for it.
        long tokenExpireTime = 0;
        if (!TextUtils.isEmpty(googleToken)) {
            // Measured on the since-boot clock: with an interval of 3600000 and elapsedRealtime
            // 50000, the stored expiration is 3650000.
            tokenExpireTime = SystemClock.elapsedRealtime() + _getAccessTokenValidityInterval();
        }

        Bundle userDataBundle = new Bundle();
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID", userId);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN", userToken);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME", userName);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL", userLogin);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN", googleToken);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME",
                Long.toString(tokenExpireTime));
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER", idProvider);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION", CURRENT_MOTOID_ACCOUNT_VERSION);
        // Records the host in effect now; the config-update receiver compares it with a new host
        // to decide whether recovery is needed.
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_SERVER_HOSTNAME", mServerHostName);
        // A missing status is stored as UNVERIFIED, so the key always holds an enum name.
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS",
                verifiedStatus == null ? MotoAccount.UserProfile.AccountVerificationStatus.UNVERIFIED.toString()
                        : verifiedStatus);

        // The login is the account name; if an account with that name and type already exists,
        // addAccountExplicitly returns false and only the log below records it.
        Account accnt = new Account(userLogin, "com.motorola.blur.service.bsutils.motorola");
        if (!mGamsAccountManager.addAccountExplicitly(accnt, userPassword, userDataBundle)) {
            Log.e(LOG_TAG, "storeCredsInGams(): Tried adding account explicitly, got an error");
        }
        else {
            Log.d(LOG_TAG, "storeCredsInGams(): Saved user account " + userId);
        }
    }

    private void recoverAccount(String userLogin, String userPassword, String userName,
            String idProvider, String verifiedStatus) {
        // Rebuilds the account on the current server from saved credentials: create first, and log
        // in if the server says the user already exists. Every failure is swallowed; the only
        // visible result is the ACCOUNT_UPDATED broadcast.
        SessionData session = null;
        PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        try {
            UserInfo userInfo = getUserInfo(userLogin, userPassword, userName);
            // Built before the wake lock is taken; getDeviceInfo itself returns null on failure.
            DeviceInfo deviceInfo = mSendDeviceInfo ? getDeviceInfo() : null;
            mWakeLock.acquire();
            try {
                // getAccountManager is called again here, and the config-update path has nulled it
                // beforehand, so a new client is built against the new host.
                session = getAccountManager().createUser(userInfo, deviceInfo);
            } catch (Throwable ae) {
                // If it's AlreadyExists - try to log-in
                if (ae instanceof AccountException
                        && ((AccountException)ae).getErrorCode() == ErrorCodes.AlreadyExists.toValue()) {
                    try {
                        session = getAccountManager().loginUser(userInfo, deviceInfo);
                    } catch (Throwable aeA) {
                        // ignore failure
                        Log.d(LOG_TAG, "recoverAccount(): account login failed - " + ae.getMessage());
                    }
                }
                else {
                    // ignore failure
                    Log.d(LOG_TAG, "recoverAccount(): account creation failed - " + ae.getMessage());
                }
            }
        } finally {
            // Only a session from create or login replaces the local account: all MotoId accounts
            // are removed, then one is stored with the new server's user id and token and no
            // Google token.
            if (session != null) {
                Log.d(LOG_TAG, "recoverAccount(): account restored successfully");
                _removeGamsAccount();
                storeCredsInGams(userLogin, userPassword, userName, session.getUserId(),
                        session.getAuthToken(), null, idProvider, verifiedStatus);
            }
            // Sent on both success and failure, and the wake lock is released whatever the
            // outcome.
            BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));
            mWakeLock.release();
        }
    }

    private void createUser(String userLogin, String userPassword, String userName) {
    	
    	// Answers on the newuser response action with statuscode 0 and the new userid and
    	// usertoken on success, or an ErrorCodes value otherwise.
    	Log.d(LOG_TAG, "createUser(): creating a user account with login: " + StringUtils.obfuscate(userLogin));
    	
    	Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.newuser.resp");

        // All three fields must be non-null and not just whitespace; the checks that follow run in
        // a fixed order, so for example a shut-down service with an existing account answers
        // AlreadyExists, not ShutdownError.
        if (!validFields(userLogin, userPassword, userName)) {
        	Log.i(LOG_TAG, "createUser(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        } 
        else if (_hasAccountInGams()) {
        	Log.i(LOG_TAG, "createUser(): account already exists in GAMS, returning with an error: " + ErrorCodes.AlreadyExists);
			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AlreadyExists.toValue());
			BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()){
        	Log.i(LOG_TAG, "createUser(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
        	Log.i(LOG_TAG, "createUser(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        } 
        else if (!cloudConfigured()) {
        	Log.i(LOG_TAG, "createUser(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        } 
        else {
        	// Password and name go to the server along with the device language from BSUtils.
        	final UserInfo userInfo = getUserInfo(userLogin, userPassword, userName);

        	PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

        	try {
        		mWakeLock.acquire();
        		// The server call; an AccountException carries the code that is returned to the
        		// requester, and any other Throwable becomes UnknownError.
        		final SessionData session = 
        				getAccountManager().createUser(userInfo, mSendDeviceInfo ? getDeviceInfo() : null);
        		
        		if (session != null) {
        			Log.d(LOG_TAG, "createUser(): account successfully created.");

        			String userId = session.getUserId();
        			String userToken = session.getAuthToken();
                    MotoAccount.UserProfile.AccountVerificationStatus verifiedStatus =
                            MotoAccount.UserProfile.AccountVerificationStatus.UNVERIFIED;

        			// New accounts are always stored as MOTOID provider and UNVERIFIED, with no
        			// Google token.
        			storeCredsInGams(userLogin, userPassword, userName, userId, userToken, null,
                            MotoAccount.UserInfo.ProviderType.MOTOID.name(), verifiedStatus.toString());
        			BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_ADDED"));

        			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.userid", userId);
        			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.usertoken", userToken);
        			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
        		}
        		else {
        			// A null session with no exception is reported as no server response.
        			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NoServerResponseError.toValue());
        		}
        	} 
        	catch (Throwable ae) {
        		Log.w(LOG_TAG, "createUser(): account creation failed with Exception: " + ae.getMessage());
        		if (ae != null) Log.d(LOG_TAG, "createUser(): got exception: " + Log.getStackTraceString(ae));
        		// Code mapping used by most handlers: AccountException gives its own code and
        		// anything else UnknownError.
        		int errorCode = ErrorCodes.UnknownError.toValue();
        		if (ae instanceof AccountException) {
        			errorCode = ((AccountException)ae).getErrorCode();
        		}
        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", errorCode);
        	}
        	finally {
        		// The response is broadcast exactly once on the network path, whatever the
        		// outcome.
        		BSUtils.sendBroadcast(mParent, myIntent);
        		mWakeLock.release();
        	}
        }
    }

    private void loginUser(String userLogin, String userPassword, String userToken, String idProvider, byte[] userProfileData, byte[] accountInfoData, boolean isRestoreDevice) {
    	// Two login modes: with a password it is login plus password; without one, the login, an
    	// external token and a provider name are required. The result is mirrored into GAMS,
    	// either as a new account or as updates to the matching one.
    	Log.d(LOG_TAG, "loginUser(): creating user session with login: " + StringUtils.obfuscate(userLogin));

    	Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.newsession.resp");

        // Login and password, if a password is given.
        if (userPassword != null) {
            // Only the login and password are required in this mode; token and provider may be
            // absent.
            if (!validFields(userLogin, userPassword)) {
                Log.i(LOG_TAG, "loginUser(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
                BSUtils.sendBroadcast(mParent, myIntent);
                return;
            }
        }
        else {
            // Try token:token-type
            if (!validFields(userLogin, userToken, idProvider)) {
                Log.i(LOG_TAG, "loginUser(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
                BSUtils.sendBroadcast(mParent, myIntent);
                return;
            }
        }

        // Shares the shutdown, connectivity and host checks of the other handlers but, unlike
        // createUser, does not reject an existing account, because an existing account is updated
        // below.
        if (mShutdown.get()) {
            Log.i(LOG_TAG, "loginUser(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
            Log.i(LOG_TAG, "loginUser(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        } 
        else if (!cloudConfigured()) {
        	Log.i(LOG_TAG, "loginUser(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
			// Defaults to MOTOID when no provider is given; the stored provider name comes from
			// this value.
			UserInfo.ProviderType providerType = UserInfo.ProviderType.MOTOID;
			UserInfo userInfo = null;
			AccountInfo accountInfo = null;

            if (idProvider != null) {
				try {
					// The provider string is upper-cased before the enum lookup, so "google" and
					// "GOOGLE" match; an unknown name throws IllegalArgumentException and is
					// answered as InvalidParamsError.
					providerType = UserInfo.ProviderType.valueOf(idProvider.toUpperCase());

					if (accountInfoData != null) {
                        accountInfo = AccountInfo.parseFrom(accountInfoData);
                        Log.d(LOG_TAG, "loginUser(): sending accountInfo fields {" +
                                (accountInfo.hasLogin() ? "email=" + StringUtils.obfuscate(accountInfo.getLogin()) + ", " : "") +
                                        (accountInfo.hasPassword() ? "password=XXXXX" : "") + "}");
                    }

					if (userProfileData != null) {
						final UserProfile userProfile = UserProfile.parseFrom(userProfileData);
						// In provider mode the external token is sent in place of a password; an
						// optional serialized UserProfile travels with it, and a bad profile or
						// account-info blob answers ProtocolError.
						userInfo = UserInfo.newBuilder().setLogin(userLogin).setToken(userToken).setProviderType(providerType).setProfile(userProfile).build();
					} else {
						userInfo = UserInfo.newBuilder().setLogin(userLogin).setToken(userToken).setProviderType(providerType).build();
					}
                } catch (InvalidProtocolBufferException e) {
					Log.i(LOG_TAG, "loginUser(): failed to parse protobuf, returning with an error: "
							+ ErrorCodes.ProtocolError);
					myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode",
							ErrorCodes.ProtocolError.toValue());
					BSUtils.sendBroadcast(mParent, myIntent);
					return;
				} catch (IllegalArgumentException e) {
					Log.i(LOG_TAG, "loginUser(): unknown provider " + idProvider + ": " + ErrorCodes.InvalidParamsError);
					myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode",
							ErrorCodes.InvalidParamsError.toValue());
					BSUtils.sendBroadcast(mParent, myIntent);
					return;
				}
			} else {
				// Provider absent: plain login and password, and accountInfo stays null.
				userInfo = UserInfo.newBuilder().setLogin(userLogin).setPassword(userPassword).build();
			}

        	PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

        	try {
        		mWakeLock.acquire();
                SessionData session = null;
                // A restore login always sends device info and the configured restore levels,
                // whatever mSendDeviceInfo says.
                if (isRestoreDevice) {
                    session = getAccountManager().loginUser(userInfo, getDeviceInfo(), accountInfo, getRestoreLevels());
            	} else {
            	    session = getAccountManager().loginUser(userInfo,
            	            mSendDeviceInfo ? getDeviceInfo() : null, accountInfo, null);
                }

                if (session != null) {
                    String userId = session.getUserId();
        			String userSessionToken = session.getAuthToken();
        			String userName = EMPTY_STRING;
        			// The server may hold the login under a different spelling or a new address;
        			// case-insensitive comparison means a change in letter case alone is ignored,
        			// and otherwise the server's login is the one stored.
        			if ((session.hasUserInfo() && session.getUserInfo().hasLogin()) &&
        					(!userLogin.equalsIgnoreCase(session.getUserInfo().getLogin()))) {
        				userLogin = session.getUserInfo().getLogin();
        				Log.d(LOG_TAG, "loginUser(): server returned a different account login for this account: " + StringUtils.obfuscate(userLogin));
        			}
        			if (session.hasUserInfo() && session.getUserInfo().hasProfile() &&
        					session.getUserInfo().getProfile().hasUserName()) {
        				userName = session.getUserInfo().getProfile().getUserName();
        			} else {
        				Log.w(LOG_TAG, "loginUser(): server did not return userProfile data. Username might not be available in GAMS");
        			}
                    MotoAccount.UserProfile.AccountVerificationStatus verifiedStatus =
                            MotoAccount.UserProfile.AccountVerificationStatus.UNVERIFIED;
                    if (session.hasUserInfo() && session.getUserInfo().hasProfile() &&
                            session.getUserInfo().getProfile().hasVerificationStatus()) {
                        verifiedStatus = session.getUserInfo().getProfile().getVerificationStatus();
                    } else {
                        Log.d(LOG_TAG, "loginUser(): server did not return the account verification status");
                    }

                    // Checked before any store write, so incomplete server data never creates or
                    // changes a local account; the return still runs the finally block, which
                    // broadcasts UnknownError.
                    if (userId == null || userId.isEmpty() || userSessionToken == null || userSessionToken.isEmpty()) {
                        // Server returned incomplete session data
                        Log.i(LOG_TAG, "loginUser(): server returned bad session data : " + ErrorCodes.UnknownError);
                        myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());
                        return;
                    }

                    // For a new account, userToken, the external provider token, is stored as the
                    // Google access token and gets an expiration from the validity interval.
                    if (!_hasAccountInGams()) {
        				Log.d(LOG_TAG, "loginUser(): user login successful");
        				storeCredsInGams(userLogin, userPassword, userName, userId, userSessionToken, userToken,
                                providerType.name(), verifiedStatus.toString());
        				BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_ADDED"));
        			} else {
        			    // Case-insensitive comparison with the stored user id; a different user is
        			    // refused with NotAllowedError and the existing account is left untouched.
        			    if (!userId.equalsIgnoreCase(_getUserId())) {
        					Log.e(LOG_TAG, "loginUser(): UserId did not match with GAMS account. Cannot change MotoID on device without FDR");
        	                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotAllowedError.toValue());
        	                return;
        				}
        				else {
            				boolean gamsDataUpdated = false;
                            // _setUserEmail adds a replacement account, so it runs first; the
                            // password and token updates that follow then apply to the account
                            // left after the duplicate cleanup.
                            if (!userLogin.equalsIgnoreCase(_getUserEmail())) {
                                Log.d(LOG_TAG, "loginUser(): user login changed. Updating GAMS");
                                _setUserEmail(userLogin);
                                gamsDataUpdated = true;
            				}

                            if (!TextUtils.equals(userPassword, _getUserPassword())) {
                                Log.d(LOG_TAG, "loginUser(): user password changed. Updating GAMS");
                                _setUserPassword(userPassword);
                                gamsDataUpdated = true;
                            }

                            // Each field is written only when it differs, and one ACCOUNT_UPDATED
                            // is broadcast if any of them changed.
                            if (!userSessionToken.equalsIgnoreCase(_getUserToken())) {
                                Log.d(LOG_TAG, "loginUser(): user token changed. Updating GAMS");
                                _setUserToken(userSessionToken);
                                gamsDataUpdated = true;
                            }
                            if (gamsDataUpdated) {
                                BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));
                            }
        				}
        			}

                    // Success returns the server's user id and session token, not the stored
                    // values.
                    myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.userid", userId);
                    myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.usertoken", userSessionToken);
                    myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
        		}
        		else {
        			// A null session with no exception is answered as NoServerResponseError.
        			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NoServerResponseError.toValue());
        		}
        	} 
        	catch (Throwable ae) {
        		Log.w(LOG_TAG, "loginUser(): account login failed with Exception: " + ae.getMessage());
        		if (ae != null) Log.d(LOG_TAG, "loginUser(): got exception: " + Log.getStackTraceString(ae));
        		int errorCode = ErrorCodes.UnknownError.toValue();
        		if (ae instanceof AccountException) {
        		    AccountException accountException = ((AccountException)ae);
        			errorCode = accountException.getErrorCode();
                    // Extra information from the server error goes to the requester in the
                    // extrainfo extra.
                    if (accountException.hasExtra()) {
                        myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.extrainfo", accountException.getExtra());
                    }
        		}
        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", errorCode);
        	} finally {
        		// Reached on every path inside the try, including the early returns above, so
        		// exactly one response is sent.
        		BSUtils.sendBroadcast(mParent, myIntent);
        		mWakeLock.release();
        	}
        }
    }

    private void changeLoginName(String newLoginName) {

    	// Changes the login on the server using the stored login and password as credentials, then
    	// moves the local account to the new name.
    	Log.d(LOG_TAG, "changing login for user: current login: " + StringUtils.obfuscate(_getUserEmail()) + " new login: " + StringUtils.obfuscate(newLoginName));

    	Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.newlogin.resp");

        if (!validFields(newLoginName)) {
        	Log.i(LOG_TAG, "changeLoginName(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()) {
        	Log.i(LOG_TAG, "changeLoginName(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
        	Log.i(LOG_TAG, "changeLoginName(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!cloudConfigured()) {
        	Log.i(LOG_TAG, "changeLoginName(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
        	Log.i(LOG_TAG, "changeLoginName(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
        	// The current login and password come from the account store, not from the request.
        	UserInfo userInfo = UserInfo.newBuilder().setLogin(_getUserEmail()).setPassword(_getUserPassword()).build();

        	PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

        	try {
        		mWakeLock.acquire();
        		getAccountManager().changeUserLogin(userInfo, newLoginName);
				Log.d(LOG_TAG, "changeLoginName(): login successfully changed. storing new login in gams");
        		// Done only after the server accepted the change; this replaces the account as
        		// described at _setUserEmail.
        		_setUserEmail(newLoginName);
        		BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));

        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
        	}
        	catch (Throwable ae) {
        		Log.w(LOG_TAG, "changeLoginName(): login change request failed with AccountException: " + ae.getMessage());
        		if (ae != null) Log.d(LOG_TAG, "changeLoginName(): got exception: " + Log.getStackTraceString(ae));
        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 
        				(ae instanceof AccountException ? ((AccountException)ae).getErrorCode() : ErrorCodes.UnknownError.toValue()));
        	}
			finally {
				BSUtils.sendBroadcast(mParent, myIntent);
				mWakeLock.release();
			}
        }
    }
    
    private void changePassword(String oldPassword, String newPassword) {
    	// Sends the caller's old password, not the stored one, then stores the new password and
    	// renews the session token.
    	Log.d(LOG_TAG, "changing user password for user");

    	Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.newpasswd.resp");

        if (!validFields(oldPassword, newPassword)) {
        	Log.i(LOG_TAG, "changePassword(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()) {
        	Log.i(LOG_TAG, "changePassword(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
        	Log.i(LOG_TAG, "changePassword(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        } else if (!cloudConfigured()) {
        	Log.i(LOG_TAG, "changePassword(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
        	Log.i(LOG_TAG, "changePassword(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
    		// Uses the stored login with the old password that the request supplied.
    		UserInfo userInfo = UserInfo.newBuilder().setLogin(_getUserEmail()).setPassword(oldPassword).build();
    		final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

    		try {
    			mWakeLock.acquire();
    			getAccountManager().changeUserPassword(userInfo, newPassword);
    			Log.d(LOG_TAG, "changePassword(): Password successfully changed. storing new password in gams");
    			// Stored before the re-login below, which reads the password back from the store.
    			_setUserPassword(newPassword);

    			try {
    				// A fresh session is requested because the old token may be invalid after the
    				// password change; if this login fails with an AccountException it is only
    				// logged, the password change still reports 0, and the old token stays.
    				userInfo = UserInfo.newBuilder().setLogin(_getUserEmail()).setPassword(_getUserPassword()).build();
    				SessionData session = getAccountManager().loginUser(userInfo, getDeviceInfo());
    				Log.d(LOG_TAG, "validateUserSession(): successfully refreshed user session !! Updating GAMS");
    				_setUserToken((session.getAuthToken() != null ? session.getAuthToken() : ""));
    			}
    			catch (AccountException ex) {
    				Log.w(LOG_TAG, "changePassword(): loginUser failed with AccountException: " + ex.getMessage());
    			}

    			// ACCOUNT_UPDATED is sent even when the token refresh failed, because the password
    			// itself has changed.
    			BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));
    			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
    		}
    		catch (Throwable ae) {
    			Log.w(LOG_TAG, "changePassword(): password change failed with AccountException: " + ae.getMessage());
    			if (ae != null) Log.d(LOG_TAG, "changePassword(): got exception: " + Log.getStackTraceString(ae));
    			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode",
    					(ae instanceof AccountException ? ((AccountException)ae).getErrorCode() : ErrorCodes.UnknownError.toValue()));
    		}
    		finally {
        		BSUtils.sendBroadcast(mParent, myIntent);
        		mWakeLock.release();
        	}
        }
    }

    private void forgotPassword(String login) {
    	// Asks the server to start a password reset for any login, without needing a local
    	// account; the result is only a status code.
    	Log.d(LOG_TAG, "forgot user password request for login: " + StringUtils.obfuscate(login));

    	Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.forgotpasswd.resp");

        if (!validFields(login)) {
        	Log.i(LOG_TAG, "forgotPassword(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()) {
        	Log.i(LOG_TAG, "forgotPassword(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
        	Log.i(LOG_TAG, "forgotPassword(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!cloudConfigured()) {
        	Log.i(LOG_TAG, "forgotPassword(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
            // The request carries only the login and a profile holding the device language from
            // BSUtils.
            final UserProfile profile = UserProfile.newBuilder()
                    .setLanguage(BSUtils.composeLangString())
                    .build();
            final UserInfo userInfo = UserInfo.newBuilder().setLogin(login).setProfile(profile).build();
    		final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

    		try {
    			mWakeLock.acquire();
    			getAccountManager().forgotUserPassword(userInfo, getDeviceInfo());
    			Log.d(LOG_TAG, "forgotPassword(): Password reset request success, check your email");
    			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
    		}
    		catch (Throwable ae) {
    			Log.w(LOG_TAG, "forgotPassword(): failed with AccountException: " + ae.getMessage());
    			if (ae != null) Log.d(LOG_TAG, "forgotPassword(): got exception: " + Log.getStackTraceString(ae));
    			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 
    					(ae instanceof AccountException ? ((AccountException)ae).getErrorCode() : ErrorCodes.UnknownError.toValue()));
    		}
    		finally {
        		BSUtils.sendBroadcast(mParent, myIntent);
        		mWakeLock.release();
        	}
        }
    }
    
    private void validateUserSession(String userId, String userToken) {
    	// Checks the session token with the server; if the server calls it invalid or expired,
    	// logs in again with the stored credentials and stores the new token.
    	Log.d(LOG_TAG, "validating session token for login: " + StringUtils.obfuscate(_getUserEmail()));

    	Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.validatesession.resp");

        if (!validFields(userId, userToken)) {
        	Log.i(LOG_TAG, "validateUserSession(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()) {
        	Log.i(LOG_TAG, "validateUserSession(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        } else if (!_isConnected()) {
        	Log.i(LOG_TAG, "validateUserSession(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!cloudConfigured()) {
        	Log.i(LOG_TAG, "validateUserSession(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
        	Log.i(LOG_TAG, "validateUserSession(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
        	// Uses the caller's values when they are non-empty and otherwise the stored user id
        	// and token.
        	String mUserId = (userId != null && !userId.isEmpty() ? userId : _getUserId());
        	String mSessionToken = (userToken != null && !userToken.isEmpty() ? userToken : _getUserToken());
            final SessionData dummySession = SessionData.newBuilder().setUserId(mUserId)
            		.setAuthToken(mSessionToken).build();
            final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        	
        	try {
        		mWakeLock.acquire();
        		// Success is the absence of an exception; any rejection arrives as an
        		// AccountException.
        		getAccountManager().isUserSessionValid(dummySession);

        		Log.d(LOG_TAG, "validateUserSession(): user session is valid !!");
        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
        	}
        	catch (AccountException ae) {
        		
        		// Only these two codes start a re-login; any other account error is passed back
        		// unchanged.
        		if (ae.getErrorCode() == ErrorCodes.InvalidSessionError.toValue() ||
        				ae.getErrorCode() == ErrorCodes.SessionExpiredError.toValue()) {
        			Log.d(LOG_TAG, "validateUserSession(): user session is invalid !! Attempting to re-login and refresh session");

        			try {
        				// Re-login uses the stored login and password; a null token from the
        				// server is stored as an empty string.
        				UserInfo userInfo = UserInfo.newBuilder().setLogin(_getUserEmail()).setPassword(_getUserPassword()).build();
        				SessionData session = getAccountManager().loginUser(userInfo, getDeviceInfo());
        				Log.d(LOG_TAG, "validateUserSession(): successfully refreshed user session !! Updating GAMS");
        				_setUserToken((session.getAuthToken() != null ? session.getAuthToken() : ""));
        				BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));
                		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
        			}
        			catch (AccountException ex) {
        				Log.w(LOG_TAG, "validateUserSession(): failed with AccountException: " + ex.getMessage());
        				myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ex.getErrorCode());
        			}
        		}
        		else {
        			Log.w(LOG_TAG, "validateUserSession(): failed with Exception: " + ae.getMessage());
        			if (ae != null) Log.d(LOG_TAG, "validateUserSession(): got exception: " + Log.getStackTraceString(ae));
            		// Other account error codes go back to the caller as they are, with no
            		// re-login.
            		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ae.getErrorCode());
        		}
        	}
        	catch (Throwable ae) {
        		Log.w(LOG_TAG, "validateUserSession(): failed with Exception: " + ae.getMessage());
        		if (ae != null) Log.d(LOG_TAG, "validateUserSession(): got exception: " + Log.getStackTraceString(ae));
        		// Non-account failures of the validity check become UnknownError.
        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());
        	}
			finally {
				BSUtils.sendBroadcast(mParent, myIntent);
				mWakeLock.release();
			}
        }
    }

    private void restoreDevice(String userId) {
        // Asks the server to restore data for the given user id, authenticated with the stored
        // session token and sending device info plus the configured restore levels.
        Log.d(LOG_TAG, "restore device for userId: " + userId);

    	Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.restoredevice.resp");

        if (!validFields(userId)) {
        	Log.i(LOG_TAG, "restoreDevice(): received null or empty arguments " + ErrorCodes.InvalidParamsError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()) {
        	Log.i(LOG_TAG, "restoreDevice(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
        	Log.i(LOG_TAG, "restoreDevice(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!cloudConfigured()) {
        	Log.i(LOG_TAG, "restoreDevice(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
        	Log.i(LOG_TAG, "restoreDevice(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
        	myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
        	BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
        	final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

        	try {
        		mWakeLock.acquire();
        		// The user id comes from the request while the token comes from the store; the
        		// server is left to reject a mismatch.
        		getAccountManager().restoreDevice(userId, _getUserToken(), getDeviceInfo(), getRestoreLevels());
        		Log.d(LOG_TAG, "restoreDevice(): restore device request was successful");
        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
                Log.d(LOG_TAG, "restoreDevice(): Starting force-sync for client settings after device restore");
            }
        	catch (Throwable ae) {
        		Log.w(LOG_TAG, "restoreDevice(): failed with AccountException: " + ae.getMessage());
        		if (ae != null) Log.d(LOG_TAG, "restoreDevice(): got exception: " + Log.getStackTraceString(ae));
        		myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 
        				(ae instanceof AccountException ? ((AccountException)ae).getErrorCode() : ErrorCodes.UnknownError.toValue()));
        	}
			finally {
				BSUtils.sendBroadcast(mParent, myIntent);
				mWakeLock.release();
			}
        }
    }
    
    private void logoutUser() {
        // Removes this device's association on the server, then deletes every local MotoId account
        // and broadcasts ACCOUNT_REMOVED.
        Log.d(LOG_TAG, "Trying to logout user: " + StringUtils.obfuscate(_getUserEmail()));

        Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.logout.resp");

        if (mShutdown.get()) {
            Log.i(LOG_TAG, "logoutUser(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
            Log.i(LOG_TAG, "logoutUser(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (getAssociationManager() == null) {
            // The null test also builds the association manager on first use, so it covers both a
            // missing host and a failed factory call.
            Log.i(LOG_TAG, "logoutUser(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
            Log.i(LOG_TAG, "logoutUser(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
            DeviceInfo deviceInfo = getDeviceInfo();
            // The association names the constant app id and the current device info, so only this
            // device's link is removed.
            AppInfo appInfo = AppInfo.newBuilder().setAppId(BLUR_DEVICE_APPID).build();
            Association assoc = Association.newBuilder().setAppInfo(appInfo).setDeviceInfo(deviceInfo).build();
            final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

            try {
                mWakeLock.acquire();
                // If the server call fails, the local account is kept and the error code goes back
                // to the caller.
                getAssociationManager().removeAssociation(_getUserId(), _getUserToken(), assoc);
                Log.d(LOG_TAG, "logoutUser(): successfully removed association");
                // Blocks until all local accounts are removed, then announces the removal.
                _removeGamsAccount();
                BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_REMOVED"));
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
            }
            catch (Throwable ae) {
                Log.w(LOG_TAG, "logoutUser(): failed with Exception: " + ae.getMessage());
                if (ae != null) Log.d(LOG_TAG, "logoutUser(): got exception: " + Log.getStackTraceString(ae));
                int errorCode = ErrorCodes.UnknownError.toValue();
                if (ae instanceof AccountException) {
                    errorCode = ((AccountException)ae).getErrorCode();
                }
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", errorCode);
            }
            finally {
                BSUtils.sendBroadcast(mParent, myIntent);
                mWakeLock.release();
            }
        }
    }

    private void getAccountVerifedStatus() {
        // Fetches the user from the server, returns the verification status, and refreshes the
        // stored status when it differs.
        Log.d(LOG_TAG, "Trying to get verification status for " + StringUtils.obfuscate(_getUserEmail()));

        Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.getverifiedstatus.resp");

        if (mShutdown.get()) {
            Log.i(LOG_TAG, "getVerifiedStatus(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
            Log.i(LOG_TAG, "getVerifiedStatus(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (getAccountManager() == null) {
            Log.i(LOG_TAG, "getVerifiedStatus(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
            Log.i(LOG_TAG, "getVerifiedStatus(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
            final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

            try {
                mWakeLock.acquire();
                // Looks the user up by stored id and token; a profile without a verification
                // status is answered as InternalError.
                final UserInfo userInfo = getAccountManager().getUserByUserId(_getUserId(), _getUserToken());
                if (userInfo.hasProfile() && userInfo.getProfile().hasVerificationStatus()) {

                    UserProfile.AccountVerificationStatus status = userInfo.getProfile().getVerificationStatus();
                    Log.d(LOG_TAG, "getVerifiedStatus(): status: " + status.toString());

                    final String gamsStatus = _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS");
                    // The stored status is updated only when one exists and differs ignoring case;
                    // a missing stored value is left as it is.
                    if (gamsStatus != null && !gamsStatus.equalsIgnoreCase(status.toString())) {
                        _setUserData("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS", status.toString());
                        BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));
                    }

                    myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
                    myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.verificationstatus", status.toString());
                } else {
                    Log.i(LOG_TAG, "getVerifiedStatus(): server did not return account status, returning with an error: " +
                            ErrorCodes.InternalError);
                    // The response then carries no verificationstatus extra.
                    myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InternalError.toValue());
                }
            }
            catch (Throwable ae) {
                Log.w(LOG_TAG, "getVerifiedStatus(): failed with Exception: " + ae.getMessage());
                if (ae != null) Log.d(LOG_TAG, "getVerifiedStatus(): got exception: " + Log.getStackTraceString(ae));
                int errorCode = ErrorCodes.UnknownError.toValue();
                if (ae instanceof AccountException) {
                    errorCode = ((AccountException)ae).getErrorCode();
                }
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", errorCode);
            }
            finally {
                BSUtils.sendBroadcast(mParent, myIntent);
                mWakeLock.release();
            }
        }
    }

    private void verifyAccount(String verificationPin) {
        // Sends a verification PIN for the stored user; on success the stored status is set to
        // VERIFIED.
        Log.d(LOG_TAG, "Trying to verify user with login: " + StringUtils.obfuscate(_getUserEmail()));

        Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.verifyaccount.resp");

        // A PIN of only whitespace is rejected like a missing one, the same rule validFields
        // applies elsewhere.
        if (verificationPin == null || verificationPin.trim().isEmpty()) {
            Log.i(LOG_TAG, "verifyAccount(): verificationPin is null or empty: " + ErrorCodes.InvalidParamsError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.InvalidParamsError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()) {
            Log.i(LOG_TAG, "verifyAccount(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
            Log.i(LOG_TAG, "verifyAccount(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (getAccountManager() == null) {
            Log.i(LOG_TAG, "verifyAccount(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
            Log.i(LOG_TAG, "verifyAccount(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
            final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

            try {
                mWakeLock.acquire();
                // Any server rejection throws, so the lines after it run only when verification
                // succeeded.
                getAccountManager().verifyAccount(_getUserId(), _getUserToken(), verificationPin);
                Log.d(LOG_TAG, "verifyAccount(): successfully verified user account. " +
                        "Updating GAMS data");

                // Written without asking the server again, and announced with ACCOUNT_UPDATED.
                _setUserData("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS",
                                MotoAccount.UserProfile.AccountVerificationStatus.VERIFIED.toString());
                BSUtils.sendBroadcast(mParent, new Intent("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));

                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
            }
            catch (Throwable ae) {
                Log.w(LOG_TAG, "verifyAccount(): failed with Exception: " + ae.getMessage());
                if (ae != null) Log.d(LOG_TAG, "verifyAccount(): got exception: " + Log.getStackTraceString(ae));
                int errorCode = ErrorCodes.UnknownError.toValue();
                if (ae instanceof AccountException) {
                    errorCode = ((AccountException)ae).getErrorCode();
                }
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", errorCode);
            }
            finally {
                BSUtils.sendBroadcast(mParent, myIntent);
                mWakeLock.release();
            }
        }
    }

    private void requestVerificationEmail() {
        // Asks the server to resend the verification email for the stored user; nothing changes
        // locally.
        Log.d(LOG_TAG, "Requesting verification email for user with login: " +
                StringUtils.obfuscate(_getUserEmail()));

        Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.requestverifyemail.resp");

        if (mShutdown.get()) {
            Log.i(LOG_TAG, "requestVerificationEmail(): shutting down, not doing request: " +
                    ErrorCodes.ShutdownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.ShutdownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
            Log.i(LOG_TAG, "requestVerificationEmail(): polling manager says we're not connected, " +
                    "returning with an error: " + ErrorCodes.RadioDownError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.RadioDownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (getAccountManager() == null) {
            Log.i(LOG_TAG, "requestVerificationEmail(): do not have server address, returning with an error: " +
                    ErrorCodes.NotInitializedError);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
            Log.i(LOG_TAG, "requestVerificationEmail(): do not have an account in gams, " +
                    "returning with an error: " + ErrorCodes.AccountNotFound);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.AccountNotFound.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
            final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    LOG_TAG);

            try {
                mWakeLock.acquire();
                // Authenticated with the stored user id and session token only; the reply carries
                // just a status code.
                getAccountManager().requestVerificationEmail(_getUserId(), _getUserToken());
                Log.d(LOG_TAG, "Successfully requested verification email");

                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
            }
            catch (Throwable ae) {
                Log.w(LOG_TAG, "requestVerificationEmail(): failed with Exception: " + ae.getMessage());
                if (ae != null) Log.d(LOG_TAG, "requestVerificationEmail(): got exception: " +
                        Log.getStackTraceString(ae));
                int errorCode = ErrorCodes.UnknownError.toValue();
                if (ae instanceof AccountException) {
                    errorCode = ((AccountException)ae).getErrorCode();
                }
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", errorCode);
            }
            finally {
                BSUtils.sendBroadcast(mParent, myIntent);
                mWakeLock.release();
            }
        }
    }

    private void handleAssociation(AssociationConstants.Action action, String appId, String appData) {
        // Adds, deletes or reads per-application data the server keeps for the stored user;
        // replies use the association response action and statuscode extras, not the accountsetup
        // ones.
        Log.d(LOG_TAG, "handle association for userId: " + _getUserId());

        // appid and action are put on the response before any check, so even error replies name
        // the request they answer.
        Intent myIntent = new Intent("com.motorola.blur.service.blur.association.resp");
        myIntent.putExtra("com.motorola.blur.service.blur.association.appid", appId);
        myIntent.putExtra("com.motorola.blur.service.blur.association.action", action.toString());

        if (!validFields(appId)) {
            Log.i(LOG_TAG, "handleAssociation(): received null or empty appID " + ErrorCodes.InvalidParamsError);
            myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.InvalidParamsError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (action == AssociationConstants.Action.ADD && !validFields(appId, appData)) {
            // ADD needs data as well as an app id; DELETE and GET accept missing data.
            Log.i(LOG_TAG, "handleAssociation(): received null or empty appData fields " + ErrorCodes.InvalidParamsError);
            myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.InvalidParamsError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (mShutdown.get()) {
            Log.i(LOG_TAG, "handleAssociation(): shutting down, not doing request: " + ErrorCodes.ShutdownError);
            myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.ShutdownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_isConnected()) {
            Log.i(LOG_TAG, "handleAssociation(): polling manager says we're not connected, returning with an error: " + ErrorCodes.RadioDownError);
            myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.RadioDownError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (getAssociationManager() == null) {
            Log.i(LOG_TAG, "handleAssociation(): do not have server address, returning with an error: " + ErrorCodes.NotInitializedError);
            myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.NotInitializedError.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else if (!_hasAccountInGams()) {
            Log.i(LOG_TAG, "handleAssociation(): do not have an account in gams, returning with an error: " + ErrorCodes.AccountNotFound);
            myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.AccountNotFound.toValue());
            BSUtils.sendBroadcast(mParent, myIntent);
        }
        else {
            Association assoc = null;
            // No association is built for GET or when data is missing, so a DELETE without data
            // sends a null association.
            if (action != AssociationConstants.Action.GET && appData != null) {
                AppInfo appInfo = AppInfo.newBuilder().setAppId(appId).setAppData(appData).build();
                assoc = Association.newBuilder().setAppInfo(appInfo).build();
            }
            final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        	
        	try {
        		mWakeLock.acquire();
        		// The stored user id and token authenticate each call; the three actions share one
        		// wake-lock and reply block.
        		if (action == AssociationConstants.Action.ADD) {
        			getAssociationManager().addAssociation(_getUserId(), _getUserToken(), assoc);
        			Log.d(LOG_TAG, "addAssociation(): successfully added association");
        		}
        		else if (action == AssociationConstants.Action.DELETE) {
        			getAssociationManager().removeAssociation(_getUserId(), _getUserToken(), assoc);
        			Log.d(LOG_TAG, "deleteAssociation(): successfully removed association");
        		}
        		else if (action == AssociationConstants.Action.GET) {
        			// Only the first returned association is used; none, or a null list, gives an
        			// empty data string.
        			List<Association> assoclist = getAssociationManager().getAssociationsByUserAndApp(_getUserId(), _getUserToken(), appId);
        			Log.d(LOG_TAG, "getAssociations(): retrieved " + (assoclist != null ? assoclist.size() : "0") + " associations");
        			if (assoclist == null || assoclist.size() == 0) {
        				myIntent.putExtra("com.motorola.blur.service.blur.association.data", "");
        			}
        			else {
                        Log.d(LOG_TAG, "getAssociations(): returning association data for appID " + appId);
                        myIntent.putExtra("com.motorola.blur.service.blur.association.data", assoclist.get(0).getAppInfo().getAppData());
        			}
        		}
        		else {
        			Log.w(LOG_TAG, "handleAssociations(): unsupported action: " + action);
        		}
        		// Also 0 for an action that matches none of the branches; that case is only
        		// logged.
        		myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", 0);
        	}
        	catch (Throwable ae) {
        		Log.w(LOG_TAG, "handleAssociation(): failed with Exception: " + ae.getMessage());
        		if (ae != null) Log.d(LOG_TAG, "handleAssociation(): got exception: " + Log.getStackTraceString(ae));
                    int errorCode = ErrorCodes.UnknownError.toValue();
                    if (ae instanceof AccountException) {
                        errorCode = ((AccountException) ae).getErrorCode();
                    }
                    // Checked after the AccountException test, so an association error code wins
                    // if both apply.
                    if (ae instanceof AssociationException) {
                        errorCode = ((AssociationException) ae).getErrorCode();
                    }
                    myIntent.putExtra("com.motorola.blur.service.blur.association.statuscode", errorCode);
        	}
        	finally {
        		BSUtils.sendBroadcast(mParent, myIntent);
        		mWakeLock.release();
        	}
        }
    }
	
	private UserInfo getUserInfo(String userLogin, String userPassword, String userName) {

		// Builds the login, password and profile (name and device language) for create and
		// recover; any builder failure is logged and gives null.
		UserInfo userInfo = null;
        try {
			userInfo =
					UserInfo.newBuilder().setLogin(userLogin).setPassword(userPassword)
					.setProfile(UserProfile.newBuilder().setUserName(userName).setLanguage(BSUtils.composeLangString()).build())
					.build();
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, "getUserInfo(): Exception in creating a UserInfo Protobuf object: " + Log.getStackTraceString(e));
			userInfo = null;
		}

		return userInfo;
	}

    private DeviceInfo getDeviceInfo() {

    	// Collects device identity from the config store; any failure is logged and gives null,
    	// which callers pass on as missing device info.
    	DeviceInfo deviceInfo = null;

    	try {
			String isGlobalDPEnabled =
					BlurServiceMother.getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
			String deviceId;
			String oAuthToken;
			// Any value other than "0", including a missing one, selects the MMAPI device id and
			// session token; only an explicit "0" falls back to the older credential keys.
			if (!"0".equals(isGlobalDPEnabled)) {
				deviceId = BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
				oAuthToken = BlurServiceMother.getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
			} else {
				deviceId = BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
				oAuthToken = BlurServiceMother.getConfigValue("blur.service.cred.oauthToken");
			}
			String accountId =
					BlurServiceMother.getConfigValue("blur.service.cred.accountID");
			String userEmail =
					BlurServiceMother.getConfigValue("blur.service.cred.email");
			String userImsi =
					BlurServiceMother.getConfigValue("blur.service.cred.imsi");
			String blurVersion =
					BlurServiceMother.getBlurVersion();
			String oAuthSecret =
					BlurServiceMother.getConfigValue("blur.service.cred.oauthTokenSecret");
			String cloudId =
					BlurServiceMother.getConfigValue("blur.service.mother.cloudId");
			String cloudSet = 
					getCloudSet();
			
    		// Missing values become empty strings; the cloud field needs both parts, so cloudId 3
    		// and cloud set east give "cloud3-east". Token and secret are never sent as stored:
    		// each becomes a fixed mask when present and empty otherwise.
    		deviceInfo =
        			DeviceInfo.newBuilder()
        			.setDeviceId(deviceId != null ? deviceId : "")
        			.setDeviceAccountId(accountId != null ? accountId : "")
        			.setDeviceType(userImsi != null ? userImsi : "")
        			.setDeviceVersion(blurVersion != null ? blurVersion : "")
    				.setDeviceCloud((cloudId != null && cloudSet != null) ? ("cloud" + cloudId + "-" + cloudSet) : "")
        			.setDeviceToken(oAuthToken != null ? "XXXXX" : "")
        			.setDeviceSecret(oAuthSecret != null ? "XXXXX" : "")
        			.setDeviceEmail(userEmail != null ? userEmail : "")
        			.build();
        	// Newlines of the message text form are replaced so the whole object logs on one line.
        	Log.d(LOG_TAG, "getDeviceInfo(): " + (deviceInfo != null ? deviceInfo.toString().replaceAll("\\n", "  ") : "null"));
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, "getDeviceInfo(): Exception in creating a DeviceInfo Protobuf object: " + Log.getStackTraceString(e));
			deviceInfo = null;
		}

    	return deviceInfo;
    }

    private String getCloudSet() {
        // Takes the first dot-separated label of the master cloud address and removes every
        // "master-" in it; for "master-east.example.com" the result is "east".
        String cloudSetName = null;
        String masterCloudAddress = BlurServiceMother.getConfigValue(Configuration.MASTER_CLOUD.dbName());
        if (masterCloudAddress != null) {
            // split always returns at least one element for a non-null string, so index 0 exists.
            String[] masterCloudName = masterCloudAddress.split("\\.");
            if (masterCloudName[0] != null) {
                // A label that becomes empty after the prefix is removed gives null, which then
                // leaves the device cloud field empty.
                String mCloudName = masterCloudName[0].replaceAll("master-", "");
                if (mCloudName != null && !mCloudName.isEmpty()) {
                    cloudSetName = mCloudName;
                }
            }
        }
        if (cloudSetName == null) {
            Log.d(LOG_TAG, "getCloudSet(): Failed to extract the cloudset from " + masterCloudAddress);
        }
        return cloudSetName;
    }

    private List<RestoreLevel> getRestoreLevels() {

		// Reads a comma-separated list of restore level names; a missing setting returns null,
		// which restore calls pass on unchanged.
		List<RestoreLevel> restoreLevels = null;
		String levels = BlurServiceMother.getConfigValue(Configuration.MOTOID_RESTORE_DATA_TYPES.dbName());

		if (levels != null) {
			// Empty items from doubled or trailing commas are skipped: "a,,b" yields the two names
			// a and b.
			final String[] restoreList = levels.split(",");
			restoreLevels = new ArrayList<RestoreLevel>(restoreList.length);
			for (String rlevel : restoreList) {
				if (!rlevel.isEmpty()) {

					try {
						// Names are upper-cased before the enum lookup; unknown names are logged
						// and dropped, so the list may end up shorter than the setting.
						restoreLevels.add(RestoreLevel.valueOf(rlevel.toUpperCase()));
					}
					catch (Throwable e) {
						Log.i(LOG_TAG, "getRestoreLevels(): Failed to add restore-level: " + rlevel);
					}
				}
			}
		}
		Log.d(LOG_TAG, "getRestoreLevels(): " + restoreLevels);
		return restoreLevels;
    }
    
    private boolean validFields(String... fields) {

    	// A field that is null, empty or only whitespace fails the check; with no arguments at all
    	// the result is true.
    	for (String f : fields) {
    		if (f == null || f.trim().isEmpty()) return false;
    	}
    	return true;
    }

	/**
	 * Receives the account and association request broadcasts, reads each intent's extras into
	 * final locals, and hands one task per request to BlurServiceMother.runTask; unknown actions
	 * queue nothing.
	 */
	private class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

             // The lock covers reading the intent and choosing the task, so dispatch never
             // interleaves with the config-update check in the local receiver.
             synchronized (mLock) {
        		Runnable task = null;
        		if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newuser.req")) {
        			Log.d(LOG_TAG, "received an intent to create a new user account.");
        			final String login = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.login");
        			final String passwd = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.password");
        			final String name = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.username");
        			task = new Runnable() {
        				   @Override
						public void run() {
        					   createUser(login, passwd, name);
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newsession.req")) {
        			Log.d(LOG_TAG, "received an intent to create user session");
        			final String login = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.login");
        			final String passwd = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.password");
					// The restore flag defaults to false, which gives an ordinary login.
					final boolean isRestoreDevice = intent.getBooleanExtra("com.motorola.blur.service.blur.accountsetup.restore", false);
					final String provider = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.provider");
					final String token = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.usertoken");
					final byte[] profiledata = intent.getByteArrayExtra("com.motorola.blur.service.blur.accountsetup.userprofile");
					final byte[] accountdata = intent.getByteArrayExtra("com.motorola.blur.service.blur.accountsetup.accountinfo");
					task = new Runnable() {
        				   @Override
						    public void run() {
        					   loginUser(login, passwd, token, provider, profiledata, accountdata, isRestoreDevice);
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newlogin.req")) {
        			Log.d(LOG_TAG, "received an intent to change user login");
        			final String new_login_name = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.newlogin");
        			intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.password");
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   changeLoginName(new_login_name);
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newpasswd.req")) {
        			Log.d(LOG_TAG, "received an intent to change user password");
        			final String currentPassword = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.password");
        			final String newPassword = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.newpassword");
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   changePassword(currentPassword, newPassword);
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.forgotpasswd.req")) {
        			Log.d(LOG_TAG, "received an intent to handle forgot user password");
        			final String login = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.login");
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   forgotPassword(login);
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.validatesession.req")) {
        			Log.d(LOG_TAG, "received an intent to validate user session");
        			final String uid = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.userid");
        			final String token = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.usertoken");
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   validateUserSession(uid, token);
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.restoredevice.req")) {
        			Log.d(LOG_TAG, "received an intent to restore device");
        			final String uid = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.userid");
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   restoreDevice(uid);
        				};
        			};
        		}else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.getverifiedstatus.req")) {
        			Log.d(LOG_TAG, "received an intent to check account verification status");
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   getAccountVerifedStatus();
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.verifyaccount.req")) {
        			Log.d(LOG_TAG, "received an intent to verify account");
        			final String pin = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.verificationpin");
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   verifyAccount(pin);
        				};
        			};
        		}
                else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.requestverifyemail.req")) {
                    Log.d(LOG_TAG, "received an intent to request verification email");
                    task = new Runnable() {
                        @Override
                        public void run() {
                            requestVerificationEmail();
                        };
                    };
                }
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.logout.req")) {
                    Log.d(LOG_TAG, "received an intent to logout user from device");
                    task = new Runnable() {
        				   @Override
						    public void run() {
        					   logoutUser();
        				};
        			};
        		}
        		else if (intent.getAction().equals("com.motorola.blur.service.blur.association.req")) {
                    Log.d(LOG_TAG, "received an intent to process association");
        			final String actionStr = intent.getStringExtra("com.motorola.blur.service.blur.association.action");
        			final String appId = intent.getStringExtra("com.motorola.blur.service.blur.association.appid");
        			final String data = intent.getStringExtra("com.motorola.blur.service.blur.association.data");
        			final AssociationConstants.Action action;
        			try {
        				// A missing action string throws NullPointerException from valueOf and an
        				// unknown one IllegalArgumentException; both are answered right away with
        				// InvalidParamsError.
        				action = AssociationConstants.Action.valueOf(actionStr);
        			} catch (IllegalArgumentException | NullPointerException e) {
        				Log.i(LOG_TAG, "unknown association action: " + actionStr + " " + ErrorCodes.InvalidParamsError);
        				BSUtils.sendBroadcast(mParent, new Intent("com.motorola.blur.service.blur.association.resp")
        						.putExtra("com.motorola.blur.service.blur.association.appid", appId)
        						.putExtra("com.motorola.blur.service.blur.association.action", actionStr)
        						.putExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.InvalidParamsError.toValue()));
        				// Returning here queues no task, so the error reply above is the only
        				// response.
        				return;
        			}
                    Log.d(LOG_TAG, "handling association " + action + " with payload size " +  (data != null ? data.length() : 0));
        			task = new Runnable() {
        				   @Override
						    public void run() {
        					   handleAssociation(action, appId, data);
        				};
        			};
        		}
        		// Null only when the action matched no branch.
        		if (task != null) BlurServiceMother.runTask (task);
            }
		}
	}

    /**
     * Handles account wipe and config-update broadcasts; a host change triggers removal and
     * recovery of the stored account.
     */
    private class MyLocalIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wipe is queued as a task because _removeGamsAccount blocks while waiting on each
            // removal.
            if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.MAMA_WIPE_ACCOUNT")) {
                Log.d(LOG_TAG, "received an intent to remove MotoId account");
                final Runnable task = new Runnable() {
                    public void run() {
                        _removeGamsAccount();
                    };
                };
                BlurServiceMother.runTask(task);
            }
            else if (intent.getAction().equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
                // Once a file override is active, config updates are ignored entirely, so the
                // override host stays in use.
                if (mServerOverride) {
                    return;
                }
                // The re-read and host comparison run under the same lock as request dispatch, so
                // no request handler is chosen while the host value changes.
                synchronized (mLock) {
                    Log.d(LOG_TAG, "asking mother for updated config values");
                    readConfig();
                    if (mServerHostName != null) {
                        Log.d(LOG_TAG, "got server address: " + mServerHostName);
                        if (_hasAccountInGams()) {
                            String previousAddress = _getUserData("com.motorola.blur.service.bsutils.MOTOID_SERVER_HOSTNAME");
                            // Recovery starts only when the account recorded a host and it differs
                            // from the new one ignoring case; an account stored without a host is
                            // left alone.
                            if (previousAddress != null &&
                                    !mServerHostName.equalsIgnoreCase(previousAddress)) {
                                Log.i(LOG_TAG, "server address changed - starting recovery");
                                // Clearing the shared static managers makes the next
                                // getAccountManager or getAssociationManager call bind to the new
                                // host.
                                mAccountManager = null;
                                mAssociationManager = null;
                                // Credentials are copied out now, before the queued removal
                                // deletes the account that holds them.
                                final String login = _getUserEmail();
                                final String passwd = _getUserPassword();
                                final String name = _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME");
                                final String idProvider = _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER");
                                final String verifiedStatus = _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS");
                                Log.d(LOG_TAG, "removing user account " + _getUserId());
                                Runnable removeTask = new Runnable() {
                                    public void run() {
                                        _removeGamsAccount();
                                    };
                                };
                                // Removal and recovery are queued as separate tasks in this order;
                                // recoverAccount removes accounts again itself before storing the
                                // recovered one.
                                BlurServiceMother.runTask(removeTask);
                                Log.d(LOG_TAG, "recreating user account on server " + mServerHostName);
                                Runnable recoverTask = new Runnable() {
                                    public void run() {
                                        recoverAccount(login, passwd, name, idProvider, verifiedStatus);
                                    };
                                };
                                // The recovered account is stored with the new host and the
                                // server's new user id and token, keeping the old login, password,
                                // name, provider and status.
                                BlurServiceMother.runTask(recoverTask);
                            }
                        }
                    }
                }
            }
        }
    }
}
