/*
 * Runs playlist load, expand and save jobs for audio playback as an IntentService, so each job
 * runs one at a time on a worker thread, and reports the outcome through local broadcasts.
 * onHandleIntent dispatches each action to loadPlaylist, the expansion code, or savePlaylist. Each
 * step records its progress through setStatus, which writes to both a volatile field and
 * SharedPreferences, so the static readStatus helpers can see it without holding the service. The
 * static currentPlaylist passes data between jobs: a LOAD (or setCurrentPlaylist) must run before
 * EXPAND or SAVE has anything to work on. A CANCEL intent is caught in onStartCommand on the main
 * thread, so it can stop a job that is already running.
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

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Action names for results sent through LocalBroadcastManager; like the ACTION_ names below,
     * they begin with the string getActionPrefix returns.
     */
    private static final String BROADCAST_ERROR = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix without the Audio472461 segment, so receivers must use these
     * exact strings rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.action.CANCEL";

    private static final String PREFS_FILENAME = "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read the status on the main thread while
     * onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader was created last, either for reading or for saving, so a cancel
     * reaches the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance and later LOAD or EXPAND jobs it handles also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each short-lived service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string, which lets receivers match these
     * actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise valueOf needs the stored text to
     * be an enum constant name, which holds for values written by setStatus because it stores
     * newStatus.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and in isSaving as saving, because an expand job can end by
     * saving the result.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service context is only usable
        // once onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see the intent after the current job ends. After this,
            // super still queues the intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels anything still running or
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used while SAVING is left alone, so a save already in progress is not marked
        // cancelled by teardown.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            String playlistFilename;
            String playlistId = null;
            long maxAgeMillisecs;
            int filesResId;
            int titlesResId;
            int descrsResId;
            int trackTypesResId;
            boolean saveAfterExpanding = false;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the age limit is 86400000 ms, one day; a value of 0 or less turns
                // off the age check in loadPlaylist.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                    // even when loadPlaylist returned a playlist. loadPlaylist itself leaves the
                    // status at LOADING when it is only cancelled.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, playlistId);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for later EXPAND and SAVE
                            // jobs.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    playlistFilename);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                playlistFilename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once; the error broadcast then carries
                    // only the status, since filename and id are null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, playlistId);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already held in currentPlaylist; with none, it
                // ends with ERROR_EXPANDING and an error broadcast with no filename or id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // The four ids default to 0, which is not a valid resource id, so callers must
                    // supply all of them for the getStringArray calls below to succeed.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read unless the filename is exactly empty. A null filename
                    // still lets the flag through, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        // Don't expand if we've been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descrsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander builds a new playlist with the same id and name,
                                // copies these metadata fields from the source, and adds the
                                // tracks from the four resource arrays.
                                expander.artist = sourcePlaylist.artist;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.album = sourcePlaylist.album;
                                expander.description = sourcePlaylist.description;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // An expander cancelled in the middle of expansion takes precedence over a
                    // built playlist, so partial results are never broadcast or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if no playlist was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                boolean isLoading = true;
                // The clock is read before open so that time spent opening the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // After open, a cancelled loader returns null with the status left at LOADING,
                // which onHandleIntent turns into CANCELLED_LOADING; only a failed loader sets
                // ERROR_LOADING here.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    isLoading = false;
                }
                if (isLoading) {
                    // Reject the stored playlist if it is older than the allowed age.
                    long age = now - this.loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
                    // the age of 90000000 is over the limit, so the result is STALE and null, and
                    // the file is never read.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist on the worker thread before onHandleIntent
                    // sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    playlist = null;
                    if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every rejected input and every failed save falls through to ERROR_SAVING, and the error
        // broadcast carries the filename, which may be null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so a CANCEL during the save reaches this loader; onDestroy
            // skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            Intent broadcastIntent;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Notify listeners that the playlist was saved.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returns early so the shared failure path below runs only when validation
                    // fails or save throws.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value. The worker thread can block here, which is
                // acceptable off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the current field, so callers must call setStatus before broadcastError
     * for receivers to see the cause of the error.
     */
    private void broadcastError(String filename, String id) {
        Intent data = new Intent();
        data.setAction(BROADCAST_ERROR);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(
                EXTRA_STATUS,
                status.name());
        if (filename != null) {
            data.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (id != null) {
            data.putExtra(
                    EXTRA_PLAYLIST_ID,
                    id);
        }
        broadcaster.sendBroadcast(data);
    }

    /**
     * Sets the age limit to 0, which turns off the staleness check in loadPlaylist, so a stored
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

}
