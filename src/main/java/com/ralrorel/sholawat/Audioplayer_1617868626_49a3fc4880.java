/*
 * On create the activity registers for playlist and cache broadcasts, binds AudioCacheService and
 * asks the playlist manager to load the saved playlist. A loaded or expanded playlist fills the
 * grid; a missing one is built from resources and saved. Tapping a track starts an
 * AudioItemRequest. Through handleResponse, its listener reads the file's tags on a worker thread
 * and hands the result back to the main thread. The result classes write into the activity's
 * shared info fields, and dialog 2 shows them; failures go to the status line or a toast.
 */
package com.ralrorel.sholawat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The player screen: the playlist's tracks in a grid, a status line, and the info of a chosen
 * track in dialog 2 (dialog 3 shows while its tags are read).
 */
public class Audioplayer_1617868626_49a3fc4880 extends AppCompatActivity {
    /**
     * File names handed to the playlist manager and, on connection, to the cache service.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * Passed to the layout manager when it is made and again whenever the span count is
     * recomputed.
     */
    static final int MIN_COLUMNS = 2;
    private static final String CACHE_ERROR = "com.example.sholawat.AudioCache.broadcast.ERROR";

    /**
     * Info of the track that dialog 2 shows; written on the main thread by the result classes and
     * read by applyTrackInfo.
     */
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    String comment = "";
    String filePath = "";
    /**
     * True once the fields hold a whole track's info; clearTrackInfo sets it back to false.
     */
    boolean infoReady;
    /** Set by a failed track request, shown on the status line. */
    String errorMessage;
    /**
     * Created once by prepareTrackInfoDialog and kept, so dialog 2 keeps showing this same view.
     */
    TextView trackInfoView;
    TextView statusView;
    ColumnGridLayoutManager layoutManager;
    /**
     * Null until the service is bound, and again after it disconnects.
     */
    AudioCacheService cacheService;
    /**
     * Rows of the grid, refilled from the current playlist on each load or expand broadcast.
     */
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast relies on the service's binder being a ServiceBinder of
            // AudioCacheService.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at the activity's cache file as soon as it is reachable.
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Set on every bind, so a recycled row opens the item it now shows.
            holder.itemView.setOnClickListener(view -> requestTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        statusView = findViewById(R.id.status);
        RecyclerView grid = findViewById(R.id.grid);
        layoutManager = new ColumnGridLayoutManager(this, MIN_COLUMNS);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);
        // Playlist loaded, expanded and not loaded, the manager's error and the cache's download
        // error all go to onBroadcast.
        IntentFilter filter = new IntentFilter(Audioplayer_1617868626_49a3fc4880_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1617868626_49a3fc4880_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1617868626_49a3fc4880_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1617868626_49a3fc4880_PlaylistManager.BROADCAST_ERROR);
        filter.addAction(CACHE_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its answer is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Binding is asynchronous; until onServiceConnected runs, taps on tracks do nothing.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // Stays until a playlist title or an error replaces it.
        statusView.setText(R.string.loading_playlist);
        startService(Audioplayer_1617868626_49a3fc4880_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adaptive columns setting may have changed.
        layoutManager.setSpanCount(layoutManager.calculateSpanCount(MIN_COLUMNS));
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only menu entry opens the settings screen; returning true marks the click as
        // handled.
        menu.add(R.string.settings).setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        });
        return true;
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (Audioplayer_1617868626_49a3fc4880_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
            // Nothing saved yet: build the playlist from the shipped track list and save it.
            Audioplayer_1617868626_49a3fc4880_PlaylistManager.setCurrentPlaylist(
                    new Playlist(getString(R.string.base_playlist_id), getString(R.string.base_playlist_title)));
            Intent expand = new Intent(Audioplayer_1617868626_49a3fc4880_PlaylistManager.ACTION_EXPAND, null,
                    this, Audioplayer_1617868626_49a3fc4880_PlaylistManager.class);
            expand.putExtra(Audioplayer_1617868626_49a3fc4880_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
            expand.putExtra(Audioplayer_1617868626_49a3fc4880_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
            expand.putExtra(Audioplayer_1617868626_49a3fc4880_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
            expand.putExtra(Audioplayer_1617868626_49a3fc4880_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
            expand.putExtra(Audioplayer_1617868626_49a3fc4880_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
            expand.putExtra(Audioplayer_1617868626_49a3fc4880_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        } else if (Audioplayer_1617868626_49a3fc4880_PlaylistManager.BROADCAST_ERROR.equals(action)) {
            // The manager's status text fills the playlist_error string.
            statusView.setText(getString(R.string.playlist_error,
                    intent.getStringExtra(Audioplayer_1617868626_49a3fc4880_PlaylistManager.BCAST_EXTRA_STATUS)));
        } else if (CACHE_ERROR.equals(action)) {
            // Posted, so that a track request hearing the same broadcast has stored its message.
            statusView.post(this::showErrorMessage);
        } else {
            // Reached for PLAYLIST_LOADED and PLAYLIST_EXPANDED, the actions left in the filter;
            // both take the manager's current playlist.
            Playlist playlist = Audioplayer_1617868626_49a3fc4880_PlaylistManager.getCurrentPlaylist();
            // The list is cleared and refilled in place, since the adapter reads it directly.
            tracks.clear();
            tracks.addAll(playlist.tracks);
            adapter.notifyDataSetChanged();
            statusView.setText(playlist.title);
        }
    }

    void requestTrackInfo(AudioItem item) {
        // Taps before the service is bound are ignored.
        if (cacheService == null) {
            return;
        }
        // Cleared so a message from an earlier request is not shown again.
        errorMessage = null;
        // The request holds the service, the URL and a listener tied to this item; its answers
        // reach handleResponse or errorMessage.
        new AudioItemRequest(cacheService, item.filePath, new TrackRequestListener(this, item)).start();
        // An error code -3 is answered inside start, so its message is already stored and shows at
        // once; a -1 failure arrives later and is shown by the CACHE_ERROR branch.
        showErrorMessage();
    }

    private void showErrorMessage() {
        // Nothing changes while no message is stored, so a successful request leaves the status
        // line as it was.
        if (errorMessage != null) {
            statusView.setText(errorMessage);
        }
    }

    /**
     * Shows dialog 3 and reads the tags of the response's file off the main thread; then, on the
     * main thread, TrackTagsListener shows them, TrackInfoWithoutTags shows a track without a file
     * and TrackInfoFailure a failure.
     */
    static void handleResponse(final Audioplayer_1617868626_49a3fc4880 activity, final AudioItem item, final AudioItemResponse response) {
        activity.showDialog(3);
        // Views and dialogs may be touched only on the main thread, so each outcome is posted
        // through this handler.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // A null response, null path or missing file still shows the track's title and URL,
            // with blank tags.
            if (response == null || response.path == null || !new File(response.path).exists()) {
                mainHandler.post(new TrackInfoWithoutTags(activity, item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(response.path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Example: artist "X" with album and genre null gives TrackMetadata("X", "", "");
                // all three null give null, and the tags show blank.
                final TrackMetadata metadata = artist == null && album == null && genre == null ? null
                        : new TrackMetadata(orEmpty(artist), orEmpty(album), orEmpty(genre));
                mainHandler.post(() -> new TrackTagsListener(activity, item).onMetadata(metadata));
            } catch (RuntimeException ex) {
                mainHandler.post(new TrackInfoFailure(activity));
            } finally {
                try {
                    // Released in finally, so the retriever's resources are freed on every path
                    // through the try.
                    retriever.release();
                } catch (IOException ex) {
                    // nothing is left to free
                }
            }
        }).start();
    }

    /**
     * extractMetadata gives null for a missing tag; this keeps such tags blank in the shown text.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    static void clearTrackInfo(Audioplayer_1617868626_49a3fc4880 activity) {
        // Blanks every shown field and marks the info not ready, ahead of each refill.
        activity.title = "";
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.filePath = "";
        activity.infoReady = false;
    }

    /**
     * Makes the view of dialog 2 if there is none yet and fills it.
     */
    static void prepareTrackInfoDialog(Audioplayer_1617868626_49a3fc4880 activity) {
        if (activity.trackInfoView == null) {
            activity.trackInfoView = new TextView(activity);
            // Padding values are in pixels: left, top, right, bottom.
            activity.trackInfoView.setPadding(48, 24, 48, 0);
        }
        applyTrackInfo(activity);
    }

    /**
     * Shows the track info fields in dialog 2's view, once there is one.
     */
    static void applyTrackInfo(Audioplayer_1617868626_49a3fc4880 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.setText(activity.getString(R.string.track_info_text, activity.title,
                    activity.artist, activity.album, activity.genre, activity.comment, activity.filePath));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: showDialog calls this only the first time for an id, then
        // reuses the dialog until removeDialog. Dialog 2 is reused, and applyTrackInfo changes its
        // view's text in place.
        if (id == 2) {
            prepareTrackInfoDialog(this);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // Every result class removes dialog 3, so each request gets a new progress dialog.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forwards an AudioItem request result for one item to the activity.
     */
    static final class TrackRequestListener implements AudioItemRequest.Listener {
        final Audioplayer_1617868626_49a3fc4880 activity;
        final AudioItem item;

        TrackRequestListener(Audioplayer_1617868626_49a3fc4880 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResponse(AudioItemResponse response) {
            // Called on the main thread, either from start for a cached file or from the request's
            // receiver.
            Audioplayer_1617868626_49a3fc4880.handleResponse(this.activity, this.item, response);
        }

        @Override
        public final void onError(String message, int code) {
            // Only error codes -3 and -1 store the message on the activity. Other codes are dropped.
            if ((code == -3) || (code == -1))
                this.activity.errorMessage = message;
        }
    }

    /**
     * Fills the shown info from tags read on the worker thread; handleResponse posts its call to
     * the main thread.
     */
    static final class TrackTagsListener implements MetadataListener {
        final Audioplayer_1617868626_49a3fc4880 activity;
        final AudioItem item;

        TrackTagsListener(Audioplayer_1617868626_49a3fc4880 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fills the track info fields before applyTrackInfo and marks the info ready. Only then does it
         * prepare and show dialog 2. Dialog 3 is removed first.
         */
        @Override
        public final void onMetadata(TrackMetadata metadata) {
            this.activity.removeDialog(3);
            Audioplayer_1617868626_49a3fc4880.clearTrackInfo(this.activity);
            this.activity.title = this.item.title;
            // Without metadata, artist, album and genre are blank. The title and path always come from the
            // item.
            if (metadata != null) {
                this.activity.artist = metadata.artist;
                this.activity.album = metadata.album;
                this.activity.genre = metadata.genre;
            } else {
                this.activity.artist = "";
                this.activity.album = "";
                this.activity.genre = "";
            }
            this.activity.comment = "";
            this.activity.filePath = this.item.filePath;
            Audioplayer_1617868626_49a3fc4880.applyTrackInfo(this.activity);
            this.activity.infoReady = true;
            // applyTrackInfo has already filled any existing view; this call makes the view if
            // needed and fills it again.
            Audioplayer_1617868626_49a3fc4880.prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoWithoutTags implements Runnable {
        final Audioplayer_1617868626_49a3fc4880 activity;
        final AudioItem item;

        TrackInfoWithoutTags(Audioplayer_1617868626_49a3fc4880 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs on the main thread, posted by handleResponse when there is no file to read.
            this.activity.removeDialog(3);
            Audioplayer_1617868626_49a3fc4880.clearTrackInfo(this.activity);
            // Unlike the metadata listener, this prepares the dialog before the fields are set and
            // applied.
            Audioplayer_1617868626_49a3fc4880.prepareTrackInfoDialog(this.activity);
            this.activity.title = this.item.title;
            // Blank tags, as in TrackTagsListener when there is no metadata.
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
            this.activity.comment = "";
            this.activity.filePath = this.item.filePath;
            Audioplayer_1617868626_49a3fc4880.applyTrackInfo(this.activity);
            // Marked ready only after applyTrackInfo, and showDialog comes last, so the dialog
            // opens with the text already set.
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1617868626_49a3fc4880 activity;

        TrackInfoFailure(Audioplayer_1617868626_49a3fc4880 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog; the info fields keep the previous track's values.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
