/*
 * Runs off the main thread after being made a foreground service. It prefers the live registered
 * map, so other holders of that map see the change. A map read from the file, or made new when the
 * file is missing, is only written back and never registered. Any IOException from reading or
 * writing turns the answer into ERROR.
 */
package com.lanvifen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the cache of the file AUDIO_CACHE_FILENAME, the one
 * registered under that name or else the one stored in it, and writes that file. The answer,
 * SAVED or ERROR, carries the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lanvifen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanvifen.extra.KEY");
        String path = intent.getStringExtra("com.lanvifen.extra.PATH");
        String action = "com.lanvifen.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                try (InputStream in = openFileInput(filename))
                {
                    cache = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error: the key goes into a fresh map at the default
                    // size.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and cached are set before the status because setStatus notifies the status
            // listener, which then sees the item complete.
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.lanvifen.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied whole, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
