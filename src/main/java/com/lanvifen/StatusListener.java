/*
 * Callback receiving a key together with a CacheItem.Status value.
 */
package com.lanvifen;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
