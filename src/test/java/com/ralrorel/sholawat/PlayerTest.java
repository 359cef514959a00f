/*
 * Robolectric tests that drive the player activity through AppHost. open binds the cache, builds
 * and starts the activity, then waits for a given row count and a bound cache service. saveAndOpen
 * first serves fixed bytes from a local HTTP stub and saves a one-track playlist pointing at it,
 * so the activity shows that track instead of the shipped three. Tests then click a row or call
 * handleResponse directly, and check the status line, the track info text and the dialogs with ids
 * 2 and 3. The stub server is stopped after each test.
 */
package com.ralrorel.sholawat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final int ARTIST = MediaMetadataRetriever.METADATA_KEY_ARTIST;
    private final AppHost host = new AppHost();
    /**
     * Only saveAndOpen sets this, which is why stop checks it for null.
     */
    private HttpServer server;
    private ActivityController<Audioplayer_1617868626_49a3fc4880> controller;
    private Audioplayer_1617868626_49a3fc4880 player;
    private RecyclerView grid;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * The wait needs both the exact row count and a non-null cacheService, so a test never clicks
     * before the grid and the cache service are both ready.
     */
    private void open(int count) throws Exception {
        host.bindCache();
        controller = Robolectric.buildActivity(Audioplayer_1617868626_49a3fc4880.class).setup();
        player = controller.get();
        grid = player.findViewById(R.id.grid);
        host.until(() -> grid.getChildCount() == count && player.cacheService != null);
    }

    /**
     * The path is what the tests vary: "/tone.wav" is downloaded and read, while "/page.html" is
     * refused as text/html. The playlist is saved under PLAYLIST_FILE before the activity starts,
     * so open(1) expects exactly its single track.
     */
    private String saveAndOpen(String path) throws Exception {
        server = AppHost.serve("RIFF-wave".getBytes());
        String url = AppHost.url(server, path);
        Playlist playlist = new Playlist("p", "Mine");
        playlist.tracks.add(new AudioItem("Tone", url, "d", "audio"));
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1617868626_49a3fc4880.PLAYLIST_FILE);
        open(1);
        return url;
    }

    /**
     * Builds the expected info text from the same string resource the activity formats, with an
     * empty fifth argument and the track path last.
     */
    private String info(String title, String artist, String album, String genre, String path) {
        return player.getString(R.string.track_info_text, title, artist, album, genre, "", path);
    }

    /**
     * A missing dialog is null, and isInstance returns false for null, so an absent dialog counts
     * as not showing.
     */
    private boolean showing(int id, Class<?> type) {
        Dialog dialog = shadowOf(player).getDialogById(id);
        return type.isInstance(dialog) && dialog.isShowing();
    }

    // Nothing saved: the shipped tracks fill a 2-column grid, the playlist is saved.
    @Test
    public void opensShippedTrackListAndSavesIt() throws Exception {
        // Three rows, because no playlist file was saved beforehand.
        open(3);
        // Saving finishes asynchronously, so the file check only runs after the stored status
        // reaches SAVED.
        host.until(() -> Audioplayer_1617868626_49a3fc4880_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        assertTrue(host.app.getFileStreamPath(Audioplayer_1617868626_49a3fc4880.PLAYLIST_FILE).exists());
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) titles[i] = ((TextView) grid.getChildAt(i)).getText().toString();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), Arrays.asList(titles));
        assertEquals("Sholawat", player.statusView.getText().toString());
        assertEquals(2, player.layoutManager.getSpanCount());
    }

    // TrackRequestListener.onResponse, TrackTagsListener: clicking a track downloads it and shows its tags in dialog 2.
    @Test
    public void clickedTrackShowsItsInfo() throws Exception {
        String url = saveAndOpen("/tone.wav");
        String path = new AudioCacheMap(1, null).createPath(url);
        ShadowMediaMetadataRetriever.addMetadata(path, ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        grid.getChildAt(0).performClick();
        host.until(() -> player.infoReady);
        assertEquals(path, player.cacheService.getItemPath(url));
        assertTrue(new File(path).exists());
        assertEquals(info("Tone", "Artist", "Album", "Genre", url), player.trackInfoView.getText().toString());
        assertTrue(showing(2, AlertDialog.class));
    }

    // TrackRequestListener.onError -1: a download refused as text/html puts its error on the status line.
    @Test
    public void failedDownloadShowsErrorOnStatusLine() throws Exception {
        saveAndOpen("/page.html");
        grid.getChildAt(0).performClick();
        // Waits for the message and for the status line to show it, so neither assertion can run
        // early.
        host.until(() -> player.errorMessage != null && player.statusView.getText().toString().equals(player.errorMessage));
        assertEquals("Unacceptable content type: text/html; charset=utf-8", player.errorMessage);
        assertFalse(player.infoReady);
    }

    // TrackInfoWithoutTags then TrackInfoFailure: no file gives blank tags in dialog 2; an unreadable file a Toast and no dialog 3.
    @Test
    public void responseWithoutFileOrUnreadableFile() throws Exception {
        open(3);
        AudioItem item = new AudioItem("Nothing", "none.wav", "d", "audio");
        // Calls the handler directly with no downloaded file, skipping the network; this gives
        // blank artist, album and genre.
        Audioplayer_1617868626_49a3fc4880.handleResponse(player, item, new AudioItemResponse(null));
        host.until(() -> player.infoReady);
        assertEquals(info("Nothing", "", "", "", "none.wav"), player.trackInfoView.getText().toString());
        assertTrue(showing(2, AlertDialog.class));
        File file = new File(player.getCacheDir(), "bad.wav");
        Files.write(file.toPath(), new byte[] {1});
        // The single-byte file makes the path exist, and the exception is keyed on its data source
        // so reading its tags throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new RuntimeException());
        Audioplayer_1617868626_49a3fc4880.handleResponse(player, item, new AudioItemResponse(file.getPath()));
        assertTrue(showing(3, android.app.ProgressDialog.class));
        host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
    }

    // 3 adaptive columns in landscape, kept when the grid is attached again; the settings checkbox (multi-line title) turns them off.
    @Test
    @Config(qualifiers = "land")
    public void settingsTurnAdaptiveColumnsOff() throws Exception {
        open(3);
        // With the "land" qualifier the adaptive grid uses 3 columns, against 2 in the portrait
        // test.
        assertEquals(3, player.layoutManager.getSpanCount());
        android.view.ViewGroup parent = (android.view.ViewGroup) grid.getParent();
        // Detaching and reattaching the grid must not reset the span count.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, player.layoutManager.getSpanCount());
        MenuBuilder menu = new MenuBuilder(player);
        player.onCreateOptionsMenu(menu);
        // Menu item 0 opens SettingsActivity, which is read back as the next started activity.
        assertTrue(menu.performItemAction(menu.getItem(0), 0));
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling the main looper lets the preference fragment attach before findFragmentById is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CustomCheckboxPreference pref = (CustomCheckboxPreference) fragment.findPreference(DisplayHelper.PREF_ADAPTIVE_COLUMNS);
        assertTrue(pref.isChecked());
        android.view.View row = fragment.getListView().getChildAt(0);
        assertTrue(((TextView) row.findViewById(android.R.id.title)).getMaxLines() > 1);
        // Clicking the first row toggles the adaptive-columns checkbox off.
        row.performClick();
        assertFalse(pref.isChecked());
        // Cycling the activity back to resumed makes it apply the changed preference: 2 columns
        // even though it is still landscape.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.layoutManager.getSpanCount());
    }
}
