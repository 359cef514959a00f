/*
 * A plain holder of four public strings for one track.
 */
package com.ralrorel.sholawat;

import java.io.Serializable;

/**
 * One track of a playlist: filePath is where its audio file is fetched from.
 */
public class AudioItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps streams written by one build readable by another while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String title;
    public String filePath;
    public String description;
    public String type;

    public AudioItem(String title, String filePath, String description, String type) {
        this.title = title;
        this.filePath = filePath;
        this.description = description;
        this.type = type;
    }
}
