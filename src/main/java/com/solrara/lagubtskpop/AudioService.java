/*
 * Holds the one playlist the player side knows of, in a volatile static field that the two notice
 * methods set or clear.
 */
package com.solrara.lagubtskpop;

/**
 * The player side's notices from the PlaylistManagers. This app has no player: it keeps the
 * playlist it was last told of.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * A loaded playlist becomes the player's.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The source of an expansion is dropped, as its expansion replaces it.
     */
    static void onPlaylistExpanded(Playlist source) {
        // Compared by reference: only that same Playlist object is cleared, never an equal copy.
        if (playlist == source) {
            playlist = null;
        }
    }
}
