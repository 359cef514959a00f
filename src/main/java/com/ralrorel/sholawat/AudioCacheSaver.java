/*
 * Each start first puts the service in the foreground; then the IntentService queues the intent
 * for its worker thread. There, the map registered under the given name is written to the file of
 * that name. A name with no registered map, or a failed write, yields ERROR.
 */
package com.ralrorel.sholawat;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that file in the app's files folder. Answers
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * AudioCacheService starts this service and AudioCacheUpdater with startForegroundService, so
	 * each must go into the foreground at once.
	 */
	static void startForeground(Service service)
	{
		// Posts under channel "audio_cache" with just the app name and the system download icon;
		// both services use the same notification id.
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.app_name))
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called before super, so the service is in the foreground before the intent is queued.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException ex)
			{
			}
		}
		Intent broadcastIntent = new Intent("com.example.sholawat.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
