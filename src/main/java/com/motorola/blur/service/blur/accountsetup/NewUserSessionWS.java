/*
 * Starts a session through an Intent exchange. Request always sends the login and the restore
 * flag. It adds the password, token, provider and the two MotoAccount messages only when they are
 * non-null, with the messages sent as byte arrays from toByteArray. Response reads the status code
 * and then, through expand, the user id, token and extra info, whatever that status is.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class NewUserSessionWS {    
    public static class Request
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newsession.req";
        
        private String mLogin;
        private String mPassword;
        private String mToken;
        private String mProvider;
        
        /**
         * These two messages leave the process only as the byte arrays that getIntent produces
         * with toByteArray.
         */
        private MotoAccount.UserProfile mUserProfile;
        private MotoAccount.AccountInfo mAccountInfo;
        
        private boolean mRestoreFlag;
        
        /**
         * Any of passwd, token, provider, userProfile and accountInfo may be null; each null one
         * is left out of the Intent. Example: with passwd null and a token given, the extras are
         * login, restore, usertoken and whichever of the others are set.
         */
        public Request(String login, String passwd, String token, String provider,
                      MotoAccount.UserProfile userProfile, MotoAccount.AccountInfo accountInfo, boolean restore) {
            this.mLogin = login;
            this.mPassword = passwd;            
            this.mRestoreFlag = restore;
            this.mProvider = provider;
            this.mToken = token;
            this.mUserProfile = userProfile;
            this.mAccountInfo = accountInfo;            
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent(ACTION);

            // login and restore are put even when login is null, so the receiver always finds both
            // keys.
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.login", this.mLogin);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.restore", this.mRestoreFlag);

            // Skipping null values means the receiver's hasExtra checks treat them as absent,
            // rather than as present with a null value.
            if (this.mPassword != null)
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.password", this.mPassword);
            
            if (this.mToken != null)
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.usertoken", this.mToken);
            
            if (this.mProvider != null) {
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.provider", this.mProvider);
            }
            
            if (this.mUserProfile != null) {
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.userprofile", this.mUserProfile.toByteArray());
            }
            
            if (this.mAccountInfo != null) {
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.accountinfo", this.mAccountInfo.toByteArray());
            }
            
            return myIntent;            
        }
    }
    
    public static class Response
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newsession.resp";

        private int mStatusCode = 0;
        private String mExtra = null;
        private String mUserId = null;
        private String mUserToken = null;

        public Response(Intent intent) {
            
            // A reply without the status extra takes ErrorCodes.UnknownError's value.
            mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());

            expand(intent);
        }

        /**
         * Unlike NewUserAccountWS, this reads the id, token and extra info regardless of the
         * status code, so a non-zero status can still come with these values.
         */
        protected void expand(Intent intent) {

            if(intent.hasExtra("com.motorola.blur.service.blur.accountsetup.userid")) {
                mUserId = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.userid");
            }
            
            if (intent.hasExtra("com.motorola.blur.service.blur.accountsetup.usertoken")) {
                mUserToken = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.usertoken");
            }
            
            if (intent.hasExtra("com.motorola.blur.service.blur.accountsetup.extrainfo")) {
                mExtra = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.extrainfo");
            }
        }
        
        public String getUserId() {
            return mUserId;
        }
        
        public Object getUserToken() {
            return mUserToken;
        }
        
        public int getStatusCode() {
            return mStatusCode;
        }
        
        /**
         * Returns the raw extrainfo string, or null when the reply had none.
         */
        public String getExtra() {
            return mExtra;
        }
    }
}
