/*
 * Stand-in for the maker's HTTP proxy library: only what this app calls.
 */
package com.motorola.ccc.http.proxy;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.ccc.http.proxy.provider.HttpProxyProvider;

import org.apache.http.HttpHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the HTTP proxy for the current connection: none over Wi-Fi or Ethernet, else the first
 * that a provider names, in the order they were added.
 */
public class HttpProxyManager {
    private final ConnectivityManager mConnectivity;
    private final List<HttpProxyProvider> mProviders = new ArrayList<HttpProxyProvider>();

    public HttpProxyManager(ConnectivityManager cm) {
        mConnectivity = cm;
    }

    public void addProvider(HttpProxyProvider provider) {
        mProviders.add(provider);
    }

    public HttpHost getProxyHost() {
        NetworkInfo ni = mConnectivity != null ? mConnectivity.getActiveNetworkInfo() : null;
        if (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI
                || ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            return null;
        }
        for (HttpProxyProvider provider : mProviders) {
            HttpHost host = provider.getProxyHost();
            if (host != null) {
                return host;
            }
        }
        return null;
    }
}
