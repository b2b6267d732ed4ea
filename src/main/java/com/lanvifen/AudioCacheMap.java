/*
 * Holds the download state of each URL in a LinkedHashMap kept in access order. Every get or put
 * through item or getItem moves a key to the most recent end, and removeEldestEntry trims the
 * least recent one. Setters create an empty item for an unknown key, and getters hand out copies,
 * so callers never change stored items. All map access runs under the object's monitor, while the
 * status and delete callbacks are read from volatile fields. read and write move the map to and
 * from tab-separated text in least-recently-used order, so a round trip keeps that order.
 */
package com.lanvifen;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL, least recently used first. Past its size the least
 * recently used item is dropped and its cached file deleted.
 *
 * The file format is a line per item, tab separated: URL, status, cached (1 or 0), size, progress
 * and path.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String uri, String filename, boolean success);
    }

    /**
     * With maxSize 0, the entry just put is already over the limit and is removed at once, so
     * EMPTY never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback)
    {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        // The third argument, true, makes iteration follow access order rather than insertion
        // order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called after each put. Example with maxSize 2: putting A, then B, then C makes
                // the size 3, so A, the least recently used, is removed; B would go instead if A
                // had been read since.
                if (size() <= AudioCacheMap.this.maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                // Only a cached item with a path has a file to delete; any other evicted item is
                // dropped without a callback.
                if (item.cached && item.path.length() > 0)
                {
                    boolean success = new File(item.path).delete();
                    // The volatile field is read once into a local so that the null check and the
                    // call see the same value.
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null)
                        callback.onDeleted(eldest.getKey(), item.path, success);
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the monitor. The get counts as a use and moves the key to the most recent end,
     * and the put of a new key can evict the oldest item.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setSize(String key, int size)
    {
        item(key).size = size;
    }

    public void setProgress(String key, int progress, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).progress = progress;
        }
        // The status listener is notified outside the lock, so it runs without holding the map's
        // monitor.
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    /**
     * A copy of the item, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key)
    {
        // Like item, this get refreshes the key's place in the order.
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key)
    {
        // containsKey leaves the access order unchanged, unlike the get in isCached and getItem.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        // The nested synchronized call to getItem is reentrant on the same monitor.
        return getItem(key).status;
    }

    public synchronized String getPath(String key)
    {
        return getItem(key).path;
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "com.lanvifen/audio_cache").getAbsolutePath();
    }

    /**
     * The cache folder plus a file name made from the URL: its hash, then the name the URL gives.
     */
    public String generatePath(String url)
    {
        // Example: a URL whose hashCode is 255 gets the prefix "ff", and a negative hashCode gives
        // eight hex digits, since toHexString prints the unsigned value. The prefix keeps apart
        // two URLs that end in the same file name.
        String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The path the key has, or the one it would get.
     */
    public String getFileName(String key)
    {
        String path = getPath(key);
        // An empty stored path falls back to the path the URL would generate.
        return path.length() > 0 ? path : generatePath(key);
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Entries are copied under the other map's monitor and inserted under this one's, and both
        // are never held at once, so two maps merging into each other at the same time can't
        // deadlock.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                // On a duplicate key, this map's item wins. New keys go in at the most recent end
                // in the other map's order, and each put may evict this map's oldest item and
                // delete its file.
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException
    {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + (item.cached ? 1 : 0) + "\t"
                    + item.size + "\t" + item.progress + "\t" + item.path + "\n");
        }
        // Flushes but doesn't close, so the caller still owns the stream.
        writer.flush();
    }

    public static AudioCacheMap read(InputStream in, int maxSize) throws IOException
    {
        // The new map has no delete callback, so items evicted while reading delete their files
        // without notice.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null)
        {
            if (line.length() == 0)
                continue;
            // The limit -1 keeps trailing empty fields, so a line ending in an empty path still
            // splits into six.
            String[] fields = line.split("\t", -1);
            if (fields.length != 6)
                throw new IOException("Bad cache line: " + line);
            CacheItem item = CacheItem.empty();
            // NumberFormatException extends IllegalArgumentException, so a bad number and an
            // unknown status name both become an IOException.
            try
            {
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.cached = "1".equals(fields[2]);
                item.size = Integer.parseInt(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Bad cache line: " + line, e);
            }
            item.path = fields[5];
            map.items.put(fields[0], item);
        }
        return map;
    }
}
