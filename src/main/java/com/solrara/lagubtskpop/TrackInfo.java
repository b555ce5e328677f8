/*
 * Reads the artist, album and genre tags of a file with MediaMetadataRetriever and holds them as
 * three final strings that are never null. read() is the entry point, and it returns null instead
 * of throwing when the file can't be read.
 */
package com.solrara.lagubtskpop;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file.
 */
public class TrackInfo {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Reads the tags of the file at path. Returns null when it can't be read as media.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException from here to the constructor call ends in null, so a caller
            // gets either all three tags or no TrackInfo at all.
            retriever.setDataSource(path);
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException ex) {
            return null;
        } finally {
            try {
                // This runs on both the success path and the null path. A failure while releasing
                // is dropped so that it can't replace the result.
                retriever.release();
            } catch (Exception ex) {
                // nothing more to free
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    /**
     * Each is "" when the file has no such tag.
     */
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.genre = (genre != null) ? genre : "";
    }
}
