package com.lanvifen;

final class TrackInfoFallback implements Runnable
{
    final Audioplayer_1587051099_1111337710 outer;
    final AudioItem item;

    TrackInfoFallback(final Audioplayer_1587051099_1111337710 audioPlayer, final AudioItem audioItem)
    {
        this.outer = audioPlayer;
        this.item = audioItem;
    }

    /**
     * Fills the same fields as TrackInfoListener does with null track info. Unlike it, this calls
     * removeTrackInfoDialog before the fields are filled and trackInfoReady is set.
     */
    @Override
    public final void run()
    {
        // No track info: show only the item's own title and description.
        this.outer.removeDialog(3);
        Audioplayer_1587051099_1111337710.releaseRetriever(this.outer);
        Audioplayer_1587051099_1111337710.removeTrackInfoDialog(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        Audioplayer_1587051099_1111337710.updateTrackInfoText(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
