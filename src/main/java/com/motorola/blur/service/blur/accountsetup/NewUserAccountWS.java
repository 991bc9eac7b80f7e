/*
 * Handles the new-account exchange as two Intents. Request packs login, password and name into
 * extras on its ACTION. Response parses the reply's status code first and then, through expand,
 * the user id and token. The constructor has to set mStatusCode before calling expand, because
 * expand reads nothing unless that status is 0.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class NewUserAccountWS {
    public static class Request
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newuser.req";
        
        private String mLogin;
        private String mPassword;
        private String mName;
        
        /**
         * The third argument is sent under the username extra key.
         */
        public Request(String login, String passwd, String name) {
            this.mLogin = login;
            this.mPassword = passwd;
            this.mName = name;
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent(ACTION);
            
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.login", this.mLogin);            
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.password", this.mPassword);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.username", this.mName);
            
            return myIntent;            
        }
    }

    public static class Response
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newuser.resp";
        
        protected int mStatusCode = 0;

        private String mUserId = null;
        private String mUserToken = null;
                                
        public Response(Intent intent) {
            
            // A reply with no status extra takes ErrorCodes.UnknownError's value instead of the
            // field's initial 0.
            mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());

            expand(intent);
        }

        /**
         * expand is protected so a subclass can override it. The constructor calls it, so an
         * override runs before the subclass's own field initializers have run.
         */
        protected void expand(Intent intent) {
            // Each field is copied only when its extra is present, so a missing id or token leaves
            // the getter returning null.
            if ((mStatusCode == 0)) {
                if (intent.hasExtra("com.motorola.blur.service.blur.accountsetup.userid")) {
                    mUserId = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.userid");
                }

                if (intent.hasExtra("com.motorola.blur.service.blur.accountsetup.usertoken")) {
                    mUserToken = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.usertoken");
                }                                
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
    }
}
