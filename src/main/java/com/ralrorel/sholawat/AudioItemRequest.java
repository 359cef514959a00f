/*
 * start answers straight away when the map marks the URL as downloaded and its file exists;
 * otherwise it registers a receiver and asks the service to download. The receiver waits for a
 * broadcast about this URL and unregisters itself before calling the listener, so no later
 * broadcast reaches it.
 */
package com.ralrorel.sholawat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's audio file through the bound AudioCacheService: at once when it is cached, else
 * by downloading it. Answers on the main thread. Error codes: -1 the download failed, -2 it was
 * cancelled, -3 it could not start.
 */
public class AudioItemRequest {
    public interface Listener {
        void onResponse(AudioItemResponse response);

        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.example.sholawat.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.sholawat.extra.";
    private final AudioCacheService cache;
    private final String url;
    private final Listener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE carry the URI under FROM_URI; broadcasts for
                // other URLs are ignored.
                if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    finish();
                    listener.onResponse(new AudioItemResponse(intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            } else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
                // Only a CANCELLED status for this URL ends the request; other status changes are
                // passed over.
                if (url.equals(intent.getStringExtra(EXTRA + "FILE"))
                        && CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    finish();
                    listener.onError(CacheItem.Status.CANCELLED.name(), -2);
                }
            } else if (cache.getCacheItem(url).status == CacheItem.Status.ERROR) {
                finish();
                // A failed download's ERROR broadcast carries its message under FILE.
                listener.onError(intent.getStringExtra(EXTRA + "FILE"), -1);
            }
        }
    };

    public AudioItemRequest(AudioCacheService cache, String url, Listener listener) {
        this.cache = cache;
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        String path = cache.getItemPath(url);
        // Both checks are needed: a downloaded flag whose file has since been removed leads to a
        // fresh download.
        if (cache.isItemCached(url) && new File(path).exists()) {
            listener.onResponse(new AudioItemResponse(path));
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before download is called, so an answer sent while it runs is not missed.
        LocalBroadcastManager.getInstance(cache).registerReceiver(receiver, filter);
        if (!cache.download(url, false, false, null)) {
            finish();
            listener.onError(cache.getString(R.string.unable_to_download, url), -3);
        }
    }

    private void finish() {
        LocalBroadcastManager.getInstance(cache).unregisterReceiver(receiver);
    }
}
