/*
 * Copies metadata for one AudioItem into the player's track-info fields, refreshes the text with
 * updateTrackInfoText, then swaps dialog 3 for dialog 2.
 */
package com.lanvifen;

final class TrackInfoListener implements MetadataListener
{
    final Audioplayer_1587051099_1111337710 outer;
    final AudioItem item;

    TrackInfoListener(final Audioplayer_1587051099_1111337710 audioPlayer, final AudioItem audioItem)
    {
        this.outer = audioPlayer;
        this.item = audioItem;
    }

    /**
     * Title and description always come from the item. Artist, album and genre become empty
     * strings when trackInfo is null. trackInfoReady is set before removeTrackInfoDialog and
     * showDialog(2).
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        // The retriever is released before any field is filled, once the callback has arrived.
        Audioplayer_1587051099_1111337710.releaseRetriever(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoGenre = trackInfo.genre;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        // The comment is always cleared; this listener never takes it from trackInfo.
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        Audioplayer_1587051099_1111337710.updateTrackInfoText(this.outer);
        this.outer.trackInfoReady = true;
        Audioplayer_1587051099_1111337710.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
