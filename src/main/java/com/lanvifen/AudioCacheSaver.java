/*
 * Writes one registered cache to app-private storage off the main thread and reports the outcome
 * with a local broadcast. onStartCommand promotes the service to the foreground before each
 * request is queued. onHandleIntent then looks up the map by FILENAME through
 * AudioCacheService.getCache. The static write and buildNotification are shared with
 * AudioCacheUpdater, so both services write the same format the same way.
 */
package com.lanvifen;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to that file in the app's files folder and answers
 * SAVED, or ERROR when nothing is registered under the name or the write fails. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache service, on AudioCacheService's "audio_cache" channel.
     */
    static Notification buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build();
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces any earlier contents, and try-with-resources closes the stream
        // that AudioCacheMap.write leaves open.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE))
        {
            cache.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground runs on the main thread before super queues the intent for the worker
        // thread.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Starts as ERROR, and only a finished write changes it.
        String action = "com.lanvifen.AudioCacheSaver.broadcast.ERROR";
        if (cache != null)
        {
            try
            {
                write(this, filename, cache);
                action = "com.lanvifen.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanvifen.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
