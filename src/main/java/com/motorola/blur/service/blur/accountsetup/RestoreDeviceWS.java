/*
 * Requests a device restore by sending a user id under the userid extra key, and parses the reply
 * into a status code only.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class RestoreDeviceWS {
    public static class Request
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.restoredevice.req";
        
        /**
         * Final, so a given Request always sends the same id. A null uid is still put as a key
         * with a null value.
         */
        private final String mUid;
        
        public Request(String uid) {
           this.mUid = uid;
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent(ACTION);
            
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.userid", this.mUid);                        
            
            return myIntent;            
        }
    }

    public static class Response
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.restoredevice.resp";

        private int mStatusCode = 0;
                                
        public Response(Intent intent) {            
            
            // A missing status extra gives ErrorCodes.UnknownError's value rather than the initial
            // 0.
            mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());
        }        
        
        public int getStatusCode() {
            return mStatusCode;
        }               
    }
}
