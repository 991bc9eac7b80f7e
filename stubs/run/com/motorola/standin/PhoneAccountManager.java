/*
 * Part of the stand-in phone: its account store (android.accounts.AccountManager). Robolectric's
 * store fails on a user-data value that is null, which a phone's store keeps as null; this one
 * keeps it as a phone does (reading it back gives null). Installed through robolectric.properties.
 */
package com.motorola.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class PhoneAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle kept = null;
        if (userdata != null) {
            kept = new Bundle();
            for (String key : userdata.keySet()) {
                if (userdata.get(key) != null) {
                    kept.putString(key, userdata.getString(key));
                }
            }
        }
        return super.addAccountExplicitly(account, password, kept);
    }
}
