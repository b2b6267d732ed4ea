/*
 * Forwards download callbacks for one AudioItem to the player: a finished download goes to
 * onTrackDownloaded with the stored player and item, and a status message is kept in
 * downloadErrorMessage only for progress values -3 and -1.
 */
package com.lanvifen;

final class TrackDownloadListener implements Downloader.DownloadListener
{
    final Audioplayer_1587051099_1111337710 outer;
    final AudioItem item;

    TrackDownloadListener(final Audioplayer_1587051099_1111337710 audioPlayer, final AudioItem audioItem)
    {
        this.outer = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult downloadResult)
    {
        Audioplayer_1587051099_1111337710.onTrackDownloaded(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onStatus(final String message, final int progress)
    {
        if ((progress == -3) || (progress == -1))
        {
            this.outer.downloadErrorMessage = message;
        }
    }
}
