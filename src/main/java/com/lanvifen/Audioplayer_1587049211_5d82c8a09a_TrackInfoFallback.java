/*
 * Posted to the main thread by showTrackInfo when there is no bound cache service or no cached
 * file for the item. It closes the progress dialog and shows dialog 2 built from the item alone.
 */
package com.lanvifen;

/**
 * Used when no metadata is available. Only title and location come from the item; every other info
 * field is empty.
 */
final class Audioplayer_1587049211_5d82c8a09a_TrackInfoFallback
    implements Runnable {

    final Audioplayer_1587049211_5d82c8a09a audioPlayer;
    final AudioItem item;

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        // No retriever was made for this lookup, but one left from an earlier lookup is released
        // here.
        Audioplayer_1587049211_5d82c8a09a.releaseRetriever(audioPlayer);
        // Dropping the stored dialog 2 before the text changes makes showDialog(2) build it anew.
        Audioplayer_1587049211_5d82c8a09a.removeTrackInfoDialog(audioPlayer);
        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoLocation = item.location;
        Audioplayer_1587049211_5d82c8a09a.updateTrackInfoText(audioPlayer);
        // trackInfoReady is set before showDialog(2), as in the metadata path.
        audioPlayer.trackInfoReady = true;
        audioPlayer.showDialog(2);
    }

    Audioplayer_1587049211_5d82c8a09a_TrackInfoFallback(Audioplayer_1587049211_5d82c8a09a audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
}
