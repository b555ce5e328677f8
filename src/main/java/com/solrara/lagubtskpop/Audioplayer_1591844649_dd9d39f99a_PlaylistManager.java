/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A CANCEL request is handled at
 * once in onStartCommand, which flags the active loader or expander so that the running request
 * stops early. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so other components can poll it through the static isLoading, isSaving and
 * isExpanding checks. The shared static currentPlaylist is the input for expand and save and is
 * replaced whenever a load or expand succeeds.
 */
package com.solrara.lagubtskpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591844649_dd9d39f99a_PlaylistManager extends IntentService
{
 /**
  * Replaced by every load and every save; onDestroy and CANCEL flag it as cancelled.
  */
 private volatile Playlist.PlaylistLoader playlistLoader;
 private volatile Playlist.PlaylistExpander expander;
 /**
  * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by this
  * instance ends as cancelled.
  */
 private volatile boolean cancelled;
 private android.support.v4.content.LocalBroadcastManager broadcaster;
 /**
  * In-memory copy of the last status passed to setStatus; broadcasts read its name, and onDestroy
  * checks it.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
  * and setCurrentPlaylist.
  */
 private static Playlist currentPlaylist;
 // Prefix shared by this service's actions and broadcasts
 public static String getIntentPrefix() { return "com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager."; }
 static boolean isExpanding(ContextWrapper context){ return readStatus(context) == PlaylistStatus.EXPANDING; }
 static Playlist getCurrentPlaylist() { return currentPlaylist; }
 /**
  * Counts EXPANDING as loading, and isSaving below counts it as saving too, because an expand may
  * end in a save.
  */
 static boolean isLoading(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
 static boolean isSaving(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
 private static PlaylistStatus readStatus(ContextWrapper context)
 {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = context.getSharedPreferences("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager", Context.MODE_PRIVATE);
  // Returns UNKNOWN when no status has ever been written.
  return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", status.name())) : status;
 }
 public Audioplayer_1591844649_dd9d39f99a_PlaylistManager() { super("Audioplayer_1591844649_dd9d39f99a_PlaylistManager"); }
 @Override
 public void onCreate()
 {
  super.onCreate();
  broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
 }
 @Override
 public void onDestroy()
 {
  // Skipped while SAVING, so a save in progress is not cut short when the service is destroyed.
  if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
  if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
  super.onDestroy();
 }
 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // onStartCommand runs on the main thread, so a cancel reaches the loader or expander while
  // onHandleIntent is still busy on the worker thread.
  if(intent != null)
   if("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.action.CANCEL".equals(intent.getAction()))
   {
    cancelled = true;
    if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if(expander != null) expander.cancel();
    stopSelf();
   }
  // The CANCEL intent is still queued; onHandleIntent matches none of its actions and does nothing
  // with it.
  return super.onStartCommand(intent, flags, startId);
 }
 @Override
 protected void onHandleIntent(Intent intent)
 {
  if(intent != null)
  {
   String action = intent.getAction();
   if("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.action.LOAD".equals(action))
   {
    Playlist playlist = null;
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME");
    // The default of 86400000 ms is one day; createLoadIntent passes 0, which turns the age check
    // off.
    long maxAge = intent.getLongExtra("com.solrara.lagubtskpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    if(filename != null && !"".equals(filename))
    {
     playlist = loadPlaylist(filename, maxAge);
     // A cancel that arrived during loading wins over any result: the status becomes
     // CANCELLED_LOADING and an ERROR broadcast is sent instead of LOADED or NOT_LOADED.
     if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return; }
     // A null result carries the status loadPlaylist left, such as NOT_FOUND, STALE or
     // ERROR_LOADING, in the NOT_LOADED broadcast.
     if(playlist != null)
      broadcastPlaylistLoaded(filename, playlist);
     else
      broadcastPlaylistNotLoaded(filename);
    }
    else
    { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); }
   }
   else if("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.action.EXPAND".equals(action))
   {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist playlist = null;
    // Copied to a local so that later writes to the static field do not change which playlist is
    // expanded.
    Playlist playlistToExpand = currentPlaylist;
    if(playlistToExpand != null)
    {
     String id = playlistToExpand.id;
     // Each of the four ids must name a string array resource, because all four are passed to
     // getStringArray.
     int filesResId = intent.getIntExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILES_RES_ID", 0);
     int titlesResId = intent.getIntExtra("com.solrara.lagubtskpop.PlaylistManager.extra.TITLES_RES_ID", 0);
     int descriptionsResId = intent.getIntExtra("com.solrara.lagubtskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
     int typesResId = intent.getIntExtra("com.solrara.lagubtskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
     String filename = intent.getStringExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME");
     // An empty filename disables saving. A null filename still reads the flag, and savePlaylist
     // then rejects it, which gives ERROR_SAVING after a successful expand.
     boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.solrara.lagubtskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
     if(cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistToExpand.id); return; }
     else if(playlistToExpand != null)
     {
      Resources res = getResources();
      if(res != null)
      {
       // Kept in a field so that a CANCEL or onDestroy can reach it while expand runs.
       expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
       if(expander != null)
       {
        String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId), descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(typesResId);
        expander.expandType = playlistToExpand.expandType;
        expander.sourceType = playlistToExpand.sourceType;
        expander.metadata = playlistToExpand.metadata;
        expander.extras = playlistToExpand.extras;
        playlist = expander.expand(files, titles, descriptions, types).build();
       }
      }
     }
     // Checked after the build, so a cancel during expansion throws the result away.
     if(expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, id); return; }
     if(playlist != null)
     {
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is passed the playlist as it was before expansion; the expanded one goes out
      // in the broadcast, which also makes it currentPlaylist.
      AudioService.onPlaylistExpanded(playlistToExpand);
      if(playlist != null)  broadcastPlaylistExpanded(playlist);
      // Runs after the EXPANDED broadcast, so status moves on to SAVING and then to SAVED or
      // ERROR_SAVING.
      if(saveAfterExpanding) savePlaylist(playlist, filename);
     }
     else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, id); }
    }
    else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); }
   }
   else if("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.action.SAVE".equals(action)) { setStatus(PlaylistStatus.SAVING); savePlaylist(currentPlaylist, intent.getStringExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME")); }
  }
 }
 /**
  * Returns null when the file is missing, unreadable, stale, cancelled or failed. After a cancel
  * in load, the status stays LOADING; a failure sets ERROR_LOADING.
  */
 private Playlist loadPlaylist(String filename, long maxAge)
 {
  Playlist playlist = null;
  playlistLoader = new Playlist.PlaylistLoader();
  if(playlistLoader != null)
  {
   try
   {
    // Taken before loading, so the time spent reading the file is not added to the age.
    long now = System.currentTimeMillis();
    playlistLoader.load(this, filename);
    if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
    {
     // Example: with a max age of 86400000 and a timestamp written 3600000 ms earlier, the age is
     // 3600000, so the file is FRESH; a timestamp after now gives a negative age and counts as
     // STALE.
     long age = now - playlistLoader.timestamp;
     // a max age of zero or less accepts a file of any age
     if(maxAge <= 0 || (age >= 0 && age <= maxAge))
     {
      // The status is set and AudioService is told before the caller sends the LOADED broadcast.
      playlist = playlistLoader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
     }
     else
      setStatus(PlaylistStatus.STALE);
    }
    else if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
   }
   catch(FileNotFoundException fe) { setStatus(PlaylistStatus.NOT_FOUND); }
   catch(IOException ee) { ee.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
  }
  return playlist;
 }
 static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
 private void savePlaylist(Playlist playlist, String filename)
 {
  // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING below;
  // only success returns early.
  if(playlist != null && filename != null && !"".equals(filename))
  {
   setStatus(PlaylistStatus.SAVING);
   // Replaces the loader field, so a cancel or onDestroy now acts on this saver rather than on a
   // loader.
   playlistLoader = new Playlist.PlaylistLoader(playlist);
   if(playlistLoader == null) return;
   try { playlistLoader.save(this, filename); setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(filename); return; }
   catch(IOException ie) { ie.printStackTrace(); }
  }
  setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
 }
 /**
  * commit writes synchronously, so a readStatus call made after this returns sees the new value.
  */
 private void setStatus(PlaylistStatus status) { this.status = status; saveStatus("STATUS", status); }
 private void broadcastPlaylistLoaded(String filename, Playlist playlist)
 {
  if(playlist != null)
  {
   Intent intent = new Intent();
   intent.setAction("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.broadcast.PLAYLIST_LOADED"); intent.addCategory(Intent.CATEGORY_DEFAULT);
   // Set before sending, so receivers that call getCurrentPlaylist get the playlist just loaded.
   currentPlaylist = playlist;
   intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME", filename);
   intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
   broadcaster.sendBroadcast(intent);
  }
 }
 private void broadcastPlaylistNotLoaded(String filename)
 {
  Intent intent = new Intent();
  intent.setAction("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); intent.addCategory(Intent.CATEGORY_DEFAULT);
  // Receivers get the reason for the failure from this status name.
  intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.STATUS", status.name());
  intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME", filename);
  broadcaster.sendBroadcast(intent);
 }
 private void broadcastPlaylistExpanded(Playlist playlist)
 {
  Intent intent = new Intent();
  intent.setAction("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); intent.addCategory(Intent.CATEGORY_DEFAULT);
  currentPlaylist = playlist;
  intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
  broadcaster.sendBroadcast(intent);
 }
 private void broadcastPlaylistSaved(String filename)
 {
  Intent intent = new Intent();
  intent.setAction("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.broadcast.PLAYLIST_SAVED"); intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME", filename);
  broadcaster.sendBroadcast(intent);
 }
 private void broadcastError(String filename, final String playlistid)
 {
  Intent intent = new Intent();
  intent.setAction("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.broadcast.ERROR"); intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.STATUS", status.name());
  // FILENAME and PLAYLIST_ID are added only when non-null, so receivers must handle either extra
  // being absent.
  if(filename != null) intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME", filename);
  if(playlistid != null) intent.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.PLAYLIST_ID", playlistid);
  broadcaster.sendBroadcast(intent);
 }
 private void saveStatus(String key, PlaylistStatus status)
 {
  SharedPreferences prefs = getSharedPreferences("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager", Context.MODE_PRIVATE);
  if(prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if(editor != null) { editor.putString(key, status.name()); editor.commit(); }
  }
 }
 static Intent createLoadIntent(Context context, String filename)
 {
  // Explicit component intent, so it starts this service directly.
  Intent i = new Intent("com.solrara.lagubtskpop.Audioplayer_1591844649_dd9d39f99a.PlaylistManager.action.LOAD", null, context, Audioplayer_1591844649_dd9d39f99a_PlaylistManager.class);
  i.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME", filename);
  // A max age of 0 makes loadPlaylist accept a saved file of any age.
  i.putExtra("com.solrara.lagubtskpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  return i;
 }
}
