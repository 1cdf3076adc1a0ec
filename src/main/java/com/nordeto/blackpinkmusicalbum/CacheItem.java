package com.nordeto.blackpinkmusicalbum;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where the downloaded file is, whether it is there, the entry's
 * status and its download progress.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
