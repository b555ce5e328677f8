/*
 * Declares how the tags read from a fetched track reach their consumer.
 */
package com.solrara.lagubtskpop;

/**
 * Given, on the main thread, the tags read from a fetched track.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
