/*
 * Logout request and response. The request Intent carries only its action, and the response gives
 * a status code that defaults to ErrorCodes.UnknownError's value if the reply leaves it out.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class UserLogoutWS {
    public static class Request
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.logout.req";
        
        public Request() {
        }
        
        /**
         * Each call builds a fresh Intent, so extras a caller adds do not carry over to later
         * calls.
         */
        public Intent getIntent() {
            Intent myIntent = new Intent(ACTION);
                        
            return myIntent;            
        }
    }
    
    public static class Response
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.logout.resp";

        private int mStatusCode = 0;
                                
        public Response(Intent intent) {            
            
            mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());
        }        
        
        public int getStatusCode() {
            return mStatusCode;
        }               
    }
}
