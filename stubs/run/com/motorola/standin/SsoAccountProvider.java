/*
 * Stand-in for the sign-on app's account provider
 * (content://com.motorola.ccc.sso.MotorolaAccountApi), only as far as the e-mail and opt-in jobs
 * use it: getAccountData gives the signed-in user's account data by key (user id, access token),
 * nothing while nobody is signed in; signing in adds the user's account to the phone's accounts.
 * Tests install it and sign a user in. (The sign-on issue writes the full stand-in of this app.)
 */
package com.motorola.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.motorola.blur.service.blur.accounts.AccountHelper;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SsoAccountProvider extends ContentProvider {
    private final Map<String, String> mAccountData = new ConcurrentHashMap<String, String>();

    public static SsoAccountProvider install() {
        return Robolectric.setupContentProvider(SsoAccountProvider.class, AccountHelper.AUTHORITY);
    }

    /**
     * The user signs in: the sign-on app adds its account to the phone's accounts and keeps the
     * account's id and access token.
     */
    public void signIn(String userId, String accessToken) {
        AccountManager.get(getContext()).addAccountExplicitly(
                new Account(userId, AccountHelper.MOTOID_USER_CREDS_TYPE), null, null);
        mAccountData.put(AccountHelper.MOTOID_USER_ACCOUNT_ID, userId);
        mAccountData.put(AccountHelper.MOTOID_GOOGLE_ACCESS_TOKEN, accessToken);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!AccountHelper.METHOD_GET_ACCOUNT_DATA.equals(method) || arg == null) {
            return null;
        }
        Bundle data = new Bundle();
        data.putString(arg, mAccountData.get(arg));
        return data;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
