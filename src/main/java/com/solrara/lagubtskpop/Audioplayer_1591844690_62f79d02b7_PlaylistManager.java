/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * started by an explicit intent whose action picks the branch in onHandleIntent. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading/isSaving/isExpanding queries can read it from any ContextWrapper without a service
 * instance. Results go out as local broadcasts carrying the status, filename or playlist id. The
 * static currentPlaylist is the shared result: the loaded and expanded broadcasts replace it, and
 * expand and save read it. A cancel intent is acted on in onStartCommand, ahead of the queue, by
 * flagging the service and cancelling the live loader or expander.
 */
package com.solrara.lagubtskpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// 任務背景處理
public class Audioplayer_1591844690_62f79d02b7_PlaylistManager extends IntentService {
  // ACTIONS
  private static final String ACTION_LOAD =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.action.CANCEL";
  /**
   * Returns the prefix shared by the action and broadcast strings. The extra keys do not start
   * with it, since they lack the "Audioplayer_1591844690_62f79d02b7." segment, so it cannot be
   * used to match extras.
   */
  public static String getActionPrefix() { return "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager."; }

  // BROADCASTS
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR =
    "com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager.broadcast.ERROR";

  // EXTRAS
  private static final String EXTRA_FILENAME =
    "com.solrara.lagubtskpop.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID =
    "com.solrara.lagubtskpop.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.solrara.lagubtskpop.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.solrara.lagubtskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.solrara.lagubtskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.solrara.lagubtskpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    "com.solrara.lagubtskpop.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.solrara.lagubtskpop.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.solrara.lagubtskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // 播放清單
  private static Playlist currentPlaylist;

  /**
   * Mirrors the last value written by setStatus. It is volatile because onHandleIntent writes it
   * on the worker thread while onDestroy reads it on the main thread. broadcastError reads it to
   * fill the status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared in this instance, so later load and expand jobs
   * handled by the same instance report cancellation.
   */
  private volatile boolean cancelled;

  // 播放清單讀取
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  // 播放清單擴充
  private volatile Playlist.PlaylistExpander
    playlistExpander;

  // 本地廣播更新狀態
  private LocalBroadcastManager
    broadcaster;

