package com.nordeto.blackpinkmusicalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * What the six album screens do alike. The track list shows the album's playlist, which the
 * screen's own PlaylistManager loads from its file, or on the first run expands from the album's
 * string arrays and saves. A tapped track's file is fetched from the track_server setting and its
 * tags read; dialog 3 shows meanwhile, then dialog 2 the track's details. Each screen adds its own
 * fields, its PlaylistManager and its album's resources.
 */
public abstract class AlbumActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * How long a track's info may take before the item's own details are shown.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;
    private static final String EXTRA_PREFIX = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> trackTitles;
    private ListView trackList;
    private Downloader pendingDownload;
    private Runnable pendingTimeout;
    private String detailsText = "";
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandAlbum();
            } else {
                showTracks();
            }
        }
    };

    /**
     * The prefix of the screen's PlaylistManager's actions and broadcasts.
     */
    abstract String getActionPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /**
     * The album's string arrays: files, titles, descriptions and track types.
     */
    abstract int[] getAlbumArrays();

    abstract Downloader.DownloadListener createDownloadListener(AudioItem item);

    abstract InfoCallback createInfoCallback(AudioItem item);

    /**
     * Shows the item's own details when its info takes too long.
     */
    abstract Runnable createTimeoutRunnable(AudioItem item);

    /**
     * Tells that the track info could not be had.
     */
    abstract Runnable createErrorRunnable();

    /**
     * The screen's track fields, as dialog 2 shows them.
     */
    abstract String getTrackDetails();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList = findViewById(R.id.tracks);
        trackList.setAdapter(trackTitles);
        trackList.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        clearPendingRequest(this);
        super.onDestroy();
    }

    private String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * With no playlist saved, the album's playlist is handed to the PlaylistManager, which expands
     * it from the album's arrays and saves it.
     */
    private void expandAlbum() {
        Playlist album = new Playlist(getClass().getSimpleName(), getTitle().toString());
        album.album = album.name;
        album.artist = getString(R.string.album_artist);
        setPlaylist(album);
        int[] arrays = getAlbumArrays();
        startService(new Intent(createLoadIntent(getPlaylistFilename())).setAction(getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks() {
        trackTitles.clear();
        for (AudioItem item : getPlaylist().tracks) {
            trackTitles.add(item.title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = getPlaylist().tracks.get(position);
        showDialog(3);
        String url = URI.create(getString(R.string.track_server)).resolve(item.url).toString();
        pendingDownload = new Downloader(url, item.type, new File(getCacheDir(), item.url.replace('/', '_')), createDownloadListener(item));
        pendingTimeout = createTimeoutRunnable(item);
        handler.postDelayed(pendingTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        refreshControls(this);
        pendingDownload.start();
    }

    /**
     * Reads the fetched file's tags on the downloader's thread, then on the main thread hands them
     * to the screen's InfoCallback, or tells that the file could not be had. A request already
     * ended, by its timeout, is left alone.
     */
    static void handleFetchResult(final AlbumActivity activity, final AudioItem item, final FetchResult result) {
        final TrackInfo info = result.file != null ? readTags(result.file) : null;
        activity.runOnUiThread(() -> {
            if (activity.pendingDownload == null) {
                return;
            }
            if (result.file == null) {
                clearPendingRequest(activity);
                refreshControls(activity);
                activity.createErrorRunnable().run();
            } else {
                item.path = result.file.getPath();
                activity.createInfoCallback(item).onTrackInfo(info);
            }
        });
    }

    /**
     * The file's ID3 tags, or null when it has none or is no MP3 file.
     */
    static TrackInfo readTags(File file) {
        try {
            Mp3File mp3File = new Mp3File(file);
            ID3v1 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : mp3File.getId3v1Tag();
            if (tag == null) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = tag.getArtist();
            info.album = tag.getAlbum();
            info.genre = tag.getGenreDescription();
            info.year = tag.getYear();
            return info;
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
    }

    /**
     * Ends what is still pending of a track info request, so that it has one outcome.
     */
    static void clearPendingRequest(AlbumActivity activity) {
        if (activity.pendingTimeout != null) {
            activity.handler.removeCallbacks(activity.pendingTimeout);
        }
        if (activity.pendingDownload != null) {
            activity.pendingDownload.cancel();
        }
        activity.pendingTimeout = null;
        activity.pendingDownload = null;
    }

    /**
     * Puts the screen's track fields into dialog 2.
     */
    static void applyTrackDetails(AlbumActivity activity) {
        activity.detailsText = activity.getTrackDetails();
        activity.removeDialog(2);
    }

    /**
     * The track list takes taps while no track info request is pending.
     */
    static void refreshControls(AlbumActivity activity) {
        activity.trackList.setEnabled(activity.pendingDownload == null);
    }

    /**
     * The values that are not empty, a line each.
     */
    static String lines(Object... values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            if (value != null && value.toString().length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(detailsText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
