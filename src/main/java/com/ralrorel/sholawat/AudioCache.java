/*
 * Declares only the callback AudioCacheMap.setStatus calls on a status change.
 */
package com.ralrorel.sholawat;

/**
 * The download cache as its users see it: items keyed by their URI, each with a status.
 */
public interface AudioCache
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
