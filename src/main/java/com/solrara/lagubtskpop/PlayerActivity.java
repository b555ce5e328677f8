/*
 * Each screen passes its PlaylistManager's action prefix to the constructor and supplies the
 * abstract hooks. onCreate() builds the track list, registers for that manager's playlist
 * broadcasts and starts a LOAD of the screen's playlist file; PLAYLIST_NOT_LOADED leads to an
 * EXPAND, and PLAYLIST_LOADED or PLAYLIST_EXPANDED refill the list from getPlaylist(). Tapping a
 * track shows dialog 3 and fetches it on a worker thread. readTrackInfo(), setTrackInfo() and
 * refreshTrackList() are what the screens call back into.
 */
package com.solrara.lagubtskpop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share. A screen lists the tracks of its playlist, which its own
 * PlaylistManager loads from the screen's playlist file or, the first time, expands from the
 * app's string arrays and saves. Choosing a track shows its info in dialog 2.
 */
abstract class PlayerActivity extends Activity {

    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    /**
     * The prefix of the screen's PlaylistManager's actions and broadcasts.
     */
    private final String actionPrefix;
    /**
     * The adapter's own copy of the tracks, replaced only when a playlist broadcast arrives, so
     * changes to the manager's playlist show only after the next LOADED or EXPANDED.
     * LocalBroadcastManager delivers on the main thread, so the list is only changed there.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter;
    /**
     * The message of dialog 2, which the screens' applyTrackItem() sets through setTrackInfo().
     */
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On PLAYLIST_NOT_LOADED the list is left as it is and an expansion is started; every
            // other action the filter admits refills the list.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Cleared first, so a null playlist leaves the list empty rather than showing old
                // tracks.
                tracks.clear();
                Playlist playlist = getPlaylist();
                if (playlist != null) {
                    tracks.addAll(playlist.tracks);
                }
                refreshTrackList();
            }
        }
    };

    /**
     * actionPrefix must be the prefix the screen's PlaylistManager broadcasts under, since the
     * filter in onCreate() is built from it; with any other prefix no playlist arrives.
     */
    PlayerActivity(String actionPrefix) {
        this.actionPrefix = actionPrefix;
    }

    // --------------------------------------------------------------------------------------------
    // What each screen gives
    // --------------------------------------------------------------------------------------------

    /**
     * The LOAD intent of the screen's PlaylistManager.
     */
    abstract Intent createLoadIntent(String filename);

    /**
     * The current playlist of the screen's PlaylistManager.
     */
    abstract Playlist getPlaylist();

    /**
     * expandPlaylist() calls it with a new, track-less playlist before starting the EXPAND intent.
     */
    abstract void setPlaylist(Playlist playlist);

    /**
     * The screen's callback for the fetch of item.
     */
    abstract Fetcher.ResultCallback createFetchCallback(AudioItem item);

    /**
     * Run on the main thread when a fetch failed.
     */
    abstract Runnable createFetchFailure();

    // --------------------------------------------------------------------------------------------
    // Base overrides
    // --------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before the receiver is registered, since the receiver's
        // refreshTrackList() uses it.
        trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                        android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each bind sets a fresh click listener for the item now at that position, so a
                // recycled view never opens its previous track.
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTrackInfo(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        // The list is built in code and is the whole content view; no layout resource is used.
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(trackAdapter);
        setContentView(trackList);

        IntentFilter intentFilter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // Intents carrying CATEGORY_DEFAULT match only because the filter lists it, as every
        // category of an intent must appear in the filter; intents with no category match either
        // way.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentFilter);
        // The receiver is registered before the LOAD starts, so the answer cannot arrive unheard.
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate(); without it the manager kept a reference to
        // the destroyed activity and its receiver would still touch the adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Dialog 2 shows the track info, dialog 3 that it is being fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 3 gets the info dialog, built from trackInfoText as it is when the
        // dialog is created.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return new AlertDialog.Builder(this)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    // --------------------------------------------------------------------------------------------
    // Methods for the screens
    // --------------------------------------------------------------------------------------------

    /**
     * Reads the tags of the fetched file, on the calling thread, then hands them to callback on
     * the main thread, or runs notMedia there when the file can't be read as media.
     */
    final void readTrackInfo(FetchResult result, final TrackInfoCallback callback, Runnable notMedia) {
        final TrackInfo trackInfo = TrackInfo.read(result.path);
        // TrackInfo.read() runs on the caller's thread, which from a fetch callback is the
        // TrackFetcher thread; only the runnable chosen here reaches the main thread.
        runOnUiThread((trackInfo == null) ? notMedia : new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(trackInfo);
            }
        });
    }

    /**
     * Sets the message of dialog 2, which is made anew with it when it is next shown.
     */
    final void setTrackInfo(String title, String artist, String album, String genre, String comment,
                            String path) {
        trackInfoText = getString(R.string.track_info, title, artist, album, genre, comment, path);
        // Managed dialogs are created once and reused, so removing dialog 2 makes the next
        // showDialog(2) call onCreateDialog() again with the new text.
        removeDialog(2);
    }

    final void refreshTrackList() {
        // Call on the main thread; the adapter and its RecyclerView belong to it.
        trackAdapter.notifyDataSetChanged();
    }

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    private String getPlaylistFilename() {
        // One file per screen class: a screen whose simple name is X uses X.playlist, so two
        // screens with the same simple name share a file.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * Makes a new playlist current and has the PlaylistManager expand it from the app's string
     * arrays and save it to the screen's playlist file.
     */
    private void expandPlaylist() {
        // The playlist's id is the class's simple name and its title the activity title at this
        // moment.
        setPlaylist(new Playlist(getClass().getSimpleName(), String.valueOf(getTitle())));
        Intent expandIntent = createLoadIntent(getPlaylistFilename()).setAction(actionPrefix + "action.EXPAND");
        // The four arrays go to the service as resource ids, not contents, so the service reads
        // them itself.
        expandIntent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        expandIntent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        expandIntent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.playlist_descriptions);
        expandIntent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.playlist_track_types);
        expandIntent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    /**
     * Shows dialog 3 and fetches the track on a worker thread. The screen's callbacks take it
     * from there.
     */
    private void showTrackInfo(final AudioItem item) {
        // Nothing in this class dismisses dialog 3; the screen's callbacks or its failure runnable
        // have to.
        showDialog(3);
        final Fetcher.ResultCallback callback = createFetchCallback(item);
        // A new thread per tap: taps in quick succession fetch in parallel, and their callbacks
        // may run in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback's methods run on this worker thread; on failure fetch() has already
                // called onError() before the failure runnable is posted.
                if (!new Fetcher(PlayerActivity.this).fetch(item.path, callback)) {
                    runOnUiThread(createFetchFailure());
                }
            }
        }, "TrackFetcher").start();
    }
}
