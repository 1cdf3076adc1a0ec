package com.nordeto.blackpinkmusicalbum;

/**
 * A track's details as its file's tags give them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
