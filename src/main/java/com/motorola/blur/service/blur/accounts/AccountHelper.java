/*
 * Static helpers that read account data from the content provider at CONTENT_URI and look up a
 * single account in AccountManager. getAccountPassword and getAccountData check the account type
 * and then go through getUserData, which makes a METHOD_GET_ACCOUNT_DATA call and pulls the
 * requested key out of the returned Bundle. validateAccountAuthState and refreshDummyAccount make
 * their own provider calls, while getAccount and accountExists only query AccountManager. A null
 * resolver, manager or context gives null or false, or no action.
 */
package com.motorola.blur.service.blur.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

public class AccountHelper {
    private static final String TAG = "AccountHelper";

    public final static String MOTOID_USER_CREDS_NAME = "Motorola";
    /**
     * Built by joining the bsutils prefix, a dot and the lower-cased MOTOID_USER_CREDS_NAME.
     * getAccountData rejects every other account type.
     */
    public final static String MOTOID_USER_CREDS_TYPE = "com.motorola.blur.service.bsutils" + "." + MOTOID_USER_CREDS_NAME.toLowerCase();
    /**
     * MotoID user credentials relevant keys
     * 
     */
    final public static String MOTOID_USER_CREDS_EMAIL = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL";
    final public static String MOTOID_USER_CREDS_PASSWORD = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PASSWORD";
    final public static String MOTOID_USER_CREDS_PROVIDER = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER"; 

    /**
     * MotoID user account data keys
     * 
     */
    final public static String MOTOID_USER_VERIFIED_STATUS = "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS";
    final public static String MOTOID_USER_ACCOUNT_ID = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID";
    final public static String MOTOID_USER_ACCOUNT_TOKEN = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN";
    final public static String MOTOID_USER_ACCOUNT_TOKEN_EXPIRED = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED";
    final public static String MOTOID_USER_ACCOUNT_USERNAME = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME";
    final public static String MOTOID_GOOGLE_ACCESS_TOKEN = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN";    
    final public static String DUMMY_NAME = "";
    final public static String DUMMY_SSO_TOKEN = "s0medUMmyvAluE1SusEDhERe";
    final public static String DUMMY_UID = "s0medUMmyvAluE1SusEDhERe";

    /**
     * Additional data
     */
    final public static String MOTOID_ACCOUNT_VERSION = "com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION";
    final public static String MOTOID_DUMMY_ACCOUNT_EXPIRATION_TIME = "com.motorola.blur.service.bsutils.MOTOID_DUMMY_ACCOUNT_EXPIRATION_TIME";
    final public static String MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME";
    final public static String MOTOID_SERVER_HOSTNAME = "com.motorola.blur.service.bsutils.MOTOID_SERVER_HOSTNAME";
    
    // Intents
    public static final String ACTION_ACCOUNT_UPDATED = "com.motorola.ccc.sso.action.ACCOUNT_UPDATED";
    public static final String ACTION_ACCOUNT_REMOVED = "com.motorola.ccc.sso.action.ACCOUNT_REMOVED";
    public static final String ACTION_ACCOUNT_ADDED = "com.motorola.ccc.sso.action.ACCOUNT_ADDED";
    public static final String ACTION_SETTINGS = "com.motorola.ccc.sso.action.SETTINGS";
    public static final String ACTION_ACCOUNT_VALIDATION_REQUESTED = "com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED";
    public static final String ACTION_ADD_ACCOUNT = "com.motorola.ccc.sso.action.ADD_ACCOUNT";
    public static final String ACTION_ACCOUNT_LOGIN_CHANGED = "com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED";

    // ContentProvider
    public static final String AUTHORITY = "com.motorola.ccc.sso.MotorolaAccountApi";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String METHOD_GET_ACCOUNT_DATA = "getAccountData";
    public static final String METHOD_VALIDATE_ACCOUNT_AUTH_STATE = "validateAccountAuthState";
    public static final String METHOD_REFRESH_DUMMY_ACCOUNT = "refreshDummyAccount";

