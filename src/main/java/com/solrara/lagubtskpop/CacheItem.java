/*
 * Records one track's cache state: its download State, its progress, whether the finished file is
 * saved, and its final and temporary file paths. AudioCacheMap creates these records and changes
 * them through its synchronized setters, and writes them with Java serialization. The fixed
 * serialVersionUID keeps saved files readable as long as the fields stay compatible.
 */
package com.solrara.lagubtskpop;

import java.io.Serializable;

/**
 * The cache's record of one track, keyed by its URI in an AudioCacheMap.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State {
        /**
         * New items start in READY; AudioCacheUpdater sets DOWNLOADED when it records a finished
         * download.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * The item of a track the cache doesn't hold.
     */
    public static CacheItem empty() {
        // A new object on every call, with state READY, progress 0 and saved false, so changes
        // made to it are kept nowhere.
        return new CacheItem("");
    }

    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    public State state = State.READY;
    /**
     * Download progress, in the units its setter was given.
     */
    public int progress;
    /**
     * True once the downloaded file is saved at filePath.
     */
    public boolean saved;
    public String filePath;
    /**
     * tempFilePath starts empty until setTempFilePath sets it; filePath comes from the
     * constructor.
     */
    public String tempFilePath = "";

    public CacheItem(String filePath) {
        this.filePath = filePath;
    }
}
