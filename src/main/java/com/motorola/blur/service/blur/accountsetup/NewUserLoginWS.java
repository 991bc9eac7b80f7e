/*
 * Builds the request Intent that carries a new login under the newlogin extra key, and parses the
 * reply Intent into a single status code.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class NewUserLoginWS {
    public static class Request
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newlogin.req";
        
        private String mNewLogin;
        
        public Request(String newLogin) {
            this.mNewLogin = newLogin;
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent(ACTION);
       
            // A null newLogin is still put, so the receiver sees the key present with a null
            // value.
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.newlogin", this.mNewLogin);
                        
            return myIntent;            
        }
    }
    
    public static class Response
    {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newlogin.resp";

        protected int mStatusCode = 0;
        
        public Response(Intent intent) {
            
            // A missing status extra gives ErrorCodes.UnknownError's value rather than 0.
            mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue()); 
        }
        
        public int getStatusCode() {
            return mStatusCode;
        }                      
    }    
}
