package com.nordeto.blackpinkmusicalbum;

import java.io.File;

/**
 * What a Downloader fetched: the address and the file it was stored in, null when nothing was.
 */
public class FetchResult {
    public final String url;
    public final File file;

    public FetchResult(String url, File file) {
        this.url = url;
        this.file = file;
    }
}
