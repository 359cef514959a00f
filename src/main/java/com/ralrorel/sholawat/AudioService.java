/*
 * The field is volatile, so a playlist handed over on one thread is seen at once on others.
 */
package com.ralrorel.sholawat;

/**
 * Keeps the playlist that the playlist managers last handed over. It plays nothing.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist handed) {
        playlist = handed;
    }

    static void onPlaylistExpanded(Playlist handed) {
        playlist = handed;
    }
}
