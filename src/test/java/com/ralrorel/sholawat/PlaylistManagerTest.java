/*
 * Parameterized Robolectric tests run the same playlist-manager scenarios against two manager
 * service classes, each described by an M record of method references. Intents are built by hand
 * from a prefix derived from M.name, and the five result broadcasts are collected in arrival order
 * by a listener registered before each test. go clears the collected list, starts the services in
 * order and waits for enough broadcasts; is checks an action and its STATUS extra by index. State
 * shared between the code under test and the assertions is the current playlist, the status in
 * SharedPreferences, AudioService.playlist and the saved files.
 */
package com.ralrorel.sholawat;

import static com.ralrorel.sholawat.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra-key prefix is the same for both managers; only action, broadcast and preference
     * names carry m.name().
     */
    private static final String X = "com.ralrorel.sholawat.PlaylistManager.extra.";

    /**
     * Holds one manager's class and its static methods under common names; the second manager's
     * differently named methods (readStatus, isLoadingOrExpanding, buildLoadIntent) are mapped
     * onto the same slots.
     */
    record M(String name, Class<?> cls, Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
            Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding, Consumer<Playlist> set,
            Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) {
        /**
         * The name is what "{0}" shows as each parameter's label.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @Parameters(name = "{0}")
    public static List<M> managers() {
        return Arrays.asList(
            new M("Audioplayer_1617868626_49a3fc4880", Audioplayer_1617868626_49a3fc4880_PlaylistManager.class,
                Audioplayer_1617868626_49a3fc4880_PlaylistManager::getStatus,
                Audioplayer_1617868626_49a3fc4880_PlaylistManager::isLoading,
                Audioplayer_1617868626_49a3fc4880_PlaylistManager::isSaving,
                Audioplayer_1617868626_49a3fc4880_PlaylistManager::isExpanding,
                Audioplayer_1617868626_49a3fc4880_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1617868626_49a3fc4880_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1617868626_49a3fc4880_PlaylistManager::createLoadIntent),
            new M("Audioplayer_1617868576_465db4019d", Audioplayer_1617868576_465db4019d_PlaylistManager.class,
                Audioplayer_1617868576_465db4019d_PlaylistManager::readStatus,
                Audioplayer_1617868576_465db4019d_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1617868576_465db4019d_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1617868576_465db4019d_PlaylistManager::isExpanding,
                Audioplayer_1617868576_465db4019d_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1617868576_465db4019d_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1617868576_465db4019d_PlaylistManager::buildLoadIntent));
    }

    @Parameter
    public M m;

    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private List<Intent> got;

    @Before
    public void listen() {
        // Registered before every test, for every result broadcast, so no broadcast from go is
        // missed.
        got = host.listen(b("PLAYLIST_LOADED"), b("PLAYLIST_NOT_LOADED"), b("PLAYLIST_EXPANDED"), b("PLAYLIST_SAVED"), b("ERROR"));
    }

    /**
     * Serves both as the SharedPreferences file name and as the action prefix, for example
     * "com.ralrorel.sholawat.Audioplayer_1617868626_49a3fc4880.PlaylistManager".
     */
    private String prefs() {
        return "com.ralrorel.sholawat." + m.name() + ".PlaylistManager";
    }

    private String b(String name) {
        return prefs() + ".broadcast." + name;
    }

    /**
     * An explicit intent to m.cls(); file may be null, as for CANCEL or an expand without saving.
     */
    private Intent in(String action, String file) {
        return new Intent(prefs() + ".action." + action, null, app, m.cls()).putExtra(X + "FILENAME", file);
    }

    /**
     * SAVE_AFTER_EXPANDING is true only when a file name is given, so expandIn(..., null) expands
     * without saving. Passing a different titles array is how the length-mismatch test breaks the
     * expander.
     */
    private Intent expandIn(int titlesResId, String file) {
        return in("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", titlesResId)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", file != null);
    }

    /**
     * Clearing first makes index 0 the first broadcast of this call; waiting for at least n means
     * later extra broadcasts do not fail the wait.
     */
    private void go(int n, Intent... intents) throws Exception {
        got.clear();
        for (Intent i : intents) {
            app.startService(i);
        }
        host.until(() -> got.size() >= n);
    }

    /**
     * A null st expects no STATUS extra at all, as on the success broadcasts.
     */
    private void is(int k, String action, PlaylistStatus st) {
        assertEquals(b(action), got.get(k).getAction());
        assertEquals(st == null ? null : st.name(), got.get(k).getStringExtra(X + "STATUS"));
    }

    private String id(int k) {
        return got.get(k).getStringExtra(X + "PLAYLIST_ID");
    }

    private static Playlist pl(String id) {
        return new Playlist(id, "Title " + id);
    }

    // 10: a saved playlist loads FRESH, becomes the current playlist and reaches AudioService.
    @Test
    public void loadsSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(pl("p1")).save(app, "a.pl");
        // Clearing the current playlist proves that the load is what sets it.
        m.set().accept(null);
        go(1, m.loadIntent().apply(app, "a.pl"));
        is(0, "PLAYLIST_LOADED", null);
        assertEquals("p1", id(0));
        assertEquals(FRESH, m.status().apply(app));
        assertEquals("Title p1", m.current().get().title);
        assertSame(m.current().get(), AudioService.playlist);
    }

    // 10: an old file with a max age is STALE, a missing one NOT_FOUND, a corrupt one ERROR_LOADING.
    @Test
    public void doesNotLoadStaleMissingOrCorruptFiles() throws Exception {
        // Writes a leading long and then the playlist; with MAX_AGE_MILLISECS 60000 the manager
        // reports this file STALE.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("old.pl", 0))) {
            out.writeLong(1000L);
            out.writeObject(pl("p0"));
        }
        // Bytes that are not an object stream, which gives ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad.pl", 0)) {
            out.write("junk".getBytes());
        }
        m.set().accept(pl("cur"));
        // Three loads in one go; their broadcasts are checked in the same order as the requests.
        go(3, in("LOAD", "old.pl").putExtra(X + "MAX_AGE_MILLISECS", 60000L), in("LOAD", "none.pl"), in("LOAD", "bad.pl"));
        is(0, "PLAYLIST_NOT_LOADED", STALE);
        is(1, "PLAYLIST_NOT_LOADED", NOT_FOUND);
        is(2, "PLAYLIST_NOT_LOADED", ERROR_LOADING);
        // The stored status is the last request's, and failed loads leave the current playlist
        // "cur" in place.
        assertEquals(ERROR_LOADING, m.status().apply(app));
        assertEquals("cur", m.current().get().id);
    }

    // 11: EXPAND builds the 3 shipped tracks, hands them to AudioService, broadcasts PLAYLIST_EXPANDED, then saves when asked.
    @Test
    public void expandsFromShippedTracksAndSaves() throws Exception {
        // Expanding keeps the current playlist's id and title and fills its tracks from the
        // resource arrays.
        m.set().accept(pl("p2"));
        go(2, expandIn(R.array.track_titles, "e.pl"));
        is(0, "PLAYLIST_EXPANDED", null);
        assertEquals("p2", id(0));
        is(1, "PLAYLIST_SAVED", null);
        Playlist p = m.current().get();
        assertSame(p, AudioService.playlist);
        assertEquals("Title p2", p.title);
        assertEquals(3, p.tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("Track " + (i + 1), p.tracks.get(i).title);
            // File paths come from R.array.track_files, matched to titles by index.
            assertEquals("http://127.0.0.1:8000/track" + (i + 1) + ".wav", p.tracks.get(i).filePath);
        }
        assertEquals(SAVED, m.status().apply(app));
        assertTrue(app.getFileStreamPath("e.pl").exists());
    }

    // 12, 14: SAVE writes the current playlist and leaves SAVED with no flag set; a later LOAD reads it back.
    @Test
    public void savesCurrentPlaylistForLaterLoad() throws Exception {
        m.set().accept(pl("p3"));
        go(1, in("SAVE", "s.pl"));
        is(0, "PLAYLIST_SAVED", null);
        assertEquals(SAVED, m.status().apply(app));
        // After a save the status is SAVED and none of the loading, saving or expanding flags is
        // set.
        assertFalse(m.loading().test(app) || m.saving().test(app) || m.expanding().test(app));
        m.set().accept(null);
        go(1, m.loadIntent().apply(app, "s.pl"));
        is(0, "PLAYLIST_LOADED", null);
        assertEquals("Title p3", m.current().get().title);
    }

    // 13: after a cancel, a load ends CANCELLED_LOADING and an expand CANCELLED_EXPANDING.
    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(pl("p4")).save(app, "c.pl");
        m.set().accept(pl("p5"));
        // CANCEL runs first, so both the load and the expand broadcast ERROR with their cancelled
        // statuses, and the current playlist stays "p5".
        go(2, in("CANCEL", null), m.loadIntent().apply(app, "c.pl"), expandIn(R.array.track_titles, null));
        is(0, "ERROR", CANCELLED_LOADING);
        is(1, "ERROR", CANCELLED_EXPANDING);
        assertEquals("p5", m.current().get().id);
    }

    // 14: the status reader and flags follow the stored status; EXPANDING counts as loading and saving.
    @Test
    public void flagsFollowStoredStatus() {
        // UNKNOWN is the reading when no status has been stored yet.
        assertEquals(UNKNOWN, m.status().apply(app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // commit writes synchronously, so the status readers see each value at once.
            app.getSharedPreferences(prefs(), 0).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, m.status().apply(app));
            assertEquals(s == LOADING || s == EXPANDING, m.loading().test(app));
            assertEquals(s == SAVING || s == EXPANDING, m.saving().test(app));
            assertEquals(s == EXPANDING, m.expanding().test(app));
        }
    }

    // Rule: without a current playlist SAVE ends ERROR_SAVING and EXPAND ERROR_EXPANDING.
    @Test
    public void saveAndExpandNeedCurrentPlaylist() throws Exception {
        m.set().accept(null);
        // With no current playlist both requests fail, and the save leaves no file behind.
        go(2, in("SAVE", "n.pl"), expandIn(R.array.track_titles, null));
        is(0, "ERROR", ERROR_SAVING);
        is(1, "ERROR", ERROR_EXPANDING);
        assertFalse(app.getFileStreamPath("n.pl").exists());
    }

    // Rule: arrays of different lengths make the expander fail, so EXPAND ends ERROR_EXPANDING unsaved.
    @Test
    public void expandFailsOnArraysOfDifferentLengths() throws Exception {
        m.set().accept(pl("p6"));
        // A platform array whose length differs from the three track files makes expansion fail.
        // The broadcast still carries "p6", and nothing is saved even though SAVE_AFTER_EXPANDING
        // is true.
        go(1, expandIn(android.R.array.emailAddressTypes, "m.pl"));
        is(0, "ERROR", ERROR_EXPANDING);
        assertEquals("p6", id(0));
        assertFalse(app.getFileStreamPath("m.pl").exists());
    }
}
