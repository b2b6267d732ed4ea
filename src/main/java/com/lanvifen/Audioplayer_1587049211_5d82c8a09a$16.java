package com.lanvifen;

/**
 * Download callbacks tied to one player and the item being resolved.
 */
final class Audioplayer_1587049211_5d82c8a09a$16 implements Downloader.DownloadListener {

    final Audioplayer_1587049211_5d82c8a09a audioPlayer;
    final AudioItem item;

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult) {
        Audioplayer_1587049211_5d82c8a09a.access$3300(audioPlayer, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // only the messages of codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            // Other codes leave lastSourceError as it was, so it may still hold an earlier
            // message.
            audioPlayer.lastSourceError = s;
        }
    }

    Audioplayer_1587049211_5d82c8a09a$16(Audioplayer_1587049211_5d82c8a09a audioplayer_1587049211_5d82c8a09a, AudioItem audioitem) {
        audioPlayer = audioplayer_1587049211_5d82c8a09a;
        item = audioitem;
    }
}
