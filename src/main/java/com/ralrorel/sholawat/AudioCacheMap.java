/*
 * Builds every cache state on an access-ordered LinkedHashMap: put adds at the newest end and
 * evicts from the oldest until the size fits the capacity. The setters go through item(), which
 * creates entries on demand, while getItem returns a detached empty item, so lookups of unknown
 * keys add nothing. write and read turn the map into tab-separated lines and back, in eviction
 * order.
 */
package com.ralrorel.sholawat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Cache items keyed by URI, kept in order of use. Past its capacity the least recently used item
 * is dropped and its downloaded file deleted. Every method is synchronized, since the loader,
 * saver and updater services use a map on their worker threads.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean ok);
	}

	/**
	 * With capacity 0 every item put is evicted at once, so this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	AudioCache.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	/**
	 * The third argument true orders iteration least recently accessed first; get and put count as
	 * access, containsKey and iteration do not.
	 */
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * On Android java.io.tmpdir is the app's cache folder, so no Context is needed here.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	public String createPath(String uri)
	{
		return new File(getDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
	}

	private CacheItem put(CacheItem item)
	{
		items.put(item.key, item);
		// Example: capacity 2 holding A and B, where A was just read, is ordered B, A; putting C
		// gives B, A, C and drops B.
		while (items.size() > capacity)
		{
			Iterator<CacheItem> oldest = items.values().iterator();
			CacheItem dropped = oldest.next();
			oldest.remove();
			// A file that is already gone counts as deleted, and the delete happens whether or not
			// a listener is set.
			if (dropped.downloaded && dropped.path.length() > 0)
			{
				File file = new File(dropped.path);
				boolean ok = !file.exists() || file.delete();
				if (deleteListener != null)
					deleteListener.onDeleted(dropped.key, dropped.path, ok);
			}
		}
		return item;
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : put(new CacheItem(key));
	}

	/**
	 * Takes the other map's items that this one lacks, and those the other has downloaded and this
	 * one has not.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		if (other == null || other == this)
			return;
		ArrayList<CacheItem> others;
		synchronized (other)
		{
			// The values are copied under the other map's lock, so that lock is released before
			// put can evict and call the delete listener; the items themselves are shared, not
			// copied.
			others = new ArrayList<>(other.items.values());
		}
		for (CacheItem item : others)
		{
			CacheItem own = items.get(item.key);
			// Adding in the other map's order, oldest first, leaves its most recent items newest
			// here too.
			if (own == null || (item.downloaded && !own.downloaded))
				put(item);
		}
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A new empty item each time, never stored, so changes to it never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized String getKey(String path)
	{
		// Scanning the values leaves the use order unchanged.
		for (CacheItem item : items.values())
		{
			if (item.path.equals(path))
				return item.key;
		}
		return "";
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}

	public synchronized void setValue(String key, int value)
	{
		item(key).value = value;
	}

	public synchronized void setValueAndStatus(String key, int value, CacheItem.Status status)
	{
		setValue(key, value);
		setStatus(key, status);
	}

	/**
	 * Makes an item for an unknown key. The status listener hears of each change.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = items.get(key);
		// Read before item() may create the item, so a new key counts as a change even when its
		// status is READY.
		boolean changed = item == null || item.status != status;
		item(key).status = status;
		if (changed && statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	/**
	 * Writes one line an item, least recently used first: key, path, status, downloaded, value.
	 */
	synchronized void write(File file) throws IOException
	{
		try (Writer writer = new FileWriter(file))
		{
			for (CacheItem item : items.values())
				writer.write(item.key + "\t" + item.path + "\t" + item.status.name() + "\t" + item.downloaded + "\t" + item.value + "\n");
		}
	}

	/**
	 * Adds the items of a file that write made to this map, in the file's order.
	 */
	synchronized void read(File file) throws IOException
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Limit -1 keeps empty trailing fields, so an empty path still yields five fields.
				String[] fields = line.split("\t", -1);
				if (fields.length < 5)
					throw new IOException("bad cache line: " + line);
				CacheItem item = new CacheItem(fields[0]);
				item.path = fields[1];
				item.status = CacheItem.Status.valueOf(fields[2]);
				item.downloaded = Boolean.parseBoolean(fields[3]);
				item.value = Integer.parseInt(fields[4]);
				// Lines past capacity push out the earliest ones, deleting their downloaded files.
				put(item);
			}
		} catch (IllegalArgumentException ex)
		{
			// valueOf and parseInt throw IllegalArgumentException (NumberFormatException is one);
			// items read before the bad line stay in the map.
			throw new IOException(ex);
		}
	}
}
