/*
 * Keeps the cache's per-track CacheItem records in insertion order and caps how many there are.
 * Each insertion beyond maxSize drops the first-inserted record and, if its file was saved,
 * deletes that file and tells deleteListener. Setters create a record on first use through item(),
 * which also fixes its file path from the key. Getters return a blank CacheItem for unknown keys
 * without adding it. All public methods lock the map instance; write() and read() serialize the
 * records so AudioCacheSaver and AudioCacheLoader can store them, and statusListener hears every
 * setState.
 */
package com.solrara.lagubtskpop;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by track URI, at most maxSize of them. Past that size the eldest item
 * goes and its downloaded file is deleted.
 */
public class AudioCacheMap {

    /**
     * Called after the delete of an evicted item's file was tried; success is the result of
     * File.delete().
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Holds nothing: every item set on it is evicted at once.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * The folder of downloaded tracks: the app's own folder on external storage, which needs no
     * Context to be found.
     */
    static String getDirectory() {
        // The path is fixed under the external storage root; nothing in this class creates the
        // folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solrara.lagubtskpop/cache/audio").getPath();
    }

    /**
     * The file that a download of key is written to until it is complete.
     */
    static String createTempFilePath(String key) {
        return filePath(key) + ".tmp";
    }

    /**
     * Every track has its own file in the directory, named from its key's hash and the extension
     * of its last path segment.
     */
    private static String filePath(String key) {
        // With no '/' in the key, lastIndexOf gives -1 and the whole key is the name; for key
        // "a/b/song.mp3" the name is "song.mp3".
        String name = key.substring(key.lastIndexOf('/') + 1);
        int extPos = name.lastIndexOf('.');
        // The extension counts only if it is a dot and 1 to 5 word characters: ".mp3" and ".flac"
        // pass, while ".backup" (6 letters), a bare "." and ".mp3?x=1" give no extension.
        String ext = ((extPos >= 0) && name.substring(extPos).matches("\\.\\w{1,5}")) ?
                name.substring(extPos) : "";
        // %08x prints the int hash as 8 hex digits, with negatives in two's complement: hash 255
        // gives "000000ff" and hash -1 gives "ffffffff"; with ".mp3" the file is then
        // "000000ff.mp3".
        return new File(getDirectory(), String.format("%08x", key.hashCode()) + ext).getPath();
    }

    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    StatusListener statusListener;
    /**
     * Called from removeEldestEntry, that is, during an insertion into this map while its lock is
     * held.
     */
    FileDeleteListener deleteListener;

    /**
     * Checked after every insertion, and one entry at most goes each time, so size() reaches
     * maxSize + 1 only briefly and falls back to maxSize.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each put, and returning true removes eldest; because
            // the map keeps insertion order, eldest is the key inserted first, and putting an
            // existing key again doesn't move it.
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only files of saved items are deleted; tempFilePath is not touched.
            if (item.saved) {
                boolean success = new File(item.filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), item.filePath, success);
                }
            }
            // The item is dropped even when deleting its file failed.
            return true;
        }
    };

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    // --------------------------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------------------------

    /**
     * Adds every item of other, which replaces an item of the same key here.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // other is locked while it is copied so that its items can't change during the copy; the
        // CacheItem objects are shared, not copied, so later setters on either map change the same
        // item. Each put may evict, so merging more items than maxSize keeps only the last maxSize
        // in this map's order.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized CacheItem.State getState(String key) {
        // An unknown key gives READY, the state of CacheItem.empty().
        return getItem(key).state;
    }

    /**
     * Returns CacheItem.empty() for a key the map doesn't hold.
     */
    public synchronized CacheItem getItem(String key) {
        // An unknown key is not added, and the blank item is a new object each time, so setting
        // its fields changes nothing in the map.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isFileCached(String key) {
        return getItem(key).saved;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getTempFilePath(String key) {
        return getItem(key).tempFilePath;
    }

    public synchronized void setTempFilePath(String key, String path) {
        // item() creates the record if it is missing, so every setter can add a key and evict the
        // eldest.
        item(key).tempFilePath = path;
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        item(key).state = state;
        // The listener is called even when the state didn't change.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.State state) {
        // Progress is set before setState, so a status listener that reads the item back sees the
        // new progress.
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * Writes every item, in order, to out.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // A plain LinkedHashMap copy is written because the anonymous subclass holds a reference
        // to this AudioCacheMap, which is not Serializable, so writing items itself would fail;
        // the copy keeps the order but not the cap.
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(new LinkedHashMap<>(items));
        // ObjectOutputStream buffers, so flush pushes the bytes to out; out is not closed here and
        // stays the caller's to close.
        objectOut.flush();
    }

    /**
     * Adds the items that write() wrote to in.
     */
    @SuppressWarnings("unchecked")
    public synchronized void read(InputStream in) throws IOException {
        try {
            // putAll merges into the current items rather than replacing them, and each put goes
            // through removeEldestEntry, so this map's maxSize applies to what is read.
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException ex) {
            // Both are wrapped in IOException so callers handle a stream holding the wrong class
            // the same as a failed read; AudioCacheLoader reports it as ERROR.
            throw new IOException(ex);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    /**
     * The item of key, created for a key the map doesn't hold yet.
     */
    private CacheItem item(String key) {
        // It needs the caller to hold the map's lock; every caller is a synchronized method.
        CacheItem item = items.get(key);
        if (item == null) {
            // The file path is derived from the key once, when the item is created.
            item = new CacheItem(filePath(key));
            // This put may evict the eldest; with maxSize 0 it evicts the item just added, which
            // is still returned.
            items.put(key, item);
        }
        return item;
    }
}
