/*
 * Declares methods only; the cache that answers them lives in AudioCacheService. Most calls
 * address an item by key, while the state and progress setters take a path, cancelDownload a
 * source URI and requestMergeAndDelete a filename.
 */
package com.solrara.lagubtskpop;

/**
 * What a bound client may ask of the audio cache. AudioCacheService implements it and hands it
 * out through its ServiceBinder.
 */
public interface CacheManager {

    void cancelDownload(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getTempFilePath(String key);

    boolean deleteCachedFile(String key);

    void requestMergeAndDelete(String filename);

    void setItemState(String path, CacheItem.State state);

    void setItemProgress(String path, int progress);

    void setItemProgressState(String path, int progress, CacheItem.State state);

    void setItemSaved(String path, boolean saved);
}
