package com.lanvifen;

/**
 * Fills the player's info fields from the loaded track metadata, then shows dialog 2.
 */
final class Audioplayer_1587049211_5d82c8a09a$17 implements MetadataListener {

    final Audioplayer_1587049211_5d82c8a09a audioPlayer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audioPlayer.removeDialog(3);
        Audioplayer_1587049211_5d82c8a09a.access$5300(audioPlayer);
        audioPlayer.infoTitle = item.title;
        // Null metadata leaves artist, album and genre as empty strings rather than null. The
        // comment is always empty.
        if (trackinfo != null) {
            audioPlayer.infoArtist = trackinfo.artist;
            audioPlayer.infoAlbum = trackinfo.album;
            audioPlayer.infoGenre = trackinfo.genre;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoLocation = item.location;
        Audioplayer_1587049211_5d82c8a09a.access$5100(audioPlayer);
        // Set before showDialog so the dialog finds the info ready.
        audioPlayer.trackInfoReady = true;
        Audioplayer_1587049211_5d82c8a09a.access$5500(audioPlayer);
        audioPlayer.showDialog(2);
    }

    Audioplayer_1587049211_5d82c8a09a$17(Audioplayer_1587049211_5d82c8a09a audioplayer_1587049211_5d82c8a09a, AudioItem audioitem) {
        audioPlayer = audioplayer_1587049211_5d82c8a09a;
        item = audioitem;
    }
}
