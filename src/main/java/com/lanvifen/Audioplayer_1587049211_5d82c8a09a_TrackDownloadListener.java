/*
 * Created for each tap by the screen's downloadListener. Status callbacks keep selected messages
 * in the screen's lastSourceError. The finished callback passes the result to
 * AudioPlayerActivity.onTrackDownloaded, which plays the file or shows that stored message.
 */
package com.lanvifen;

/**
 * Download callbacks tied to one player and the item being resolved.
 */
final class Audioplayer_1587049211_5d82c8a09a_TrackDownloadListener implements Downloader.DownloadListener {

    final Audioplayer_1587049211_5d82c8a09a audioPlayer;
    final AudioItem item;

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Audioplayer_1587049211_5d82c8a09a.onTrackDownloaded(audioPlayer, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only the messages of codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            // Other codes leave lastSourceError as it was, so it may still hold an earlier
            // message.
            audioPlayer.lastSourceError = message;
        }
    }

    Audioplayer_1587049211_5d82c8a09a_TrackDownloadListener(Audioplayer_1587049211_5d82c8a09a audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
}
