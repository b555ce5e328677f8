/*
 * Holds the fixed fields of one playlist track. It is Serializable with a fixed serialVersionUID,
 * so stored instances read back as long as the fields stay compatible.
 */
package com.solrara.lagubtskpop;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String title;
    /**
     * The track's file path or URL.
     */
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
