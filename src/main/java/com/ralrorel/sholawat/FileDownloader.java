/*
 * Runs queued download requests one at a time on the IntentService worker thread, writes each HTTP
 * body to its target path and broadcasts every stage locally. A cancel request takes two routes
 * through the shared cancelled set. onStartCommand, on the main thread, adds the URI at once, so a
 * running copy loop or a later queued request sees it. The same intent also joins the queue, and
 * when the worker reaches it, it removes the URI again. So only requests queued before the cancel
 * are stopped; a request for that URI queued after it downloads normally.
 */
package com.ralrorel.sholawat;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on the worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Prefix for every extra name read from requests and written to broadcasts.
	 */
	private static final String EXTRA = "com.example.sholawat.extra.";
	private static final String ACTION_CANCEL = "com.example.sholawat.FileDownloader.action.CANCEL";
	/**
	 * URIs whose download is to stop. onStartCommand adds them on the main thread, and the queued
	 * cancel intent removes them once every download queued before it has ended.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA + "FROM_URI"))
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a broadcast whose action ends in name and copies the three identifying extras from
	 * the request, so a receiver can match it to its download. Missing extras are copied as null.
	 */
	private Intent result(Intent request, String name)
	{
		Intent broadcastIntent = new Intent("com.example.sholawat.FileDownloader.broadcast." + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		broadcastIntent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		broadcastIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return broadcastIntent;
	}

	private void send(Intent broadcastIntent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		// A cancel intent only clears its mark here; the mark was set when it arrived in
		// onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			if (fromUri != null)
				cancelled.remove(fromUri);
			return;
		}
		// A request with no URI, or one cancelled before its turn came, is reported as CANCELLED
		// without opening a connection.
		if (fromUri == null || cancelled.contains(fromUri))
		{
			send(result(intent, "CANCELLED"));
			return;
		}
		send(result(intent, "DOWNLOADING"));
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status other than 200 becomes an IOException and so ends in the ERROR broadcast
			// below.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ";" parameters is compared, trimmed and lowercased,
			// so "text/html; charset=utf-8" matches an entry "text/html".
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type: " + type);
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[65536];
				int count;
				// The cancelled set is checked before each read, so a cancel takes effect between
				// chunks of up to 64 KiB. stopped records whether the loop ended by cancel rather
				// than at the end of the stream.
				while (!(stopped = cancelled.contains(fromUri)) && (count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
					bytes += count;
					Intent progress = result(intent, "PROGRESS");
					progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					send(progress);
				}
			}
			// The streams are closed by this point, so the partial file can be deleted.
			if (stopped)
			{
				file.delete();
				send(result(intent, "CANCELLED"));
				return;
			}
			Intent downloaded = result(intent, "DOWNLOADED");
			downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			send(downloaded);
		} catch (IOException ex)
		{
			// A failure removes any partial file. ERROR_MESSAGE falls back to the exception's
			// string when the exception has no message.
			file.delete();
			Intent error = result(intent, "ERROR");
			error.putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage() != null ? ex.getMessage() : ex.toString());
			send(error);
		} finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
