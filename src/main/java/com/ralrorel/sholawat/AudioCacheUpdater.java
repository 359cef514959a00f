/*
 * Handles only SET_DOWNLOADED intents, on its worker thread, after onStartCommand has put it in
 * the foreground. It prefers the registered map, so an in-memory copy gets the change as well.
 * Otherwise it reads the file, or starts empty when there is none. Either way it writes the result
 * back to the file.
 */
package com.ralrorel.sholawat;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in a cache file that is no longer the current one: in the map
 * registered under that file's name, else in the map the file holds, and saves the file. Answers
 * SAVED or ERROR with KEY and PATH, forwarding AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !"com.example.sholawat.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra("com.example.sholawat.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.sholawat.extra.KEY");
		String path = intent.getStringExtra("com.example.sholawat.extra.PATH");
		String result = "SAVED";
		try
		{
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				// A fresh map has no listeners, so the status change below notifies no one, and an
				// item pushed out by the new key still loses its downloaded file.
				map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				if (file.exists())
					map.read(file);
			}
			// All three are set before write, so the written line shows the item as downloaded
			// with its path.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(file);
		} catch (IOException | RuntimeException ex)
		{
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.example.sholawat.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.KEY", key);
		broadcastIntent.putExtra("com.example.sholawat.extra.PATH", path);
		broadcastIntent.putExtra("com.example.sholawat.extra.AUTOPLAY",
				intent.getBooleanExtra("com.example.sholawat.extra.AUTOPLAY", false));
		// The PendingIntent is passed through untouched, null when the sender gave none.
		PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawat.extra.AUTOPLAY_INTENT");
		broadcastIntent.putExtra("com.example.sholawat.extra.AUTOPLAY_INTENT", autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
