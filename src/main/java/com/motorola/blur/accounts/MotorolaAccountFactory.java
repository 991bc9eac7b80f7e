/*
 * Hands out account and association managers for a server host, all backed by one
 * MotorolaAccountManager object that the caller sees through whichever of the four interfaces it
 * asked for. Every public overload funnels into getManager, which checks the arguments and then
 * returns the manager cached for that host, building it on first use. Overloads without an HTTP
 * client pass null for it.
 */
package com.motorola.blur.accounts;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.ErrorTranslator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MotorolaAccountFactory {
    
    /**
     * Keyed by HttpHost equality, so the same host name with a different port or scheme gets its
     * own manager; entries are only ever added, never removed.
     */
    private static Map<HttpHost, MotorolaAccountManager> hostMap = 
        new ConcurrentHashMap<HttpHost, MotorolaAccountManager>();
    
    public static AccountManager getAccountManager(String appId, HttpHost host)
    throws AccountException {
    	return getManager(appId, host, null);
    }

    public static AccountManager getAccountManager(String appId, HttpHost host, DefaultHttpClient httpClient)
    throws AccountException {
        return getManager(appId, host, httpClient);
    }

    public static AssociationManager getAssociationManager(String appId, HttpHost host)
    throws AccountException {
    	return getManager(appId, host, null);
    }
    
    public static AssociationManager getAssociationManager(String appId, HttpHost host,
                                                        DefaultHttpClient httpClient) 
    throws AccountException {
        return getManager(appId, host, httpClient);
    }
    
    public static AccountManagerAdmin getAccountManagerAdmin(String appId, HttpHost host)
    throws AccountException {
    	return getAccountManagerAdmin(appId, host, null);
    }
    
    public static AccountManagerAdmin getAccountManagerAdmin(String appId, HttpHost host,
                                                        DefaultHttpClient httpClient) 
    throws AccountException {
        return getManager(appId, host, httpClient);
    }
    
    public static AssociationManagerAdmin getAssociationManagerAdmin(String appId, HttpHost host)
    throws AccountException {
    	return getManager(appId, host, null);
    }
    
    public static AssociationManagerAdmin getAssociationManagerAdmin(String appId, HttpHost host,
                                                        DefaultHttpClient httpClient) 
    throws AccountException {
        return getManager(appId, host, httpClient);
    }
    
    // one manager is cached per host
    private static MotorolaAccountManager getManager(String appId, HttpHost host,
                                                     DefaultHttpClient httpClient) 
    throws AccountException {
        // A blank appId such as "  " fails too, because it is trimmed before the emptiness check.
        if (appId == null || appId.trim().isEmpty() || host == null) 
            throw new AccountException(ErrorTranslator.ErrorCodes.InvalidParamsError,
                "AppId cannot be null/empty or HttpHost cannot be null");
        
        // Only the first call for a host decides the manager's appId and HTTP client; later calls
        // with other values get that same cached manager back. If two threads both pass
        // containsKey, both may build a manager, but putIfAbsent keeps only the first and get
        // returns the stored one.
        if (!hostMap.containsKey(host)) {
            hostMap.putIfAbsent(host, new MotorolaAccountManager(appId, host, httpClient));
        }
        
        return hostMap.get(host);
    }
}
