/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, keeping the last loaded or expanded playlist in a static field that callers also reach
 * through setPlaylist and getPlaylist. Each step records a PlaylistStatus both in a volatile field
 * and under the STATUS key of a private SharedPreferences file, so other components can poll it
 * through getStatus and its helpers. Outcomes go out as local broadcasts carrying filename,
 * playlist id or status extras. EXPAND works on whatever playlist an earlier LOAD, EXPAND or
 * setPlaylist left in place, and can chain into a save. CANCEL is acted on in onStartCommand, on
 * the main thread, by flagging the running loader or expander.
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

public class Audio471013_PlaylistManager
        extends IntentService
{
    /**
     * Replaced on each successful LOAD or EXPAND and read by EXPAND and SAVE; being static, it
     * outlives the service instance between requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; it also supplies the STATUS extra of every
     * error and not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current expander and loader are kept in fields so that CANCEL or onDestroy can reach the
     * job the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader fileStore;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it holds for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    public Audio471013_PlaylistManager()
    {
        super("Audio471013_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix()
    {
        return "com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.";
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running service; with
     * no STATUS key it yields UNKNOWN, and valueOf throws IllegalArgumentException if the stored
     * string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) &&
                (sharedPreferences.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts the file
     * however old its timestamp is; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast is sent through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader doing a save is not cancelled here, so a write in progress is left to run; the
        // loader is cancelled by setting its state directly, the expander through cancel().
        if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.isPending()) || (this.fileStore.isRunning()))) {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning()))) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService handles onHandleIntent requests one at a time on its worker thread, so a
        // queued CANCEL would run only after the job it means to stop; it is therefore acted on
        // here, and super still queues it afterwards.
        if ((intent != null) &&
                ("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before any check so pollers see that work has started; every exit
                // below overwrites it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME");
                // Without this extra, a file older than 86400000 ms (24 hours) counts as stale;
                // createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails before any loader is created; broadcastError
                // leaves the FILENAME extra out when it is null.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel during the read replaces
                // whatever status loadPlaylist set with CANCELLED_LOADING.
                if ((this.cancelled) ||
                        (((this.fileStore != null) && (this.fileStore.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled()))))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes the one that later EXPAND and SAVE requests
                        // act on.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // This holds STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; with none, it fails with
                // ERROR_EXPANDING and no playlist id.
                Playlist original = currentPlaylist;
                if (original == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // Each of the four ids names a string-array resource; getStringArray throws
                // Resources.NotFoundException for the default 0, so callers must supply all four.
                int filesResId = intent.getIntExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // An empty filename disables the later save; a null filename with the flag set
                // still reaches savePlaylist, which ends in ERROR_SAVING.
                if (("".equals(filename)) || (!saveAfterExpanding)) {
                    saveAfterExpanding = false;
                }
                Playlist expanded = null;
                // A CANCEL that arrived before this request ran skips expansion; expanded stays
                // null, and the final !cancelled guard keeps this from also being reported as
                // ERROR_EXPANDING.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                }
                else if (original != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before expand runs so onStartCommand or onDestroy
                        // can cancel it midway; it keeps the original's id and name and copies its
                        // artist, artwork, description and album.
                        this.builder = new Playlist.PlaylistExpander(original.id, original.name);
                        if (this.builder != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.builder.artist = original.artist;
                            this.builder.artwork = original.artwork;
                            this.builder.description = original.description;
                            this.builder.album = original.album;
                            expanded = this.builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand wins over any result it returned, so a cancelled
                // expansion is neither published nor saved.
                if ((this.builder != null) && (this.builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    // Order here: status EXPANDED, then the AudioService callback, then the
                    // broadcast, then the optional save, which moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the original as the shared current
                        // playlist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
                else if (!this.cancelled)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared current playlist is at this moment; a null playlist or
                // a missing filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough; every other path returns null and, apart from a plain cancel, leaves a status saying
     * why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before open so a CANCEL can flag it during the read.
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null) {
            PlaylistStatus failure;
            try
            {
                // The clock is read before the file is opened, so age is measured from the moment
                // loading began.
                long now = System.currentTimeMillis();
                this.fileStore.open(this, filename);
                // A cancelled or failed read returns null. Only a failed one sets a status.
                if ((this.fileStore.isCancelled()) || (this.fileStore.hasFailed())) {
                    if (this.fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: maxAgeMillis 86400000 with a timestamp 90000000 ms before now gives age
                // 90000000, over the limit, so STALE; a timestamp in the future makes age
                // negative, which is also STALE.
                long age = now - this.fileStore.timestamp;
                // A non-positive maximum age disables the staleness check.
                if ((maxAgeMillis > 0L) && (
                        (age < 0L) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService notified only after readPlaylist returns without
                // throwing.
                playlist = this.fileStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // This catch has to precede the IOException one because FileNotFoundException is
                // its subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Status moves to SAVING, then either SAVED with a PLAYLIST_SAVED broadcast or ERROR_SAVING
     * with an error broadcast; the input is checked before any loader is made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the field, so while the save runs onDestroy sees SAVING and leaves it
        // alone, whereas a CANCEL would still set this saver's state.
        this.fileStore = new Playlist.PlaylistLoader(playlist);
        if (this.fileStore == null) {
            return;
        }
        try
        {
            this.fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the value is written with commit, which writes synchronously,
     * so a getStatus call made after this returns sees the new status.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so each caller sets its failure status before
     * calling; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
