/*
 * Stand-in for the sign-on app's account provider (content://com.motorola.ccc.sso.MotorolaAccountApi),
 * an app of the phone's other than this one. It answers from the phone's account store (the one
 * account of type com.motorola.blur.service.bsutils.motorola): "getAccountData" gives the value
 * of the key asked for (the password for the password key), "validateAccountAuthState" tells
 * whether that account holds a Google access token. It renews no tokens; other calls do nothing.
 */
package com.motorola.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.robolectric.Robolectric;

public class SsoAccountProvider extends ContentProvider {
    public static final String AUTHORITY = "com.motorola.ccc.sso.MotorolaAccountApi";
    private static final String TYPE = "com.motorola.blur.service.bsutils.motorola";
    private static final String KEYS = "com.motorola.blur.service.bsutils.";
    private static final String PASSWORD = KEYS + "MOTOID_USER_CREDS_PASSWORD";
    private static final String GOOGLE_TOKEN = KEYS + "MOTOID_GOOGLE_ACCESS_TOKEN";

    /** Puts the provider on the phone, as the sign-on app being installed would. */
    public static void install() {
        Robolectric.setupContentProvider(SsoAccountProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        AccountManager am = AccountManager.get(getContext());
        Account[] accounts = am.getAccountsByType(TYPE);
        Account account = accounts.length == 1 ? accounts[0] : null;
        Bundle out = new Bundle();
        if ("getAccountData".equals(method)) {
            if (account != null && arg != null) {
                out.putString(arg, PASSWORD.equals(arg) ? am.getPassword(account) : am.getUserData(account, arg));
            }
        } else if ("validateAccountAuthState".equals(method)) {
            out.putBoolean("authenticated", account != null && !TextUtils.isEmpty(am.getUserData(account, GOOGLE_TOKEN)));
        } else {
            return null;
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
