/*
 * Immutable; path may be null when the answering broadcast had no TO_PATH.
 */
package com.ralrorel.sholawat;

/**
 * What an AudioItemRequest got: the path of the track's local file.
 */
public class AudioItemResponse {
    public final String path;

    public AudioItemResponse(String path) {
        this.path = path;
    }
}
