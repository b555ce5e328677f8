/*
 * Playlist holds the fields and tracks of one playlist, and its nested tasks move it on and off
 * storage. PlaylistLoader writes a timestamp, the Playlist object, a track count and each
 * AudioItem to a private file, and reads them back in that order. PlaylistExpander builds a new
 * Playlist from parallel arrays. Both keep their progress in PlaylistTask's state, which another
 * thread may poll or cancel.
 */
package com.solrara.lagubtskpop;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what describes it, and its tracks.
 */
public class Playlist implements Serializable {

    /**
     * Fixed so stored files stay readable while the class changes compatibly; changing it makes
     * reading older files throw InvalidClassException, an IOException.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String author;
    public String description;
    public String genre;
    public String category;
    public String link;
    public String language;
    public String expandType;
    public String sourceType;
    public String metadata;
    public String extras;
    /**
     * Written and read one by one by PlaylistLoader, so a read can stop between two tracks.
     */
    public transient List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // --------------------------------------------------------------------------------------------
    // Local classes
    // --------------------------------------------------------------------------------------------

    /**
     * The state of a loader's or an expander's work. Another thread may set it to CANCELLED at
     * any time, and it then stays CANCELLED.
     */
    abstract static class PlaylistTask {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile, so a CANCELLED written by one thread is seen by the loops that poll
         * isCancelled() on another.
         */
        public volatile LoadState state = LoadState.PENDING;

        final void setState(LoadState newState) {
            // Once CANCELLED, setState() changes nothing, so a later DONE or FAILED cannot hide a
            // cancel; only a direct write to state can leave it.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public final boolean isPending() {
            return state == LoadState.PENDING;
        }

        public final boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public final boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public final boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Reads and writes a playlist as an app's private file, which starts with the time it was
     * saved. load() reads only that time; toPlaylist() then reads the playlist.
     */
    public static class PlaylistLoader extends PlaylistTask {

        /**
         * Wall-clock milliseconds when the file was saved.
         */
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the time the file filename was saved.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // On success the state stays RUNNING; toPlaylist() or a failed open moves it on.
            setState(LoadState.RUNNING);
            // Stored before open(), which reads the field; toPlaylist() reuses it and so needs an
            // earlier load().
            this.filename = filename;
            ObjectInputStream in = open(context);
            in.close();
        }

        /**
         * Reads the playlist of the file that load() opened. Returns null when the read was
         * cancelled.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            ObjectInputStream in = open(context);
            try {
                playlist = (Playlist) in.readObject();
                // Deserialization does not run this Serializable class's field initializers, so
                // the transient tracks field arrives null and is set here.
                playlist.tracks = new ArrayList<>();
                // Cancel is checked before each track: with a count of 3 and a cancel after the
                // first track, the second pass returns null and the state stays CANCELLED.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return null;
                    }
                    playlist.tracks.add((AudioItem) in.readObject());
                }
            } catch (ClassNotFoundException | ClassCastException ex) {
                setState(LoadState.FAILED);
                throw new IOException(ex);
            } finally {
                in.close();
            }
            // A cancel arriving after the last track keeps CANCELLED, yet the full playlist is
            // still returned.
            setState(LoadState.DONE);
            return playlist;
        }

        /**
         * Writes the playlist and the time now to the app's private file filename.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            ObjectOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
                timestamp = System.currentTimeMillis();
                // Timestamp, playlist, count, tracks: the order open() and toPlaylist() read back,
                // so changing one side breaks the other. The tracks go separately because
                // writeObject(playlist) skips the transient field.
                out.writeLong(timestamp);
                out.writeObject(playlist);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeObject(track);
                }
            } catch (IOException ex) {
                setState(LoadState.FAILED);
                throw ex;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            setState(LoadState.DONE);
        }

        /**
         * Opens the file and reads its timestamp.
         */
        private ObjectInputStream open(Context context) throws IOException {
            try {
                ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
                timestamp = in.readLong();
                return in;
            } catch (IOException ex) {
                setState(LoadState.FAILED);
                throw ex;
            }
        }
    }

    /**
     * Builds a playlist with the expander's id, title and fields, and a track for each entry of
     * the arrays given to expand().
     */
    public static class PlaylistExpander extends PlaylistTask {

        public String author;
        public String description;
        public String genre;
        public String category;
        public String link;
        public String language;
        public String expandType;
        public String sourceType;
        public String metadata;
        public String extras;
        private final String id;
        private final String title;
        /**
         * Accumulates across expand() calls, so a second call appends rather than replaces.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         * It stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            setState(LoadState.RUNNING);
            // titles, descriptions and types must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException ends the loop; a cancel stops it before the next
            // track.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            // After a cancel this leaves CANCELLED in place, so the caller can tell the tracks are
            // partial.
            setState(LoadState.DONE);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.category = category;
            playlist.link = link;
            playlist.language = language;
            playlist.expandType = expandType;
            playlist.sourceType = sourceType;
            playlist.metadata = metadata;
            playlist.extras = extras;
            // Copies the tracks into the new playlist's own list, so later expand() calls do not
            // change a playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // Written directly, bypassing setState(); it sticks because setState() never
            // overwrites CANCELLED.
            state = LoadState.CANCELLED;
        }
    }
}
