/*
 * Handles the password-change exchange. Request sends the current password under the same password
 * extra key the account and session requests use, and the new password under a separate
 * newpassword key. Response keeps only the status code.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class NewUserPasswordWS {
    public static class Request
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newpasswd.req";
        
        private String mCurrentPassword;
        private String mNewPassword;
        
        /**
         * The argument order is current then new; both are plain Strings, so swapping them
         * compiles but sends the wrong values.
         */
        public Request(String currentPassword, String newPassword) {
            this.mCurrentPassword = currentPassword;
            this.mNewPassword = newPassword;
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent(ACTION);

            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.password", this.mCurrentPassword);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.newpassword", this.mNewPassword);
            
            return myIntent;            
        }
    }
    
    public static class Response
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newpasswd.resp";

        protected int mStatusCode = 0;
        
        public Response(Intent intent) {            
            // A reply without the status extra yields ErrorCodes.UnknownError's value.
            mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue()); 
        }
        
        public int getStatusCode() {
            return mStatusCode;
        }                      
    }    
}
