/*
 * Runs each request on the IntentService worker thread, one at a time. It checks the name, reads
 * the file into a fresh map, and registers that map before broadcasting, so a receiver of LOADED
 * always finds it with AudioCacheService.getCacheMap.
 */
package com.ralrorel.sholawat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a new map and registers it under the file's
 * name, where AudioCacheService finds it on LOADED and merges its current map into it. Answers
 * LOADED, FILE_NOT_FOUND or ERROR with the file name, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.example.sholawat.extra.FILENAME");
		String result = "LOADED";
		if (fileName == null || fileName.length() == 0)
			result = "ERROR";
		else if (!getFileStreamPath(fileName).exists())
			result = "FILE_NOT_FOUND";
		else
		{
			// With no delete listener, items dropped here for capacity still have their downloaded
			// files deleted, and nobody is told.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			try
			{
				map.read(getFileStreamPath(fileName));
				// Reached only when the whole file parsed; a partly read map is discarded and the
				// answer is ERROR.
				AudioCacheService.putCacheMap(fileName, map);
			} catch (IOException ex)
			{
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.example.sholawat.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoed even when it is null, so a receiver can match the answer to its request;
		// MERGE_AND_DELETE falls back to false.
		broadcastIntent.putExtra("com.example.sholawat.extra.FILENAME", fileName);
		broadcastIntent.putExtra("com.example.sholawat.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.sholawat.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
