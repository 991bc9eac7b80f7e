/*
 * Environment hooks for the web-service layer: Services lets the host configure a
 * DefaultHttpClient, while Database and Utilities declare nothing.
 */
package com.motorola.blur.service.blur.ws;

import org.apache.http.impl.client.DefaultHttpClient;

public interface IWsENV {
    
    static final String TAG = "IWsENV";

    public static interface Services {
        
        public void doAnyHttpClientConfig(DefaultHttpClient httpClient);
        
    }
    
    public static interface Database {
     
    }
    
    public static interface Utilities {
        
    }
    
    public Services getServices();
    
}
