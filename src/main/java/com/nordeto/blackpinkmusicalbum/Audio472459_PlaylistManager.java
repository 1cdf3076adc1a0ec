/*
 * Runs playlist jobs one intent at a time on a background worker: it loads a playlist file,
 * expands the loaded playlist with track data from string-array resources, and saves it. Each step
 * records its progress in the status field and in shared preferences through setStatus, so the
 * static isLoading, isSaving and isExpanding checks can read it from other components. Results go
 * out as local broadcasts. The current playlist is held in a static field that loading and
 * expanding replace and saving reads. A cancel intent is acted on in onStartCommand, ahead of the
 * queue.
 */
package com.nordeto.blackpinkmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so an old file still loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
     * status is left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // The loader goes in the shared field so onStartCommand and onDestroy can mark it
        // cancelled from the main thread while open or readPlaylist runs here.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default of 86400000 ms and a file stamped two days
                    // ago, age is 172800000, so the status becomes STALE and null is returned;
                    // with maxAge 0 the check is skipped.
                    long age = now - loader.timestamp;
                    // A positive maxAge rejects playlists that are too old or dated in the future.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN if none is stored; valueOf throws
     * IllegalArgumentException for text that is not a constant name, so the value should only be
     * written through setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.nordeto.blackpinkmusicalbum.Audio472459.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.nordeto.blackpinkmusicalbum.Audio472459.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions add "action." to this prefix and result broadcasts add "broadcast.", so
     * receivers should match on these constants.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which differs from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.nordeto.blackpinkmusicalbum.PlaylistManager";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Read as a long in milliseconds; when absent, onHandleIntent uses one day, and 0 or less
     * turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives a single service instance and other classes can read it
     * through getLoadedPlaylist between jobs; expanding and saving both work on it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses the loader and expander on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent in onStartCommand; onHandleIntent checks it after loading and before
     * and after expanding.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; broadcasts go only to receivers registered with LocalBroadcastManager
     * in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio472459_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, before any file is touched.
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader is built around the playlist to write it; keeping it in the field lets
            // onDestroy see it, though onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the shared preferences copy; commit writes synchronously, so a
     * getStatus call from another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name plus whichever of filename and playlist id
     * is non-null; callers set the failure status first so the extra names it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // cancelled, and a pending or running expand is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the result: even a loaded playlist is not
                    // stored, and CANCELLED_LOADING is reported if a cancel arrived meanwhile.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null result carries the status that loadPlaylist left, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notFoundIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting so receivers that call
                        // getLoadedPlaylist get this one.
                        setLoadedPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expanding works on the playlist from the last load or expand; with none stored
                // it fails with ERROR_EXPANDING and an error broadcast without ids.
                playlist = getLoadedPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id must name a string array resource, since getStringArray throws
                    // Resources.NotFoundException otherwise; a missing extra reads as 0.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfter = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save-after flag is read only when the filename is not empty;
                    // savePlaylist itself rejects a null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // No expanded playlist results, and the error below is skipped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] fileNames;
                            String[] trackTitles;
                            String[] trackDescriptions;
                            String[] trackTypes;
                            // The playlist id, name and metadata are copied to the expander so the
                            // built playlist keeps them, while its tracks come from the four
                            // arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                fileNames = resources.getStringArray(fileNamesResId);
                                trackTitles = resources.getStringArray(trackTitlesResId);
                                trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during the expand is detected through the expander
                    // before the result is used.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save or expand
                        // works on it; a requested save runs only after the expanded broadcast.
                        setLoadedPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; the playlist saved is the static
                // one from the last load or expand.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running; the cancel intent is still passed to super and later handled as a
                // no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
