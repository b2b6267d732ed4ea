package com.lanvifen;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG). The info fields
 * and dialog 2 are left untouched.
 */
final class Audioplayer_1587049211_5d82c8a09a$19
    implements Runnable {

    final Audioplayer_1587049211_5d82c8a09a audioPlayer;

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1587049211_5d82c8a09a$19(Audioplayer_1587049211_5d82c8a09a audioplayer_1587049211_5d82c8a09a) {
        audioPlayer = audioplayer_1587049211_5d82c8a09a;
    }
}
