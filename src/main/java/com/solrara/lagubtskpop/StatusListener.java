/*
 * Declares the callback through which cache item state changes are reported.
 */
package com.solrara.lagubtskpop;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.State status);
}
