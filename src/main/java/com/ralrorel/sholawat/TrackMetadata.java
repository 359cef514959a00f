/*
 * An immutable holder for a track's artist, album and genre. This class accepts null for any of
 * them.
 */
package com.ralrorel.sholawat;

/**
 * The tags read from a track's file.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
