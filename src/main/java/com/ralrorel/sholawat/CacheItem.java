/*
 * A mutable record whose public fields AudioCacheMap sets directly; a new item starts READY, not
 * downloaded, with an empty path and value 0.
 */
package com.ralrorel.sholawat;

/**
 * One cache entry: the URI it is keyed by, the local path of its file and whether that file has
 * been downloaded.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String key = "";
	public String path = "";
	public Status status = Status.READY;
	public boolean downloaded;
	public int value;

	CacheItem(String key)
	{
		this.key = key;
	}

	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
