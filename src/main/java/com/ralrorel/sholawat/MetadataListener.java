/*
 * A one-method callback that hands a TrackMetadata result to its listener.
 */
package com.ralrorel.sholawat;

public interface MetadataListener {
    /**
     * Called on the main thread, with null when the file has no tags.
     */
    void onMetadata(TrackMetadata metadata);
}
