/*
 * Carries one final path from Fetcher.fetch() to ResultCallback.onResult() when a fetch succeeds.
 */
package com.solrara.lagubtskpop;

/**
 * A track that Fetcher has made readable on this device.
 */
public class FetchResult {

    /**
     * The track's local file.
     */
    public final String path;

    public FetchResult(String path) {
        this.path = path;
    }
}
