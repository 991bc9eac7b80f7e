/*
 * Stand-in for the maker's HTTP proxy library: only what this app calls.
 */
package com.motorola.ccc.http.proxy.provider;

import org.apache.http.HttpHost;

/**
 * A source of the HTTP proxy to use; null when it names none.
 */
public interface HttpProxyProvider {
    HttpHost getProxyHost();
}
