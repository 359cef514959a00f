/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step writes a status both to a
 * field and to private SharedPreferences, so other components can query it through the static
 * helpers without a service instance. A static current playlist links the requests: a successful
 * load or expand replaces it, while expand and save read it, so a load or setCurrentPlaylist call
 * must come first. A STOP intent is handled in onStartCommand on the main thread, where it sets
 * the cancellation flags that the worker checks between steps.
 */
package com.ralrorel.sholawat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617868626_49a3fc4880_PlaylistManager extends IntentService {
    /**
     * Each of these actions selects a branch of onHandleIntent, except the STOP action, which
     * onStartCommand intercepts before the intent is queued.
     */
    public static final String ACTION_PREFIX = "com.ralrorel.sholawat.Audioplayer_1617868626_49a3fc4880.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_STOP = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.ralrorel.sholawat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ralrorel.sholawat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralrorel.sholawat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralrorel.sholawat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralrorel.sholawat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralrorel.sholawat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralrorel.sholawat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 3600 * 24 = 86,400,000 ms, which is one day. It applies only when a LOAD intent has
     * no max-age extra, and a max age of 0 turns off the staleness check in loadPlaylist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 3600 * 24;
    public static final String BROADCAST_PREFIX = "com.ralrorel.sholawat.Audioplayer_1617868626_49a3fc4880.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BCAST_EXTRA_STATUS = "com.ralrorel.sholawat.PlaylistManager.extra.STATUS";
    public static final String BCAST_EXTRA_PLAYLIST_ID = "com.ralrorel.sholawat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_NAME = "com.ralrorel.sholawat.Audioplayer_1617868626_49a3fc4880.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Holds the value most recently passed to setStatus. The error and not-loaded broadcasts copy
     * its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a STOP intent. onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    /** LocalBroadcastManager instance */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1617868626_49a3fc4880_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * This field is static, so every service instance shares it. The load and expand broadcasts
     * replace it, and the expand and save branches read it.
     */
    private static Playlist currentPlaylist;
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving, because an expansion can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the persisted status rather than the field, so it also works while the service is not
     * running. It returns UNKNOWN if nothing is stored, and valueOf throws
     * IllegalArgumentException if the stored name matches no enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
            ret = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    public Audioplayer_1617868626_49a3fc4880_PlaylistManager() {
        super("Audioplayer_1617868626_49a3fc4880_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled unless a save is in progress, because
        // savePlaylist also reuses playlistLoader and its save is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and overrides whatever
                    // status that method set.
                    if (cancelled 
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist means the file was stale, missing, unreadable, cancelled or
                    // failed. The NOT_LOADED broadcast carries the status left by loadPlaylist,
                    // which is still LOADING when the loader itself reports failure.
                    if (pl != null) {
                        broadcastPlaylistLoaded(pl, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static playlist so that the rest of this branch works on
                // a single base.
                final Playlist base = currentPlaylist;
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist pl = null;
                final String baseId = base.id;
                // A missing extra gives 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save. A null filename passes this test, but
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                } else if (base != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // first create an expander object
                        playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the base playlist's metadata so that the expanded playlist
                            // keeps its id, title, index, author, provider and url.
                            playlistExpander.index = base.index;
                            playlistExpander.author = base.author;
                            playlistExpander.provider = base.provider;
                            playlistExpander.url = base.url;
                            // now populate it from arrays specified by resource ids
                            pl = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Catches a STOP that cancelled the expander while its tracks were being built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseId);
                    return;
                }
                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, as the broadcast below publishes.
                    AudioService.onPlaylistExpanded(pl);
                    // This broadcast also replaces the static current playlist with the expanded
                    // one before an optional save runs.
                    broadcastPlaylistExpanded(pl);
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none is set or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                final Playlist base = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(base, filename);
            } else if (ACTION_STOP.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so it can cancel work that the worker thread is still
            // doing. The STOP intent is still queued afterwards by super.onStartCommand, and
            // onHandleIntent ignores it.
            if (ACTION_STOP.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist ret = null;
        PlaylistStatus errorStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Reading the time before open means a slow open cannot make the file look older
                // than it is.
                final long t1 = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                // Age of the stored timestamp. For example, with the default max age of 86,400,000
                // ms, a timestamp 90,000,000 ms old is marked STALE, and a timestamp in the future
                // gives a negative diff and is also STALE.
                final long diff = t1 - playlistLoader.timestamp;
                if (maxAge > 0L && (diff < 0L || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                ret = playlistLoader.getPlaylist(this);
                // FRESH is recorded before AudioService receives the playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
            } catch (FileNotFoundException fnfex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return ret;
    }

    private void savePlaylist(final Playlist pl, final String filename) {
        // The flag starts true, so any path other than a completed save ends with ERROR_SAVING and
        // an error broadcast.
        boolean error = true;
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader here is what lets onDestroy recognise a save and leave
            // it running.
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String plid) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(BCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (plid != null) {
            localIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, plid);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoaded(final Playlist pl, final String filename) {
        if (pl != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the playlist that
            // was just loaded.
            currentPlaylist = pl;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(BCAST_EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist pl) {
        if (pl != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            localIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * setStatus returns.
     */
    private void saveStatus(final String pref, final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }
}