    public static final String EXTRA_AUTHENTICATED = "authenticated";
    public static final String EXTRA_SUPPRESS_UI = "suppressUI";
    public static final String EXTRA_GOOGLE_ID = "googleId";
  
    /**
     * Passes key as the call's arg string with no extras, and returns the String stored under that
     * same key in the reply. It returns null when cr is null, when the provider returns no Bundle,
     * or when the Bundle lacks the key.
     */
    public static String getUserData(ContentResolver cr, String key) {
        String result = null;
        if (cr != null) {
            Uri contentProviderUri = CONTENT_URI;
            // getPackageName is looked up reflectively on ContentResolver. Any failure, such as a
            // missing method, refused access or an invocation error, is swallowed and the default
            // CONTENT_URI is kept.
            try {
                Method m = Class.forName("android.content.ContentResolver")
                        .getMethod("getPackageName", new Class[] {});
                String callingPackageName = (String) m.invoke(cr, new Object[] {});
                if ("com.motorola.targetnotif".equals(callingPackageName)) {
                    // this caller is served by the common content provider
                    contentProviderUri = Uri.parse("content://com.motorola.ccelib.sso.MotorolaAccountApi");
                }
            } catch (Exception e) {
            }
            // This call runs whether or not the reflective lookup above succeeded.
            Bundle accountData = cr.call(contentProviderUri, METHOD_GET_ACCOUNT_DATA, key, null);
            if (accountData != null) {
                result = accountData.getString(key);
            }
        }
        return result;
    }
    
    public static String getAccountPassword(ContentResolver cr, String accountType) {
        return getAccountData(cr, AccountHelper.MOTOID_USER_CREDS_PASSWORD, accountType);
    }
    
    /**
     * Only MOTOID_USER_CREDS_TYPE is accepted. Any other type, including null, logs a warning and
     * returns null without touching the provider. Example: getAccountPassword(cr,
     * MOTOID_USER_CREDS_TYPE) reaches getUserData with the key MOTOID_USER_CREDS_PASSWORD.
     */
    public static String getAccountData(ContentResolver cr, String key, String accountType) {
        String result = null;
        if (AccountHelper.MOTOID_USER_CREDS_TYPE.equals(accountType)) {
            result = getUserData(cr, key);
        } else {
            Log.w(TAG, "accountType" + accountType + " is not supported");
        }
        return result;
    }
    
    /**
     * Returns an account only when exactly one exists for accountType. Zero accounts give null
     * silently; two or more log an error and also give null, so only the log tells these cases
     * apart.
     */
    public static Account getAccount(AccountManager am, String accountType) {
        if (am != null) {
            Account[] accounts = am.getAccountsByType(accountType);
            
            if (accounts.length == 1) {
                return accounts[0];
            } else if (accounts.length > 1) {
                Log.e(TAG, "there are more then one account exist of this type");
            }            
        }
        return null;
    }
    
    /**
     * Follows getAccount, so with two accounts of the type this returns false.
     */
    public static boolean accountExists(AccountManager am, String accountType) {
        return (getAccount(am, accountType) != null);
    }

    /**
     * Reports EXTRA_AUTHENTICATED from the provider's reply. A null context, a null Bundle or a
     * missing key all give false, because Bundle.getBoolean defaults to false.
     */
    public static boolean validateAccountAuthState(Context context) {
        boolean result = false;
        if (context != null) {
            Bundle accountData = context.getContentResolver().
                    call(CONTENT_URI, METHOD_VALIDATE_ACCOUNT_AUTH_STATE, null, null);
            if (accountData != null) {
                result = accountData.getBoolean(EXTRA_AUTHENTICATED);
            }            
        }
        return result;
    }

    /**
     * Any Bundle the provider returns is ignored.
     */
    public static void refreshDummyAccount(Context context) {
        if (context != null) {
            context.getContentResolver().call(CONTENT_URI, METHOD_REFRESH_DUMMY_ACCOUNT, null, null);   
        }
    }
}
