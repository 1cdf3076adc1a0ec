/*
 * Playlist holds an album's id, name, details and AudioItem tracks. PlaylistLoader stores it in a
 * private app file as a millisecond timestamp followed by the Java-serialized playlist.
 * readPlaylist reopens the file that the last open call named, so open must come first. Each
 * loader or expander step begins only when not cancelled, then moves RUNNING to DONE, or to FAILED
 * on an I/O error. PlaylistExpander turns parallel arrays into tracks, and build copies everything
 * into a new Playlist.
 */
package com.nordeto.blackpinkmusicalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its id, name, the details that an expansion copies and its tracks.
 */
public class Playlist implements Serializable {
    /**
     * Saved files only deserialize while this value and the stored class shape still match;
     * otherwise readPlaylist fails with its wrapped IOException.
     */
    private static final long serialVersionUID = 1L;

    public final String id;
    public final String name;
    public String description;
    public String artist;
    public String album;
    public String artwork;
    /**
     * The tracks are serialized with the playlist, so writeObject throws NotSerializableException
     * unless AudioItem is Serializable.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads or writes a playlist file among the app's private files: the time it was saved, then
     * the serialized playlist. open reads only that time, so a stale file is never parsed.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The services set CANCELLED here from the main thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void open(Context context, String filename) throws IOException {
            // When cancelled, nothing is read: timestamp keeps its old value and filename stays
            // unset.
            if (!start()) {
                return;
            }
            this.filename = filename;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
            } catch (IOException e) {
                // A missing file also lands here, so the loader is FAILED as well as throwing.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (!start()) {
                return null;
            }
            // Both streams share one buffered source, so the object data is read right after the
            // 8-byte long, in the order save wrote them.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                playlist = (Playlist) new ObjectInputStream(in).readObject();
            } catch (IOException | ClassNotFoundException e) {
                state = LoaderState.FAILED;
                // ClassNotFoundException is wrapped too, so callers handle a single IOException
                // type, with the cause kept.
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // If a cancel arrived during the read, the state stays CANCELLED but the playlist is
            // still returned.
            finish();
            return playlist;
        }

        /**
         * Writes the playlist stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            // Set before writing, so after a failed write timestamp still holds the attempted
            // time.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                ObjectOutputStream objects = new ObjectOutputStream(out);
                objects.writeObject(playlist);
                // The object stream buffers its own block data, which closing the outer streams
                // would not push out.
                objects.flush();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Any state but CANCELLED, including DONE or FAILED, returns to RUNNING, so a loader can
         * run another step.
         */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Only RUNNING advances, so a cancel or failure set during the step is kept.
         */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist with a source playlist's id, name and details, and one track for each entry
     * of the four arrays that expand takes.
     */
    public static class PlaylistExpander {
        public String description;
        public String artist;
        public String album;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are parallel and each must be at least as long as files. Tracks number from
         * 1, so three files give tracks 1, 2 and 3. Each item takes artist as it is at call time.
         * A cancel stops the loop between items and keeps those already added. A second call
         * appends, and its numbering restarts at 1.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                item.artist = artist;
                item.track = i + 1;
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            // A cancelled expander stays CANCELLED, yet still yields a playlist holding the tracks
            // added so far.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
