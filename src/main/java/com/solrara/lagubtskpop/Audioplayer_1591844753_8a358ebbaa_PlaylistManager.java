/*
 * An IntentService that loads, saves and expands one shared playlist on its worker thread and
 * reports each result as a local broadcast. Each request first records a status with setStatus,
 * which keeps it in a field and in a preferences file. The static isLoading, isSaving and
 * isExpanding methods read that file, so other components can query progress without a service
 * instance. A load puts its result in the static sharedPlaylist; expand reads that playlist,
 * replaces it with the expanded one and can then save it, and save writes whatever it holds.
 * Cancel requests are handled in onStartCommand on the main thread and reach the running job
 * through volatile fields.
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

public class Audioplayer_1591844753_8a358ebbaa_PlaylistManager extends IntentService
    {
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
	 * so callers must call setStatus before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Process-wide playlist shared by every request: load and expand write it, while save and
     * expand read it, so an expand or save needs an earlier successful load.
     */
    private static Playlist sharedPlaylist =    null;
    /**
     * Assigned in onCreate; every broadcast method uses it, so they depend on onCreate having run
     * first.
     */
    private        LocalBroadcastManager broadcaster =    null;
    
    /**
     * Replaced on each load and save so that onStartCommand and onDestroy, which run on the main
     * thread, can mark the job cancelled while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader loader =   null;
    /**
     * Only ever set to true, in onStartCommand; it stays set for this service instance, so later
     * load or expand requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled =        false;
    
    public static String getActionPrefix () { return "com.solrara.lagubtskpop.Audioplayer_1591844753_8a358ebbaa.PlaylistManager."; }
    
    private static final String ACTION_PREFIX = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.getActionPrefix();
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES =    "com.solrara.lagubtskpop.Audioplayer_1591844753_8a358ebbaa.PlaylistManager";
	
    private static final String
    	ACTION_LOAD =   ACTION_PREFIX + "action.LOAD", 
    	ACTION_SAVE =   ACTION_PREFIX + "action.SAVE", 
    	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND", 
    	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys shared by the request intents and the result broadcasts; senders and receivers
     * must use these same constants.
     */
    private static final String EXTRA_PREFIX= "com.solrara.lagubtskpop.PlaylistManager.extra.";

    private static final String
    	EXTRA_FILENAME= EXTRA_PREFIX + "FILENAME", 
    	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS", 
    	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID", 
    	EXTRA_TITLES_RES_ID =     EXTRA_PREFIX + "TITLES_RES_ID", 
    	EXTRA_DESCRIPTIONS_RES_ID =    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 
    	EXTRA_TRACK_TYPES_RES_ID =     EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 
    	EXTRA_SAVE_AFTER_EXPANDING =   EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", 
    	
    	EXTRA_STATUS =     EXTRA_PREFIX + "STATUS", 
    	EXTRA_PLAYLIST_ID =      EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String
    	BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.", 

    	BROADCAST_PLAYLIST_LOADED =        BROADCAST_PREFIX + "PLAYLIST_LOADED", 
    	BROADCAST_PLAYLIST_NOT_LOADED =    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED", 
    	BROADCAST_PLAYLIST_SAVED =         BROADCAST_PREFIX + "PLAYLIST_SAVED", 
    	BROADCAST_PLAYLIST_EXPANDED =      BROADCAST_PREFIX + "PLAYLIST_EXPANDED", 
    	BROADCAST_ERROR =                  BROADCAST_PREFIX + "ERROR";
    
    /**
     * Kept in a field for the same reason as the loader: cancel and onDestroy reach it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    
    public Audioplayer_1591844753_8a358ebbaa_PlaylistManager()
        {
        // IntentService uses this name for its worker thread.
        super (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.class.getSimpleName());
        }
    
    static Intent createLoadIntent
        (
        final Context context, 
        final String filename
        )
        {
        // An explicit intent, so it starts this service class directly.
        Intent intent = new Intent ( Audioplayer_1591844753_8a358ebbaa_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1591844753_8a358ebbaa_PlaylistManager.class );
        intent.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads
        // counts as FRESH.
        intent.putExtra (
        		EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        }
    
    /**
     * Returns null after setting a status that says why. When the loader reports cancellation
     * without throwing, it returns null and leaves the status untouched; a failure sets
     * ERROR_LOADING. On success it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist
        (
        final String filename, 
        final long   maxAge
        ) 
        {
        // A new loader for each call; storing it in the field before loading lets a cancel request
        // reach it during load.
        this.loader =   new Playlist.PlaylistLoader();
	    
        if (this.loader != null)
            {
            try
                {
                // The time is read before the load, so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis ();
                
                this.loader.load (this, filename);
                
                // A failed loader gets ERROR_LOADING here; a cancelled one returns null below
                // without any status change.
                if (this.loader.hasFailed ()) this.setStatus (PlaylistStatus.ERROR_LOADING);
                
                if (this.loader.isCancelled () || this.loader.hasFailed ()) return null;
                
                // Worked example: now = 10,000 and timestamp = 4,000 give age 6,000; with maxAge
                // 5,000 the file is STALE, and with maxAge 0 it is FRESH.
                long age = now - this.loader.timestamp;
                
                // A timestamp later than now gives a negative age, which counts as stale whenever
                // maxAge is positive.
                if (maxAge <= 0 || // A non-positive value disables the age check
                	 (0 <= age   && age <= maxAge))
                    {
                    final Playlist playlist = this.loader.toPlaylist (this);
                    
                    this.setStatus (PlaylistStatus.FRESH);
                    
                    // AudioService is told before the caller sets sharedPlaylist and sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded (playlist);
                    
                    return playlist;
                    }
                else 
                    {
                    this.setStatus (PlaylistStatus.STALE);
                    }
                }
            catch (FileNotFoundException e)
                {
                this.setStatus (PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e)
                {
                e.printStackTrace ();
                
                this.setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
        return null;
        }
    
    static void setSharedPlaylist (final Playlist playlist)
        {
        // Static and unsynchronized; both load and expand write it on the worker thread.
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.sharedPlaylist = playlist;
        }

    private void savePlaylist
        (
        final Playlist    playlist, 
        final String      filename
        )
        {
        // A null playlist (for example, save before any load) or an empty name fails at once; the
        // error broadcast carries ERROR_SAVING.
        if (playlist == null ||
            filename == null ||
           "".equals (filename))
            {
            this.setStatus (PlaylistStatus.ERROR_SAVING);
            
	        this.broadcastError (filename, null);
	        
            return;
            }
        
        this.setStatus (PlaylistStatus.SAVING);
        
        // The loader wraps the playlist to save. Since status is SAVING, onDestroy leaves it alone
        // rather than cancelling it.
        this.loader =   new Playlist.PlaylistLoader (playlist);
        
        if (this.loader == null) return;
        
        try
            {
            this.loader.save (this, filename);
            }
        catch (IOException e)
            {
            e.printStackTrace ();
            
            this.setStatus (PlaylistStatus.ERROR_SAVING);
            
            this.broadcastError (filename, null);
            
            return;
            }
        
        // SAVED is set only when save returned without an IOException.
        this.setStatus (PlaylistStatus.SAVED);
        
        this.broadcastPlaylistSaved (filename);
        }

	static boolean isExpanding (final ContextWrapper context)
	    {
		// Reads the persisted status, so the value may come from an earlier run of the service.
		return Audioplayer_1591844753_8a358ebbaa_PlaylistManager.readStatus (context) == PlaylistStatus.EXPANDING;
	    }

    static Playlist getSharedPlaylist ()
        {
        return Audioplayer_1591844753_8a358ebbaa_PlaylistManager.sharedPlaylist;
        }
    
	static boolean isLoading (final ContextWrapper context)
	    {
		final PlaylistStatus status = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.readStatus (context);
		
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		return (status == PlaylistStatus.LOADING ||
			 	status == PlaylistStatus.EXPANDING);
	    }

	static boolean isSaving  (final ContextWrapper context)
	    {
		final PlaylistStatus status = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.readStatus (context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	    }

    private void setStatus (final PlaylistStatus status)
        {
        // The field and the preferences file are updated together so that the static status checks
        // match what this instance is doing.
        this.status = status;
        this.persistStatus ("STATUS", status);
        }

	private static PlaylistStatus readStatus (final ContextWrapper context)
    	{
		// UNKNOWN is returned when the key is absent; a stored name that is not an enum constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences pref = context.getSharedPreferences (PREFERENCES, Context.MODE_PRIVATE);
		
		if (pref != null &&
		    pref.contains ("STATUS"))
		    status = PlaylistStatus.valueOf (pref.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
		
		return status;
	    }
	
	private void broadcastPlaylistSaved (final String fileName)
	    {// create an Intent and broadcast the file name
	    // Sent only after a successful save, with the file name as the only extra.
	    Intent intent = new Intent ();
	    
	    intent.setAction (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory (Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra (EXTRA_FILENAME, fileName);
	    
	    this.broadcaster.sendBroadcast (intent);
	    }

	private void persistStatus (final String key, final PlaylistStatus status ) 
	    {
		// commit writes the change synchronously, so the status is on disk before the worker moves
		// on to the next step.
		final SharedPreferences prefs = this.getSharedPreferences (PREFERENCES, Context.MODE_PRIVATE);
		
		if (prefs != null)
		    {
		    final SharedPreferences.Editor editor = prefs.edit (); 
		    
		    if (editor != null)
			    {
			    editor.putString (key, status.name ());
			    editor.commit ();
			    }
		    }
	    }

	private void broadcastError (final String fileName, final String playlistId)
	    {
	    // The status extra comes from the field, and the file name and playlist id are added only
	    // when non-null.
	    Intent intent = new Intent();
	    
	    intent.setAction (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.BROADCAST_ERROR);
	    intent.addCategory (Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_STATUS, status.name ());
	    
	    if (fileName != null) intent.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILENAME, fileName);
	    if (playlistId != null) intent.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    
	    this.broadcaster.sendBroadcast (intent);
	    }
    
    @Override
    public void onCreate () 
        {
        super.onCreate ();
        
        // Must run before any request is handled, because every broadcast uses this manager.
        this.broadcaster =    LocalBroadcastManager.getInstance (this);
        }

	@Override
    public void onDestroy ()
        {
		// Cancel a load or expansion still in progress, unless a save is running
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isRunning () ||
			 this.loader.isPending ()))
			this.loader.state =    Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (this.expander != null &&
			(this.expander.isRunning () ||
			 this.expander.isPending ()))
			this.expander.cancel ();
		
		super.onDestroy ();
        }

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent (final Intent intent)
        {
        // Runs requests one at a time on the worker thread; action strings it does not recognise,
        // and a null intent, do nothing.
        if (intent != null)
            {
            final String action = intent.getAction ();
            
            if (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.ACTION_LOAD.equals (action))
                {
                // LOADING is persisted before the extras are read, so isLoading reports true for
                // the whole request.
                this.setStatus (PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always puts
                // 0.
                final long   maxAge =   intent.getLongExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                			            86400000L);
                
                if (filename != null &&
                   !"".equals (filename))
                    {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
                    // LOADING when the loader was cancelled.
                    final Playlist playlist = loadPlaylist (filename, maxAge);
                    
                    // If the user tried to cancel playlist loading...
                    if (this.cancelled ||
                    	(this.loader != null && this.loader.isCancelled ()) ||
                        (this.expander != null && this.expander.isCancelled ()))
                        {
	                    // The cancel check comes before the null check, so a cancelled load ends
	                    // with an error broadcast and not with PLAYLIST_NOT_LOADED.
	                    this.setStatus (PlaylistStatus.CANCELLED_LOADING);
	                    this.broadcastError (filename, null);
	                    return;
                        }
                    
	                if (playlist != null)
	                    {// create an Intent and broadcast the file name
	                    if (playlist != null)
	                        {
	                        Intent broadcast = new Intent ();
	                        
	                        broadcast.setAction (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
	                        
	                        // The shared playlist is set before the broadcast goes out, so
	                        // receivers can fetch it with getSharedPlaylist.
	                        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist (playlist);
	                        
	                        broadcast.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILENAME, filename);
	                        broadcast.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                        
	                        this.broadcaster.sendBroadcast (broadcast);
	                        }
	                    }
	                else
	                    {// create an Intent and broadcast errors
	                    Intent broadcast = new Intent ();
	                    
	                    broadcast.setAction (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
	                    
	                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
	                    // ERROR_LOADING.
	                    broadcast.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_STATUS, this.status.name ());
	                    // Receivers get the file name together with the status that explains the
	                    // failure.
	                    broadcast.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILENAME, filename);
	                    
	                    this.broadcaster.sendBroadcast (broadcast);
	                    }
                    }
                else
                    {
                    // A missing or empty file name is treated as a load error without touching any
                    // file.
                    this.setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (filename, null);
                    }
                }
            else if (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.ACTION_EXPAND.equals (action))
            	{
                this.setStatus (PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from the playlist left by the last load or expand.
            	Playlist source =   Audioplayer_1591844753_8a358ebbaa_PlaylistManager.sharedPlaylist;
            	String   savedPlaylistId = null;
            	
            	if (source != null)
	            	{
	            	savedPlaylistId = source.id;
	            	
	        		Playlist target = null;
	            	
	            	// Resource ids that are absent stay 0.
	            	final int filesResId =    intent.getIntExtra ( Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId =        intent.getIntExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId =  intent.getIntExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId =    intent.getIntExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	final String filename = intent.getStringExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILENAME);
	            	
	                // A null filename passes the empty-string test, so with the flag set
	                // savePlaylist is reached and then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (
	                		            !"".equals (filename) &&
	                		            intent.getBooleanExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)
	                		            );
	                
	                // Checked before any resource work, so an earlier cancel stops the expansion
	                // without reading the arrays.
	                if (this.cancelled)
	                	{
	                	this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError (null, source.id);
	                	return;
	                	}
	                else if (source != null)
			            {
				        Resources resources = this.getResources ();
				        
				        if (resources != null)
				            {
				        	// The expander takes the source id and title, and the other metadata
				        	// is copied below.
				        	this.expander =   new Playlist.PlaylistExpander (source.id, source.title);
				        	
				        	if (this.expander != null)
				        		{
					        	final String[] files, titles, descriptions, trackTypes;
					        	
					            // Resources.getStringArray throws Resources.NotFoundException when
					            // the id does not name a string array, such as an id left at 0.
					            files =        resources.getStringArray (filesResId);
					            titles =       resources.getStringArray (titlesResId);
					            descriptions = resources.getStringArray (descriptionsResId);
					            trackTypes =   resources.getStringArray (trackTypesResId);
				        		
					        	this.expander.author =   source.author;
					        	this.expander.description =   source.description;
					            
					            this.expander.link =    source.link;
					            this.expander.language = source.language;
				        		
					            // target stays null if the resources or the expander are
					            // unavailable, which leads to ERROR_EXPANDING below.
					            target = this.expander.expand (files, titles, descriptions, trackTypes).build ();
				        		}
				            }
				        }
	                
	                // The expansion may have been cancelled while it was running
	                if (this.expander != null &&
	                	this.expander.isCancelled ())
	                	{
	                	this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError (null, savedPlaylistId);
	                	}
	                else if (target != null) 
		                {
		                // AudioService gets the original source playlist, while sharedPlaylist is
		                // replaced by the expanded target.
		                this.setStatus (PlaylistStatus.EXPANDED);
		                
		                AudioService.onPlaylistExpanded (source);
		                
		                if (target != null)
		                    {
		                    Intent broadcast = new Intent ();
		                    
		                    broadcast.setAction (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		                    
		                    Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist (target);
		                    
		                    broadcast.putExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_PLAYLIST_ID, target.id);
		                    
		                    this.broadcaster.sendBroadcast (broadcast);
		                    }
		                
		                // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
		                // ERROR_SAVING.
		                if (saveAfterExpanding)
		                	this.savePlaylist (target, filename);
		                }
		            else
		                {
	                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
	                	
	                	this.broadcastError (null, savedPlaylistId);
		                }
		                
				    return;
	                }
            	else
                {
                // Without a loaded playlist there is nothing to expand, so the error broadcast has
                // neither a file name nor an id.
                this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                
                this.broadcastError (null, null);
                
                return;
                }
                }
            else if (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.ACTION_SAVE.equals (action))
                {
                // SAVING is set here and again inside savePlaylist unless it fails the input
                // check.
                this.setStatus (PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.EXTRA_FILENAME);
                
                // Saves whatever the last load or expand left, or reports an error when nothing is
                // loaded.
                this.savePlaylist (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.sharedPlaylist, filename);
                }
            else if (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.ACTION_CANCEL.equals (action))
            	{// cancellation is handled in onStartCommand
            	}
            }
        }
    
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId)
        {
        // Runs on the main thread before IntentService queues the intent, so a cancel takes effect
        // while an earlier job is still running on the worker.
        if (intent != null)
            {
            final String action = intent.getAction ();
            
            if (Audioplayer_1591844753_8a358ebbaa_PlaylistManager.ACTION_CANCEL.equals (action))
            	{
				// The flag is read by onHandleIntent after loading and before expanding.
				this.cancelled = true;
				
				if (this.loader != null)
					this.loader.state =   Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (this.expander != null)
					this.expander.cancel ();
				
            	// stopSelf then lets onDestroy cancel any job that is still running.
            	this.stopSelf ();
            	}
            }
        
        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand (intent, flags, startId);
        }
    }
