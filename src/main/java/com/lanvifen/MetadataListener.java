/*
 * The player screens return one per track from metadataListener(item).
 */
package com.lanvifen;

/**
 * Told on the main thread what a track's file holds: its tags, or null when it holds none.
 */
public interface MetadataListener {

	void onTrackInfo(TrackInfo trackInfo);
}
