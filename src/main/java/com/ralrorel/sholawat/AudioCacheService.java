/*
 * Keeps an in-memory map of audio cache items keyed by source URI, starts downloads for them, and
 * reports every change through local broadcasts. Loading, saving and updating cache files run in
 * helper services started by intent, and this service reacts to their broadcasts through four
 * inner receivers registered in onCreate. A static registry lets a map be handed over by file
 * name: startSaver registers the map before sending only the name, and the loader's results are
 * looked up there. Each call to download raises activeDownloads and puts the service in the
 * foreground. Each matching end event lowers it, and at zero the service saves if dirty and leaves
 * the foreground. Switching files through setCurrentFile saves the old map and selects or loads
 * the new one.
 */
package com.ralrorel.sholawat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every item operation acts on cacheMap, which is replaced when the current file changes and set
 * to null in onDestroy. That is why the public accessors fall back to empty values.
 */
public class AudioCacheService
	extends Service
	implements AudioCache
{
	/**
	 * Registry shared by every instance in the process, keyed by cache file name. It is created
	 * lazily in putCacheMap, so getCacheMap returns null before the first put.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * The map the public methods and receivers act on. Each map this service adopts gets
	 * deleteListener and broadcastingListener attached, and onDestroy detaches both.
	 */
	private AudioCacheMap cacheMap;
	/**
	 * Name the current map is registered under, and empty until a file is selected. Downloads tag
	 * their intents with it, so the downloader receiver can tell events for this cache from events
	 * for another one.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save in progress. startSaver drops a second request for the same name. Only the
	 * matching SAVED, CANCELLED or ERROR broadcast clears it to "".
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, used by loadCache to drop duplicates. It is cleared when the
	 * loader reports LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
	 */
	private String loadingFileName;
	/**
	 * When non-empty, the saver receiver loads this file after the active save ends, whatever its
	 * outcome, and then clears the name.
	 */
	private String queuedFileName = "";
	/**
	 * Moved forward by every status change and after each load or merge. isDirty compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when a save of the file being saved succeeds, to saveStartTime, so changes made
	 * while it ran stay dirty. A cancelled or failed save leaves the cache dirty.
	 */
	private long lastSaveTime;
	/**
	 * Taken in startSaver just before the saver starts. Example: a save starts at 5000 and a
	 * status change lands at 5200 while it runs. SAVED sets lastSaveTime to 5000, and isDirty
	 * still sees 5200 > 5000.
	 */
	private long saveStartTime;
	/**
	 * Counts calls to showForegroundNotification. Each end event for a download this service
	 * tracks lowers it. On reaching zero it is clamped at 0, the cache is saved if dirty and the
	 * foreground state is dropped.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs whose end event should lower activeDownloads. The set is set back to null whenever it
	 * empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Built once and reused. PROGRESS events overwrite its text and progress values before each
	 * rebuild.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional extra listener that broadcastingListener calls after sending its broadcast. When it
	 * is null, only the broadcast goes out.
	 */
	private AudioCache.StatusListener statusListener;

	/**
	 * Assigned in onCreate. Every broadcast method dereferences it, so none of them may run before
	 * onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	static int getDefaultCapacity()
	{
		return 1024;
	}

	/**
	 * Raises the count on every call, even when the service is already in the foreground. Each
	 * call therefore needs its own end event before the count can return to zero. The same
	 * notification id replaces the one shown.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored. A null map removes the entry, which is needed because
	 * ConcurrentHashMap rejects null values.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap acm)
	{
		if (fileName == null || fileName.length() == 0)
			return;
		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null)
			return;
		if (acm == null)
			cacheMaps.remove(fileName);
		else
			cacheMaps.put(fileName, acm);
	}

	/**
	 * Returns null for an empty name, before any put, or when nothing is registered under the
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return null;
		if (cacheMaps == null)
			return null;
		return cacheMaps.get(fileName);
	}

	/**
	 * Stores a flag under "notfound_" plus the file name, which mergeAndDelete checks so the file
	 * is not requested again. apply writes in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor ed = sp.edit();
		if (ed == null)
			return;
		ed.putBoolean("notfound_" + fileName, true);
		ed.apply();
	}

	/**
	 * Registers the map under the name, then starts the saver with only the name in the intent. A
	 * request for the file already being saved is dropped, not queued, so changes made after that
	 * save began wait for a later call.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName == null || fileName.length() == 0 || cacheMap == null)
			return;
		if (fileName.equals(savingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(fileName, cacheMap);
		intent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		savingFileName = fileName;
		saveStartTime = System.currentTimeMillis();

		// On Android O and later this start mode obliges the started service to call
		// startForeground shortly after it starts.
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * If no map is registered under the name, an empty one is created (with saveCurrent set, the
	 * current map is kept instead), registered and filled by an asynchronous load. The LOADED
	 * broadcast then calls back here with saveCurrent set. If a different map is registered and
	 * saveCurrent is set, its merge is given the current map before it becomes current. Listeners
	 * are reattached each time because a registered map can carry another instance's listeners.
	 */
	private void selectCache(String fileName, boolean saveCurrent)
	{
		AudioCacheMap audioCacheMap = getCacheMap(fileName);
		if (audioCacheMap == null)
		{
			if (!saveCurrent)
				cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			cacheMap.statusListener = broadcastingListener;
			putCacheMap(fileName, cacheMap);
			// The load is asynchronous. currentFileName is set below before LOADED can arrive,
			// which lets the loader receiver's check against currentFileName accept the result.
			loadCache(fileName);
		} else
		{
			audioCacheMap.deleteListener = deleteListener;
			audioCacheMap.statusListener = broadcastingListener;
			if (saveCurrent && cacheMap != null && audioCacheMap != cacheMap)
			{
				audioCacheMap.merge(cacheMap);
			}
			cacheMap = audioCacheMap;
		}
		currentFileName = fileName;
	}

	// Saves the current cache only when it changed after the last save.
	private void saveIfChanged()
	{
		if (isDirty())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Applies downloader events to the current map when the intent is tagged with currentFileName,
	 * or when the current map already holds the URI. An end event lowers activeDownloads only when
	 * it is tagged for the current file or its URI is pending. Example: a download starts for
	 * cache "a" and the user switches to "b". Events tagged "a" still update "b" if "b" holds the
	 * URI.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.example.sholawat.extra.AUDIO_CACHE_FILENAME");
			// true when the download belongs to the currently selected cache
			boolean processCache = fileName != null && fileName.equals(currentFileName);

			if ("com.example.sholawat.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.sholawat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (processCache || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.example.sholawat.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding the URI here makes its later DOWNLOADED, CANCELLED or ERROR count
						// as one of this service's downloads.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("com.example.sholawat.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.sholawat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = null;
					if (processCache || cacheMap.hasItem(fromUri))
					{
						toPath = intent.getStringExtra("com.example.sholawat.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.example.sholawat.extra.AUTOPLAY", false);
						// A cancelled PendingIntent is skipped without a report.
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawat.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}
						// This decision must come before the removal from pendingDownloads below.
						// Checked afterwards, isDownloadPending would always return false.
						boolean fromAudioCache = processCache;
						if (!fromAudioCache)
						{
							if (isDownloadPending(fromUri))
							{
								fromAudioCache = true;
							}
						}
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (fromAudioCache)
						{
							activeDownloads--;
							// When the last tracked download ends, the cache is saved if it
							// changed. stopForeground(true) also removes the notification.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs whether or not the block above applied the event. A URI that is
					// also present in the current map is therefore updated both here and in the
					// other cache.
					if (!processCache)
					{
						// the download belongs to another cache file, let the updater store it there
						toPath = intent.getStringExtra("com.example.sholawat.extra.TO_PATH");
						// All three strings must be non-empty, or the event is dropped for the
						// other cache.
						if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent forwardedIntent = new Intent("com.example.sholawat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// The forwarded intent carries every original extra, autoplay
							// included, plus the cache name, key and path under the updater's
							// extra names.
							if (intent != null)
								forwardedIntent.putExtras(intent.getExtras());
							forwardedIntent.putExtra("com.example.sholawat.extra.AUDIO_CACHE_FILENAME", fileName);
							forwardedIntent.putExtra("com.example.sholawat.extra.KEY", fromUri);
							forwardedIntent.putExtra("com.example.sholawat.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, forwardedIntent);
						}
					}
				}
			}

			if ("com.example.sholawat.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.sholawat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (processCache || cacheMap.hasItem(fromUri))
					{
						// Both values default to 0 when absent and are cast to int for
						// setProgress.
						long bytes = intent.getLongExtra("com.example.sholawat.extra.PROGRESS_BYTES", 0);
						long contentLength = intent.getLongExtra("com.example.sholawat.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.example.sholawat.extra.TO_PATH");
						// Example: a path of "/files/audio/track.mp3" gives the title "track.mp3".
						// A backslash is searched only when there is no slash, and the title stays
						// empty without a path.
						String title = "";
						if (toPath != null)
						{
							title = toPath;
							int pos = title.lastIndexOf('/');
							if (pos < 0)
								pos = title.lastIndexOf('\\');
							if (pos >= 0)
								title = title.substring(pos + 1);
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(title).setProgress((int)contentLength, (int)bytes, false);
						Notification notification = builder.build();
						// Uses the foreground notification's id, so the shown notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.example.sholawat.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.sholawat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (processCache || cacheMap.hasItem(fromUri))
					{
						// Unlike DOWNLOADED, the pending entry is removed only when the event
						// counts for this service.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean fromAudioCache = processCache;
						if (!fromAudioCache)
						{
							if (isDownloadPending(fromUri))
							{
								fromAudioCache = true;
							}
						}
						if (fromAudioCache)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.example.sholawat.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.sholawat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (processCache || cacheMap.hasItem(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String message = intent.getStringExtra("com.example.sholawat.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							// A non-empty downloader message is passed on, otherwise a blank error
							// is sent.
							broadcastError(message);
						}
						else
						{
							broadcastError();
						}
						boolean fromAudioCache = processCache;
						if (!fromAudioCache)
						{
							if (isDownloadPending(fromUri))
							{
								fromAudioCache = true;
							}
						}
						if (fromAudioCache)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores results for any name but savingFileName. Only SAVED advances lastSaveTime. Every
	 * matching outcome clears savingFileName and starts the queued load, if one is set.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.sholawat.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.example.sholawat.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.example.sholawat.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED arrives in two modes. With MERGE_AND_DELETE, the result of mergeAndDelete is folded
	 * into the current cache. Otherwise it is the load of the current file. Results for a name
	 * that no longer matches are dropped.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.sholawat.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
				if (fileName == null || fileName.length() == 0)
					return;
				if (intent.getBooleanExtra("com.example.sholawat.extra.MERGE_AND_DELETE", false))
				{
					// merge the loaded cache into the current one and delete its file
					boolean ok = false;
					// The map registered under the loaded name becomes current, absorbing the
					// previous current map's items. It is then re-registered under
					// currentFileName, so the current name keeps its identity while holding both
					// sets of items. If nothing is registered under the loaded name, nothing
					// changes and no broadcast is sent.
					if (fileName.length() > 0 && !fileName.equals(currentFileName))
					{
						AudioCacheMap audioCacheMap = getCacheMap(fileName);
						if (audioCacheMap != null)
						{
							audioCacheMap.deleteListener = deleteListener;
							audioCacheMap.statusListener = broadcastingListener;
							if (audioCacheMap != cacheMap && cacheMap != null)
								audioCacheMap.merge(cacheMap);
							cacheMap = audioCacheMap;
							putCacheMap(currentFileName, cacheMap);
							// getFileStreamPath resolves the name inside the app's private files
							// directory. The deletion runs asynchronously and its result is
							// ignored.
							File file = getFileStreamPath(fileName);
							String path = file.getAbsolutePath();
							if (file.exists())
							{
								FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
								{
									@Override
									public void onComplete(boolean status)
									{
									}
								});
								fileDeleter.execute(new String[] { path });
							}
							// After this, mergeAndDelete no longer requests the file, and the
							// merged map stays reachable only under currentFileName.
							markNotFound(AudioCacheService.this, fileName);
							if (fileName.length() > 0 && cacheMaps != null)
								cacheMaps.remove(fileName);
							ok = true;
						}
					}
					if (ok)
					{
						// Marks the merged content as unsaved, so the next saveIfChanged writes
						// it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
					return;
				}
				if (!fileName.equals(currentFileName))
					return;

				// With saveCurrent set, a map the loader registered is adopted and merged with the
				// in-memory items. loadingFileName is cleared only afterwards. If selectCache
				// reaches loadCache for this name, the duplicate guard there stops a second load.
				selectCache(fileName, true);

				if (fileName.equals(queuedFileName))
					queuedFileName = "";
				// The merged result counts as unsaved.
				lastChangeTime = System.currentTimeMillis();
				broadcastLoaded(fileName);
				loadingFileName = "";
			}

			if ("com.example.sholawat.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}

			if ("com.example.sholawat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
				// In merge mode a missing file is remembered so it is not retried, and the state
				// of the current load is left untouched.
				if (intent.getBooleanExtra("com.example.sholawat.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}

			if ("com.example.sholawat.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
				// Merge-mode errors are dropped without the not-found flag, so a later
				// mergeAndDelete tries the file again.
				if (intent.getBooleanExtra("com.example.sholawat.extra.MERGE_AND_DELETE", false))
					return;
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests forwarded for other caches. Only keys still
	 * pending lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.sholawat.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.sholawat.extra.KEY");
				if (key == null || key.length() == 0)
					return;
				String path = intent.getStringExtra("com.example.sholawat.extra.PATH");
				if (intent.getBooleanExtra("com.example.sholawat.extra.AUTOPLAY", false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.example.sholawat.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						} catch (PendingIntent.CanceledException ex)
						{
						}
					}
				}
				// A pending key is one this service counted, so its end must lower the count.
				if (isDownloadPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else
				{
					// Listeners get DOWNLOADED even for a key this service did not count.
					broadcastDownloaded(key, path);
				}
			}

			if ("com.example.sholawat.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.sholawat.extra.KEY");
				if (key == null || key.length() == 0)
					return;
				if (isDownloadPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.example.sholawat.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.sholawat.extra.KEY");
				if (key == null || key.length() == 0)
					return;

				if (isDownloadPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * deleteListener must be assigned before the first map is built, because the map receives it
	 * at construction. broadcastingListener is attached only in onCreate or selectCache, and
	 * getString runs only inside the callbacks, after the service has a context.
	 */
	public AudioCacheService()
	{
		currentFileName = "";
		queuedFileName = "";
		deleteListener = new AudioCacheMap.DeleteListener()
		{
			@Override
			public void onDeleted(String key, String path, boolean ok)
			{
				if (ok)
					broadcastDeleted(key, path);
				else
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		};
		cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		broadcastingListener = new AudioCache.StatusListener()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.Status status)
			{
				// Every status change marks the cache dirty.
				lastChangeTime = System.currentTimeMillis();
				broadcastStatusChange(key, status);
				if (statusListener != null)
					statusListener.onStatusChanged(key, status);
			}
		};
	}

	/**
	 * The comparison is strict. Both times start at 0, so a fresh service is clean until the first
	 * change.
	 */
	private boolean isDirty()
	{
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id must match the channel created in onCreate on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * A set holds each URI once, so repeated DOWNLOADING events for one URI add a single entry.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Always writes the current map, even under a name other than currentFileName, such as an
	 * explicit FILENAME in SAVE_CACHE.
	 */
	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * Drops only a duplicate of the load already running. Unlike the saver, the loader is started
	 * with plain startService.
	 */
	final void loadCache(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return;
		if (fileName.equals(loadingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);

		if (fileName.equals(queuedFileName))
			queuedFileName = "";
	}

	/**
	 * The three setters do nothing while cacheMap is null, as after onDestroy.
	 */
	public final void setItemValue(String key, int value)
	{
		if (cacheMap != null)
			cacheMap.setValue(key, value);
	}

	public final void setItemValueAndStatus(String key, int value, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setValueAndStatus(key, value, status);
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	void broadcastDownloading(String url, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.example.sholawat.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String url, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.example.sholawat.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status goes out as its enum name, and the item key goes in the FILE extra.
	 */
	void broadcastStatusChange(String key, CacheItem.Status status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.example.sholawat.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.example.sholawat.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.example.sholawat.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setItemFlag(String key, boolean value)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(key, value);
	}

	/**
	 * Returns true when the URI is already pending, when the cached file still exists (marked
	 * READY and announced as ALREADY_IN_CACHE), or when a download was started. Returns false for
	 * no map, an empty URI or no network. Example: overwrite set to false with a cached entry
	 * whose file is gone falls through and downloads again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isDownloadPending(fromUri))
			return true;

		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
			return false;
		if (!overwrite)
		{
			if (cacheMap.isCached(fromUri))
			{
				String cachePath = cacheMap.getPath(fromUri);
				File file = new File(cachePath);
				if (file.exists())
				{
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, cachePath);
					return true;
				}
			}
		}
		// The network check comes before the foreground step, so a refusal leaves activeDownloads
		// unchanged.
		if (!NetworkUtils.isAvailable())
		{
			return false;
		}
		NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		Notification notification = builder.build();
		showForegroundNotification(notification);
		cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
		new File(cacheMap.getDirectory()).mkdirs();
		// The path is stored in the map first, and the intent reads it back from there.
		String toPath = cacheMap.createPath(fromUri);
		cacheMap.setPath(fromUri, toPath);
		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.example.sholawat.extra.FROM_URI", fromUri);
		downloaderIntent.putExtra("com.example.sholawat.extra.TO_PATH", cacheMap.getPath(fromUri));
		downloaderIntent.putExtra("com.example.sholawat.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.example.sholawat.extra.AUTOPLAY", autoplay);
		// Tagging with the current name lets the downloader receiver route results even after the
		// user switches files.
		downloaderIntent.putExtra("com.example.sholawat.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloaderIntent.putExtra(
				"com.example.sholawat.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			downloaderIntent.putExtra("com.example.sholawat.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader is always told not to overwrite. The overwrite parameter here only skips
		// the already-cached check.
		downloaderIntent.putExtra("com.example.sholawat.extra.OVERWRITE", false);
		ArrayList<String> list = new ArrayList<>();
		list.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.example.sholawat.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(downloaderIntent);
		// Marks the URI pending so a repeated call returns true at once, and so its end event
		// lowers activeDownloads.
		addPendingDownload(fromUri);
		return true;
	}

	public final String getCacheDirectory()
	{
		if (cacheMap != null)
			return cacheMap.getDirectory();
		else
			return "";
	}

	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Skips files flagged as not found and the current file. Otherwise asks the loader to load the
	 * file in merge mode, and the loader receiver performs the merge and the deletion.
	 */
	public final void mergeAndDelete(String fileName)
	{
		if (fileName.length() == 0)
			return;
		boolean notFound = false;
		if (fileName.length() > 0)
		{
			SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
				notFound = sp.getBoolean("notfound_" + fileName, false);
		}
		if (notFound)
			return;
		if (fileName.equals(currentFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		intent.putExtra("com.example.sholawat.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	void broadcastError(String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FILE", message);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Does nothing when the name equals the current one. If no name was set yet, the in-memory
	 * items are kept, registered under the new name and merged with its loaded contents. Otherwise
	 * the old map is registered and saved, and the new file gets its registered map or an empty
	 * one that is then loaded. Example: "a" to "b" saves "a", then selects "b".
	 */
	public final void setCurrentFile(String fileName)
	{
		if (fileName.length() == 0)
			return;
		if (cacheMap != null)
		{
			if (fileName.equals(currentFileName))
				return;
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				selectCache(fileName, true);
				return;
			}
			putCacheMap(currentFileName, cacheMap);
			saveCache(currentFileName);
		}
		selectCache(fileName, false);
	}

	/**
	 * Null-safe: a null URI or an empty set yields false.
	 */
	final boolean isDownloadPending(String fromUri)
	{
		if (pendingDownloads != null)
		{
			if (fromUri != null)
			{
				if (pendingDownloads.contains(fromUri))
					return true;
			}
		}
		return false;
	}

	public final boolean downloadFile(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items of the current map. The outcome comes back as a
	 * downloader CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap == null)
			return;
		if (fromUri == null || fromUri.length() == 0)
			return;
		CacheItem.Status status = cacheMap.getStatus(fromUri);
		if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
			return;

		Intent intent = new Intent("com.example.sholawat.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.example.sholawat.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.sholawat.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.example.sholawat.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(intent);
	}

	/**
	 * Returns false when the URI is not cached. Otherwise returns true, either once the
	 * asynchronous deletion has started or when the file was already missing. With an empty path
	 * it returns true and changes nothing.
	 */
	public final boolean deleteCachedFile(String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
			return false;
		if (!cacheMap.isCached(fromUri))
			return false;
		final String path = cacheMap.getPath(fromUri);
		if (path != null && path.length() > 0)
		{
			File file = new File(path);
			if (file.exists())
			{
				FileDeleter fileDeleter = new FileDeleter(
						new FileDeleter.DeleteCallback()
						{
							@Override
							public void onComplete(boolean status)
							{
								// The item is reset only after a successful delete, so a failure
								// leaves it marked as cached.
								if (status)
								{
									cacheMap.setDownloaded(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						});
				fileDeleter.execute(new String[] { path });
			}
			else
			{
				// The file is already gone, so the item is reset without a DELETED broadcast.
				cacheMap.setDownloaded(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * Returns CacheItem.empty() while no map is present.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
			return cacheMap.getItem(key);
		else
			return CacheItem.empty();
	}

	public final boolean hasItem(String key)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(key);
		else
			return false;
	}

	public final boolean isItemCached(String key)
	{
		if (cacheMap != null)
			return cacheMap.isCached(key);
		else
			return false;
	}

	public final String getItemPath(String key)
	{
		if (cacheMap != null)
			return cacheMap.getPath(key);
		else
			return "";
	}

	public final String getItemKey(String file)
	{
		if (cacheMap != null)
			return cacheMap.getKey(file);
		else
			return "";
	}

	/**
	 * The message goes in ERROR_MESSAGE and the URI in FILE. broadcastError(String) instead puts
	 * its message in FILE.
	 */
	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.example.sholawat.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.sholawat.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Created in the constructor and attached to every map this service adopts.
	 */
	private AudioCacheMap.DeleteListener deleteListener;

	private AudioCache.StatusListener broadcastingListener;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The manager must exist before the receivers below are registered and before any
		// broadcast.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The constructor already built a map, so it is replaced only when null or when it is the
		// EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		cacheMap.statusListener = broadcastingListener;

		// The null guards keep each receiver from being registered twice.
		if (downloaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.example.sholawat.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.example.sholawat.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.example.sholawat.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.example.sholawat.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.example.sholawat.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.example.sholawat.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.example.sholawat.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.example.sholawat.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.example.sholawat.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.example.sholawat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.example.sholawat.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.example.sholawat.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.example.sholawat.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.example.sholawat.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.example.sholawat.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
			}
		}
	}

	/**
	 * Handles four actions. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is
	 * given. With ONLY_IF_CHANGED, the save is skipped unless isDirty is true. START_NOT_STICKY
	 * means the system does not restart the service after killing it unless new start intents are
	 * pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.example.sholawat.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;

			boolean valid = true;
			if (intent.getBooleanExtra("com.example.sholawat.extra.ONLY_IF_CHANGED", false))
			{
				if (!isDirty())
					valid = false;
			}
			if (valid)
				saveCache(fileName);
		} else if (action.equals("com.example.sholawat.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;

			loadCache(fileName);
		} else if (action.equals("com.example.sholawat.AudioCache.action.DOWNLOAD"))
		{
			download(
				intent.getStringExtra("com.example.sholawat.extra.FROM_URI"),
				intent.getBooleanExtra("com.example.sholawat.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.example.sholawat.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.example.sholawat.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.example.sholawat.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.example.sholawat.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered before the final save, so this instance never sees that save's
	 * SAVED broadcast. startSaver registers the map in the static registry before this instance
	 * drops its reference.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null)
		{
			// Detached so a map still held in the registry no longer calls back into this
			// destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
}
