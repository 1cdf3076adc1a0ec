/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file, an
 * expand intent builds a larger playlist from string-array resources starting from the current
 * one, and a save intent writes the current playlist to a file. Each step records a PlaylistStatus
 * in the volatile field and in a private SharedPreferences file, so the static is* helpers can
 * check progress from any ContextWrapper without binding to the service. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The last playlist that
 * was loaded or expanded is kept in a static field shared by every service instance. Cancel
 * intents are acted on in onStartCommand on the calling thread, which flags the loader and
 * expander so running work can see the cancellation.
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

public class Audio472455_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.nordeto.blackpinkmusicalbum.Audio472455.PlaylistManager.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so receivers must register with
	 * the same local manager, and each intent carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String EXTRA_PREFIX              = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.";
	private static final String EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Name of the SharedPreferences file that holds the last status under STATUS_KEY; setStatus
	 * writes it and readStatus reads it.
	 */
	private static final String STATUS_FILENAME = "com.nordeto.blackpinkmusicalbum.Audio472455.PlaylistManager";
	private static final String STATUS_KEY      = "STATUS";

	private LocalBroadcastManager                 broadcastManager;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset in this class, so once set it
	 * affects every later intent this instance handles.
	 */
	private volatile boolean                      cancelled;
	/**
	 * Static, so it outlives one service instance; it is replaced after a successful load or
	 * expand, and it is the source for expand and save.
	 */
	private static Playlist                       currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander    expander;
	private volatile Playlist.PlaylistLoader      loader;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus               status = PlaylistStatus.UNKNOWN;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra would get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component but
	 * report whatever was last committed, even by an instance that has since stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the load was stopped, failed, stale, missing or hit an IOException. All but
	 * a stopped load set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Keeping the loader in the field lets onStartCommand and onDestroy mark it cancelled
		// while open is still running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try     {
					 // The time is taken before open, so the age is measured from when the load
					 // began.
					 long now = System.currentTimeMillis();
					 loader.open(this, filename);

					 if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					 // A cancelled loader gets no status here, so LOADING stays until
					 // onHandleIntent records CANCELLED_LOADING.
					 if (loader.isCancelled() || loader.hasFailed()) return null;

					 long ageMillisecs = now - loader.timestamp;
					 // With a max age of 86400000 and a file stamped 90000000 ms before now, the
					 // age exceeds the limit and the load is STALE; a future timestamp gives a
					 // negative age and is stale too, while a max age of zero or less skips the
					 // check.
					 if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						 setStatus(PlaylistStatus.STALE);
						 return null;
					 }
					 playlist = loader.readPlaylist(this);
					 setStatus(PlaylistStatus.FRESH);

					 // AudioService is told here, before currentPlaylist is set, which only
					 // happens in onHandleIntent after its cancel check.
					 AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
					 // FileNotFoundException is a subclass of IOException, so this catch must come
					 // first for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
					 setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException           e) {
					 e.printStackTrace();
					 setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filenameExt) {
		if (playlist == null || filenameExt == null || "".equals(filenameExt)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameExt, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// The field now holds a saver, which onDestroy leaves alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			 loader.save(this, filenameExt);
			 setStatus(PlaylistStatus.SAVED);

			 Intent intent = new Intent();
			 intent.setAction(BROADCAST_PLAYLIST_SAVED);
			 intent.addCategory(Intent.CATEGORY_DEFAULT);
			 intent.putExtra(EXTRA_FILENAME, filenameExt);
			 broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameExt, null);
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The field is set first, then commit writes synchronously, so readStatus elsewhere sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filenameExt, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the field's name at call time, so every caller sets the error status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filenameExt != null) intent.putExtra(EXTRA_FILENAME,    filenameExt);
		if (playlistId  != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the worker thread uses it for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged cancelled during a save, but an active expander is cancelled
		// regardless.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if      (ACTION_LOAD.equals(action)) {
					 // LOADING is recorded before the filename is checked, so even an invalid
					 // request passes through LOADING before ERROR_LOADING.
					 setStatus(PlaylistStatus.LOADING);

					 String filenameExt   = intent.getStringExtra(EXTRA_FILENAME);
					 // Defaults to one day when the intent lacks the extra; createLoadIntent
					 // always supplies 0.
					 long maxAgeMillisecs = intent.getLongExtra  (EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);

					 if (filenameExt == null || "".equals(filenameExt)) {
						 setStatus(PlaylistStatus.ERROR_LOADING);
						 broadcastError(filenameExt, null);
						 return;
					 }
					 Playlist playlist = loadPlaylist(filenameExt, maxAgeMillisecs);

					 // The check comes after the load, so a playlist read before the cancel
					 // arrived is still discarded; an expander left cancelled by an earlier expand
					 // on this instance also trips it.
					 if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						 setStatus(PlaylistStatus.CANCELLED_LOADING);
						 broadcastError(filenameExt, null);
						 return;
					 }
					 if (playlist != null) {
						 Intent intent0 = new Intent();
						 intent0.setAction(BROADCAST_PLAYLIST_LOADED);
						 intent0.addCategory(Intent.CATEGORY_DEFAULT);
						 // Replaced only on success, so a failed, stale or missing file keeps the
						 // previous playlist.
						 currentPlaylist = playlist;
						 intent0.putExtra(EXTRA_FILENAME,    filenameExt);
						 intent0.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						 broadcastManager.sendBroadcast(intent0);

					 } else {
					 	 Intent intent0 = new Intent();
					 	 intent0.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					 	 intent0.addCategory(Intent.CATEGORY_DEFAULT);
					 	 // The status name tells receivers the reason, such as STALE, NOT_FOUND or
					 	 // ERROR_LOADING.
					 	 intent0.putExtra(EXTRA_STATUS,   status.name());
					 	 intent0.putExtra(EXTRA_FILENAME, filenameExt);
					 	 broadcastManager.sendBroadcast(intent0);
					 }

			} else if (ACTION_EXPAND.equals(action)) {
					 setStatus(PlaylistStatus.EXPANDING);

					 // Expansion starts from the current playlist, and its id, name, description,
					 // artist, album and artwork are copied onto the expander.
					 Playlist sourcePlaylist            = currentPlaylist;
					 if (sourcePlaylist == null) {
					     setStatus(PlaylistStatus.ERROR_EXPANDING);
					     broadcastError(null, null);
					     return;
					 }
					 String sourceId                    = sourcePlaylist.id;
					 Playlist playlist                  = null;
					 // A missing resource id defaults to 0, which getStringArray rejects with
					 // Resources.NotFoundException, so callers must pass all four.
					 int    resIdFiles                  = intent.getIntExtra    (EXTRA_FILES_RES_ID,        0);
					 int    resIdTitles                 = intent.getIntExtra    (EXTRA_TITLES_RES_ID,       0);
					 int    resIdDescriptions           = intent.getIntExtra    (EXTRA_DESCRIPTIONS_RES_ID, 0);
					 int    resIdTrackTypes             = intent.getIntExtra    (EXTRA_TRACK_TYPES_RES_ID,  0);
					 String filenameExt                 = intent.getStringExtra (EXTRA_FILENAME);
					 // Saving needs a non-empty filename and the flag; a null filename passes this
					 // first test, and savePlaylist then reports ERROR_SAVING.
					 boolean saveAfterExpand            = (! "".equals(filenameExt));
					 if (saveAfterExpand)     saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					 if (cancelled) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, sourcePlaylist.id);

					 } else if (sourcePlaylist != null) {
						 Resources resources = getResources();
						 if (resources != null) {
							 expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							 if (expander != null) {
								 String[] files        = resources.getStringArray(resIdFiles);
								 String[] titles       = resources.getStringArray(resIdTitles);
								 String[] descriptions = resources.getStringArray(resIdDescriptions);
								 String[] trackTypes   = resources.getStringArray(resIdTrackTypes);

								 expander.description = sourcePlaylist.description;
								 expander.artist = sourcePlaylist.artist;
								 expander.album = sourcePlaylist.album;

								 expander.artwork = sourcePlaylist.artwork;

								 playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							 }
						 }
					 }
					 // A cancel that lands during expansion throws away the built playlist and
					 // reports CANCELLED_EXPANDING.
					 if ((expander != null && expander.isCancelled())) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					     broadcastError(null, sourceId);
						 return;
					 }
					 if (playlist != null) {
					     setStatus(PlaylistStatus.EXPANDED);

					     // Receives the expanded playlist, before currentPlaylist is replaced.
					     AudioService.onPlaylistExpanded(playlist);

						 if (playlist != null) {
							 Intent intent0 = new Intent();
							 intent0.setAction(BROADCAST_PLAYLIST_EXPANDED);
							 intent0.addCategory(Intent.CATEGORY_DEFAULT);
							 currentPlaylist = playlist;
							 intent0.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							 broadcastManager.sendBroadcast(intent0);
						 }
						 // The save runs on the same worker thread, moving status from EXPANDED to
						 // SAVING and then to SAVED or ERROR_SAVING.
						 if (saveAfterExpand) savePlaylist(playlist, filenameExt);

					 } else if (!cancelled) {
					 	 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 	 broadcastError(null, sourceId);
					 }

			} else if (ACTION_SAVE.equals(action)) {
					 // SAVING is set here and again in savePlaylist; a null currentPlaylist ends
					 // as ERROR_SAVING.
					 setStatus(PlaylistStatus.SAVING);

					 Playlist playlist = currentPlaylist;
					 String filenameExt = intent.getStringExtra(EXTRA_FILENAME);
					 savePlaylist(playlist, filenameExt);

			} else if (ACTION_CANCEL.equals(action)) {
					 /* Do nothing */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread rather than waiting in the queue, so it can flag the
			// worker's running loader and expander at once; the intent still reaches
			// onHandleIntent, which ignores it.
			if      (ACTION_CANCEL.equals(action)) {
					 cancelled = true;
					 if (loader   != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					 if (expander != null) expander.cancel();
					 stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
