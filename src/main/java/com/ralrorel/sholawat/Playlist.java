/*
 * Holds a playlist as a serializable set of public fields, plus two helpers that track their
 * progress with a LoadState. PlaylistLoader stores one playlist per file as a long timestamp
 * followed by the serialized object. Each of its runs moves the state from RUNNING to DONE or
 * FAILED, unless another thread set CANCELLED in the meantime. PlaylistExpander is itself a
 * Playlist: callers set its fields, append tracks with one or more addTracks calls, then call
 * build to copy everything into a plain Playlist. cancel can come from any thread and turns both
 * calls into no-ops.
 */
package com.ralrorel.sholawat;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of tracks with its metadata. PlaylistLoader keeps it in a file of the app's files folder,
 * and PlaylistExpander builds a new one from string arrays.
 */
public class Playlist implements Serializable {
    /**
     * Saved files carry this number. A class with a different number fails to read them, and open
     * reports that as an IOException.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String folder;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    /**
     * addTracks appends to this list and to tracks in step, one file per track.
     */
    public ArrayList<String> files = new ArrayList<>();
    public int sortOrder;
    public int index;
    public String author;
    public String provider;
    public String url;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist with the time it was saved, or writes one with the time now. The state may
     * be set to CANCELLED from another thread while it runs.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The field is volatile, so a CANCELLED written by another thread is seen by the running
         * thread and by the is* checks.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        /**
         * Set by the second constructor before save, or by open; null until then.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when no such file was saved, and IOException when it can't
         * be read.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The read order must match save: the long first, then the object.
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                // Nothing checks the state during the read, so a cancel does not stop it; the
                // cancel only keeps finish from overwriting CANCELLED.
                playlist = (Playlist) in.readObject();
            } catch (IOException ex) {
                finish(LoadState.FAILED);
                throw ex;
            } catch (ClassNotFoundException | ClassCastException ex) {
                finish(LoadState.FAILED);
                throw new IOException(ex);
            }
            finish(LoadState.DONE);
        }

        /**
         * Returns the playlist last read by open or given to the constructor, or null if neither
         * happened.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file with the same name.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The timestamp is set before the write, so it already holds the new time if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException ex) {
                finish(LoadState.FAILED);
                throw ex;
            }
            finish(LoadState.DONE);
        }

        // A cancel that came in while running is kept.
        private void finish(LoadState end) {
            if (state == LoadState.RUNNING) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a new playlist from the fields set on it and the tracks added to it.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * The expander keeps its own state, separate from any PlaylistLoader; it only reuses that
         * enum.
         */
        private volatile Playlist.PlaylistLoader.LoadState state = Playlist.PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds one track a row after the tracks it holds. Arrays of different lengths make build
         * fail.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, the expander stays cancelled, because no method here resets the
            // state.
            if (isCancelled()) {
                return this;
            }
            // Setting RUNNING here also clears a FAILED left by an earlier call, so only the last
            // call's array lengths decide whether build succeeds.
            state = Playlist.PlaylistLoader.LoadState.RUNNING;
            // For example, three files with two titles sets FAILED and leaves tracks and files as
            // they were; build then returns null.
            if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
                state = Playlist.PlaylistLoader.LoadState.FAILED;
                return this;
            }
            // The method works on copies and swaps them in at the end, so lists already handed out
            // by build are not changed by later calls. A null list counts as empty.
            ArrayList<AudioItem> newTracks = new ArrayList<>(tracks == null ? new ArrayList<AudioItem>() : tracks);
            ArrayList<String> newFiles = new ArrayList<>(this.files == null ? new ArrayList<String>() : this.files);
            // A cancel during the loop stops it partway. The rows added so far are still stored,
            // but build will return null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                newTracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                newFiles.add(files[i]);
            }
            tracks = newTracks;
            this.files = newFiles;
            return this;
        }

        /**
         * Returns null when cancelled or when the tracks could not be added.
         */
        public Playlist build() {
            if (isCancelled() || state == Playlist.PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            // The new playlist shares the tracks and files lists with the expander.
            Playlist playlist = new Playlist(id, title);
            playlist.folder = folder;
            playlist.tracks = tracks;
            playlist.files = files;
            playlist.sortOrder = sortOrder;
            playlist.index = index;
            playlist.author = author;
            playlist.provider = provider;
            playlist.url = url;
            // After DONE, build can be called again and returns another Playlist over the same
            // lists.
            state = Playlist.PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        public void cancel() {
            state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == Playlist.PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == Playlist.PlaylistLoader.LoadState.RUNNING;
        }
    }
}
