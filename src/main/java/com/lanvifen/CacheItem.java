/*
 * A mutable record with public fields; copy gives an independent item with the same five values,
 * and since path is a String the copy shares nothing changeable with the source.
 */
package com.lanvifen;

/**
 * One URL's entry in an AudioCacheMap: where its file is, whether that file is complete, how far a
 * download got and what is happening to it now.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public String path = "";
    public boolean cached;
    public int size;
    public int progress;

    /**
     * A fresh item: nothing cached, no path, READY.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Package-private, so only code in com.lanvifen can take a snapshot.
     */
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.path = path;
        item.cached = cached;
        item.size = size;
        item.progress = progress;
        return item;
    }
}
