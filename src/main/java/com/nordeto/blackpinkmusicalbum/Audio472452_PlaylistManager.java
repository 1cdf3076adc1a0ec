/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a stored
 * playlist, expands the loaded one from string-array resources, or saves it to a file, and reports
 * each outcome as a local broadcast. Progress is kept twice, in the volatile status field and in
 * SharedPreferences, so other components can query it through the static readStatus helpers. The
 * static loadedPlaylist links the actions: a successful load or expand sets it, expand reads it as
 * its source, and save writes it out. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the running loader or expander.
 */
package com.nordeto.blackpinkmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set this loader's
	 * state while the worker thread may be using it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so a playlist loaded while one service instance ran is still there for an expand or
	 * save handled by a later instance.
	 */
	private static Playlist loadedPlaylist;
	
	public static final String ACTION_LOAD_PLAYLIST =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.action.EXPAND";		
	public static final String ACTION_SAVE_PLAYLIST =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR =
		"com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Also used, with a trailing dot, as the prefix that getPrefix returns.
	 */
	private static final String PREFS_NAME = "com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the stored status; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio472452_PlaylistManager()
	{
		super("Audio472452_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent =
			new Intent(Audio472452_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio472452_PlaylistManager.class);
		loadIntent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return(loadIntent);
	}
	
	public static String getPrefix() { return(Audio472452_PlaylistManager.PREFS_NAME + "."); }
	static Playlist getLoadedPlaylist() { return(Audio472452_PlaylistManager.loadedPlaylist); }
	static void setLoadedPlaylist(Playlist lp) { Audio472452_PlaylistManager.loadedPlaylist = lp; }
	
	/**
	 * Gives UNKNOWN when no status has been stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not one of the enum's names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(Audio472452_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			if(settings.contains(Audio472452_PlaylistManager.PREFS_KEY_STATUS))
			{
				String status =
					settings.getString(Audio472452_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				storedStatus = PlaylistStatus.valueOf(status);
			}
		}
		return(storedStatus);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return(Audio472452_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio472452_PlaylistManager.readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio472452_PlaylistManager.readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns a playlist only when the header opens, is not cancelled or failed, passes the age
	 * check, and readPlaylist returns one. Along the way it records FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null)
		{
			try
			{
				// The time is taken before opening, so the age is measured from the moment the
				// load started.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A cancelled header read leaves status at LOADING and returns null; onHandleIntent
				// then reports it cancelled. A failed one is ERROR_LOADING.
				if(!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// A max age of zero or less accepts a stored playlist of any age
					long age = now - this.loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 3600000 ms before now,
					// age is 3600000 and the playlist is read. A timestamp later than now gives a
					// negative age and STALE.
					if(maxAgeMilliSecs <= 0 ||(age >= 0 && age <= maxAgeMilliSecs))
					{
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else { this.setStatus(PlaylistStatus.STALE); }
				}
				else if(this.loader.hasFailed()) { this.setStatus(PlaylistStatus.ERROR_LOADING); }
			}
			catch(FileNotFoundException ex) { this.setStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException ex) { ex.printStackTrace(); this.setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return(playlist);	
	}

	/**
	 * Ends with either a SAVED broadcast carrying the filename or an error broadcast with status
	 * ERROR_SAVING; a null playlist or a null or empty filename fails without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
	    {
	        this.setStatus(PlaylistStatus.ERROR_SAVING);
	        this.broadcastError(filename, null);
	    }
		else
		{
		    this.setStatus(PlaylistStatus.SAVING);
		    // Saving reuses the loader field, and onDestroy checks for SAVING so it leaves this
		    // loader alone.
		    this.loader = new Playlist.PlaylistLoader(playlist);
		    if(this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch(IOException ex)
				{
				    ex.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}	
	}
		
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings =
			this.getSharedPreferences(Audio472452_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor= settings.edit();
			if(editor != null)
			{
				editor.putString(Audio472452_PlaylistManager.PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell the kind of failure from the status extra; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null) { broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename); }
		if(playlistId != null)
		{
			broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
		// call.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a save in progress still gets to finish
		// writing.
		if(this.status != PlaylistStatus.SAVING && this.loader != null &&
			(this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel intent is still passed to super.onStartCommand, so it can reach this method
		// too, where no branch matches it.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(Audio472452_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored before anything else, so isLoadingOrExpanding reports true for
				// the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio472452_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the default accepts a stored playlist up to 86400000 ms (24
				// hours) old.
				long maxAgeMilliSecs = intent.getLongExtra(Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked in this order: the service-wide flag, then the
					// loader, then an expander left from an earlier expand in this instance. Any
					// of them turns the result into CANCELLED_LOADING, even when a playlist was
					// read.
					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if(this.loader != null && this.loader.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if(this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers can fetch the
						// playlist through getLoadedPlaylist.
						Audio472452_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra holds whatever loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(Audio472452_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action))
			{
			    this.setStatus(PlaylistStatus.EXPANDING);
			    Playlist playlist = null;
			    String playlistId = null;
			    int filesResId = 0;
			    int titlesResId = 0;
			    int descriptionsResId = 0;
			    int trackTypesResId = 0;
				String filename = null;
			    boolean saveAfterExpanding = false;
				// Expanding needs a playlist that an earlier load or expand has stored.
				Playlist sourcePlaylist = Audio472452_PlaylistManager.loadedPlaylist;
				if(sourcePlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
				    playlistId = sourcePlaylist.id;
		            // Each id falls back to 0 when its extra is missing; all four are looked up
		            // with getStringArray further down.
		            filesResId = intent.getIntExtra(Audio472452_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		            titlesResId = intent.getIntExtra(Audio472452_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		            descriptionsResId = intent.getIntExtra(Audio472452_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		            trackTypesResId = intent.getIntExtra(Audio472452_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio472452_PlaylistManager.EXTRA_FILENAME);
		            // Example: if the filename extra is missing and the flag is true,
		            // "".equals(null) is false, so saving is on. savePlaylist then records
		            // ERROR_SAVING. An empty filename always turns saving off.
		            saveAfterExpanding = !("".equals(filename) ||
		                !intent.getBooleanExtra(Audio472452_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					if(this.cancelled)
					{
					    playlist = null;
					    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    this.broadcastError(null, sourcePlaylist.id);
					}			
					else if(sourcePlaylist != null)
					{
						Resources res = this.getResources();
						if(res != null)
						{
							this.expander =
							new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if(this.expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
							    // The source playlist's metadata is copied to the expander, so the
							    // built playlist keeps it.
							    this.expander.description = sourcePlaylist.description;
							    this.expander.artist = sourcePlaylist.artist;
							    this.expander.album = sourcePlaylist.album;
							    this.expander.artwork = sourcePlaylist.artwork;
							    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}							
						}
					}
					// A cancel that reaches the expander while it works wins over any playlist it
					// built.
					if(this.expander != null && this.expander.isCancelled())
					{
					    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    this.broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
					    this.setStatus(PlaylistStatus.EXPANDED);
					    // AudioService gets the expanded playlist, before loadedPlaylist is
					    // replaced.
					    AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source, so a later save intent writes
						// the expanded version.
						Audio472452_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						if(saveAfterExpanding)
						{
						    // This runs after the EXPANDED broadcast, so status moves on to SAVING
						    // and then SAVED or ERROR_SAVING.
						    this.savePlaylist(playlist, filename);
						}
					}
					else if(!this.cancelled)
					{
					    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					    this.broadcastError(null, playlistId);
					}
				}
			}
			else if(Audio472452_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action))
			{
			    // A missing loaded playlist or filename makes savePlaylist record ERROR_SAVING and
			    // broadcast the error.
			    this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio472452_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(Audio472452_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread and can act while onHandleIntent is still busy with an earlier
		// intent.
		if(intent != null)
		{
			final String action = intent.getAction();
			// Cancelling is handled here because queued intents only reach onHandleIntent one by one
			if(Audio472452_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action))
			{
				this.cancelled = true;
				if(this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null)
				{
					this.expander.cancel();
				}
				// After stopSelf the intent is still handed to super.onStartCommand below.
				super.stopSelf();				
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
