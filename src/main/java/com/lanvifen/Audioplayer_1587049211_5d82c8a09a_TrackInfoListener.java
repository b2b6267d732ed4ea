/*
 * Runs on the main thread with the result of showTrackInfo's worker: a TrackInfo whose fields are
 * never null, or null when the file had none of the four tags. It closes the progress dialog,
 * releases the retriever, rebuilds the info text and shows dialog 2 afresh.
 */
package com.lanvifen;

/**
 * Fills the player's info fields from the loaded track metadata, then shows dialog 2.
 */
final class Audioplayer_1587049211_5d82c8a09a_TrackInfoListener implements MetadataListener {

    final Audioplayer_1587049211_5d82c8a09a audioPlayer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        Audioplayer_1587049211_5d82c8a09a.releaseRetriever(audioPlayer);
        // Title and location come from the playlist item, not from the tags, and the year read
        // into TrackInfo is not used on this screen.
        audioPlayer.infoTitle = item.title;
        // Null metadata leaves artist, album and genre as empty strings rather than null. The
        // comment is always empty.
        if (trackInfo != null) {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
            audioPlayer.infoGenre = trackInfo.genre;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoLocation = item.location;
        Audioplayer_1587049211_5d82c8a09a.updateTrackInfoText(audioPlayer);
        // Set before showDialog so the dialog finds the info ready.
        audioPlayer.trackInfoReady = true;
        // Done after the text is updated and before showDialog, so the rebuilt dialog 2 takes the
        // new text.
        Audioplayer_1587049211_5d82c8a09a.removeTrackInfoDialog(audioPlayer);
        audioPlayer.showDialog(2);
    }

    Audioplayer_1587049211_5d82c8a09a_TrackInfoListener(Audioplayer_1587049211_5d82c8a09a audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
}
