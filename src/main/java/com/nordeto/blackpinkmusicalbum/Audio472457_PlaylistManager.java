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

/**
 * This is a Service which does the following tasks in the background (on a separate thread from the
 * main thread):
 * <p>
 * - It loads and saves Playlists.
 * <p>
 * - It expands a Playlist with the Tracks listed in String array resources, using
 * {@link Playlist.PlaylistExpander}.
 * <p>
 * - It keeps the status of these operations in SharedPreferences so that other classes can query it.
 * <p>
 * Results and errors are sent as local Broadcasts through {@link LocalBroadcastManager}.
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names carry the "Audio472457" segment, while extra keys use
     * EXTRA_PREFIX without it; senders and receivers must use these constants rather than rebuild
     * the strings.
     */
    private static final String PACKAGE_PREFIX =
            "com.nordeto.blackpinkmusicalbum.Audio472457.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.nordeto.blackpinkmusicalbum.PlaylistManager.";
    /**
     * One preferences file shared by setStatus() and the static readStatus(), so other classes can
     * read the status without a handle to this Service.
     */
    private static final String PREFS_NAME =
            "com.nordeto.blackpinkmusicalbum.Audio472457.PlaylistManager";

    // Actions
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    // Members
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and read or cancel
     * these, while onHandleIntent() assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel request and read on the worker thread; nothing shown
     * resets it to false.
     */
    private volatile boolean cancelled;

    // set the initial status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor - in this case an 'empty' one, since all the work is done onHandleIntent()
     */
    public Audio472457_PlaylistManager() {
        // call super with a name for the thread
        super("Audio472457_PlaylistManager");
    }

    /**
     * Static method used to create an Intent which will make this Service load a Playlist via a call
     * to startService(intent).
     * The extras passed are the filename for the Playlist and a maximum age of 0, so that the file
     * is loaded whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the freshness check in loadPlaylist(), which only runs when
        // maxAgeMillisecs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Uses {@link Playlist.PlaylistLoader} to load a Playlist from file. If
     * the file does not exist, the status is set to NOT_FOUND and null is returned.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        // Create the PlaylistLoader - the filename is passed in when it is opened.
        fileStore = new Playlist.PlaylistLoader();

        // Declare what we'll return - in this case a Playlist object.
        Playlist playlist = null;

        if (fileStore != null) {
            try {
                // Note the current time so that the age of the file can be worked out.
                long currentTime = System.currentTimeMillis();
                // The time is taken before open(), so the age covers the whole request, including
                // the time spent opening the file.
                fileStore.open(this, filename);

                // Only load if the file store has neither been cancelled nor failed.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // See if the file is fresh enough to use. Calculate the age.
                    long age = currentTime - fileStore.timestamp;
                    // Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms
                    // earlier, the age is over the limit, so the status becomes STALE. A negative
                    // age (timestamp later than now) also counts as stale. With maxAgeMillisecs 0
                    // or less, any age is accepted.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // It's too old to use. Set the status to STALE and bail out by returning null.
                        setStatus(PlaylistStatus.STALE);
                        // Returns null with the status left at STALE. onHandleIntent() then passes
                        // that status on in the NOT_LOADED broadcast.
                        return null;
                    }

                    // Load the file in the PlaylistLoader into a Playlist.
                    playlist = fileStore.readPlaylist(this);

                    // Report that all is well with the world...
                    setStatus(PlaylistStatus.FRESH);

                    // Send this new Playlist to the AudioService - see its static method onPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // We have had some other IO problem if we get this far. Report an error loading the
                // Playlist.
                e.printStackTrace();
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it. Reversing the catches would report a missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the store was cancelled or failed, the file was stale or missing, or an IO
        // error occurred. In the cancelled case, the status is left as it was on entry (LOADING
        // when called from onHandleIntent()).
        return playlist;
    }

    /**
     * Little static helper method to read the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Get the status of the last Playlist operation.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Settings are stored in a SharedPreferences object.
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // If there are shared Preferences in existence.
        if (sharedPreferences != null) {
            // We are looking for the preference with key: "STATUS".
            if (sharedPreferences.contains("STATUS")) {
                // The stored string must be a PlaylistStatus constant name. setStatus() only
                // writes status.name(), and valueOf() accepts nothing else.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Accessor methods used either to set the currentPlaylist or to get the Playlist that this
    // Service is managing.

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static, so the playlist set here outlives this Service instance and is the
        // one the next EXPAND or SAVE request works on.
        Audio472457_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * savePlaylist() saves a Playlist to the file with the given name.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // See if we should save.
        if (playlist == null || filename == null || "".equals(filename)) {
            // That is an error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status must be set before broadcastError(), because the error broadcast reports
            // the status field as it stands.
            broadcastError(filename, null);
            return;
        }

        // Record that we are saving the Playlist.
        setStatus(PlaylistStatus.SAVING);

        // Create a PlaylistLoader for the Playlist to save.
        fileStore = new Playlist.PlaylistLoader(playlist);
        if (fileStore == null) {
            return;
        }

        // Call the PlaylistLoader method that does the actual saving, passing in this context and
        // the filename.
        try {
            // The status moves to SAVED only after save() returns without throwing, so a failed
            // save never reports SAVED.
            fileStore.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            // Always include this category, as you usually do when sending implicit intents.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Use this Intent to return the filename of the Playlist that was saved.
            intent.putExtra(EXTRA_FILENAME, filename);
            // Now send this intent to the broadcast manager.
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Stores the current status of the Playlist manager, both in a member variable and in the
     * SharedPreferences of this Service.
     */
    private void setStatus(PlaylistStatus status) {
        // Set the status member var for the outside world.
        this.status = status;

        // Store it in the PlaylistManager's SharedPreferences so that they can persist even after exit.
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        // setStatus() is only called from onHandleIntent() paths, which run on the worker thread,
        // so the blocking commit() does not hold up the main thread. The value is on disk before
        // the next step runs.
        if (sharedPreferences != null) {
            // Get an editor to edit them.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // Set the status.
                editor.putString("STATUS", status.name());

                // Commit the edit to storage, instead of apply()
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failing status first. The
     * filename and playlist id extras are only added when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Make an Intent so that we can do a Broadcast to anyone who is listening.
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        // Always include this - you nearly always use it when sending implicit intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Use this Intent to return the current status.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Use this Intent to return the filename of the Playlist if that is relevant.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Use this Intent to return the Playlist ID of the Playlist if that is relevant.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Now send this intent to the broadcast manager.
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Convenience method for other classes to check on the status.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the field, so they work from any
        // ContextWrapper and reflect the last status committed, even from an earlier run.
        return Audio472457_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Convenience method for other classes to check on the status.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472457_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Convenience method for other classes to check on the status.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472457_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Override onCreate method so that we can create a broadcaster
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create the broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless we are saving, cancel a file store that is still busy by changing its state to
        // something it can read.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.isPending() || fileStore.isRunning()) {
                // The store is cancelled by setting its state field directly. The load code then
                // sees isCancelled() and skips fileStore.readPlaylist().
                fileStore.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                // Cancel the PlaylistExpander if it is still busy.
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Manage the Playlist load - load it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // See if there is a filename to load.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the Playlist.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // If we have been cancelled then return without setting the current playlist var.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) || (builder != null && builder
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is only replaced when a playlist was actually loaded. On
                        // every failure path it keeps its previous value.
                        currentPlaylist = playlist;
                        // This extra lets receivers of the Broadcast know which filename we have loaded.
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        // This extra lets receivers of the Broadcast have an ID for the new Playlist.
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Now send the broadcast.
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                } else {
                    final Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This extra lets receivers of the Broadcast know why we have not loaded.
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    // This extra lets receivers of the Broadcast know which filename we tried to load.
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    // Now send the broadcast.
                    broadcaster.sendBroadcast(intentBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Store that we are expanding the current Playlist with new Tracks.
                setStatus(PlaylistStatus.EXPANDING);

                // Gets the Playlist we need to expand - it is set by setCurrentPlaylist() or by an
                // earlier load or expansion.
                final Playlist oldPlaylist = currentPlaylist;

                // If there is no playlist to expand, bail out.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // We need to be able to record the playlistId for the oldPlaylist.
                String playlistId = oldPlaylist.id;

                // Resource ids of the String arrays which hold the new Tracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                // Each of these four ids must name a String array resource. A missing extra gives
                // 0.
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // The filename where the expanded Playlist is to be saved.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Whether we should save this Playlist after it has been expanded; never when the
                // filename is empty.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Set the declaration of the new Playlist to null (so we can check if it is created).
                Playlist newPlaylist = null;

                // If we have been cancelled, set the status.
                if (cancelled) {
                    // No builder is created on this path, so newPlaylist stays null, and the
                    // ERROR_EXPANDING branch below is skipped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Send a Broadcast to anyone listening for errors expanding this Playlist.
                    broadcastError(null, oldPlaylist.id);
                } else {
                    // Continue with the expanding by creating the PlaylistExpander.
                    if (oldPlaylist != null) {
                        // Get the resources for this service.
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create the builder for the old unexpanded Playlist.
                            builder = new Playlist.PlaylistExpander(
                                    oldPlaylist.id,
                                    oldPlaylist.name);
                            if (builder != null) {
                                // Create four new String array objects to hold the
                                // files, titles, descriptions and track types of the new Tracks.

                                // This gets the resource for the array of files.
                                String[] files = resources.getStringArray(filesResId);

                                // This gets the resource for the array of titles.
                                String[] titles = resources.getStringArray(titlesResId);

                                // This gets the resource for the array of descriptions.
                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                // This gets the resource for the array of track types.
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Set "Other Details" from old Playlist into the builder.
                                builder.description = oldPlaylist.description;
                                // These details are not part of the track arrays, so they are
                                // copied by hand. Without this, the expanded playlist would lose
                                // them.
                                builder.artist = oldPlaylist.artist;
                                builder.album = oldPlaylist.album;
                                builder.artwork = oldPlaylist.artwork;

                                // Expand the Playlist with the new Tracks and build it.
                                newPlaylist = builder
                                        .expand(
                                                files,
                                                titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }
                }

                // If the builder has been cancelled, report the cancellation and return now.
                if (builder != null && builder.isCancelled()) {
                    // Set the status and broadcast an error - there is no playlist to save here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // If we get here we have an Expanded Playlist (newPlaylist)
                if (newPlaylist != null) {
                    // Set the status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let AudioService know that the Playlist has been expanded.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Send a broadcast if you have got a newPlaylist to show the UI what happened.
                    if (newPlaylist != null) {
                        final Intent intentBroadcast = new Intent();
                        // Set the Action of the intent so that receivers can filter for expansions.
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The new Playlist becomes the current one.
                        currentPlaylist = newPlaylist;

                        // Let receivers know which Playlist ID is the latest Playlist expanded.
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        // Now send the broadcast.
                        broadcaster.sendBroadcast(intentBroadcast);
                    }

                    // If we need to, we save the newPlaylist.
                    if (saveAfterExpanding) {
                        // Save it using savePlaylist() with filename to decide where to save it to.
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {
                    // Store that we have an error expanding the Playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds right now. A null playlist or an empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Cancel requests are handled here, on the main thread, so that they take effect while another
     * request is being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService queues intents and runs them one at a time, so a cancel handled only
            // in onHandleIntent() would wait until the request it is meant to stop had finished.
            // Setting the flags here takes effect at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it does nothing when it reaches
        // onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
