/*
 * Posted to the main thread when reading the tags throws.
 */
package com.lanvifen;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. The info fields and dialog 2 are left
 * untouched.
 */
final class Audioplayer_1587049211_5d82c8a09a_UnableToGetTrackInfoToast
    implements Runnable {

    final Audioplayer_1587049211_5d82c8a09a audioPlayer;

    @Override
    public final void run() {
        // The retriever is not released here; onDestroy or a later lookup's listener releases it.
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1587049211_5d82c8a09a_UnableToGetTrackInfoToast(Audioplayer_1587049211_5d82c8a09a audioPlayer) {
        this.audioPlayer = audioPlayer;
    }
}
