package com.lanvifen;

/**
 * Marks a class that follows the events of the audio cache.
 */
public interface CacheEventListener
{
}
