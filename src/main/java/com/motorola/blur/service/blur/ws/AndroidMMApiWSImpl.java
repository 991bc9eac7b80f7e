/*
 * Adapts the platform to the web-service environment: the constructor caches the platform's
 * logger, network and configuration, and the Services part sets up each HTTP client's proxy. The
 * proxy host and port come from the platform configuration through HttpProxyFromSyncSettings, and
 * HttpProxyManager picks the proxy that is applied.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;
import android.net.ConnectivityManager;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.ccc.http.proxy.HttpProxyManager;
import com.motorola.ccc.http.proxy.provider.HttpProxyProvider;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public final class AndroidMMApiWSImpl implements IWsENV {

    private static final String LOG_TAG = "AndroidMMApiWSImpl";
    private final Context mContext;

    private final IWsENV.Utilities mUtilities;
    private final IWsENV.Services mServices;

    /**
     * Read by HttpProxyFromSyncSettings to get the proxy host and port.
     */
    IPlatform.Configurations    mConfig;
    IPlatform.Logger            mLogger;
    IPlatform.Network           mNetwork;
    IPlatform                   _platformEnv;

    public IWsENV.Utilities getUtilities() {
        return mUtilities;
    }

    @Override
    public IWsENV.Services getServices() {
        return mServices;
    }

    public AndroidMMApiWSImpl(Context context, IPlatform platformEnv) {
        mContext = context;
        mUtilities = new Utilities();
        mServices = new Services();
        mLogger = platformEnv.getLogger();
        mNetwork = platformEnv.getNetwork();
        mConfig = platformEnv.getConfiguration();
    }

    class Utilities implements IWsENV.Utilities {
    }

    class Services implements IWsENV.Services {

        @Override
        public void doAnyHttpClientConfig(DefaultHttpClient httpClient) {
            // Add a proxy if one is defined in the system settings
            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            httpClient.getCredentialsProvider().clear();
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            HttpProxyManager hpmgr = new HttpProxyManager(cm);
            // Registers the settings-based provider; the manager, built on the connectivity
            // service, decides which proxy getProxyHost returns.
            hpmgr.addProvider(new HttpProxyFromSyncSettings());
            HttpHost proxyHost = hpmgr.getProxyHost();
            // A null result leaves the client with no proxy, so it connects directly.
            if (proxyHost != null) {
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
            }
        }
    }

    class Database implements IWsENV.Database {
    }

    /**
     * Supplies the proxy configured in the platform settings
     */
    class HttpProxyFromSyncSettings implements HttpProxyProvider {
        @Override
        public HttpHost getProxyHost() {
            // returns null if there's no proxy
            String proxy = mConfig.getProxyHost();
            int     port = mConfig.getProxyPort();

            // Both a non-empty host and a positive port are needed; a host with port 0 or a null
            // host gives null, so no proxy is used.
            if (proxy != null && !proxy.equals("") && port > 0) {
                HttpHost proxyHost = new HttpHost(proxy, port);
                return proxyHost;
            } else
                return null;
        }
    }

}
