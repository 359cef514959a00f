/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread. It records
 * progress as a PlaylistStatus, both in a field and in SharedPreferences, so the static helpers
 * can read it from any context. onHandleIntent dispatches ACTION_LOAD, ACTION_EXPAND and
 * ACTION_SAVE to loadPlaylist, an expander built from string-array resources, or savePlaylist.
 * Each outcome is reported through a local broadcast. Loaded or expanded playlists become the
 * static currentPlaylist, which later EXPAND and SAVE requests read. ACTION_CANCEL is intercepted
 * in onStartCommand on the main thread, where it flags and cancels the running loader or expander.
 */
package com.ralrorel.sholawat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617868576_465db4019d_PlaylistManager extends IntentService {
	/**
	 * Shared by every action and broadcast name; getActionPrefix returns it for callers that need
	 * to match these names.
	 */
	private static final String ACTION_PREFIX = "com.ralrorel.sholawat.Audioplayer_1617868576_465db4019d.PlaylistManager.";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.ralrorel.sholawat.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Name of the private preferences file; the status is stored in it under PREF_KEY_STATUS as
	 * the enum constant's name.
	 */
	private static final String PLAYLIST_MANAGER = "com.ralrorel.sholawat.Audioplayer_1617868576_465db4019d.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
	 * name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by all service instances and kept after the service stops; EXPAND
	 * and SAVE both read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	public Audioplayer_1617868576_465db4019d_PlaylistManager() {
		super("Audioplayer_1617868576_465db4019d_PlaylistManager");
	}
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; without this extra,
	 * onHandleIntent defaults to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1617868576_465db4019d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Reads the persisted status rather than an instance field, so it answers even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when the key was never written; values come only from status.name(), so
	 * valueOf finds a matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save reuses the loader field for the playlist being written, so the loader is marked
		// cancelled only when no save is in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		int descriptionsResId;
		int filesResId;
		int trackTypesResId;
		int titlesResId;
		boolean saveAfterExpanding;
		Resources resources = null;
		String[] trackFiles;
		String[] trackTitles;
		String[] trackDescriptions;
		String[] trackTypes;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns and wins over any result, so a
					// playlist read before the cancel is not broadcast as loaded.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader was running after open; the receiver gets that name.
						broadcastPlaylistNotLoaded(this,
								filename, status.name());
					}
				} else {
					// A null or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static playlist so the checks below see one value even
				// if it is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				String filename = null;
				Playlist newPlaylist = null;
				// The four extras are string-array resource ids for files, titles, descriptions
				// and types, passed to addTracks in that order. A missing extra reads as 0.
				filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename forces false. A null filename keeps the extra's value,
				// and savePlaylist then rejects it and reports ERROR_SAVING.
				saveAfterExpanding = ("".equals(filename)) ? false : intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						// The expander takes the current playlist's id and title. Its folder,
						// tracks, files and sort order are copied across before addTracks runs.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							// Each id must name a string-array resource; an id of 0 from a missing
							// extra names none, and getStringArray throws
							// Resources.NotFoundException.
							trackFiles = resources
									.getStringArray(filesResId);
							trackTitles = resources
									.getStringArray(titlesResId);
							trackDescriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.folder = playlist.folder;
							expander.tracks = playlist.tracks;
							expander.files = playlist.files;
							expander.sortOrder = playlist.sortOrder;
							newPlaylist = expander.addTracks(trackFiles,
									trackTitles, trackDescriptions,
									trackTypes).build();
						}
					}
				}
				// Cancellation from onStartCommand may arrive while addTracks or build runs, so it
				// is checked before any success is reported.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// The status is set before AudioService and receivers are told. The broadcast
					// also makes newPlaylist current before the optional save.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a loader
		// or expander the worker is busy with. super still queues the intent, which onHandleIntent
		// ignores.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns a playlist only when it is fresh; every other path returns null with the reason left
	 * in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			long ageMillisecs;
			if (!loader.isCancelled()) {
				// If the loader is still running after open, null is returned and the status stays
				// LOADING.
				if (loader.isRunning()) {
					return playlist;
				}
				ageMillisecs = now - loader.timestamp;
				// With a max age of 86,400,000 and a timestamp two hours old, the age is
				// 7,200,000, so the playlist is FRESH. A timestamp in the future gives a negative
				// age and is STALE unless the max age is 0 or less.
				if ((maxAgeMillisecs <= 0)
						|| ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Success returns early; a missing playlist or filename, or an IOException, falls through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus status) {
		// The field and the stored preference are updated together, so readStatus from other
		// contexts matches this instance.
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcasts that
				// follow setStatus are sent.
				editor.commit();
			}
		}
	}
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sets the static playlist before sending, so a receiver calling getCurrentPlaylist
			// gets this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(Context context, String filename,
			String status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * The status comes from the field, so setStatus must run first; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(intent);
	}
}
