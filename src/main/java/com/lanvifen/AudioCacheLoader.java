/*
 * Runs on the IntentService worker thread, one request at a time: it opens the named file, parses
 * it with AudioCacheMap.read at the service's default size, and registers the map through putCache
 * only when parsing succeeds. Every request ends in exactly one local broadcast. Its action tells
 * a missing file apart from a read or parse failure.
 */
package com.lanvifen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder and registers what it read with
 * AudioCacheService.putCache before it broadcasts LOADED. FILENAME and MERGE_AND_DELETE of the
 * request come back with every answer.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
        String action;
        try (InputStream in = openFileInput(filename))
        {
            AudioCacheService.putCache(filename, AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
            action = "com.lanvifen.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it has to be caught before the general
            // case to get its own answer.
            action = "com.lanvifen.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A malformed line, which AudioCacheMap.read throws as IOException, also ends up here.
            action = "com.lanvifen.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanvifen.extra.FILENAME", filename);
        // A request without MERGE_AND_DELETE answers false.
        result.putExtra("com.lanvifen.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.lanvifen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
