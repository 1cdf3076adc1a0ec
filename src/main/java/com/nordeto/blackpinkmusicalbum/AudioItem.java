package com.nordeto.blackpinkmusicalbum;

import java.io.Serializable;

/**
 * A track of an album's playlist. url is the track file's address, relative to the track_server
 * setting; path is where its file was last stored on the device.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String description;
    public String url;
    public String path = "";
    public String artist;
    public String type;
    public int track;
}
