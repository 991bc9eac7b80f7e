/*
 * Checks a session by sending a user id and token under the same userid and usertoken keys that
 * the session and restore requests use, and reads back only a status code.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class ValidateUserSessionWS {
    public static class Request
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.validatesession.req";
        
        private String mUid;
        private String mToken;
        
        /**
         * Arguments are uid then token. Both are plain Strings, so swapping them would send the
         * token as the user id.
         */
        public Request(String uid, String token) {
           this.mToken = token; 
           this.mUid = uid;
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent(ACTION);
            
            // Both extras are put even when null, so the receiver always sees both keys.
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.userid", this.mUid);                        
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.usertoken", this.mToken);
            
            return myIntent;            
        }
    }

    public static class Response
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.validatesession.resp";

        private int mStatusCode = 0;
                                
        public Response(Intent intent) {            
            
            // A reply without the status extra yields ErrorCodes.UnknownError's value.
            mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());
        }        
        
        public int getStatusCode() {
            return mStatusCode;
        }               
    }
}