  // 載入播放列表建構
  static Intent createLoadIntent(Context ctx, String filename) {
    // An explicit intent aimed at this service, carrying the load action for onHandleIntent to
    // dispatch on.
    Intent intent = new Intent(ACTION_LOAD, null,
      ctx, Audioplayer_1591844690_62f79d02b7_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 最大期限為0表示不檢查是否過期
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // 建構
  public Audioplayer_1591844690_62f79d02b7_PlaylistManager() {
    // The name is passed to IntentService, which uses it for its worker thread.
    super("Audioplayer_1591844690_62f79d02b7_PlaylistManager");
  }

  // 系統回呼[onCreate]：初始化
  @Override
  public void onCreate() {
    // Must run before any job, because every broadcast helper sends through this instance.
    // onCreate always runs before the first onHandleIntent.
    super.onCreate();
    // 初始化廣播處理
    broadcaster = LocalBroadcastManager.getInstance(
      this);
  }

  // 系統回呼[onDestroy]：清理
  @Override
  public void onDestroy() {
    /* Disable cancellation of saves in progress. */
    if (status != PlaylistStatus.SAVING && playlistLoader != null &&
      (playlistLoader.isPending() || playlistLoader.isRunning())) {
      // 取消進行中的載入
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // 取消進行中的擴充作業
    if (playlistExpander != null &&
      (playlistExpander.isPending() || playlistExpander.isRunning())) {
      // The expander is cancelled whatever the status is, unlike the loader above.
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  // 系統回呼[onStartCommand]：開始背景作業
  @Override
  public int onStartCommand
    (Intent intent, int flags, int startId) {
    // This runs on the main thread as each intent arrives, before it is queued, so a cancel
    // reaches a job that is still running on the worker thread.
    if (intent != null) {
      String action = intent.getAction();
      // The cancel intent still goes on to super and is queued, but no branch in onHandleIntent
      // matches it, so it does nothing there.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // 取消進行中的載入
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // 取消目前的擴充作業
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  // 系統回呼[onHandleIntent]：開始工作呼叫
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist newPlaylist = null;

    if (intent != null) {
      final String action = intent.getAction();

      // 讀取播放清單
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Intent broadcast;
        String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra is
        // absent. createLoadIntent always sets 0, which turns the age check off.
        long maxAgeMilliSecs = intent.getLongExtra
          (EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 1 day

        // A missing or empty name fails at once. broadcastError leaves out the filename extra when
        // it is null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // loadPlaylist sets the outcome status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) before
        // returning.
        newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
        // Report cancellation if the service, the load or an expansion was cancelled.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Null here means STALE, NOT_FOUND, a failed load or an I/O error. The status extra tells
        // receivers which one.
        if (newPlaylist != null) {
          // Broadcast a status update.
          broadcastPlaylistLoaded(newPlaylist, filename);
          return;
        } else { 
          // Receivers tell the causes of a null result apart by the status name, for example
          // "STALE" versus "NOT_FOUND".
          broadcast = new Intent();
          broadcast.setAction(
            Audioplayer_1591844690_62f79d02b7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcast);
        }
        return;
      } 
      // 更新播放列表
      if (ACTION_EXPAND.equals(action)) {     
        setStatus(PlaylistStatus.EXPANDING);
        
        // Copying the static into a local keeps one playlist for the whole expansion, even if
        // setCurrentPlaylist is called meanwhile.
        final Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = oldPlaylist.id;
        
        // The resource ids default to 0, which is not a valid resource id, so callers must pass
        // all four or getStringArray throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename also passes this test. savePlaylist later rejects it and reports
        // ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        Playlist updatedPlaylist = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else {
          if (oldPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // 設定播放列表更新
              playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                oldPlaylist.title);
              if (playlistExpander != null) {
                // The four arrays are passed to expand together, presumably as parallel lists of
                // tracks.
                String[] musicFiles = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                // The expanded playlist keeps the old playlist's metadata, since the expander is
                // built from the old id and title only.
                playlistExpander.author = oldPlaylist.author;
                playlistExpander.genre = oldPlaylist.genre;
                playlistExpander.description = oldPlaylist.description;
                playlistExpander.category = oldPlaylist.category;
                // expand returns the expander, so build() turns the grown track list into a new
                // Playlist.
                updatedPlaylist =
                  playlistExpander.expand(musicFiles, titles, descriptions,
                    trackTypeNames).build();
              }
            }
          }
        }

        // 中止更新
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          // This is checked after expanding, so a cancel that arrived mid-expansion discards the
          // result instead of publishing it.
          setStatus(
            PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        if  (updatedPlaylist != null) {
          setStatus(
            PlaylistStatus.EXPANDED);
          // AudioService is given the old playlist, before the new one replaces it through the
          // broadcast below.
          AudioService.onPlaylistExpanded(oldPlaylist);
          newPlaylist = updatedPlaylist;
          if (newPlaylist != null) {
            // This also makes the expanded playlist the current one.
            broadcastPlaylistExpanded(newPlaylist);
          }
          // The save sets the status to SAVED or ERROR_SAVING and sends its own broadcast, so
          // EXPANDED does not stay as the persisted status.
          if (saveAfterExpanding) {
            // 儲存擴充清單
            savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(
            PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
      } 
      // 儲存播放清單
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current when the job runs, not one passed in the intent. A
        // null playlist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
        return;
      }
    }
  }
  
  // 性質存取子
  static void setCurrentPlaylist(Playlist playlist) {
    // The field is static, so the value outlives the service instance and is shared with every
    // caller in the process.
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // 背景載入更新播放列表
  static boolean isLoading(ContextWrapper ctx) {
    // This reads the persisted status rather than the field, so it works without a running
    // service. It reports the last status written.
    final PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  // 背景儲存更新播放列表
  static boolean isSaving(ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    // EXPANDING counts as saving as well as loading.
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  // 更新播放列表
  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  // 載入播放清單
  private Playlist loadPlaylist(String fullName, long maxAgeMilliSecs) {
    Playlist playlist = null;

    // Stored in the field so onDestroy and a cancel intent can reach the load in progress.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before load, so the time spent loading does not add to the age.
        long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, fullName);

        // A cancelled load sets no status here. The caller detects cancellation afterwards and
        // sets CANCELLED_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // 檢查播放清單是否過期
          long playlistAge = currentTimeMillis - playlistLoader.timestamp;
          if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a fresh playlist is built and passed to AudioService. A stale one returns null.
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException one, since FileNotFoundException is a
        // subclass and would otherwise be caught as a general I/O error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  // 儲存播放清單狀態
  private void savePlaylist(Playlist playlist, String filename) {
    // Any failed guard or I/O failure falls through to the ERROR_SAVING report at the end.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field means onDestroy now sees this save loader, and the SAVING
      // status keeps it from being cancelled there.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached only when the guard fails or save throws, because the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // 取得儲存狀態
  private static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
    // This file name must match the one in saveStatus, or status reads and writes would use
    // different stores.
    SharedPreferences settings = ctx.getSharedPreferences
      ("com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager", MODE_PRIVATE);
    
    if (settings != null && settings.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf
        (settings.getString("STATUS",
        PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
 
  // 設定儲存狀態
  private void setStatus(PlaylistStatus status) {
    // The field and the stored value are set together, so the broadcasts and the static queries
    // agree.
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  // 設定狀態
  private void saveStatus(String key, PlaylistStatus status) { 
    SharedPreferences settings = getSharedPreferences
      ("com.solrara.lagubtskpop.Audioplayer_1591844690_62f79d02b7.PlaylistManager", MODE_PRIVATE);
    
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call right after this sees the new value.
        editor.commit();
      }
    }
  }
  
  // 廣播載入狀態
  private void broadcastPlaylistLoaded(final Playlist playlist,
    final String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(
      BROADCAST_PLAYLIST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The playlist is published before sending, so receivers calling getCurrentPlaylist get this
    // playlist.
    Audioplayer_1591844690_62f79d02b7_PlaylistManager.setCurrentPlaylist(
      playlist);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcast.putExtra(EXTRA_PLAYLIST_ID,
      playlist.id);
    broadcaster.sendBroadcast(broadcast);
  }

  // 廣播更新狀態
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    final Intent broadcast = new Intent();
    broadcast.setAction(
      BROADCAST_PLAYLIST_EXPANDED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    Audioplayer_1591844690_62f79d02b7_PlaylistManager.setCurrentPlaylist(
      playlist);
    broadcast.putExtra(EXTRA_PLAYLIST_ID,
      playlist.id);
    broadcaster.sendBroadcast(broadcast);
  }

  // 廣播儲存狀態
  private void broadcastPlaylistSaved(final String fullName) {
    final Intent broadcast = new Intent();
    broadcast.setAction(
      BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fullName);
    broadcaster.sendBroadcast(broadcast);
  }

  // 廣播錯誤狀態
  private void broadcastError(final String filename,
    final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(
      BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes the status from the field at call time, so callers must call setStatus before calling
    // this.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcast); 
  }
}
