/*
 * As a Runnable, removes dialog 3 from the player and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.lanvifen;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable
{
    final Audioplayer_1587051099_1111337710 outer;

    UnableToGetTrackInfoToast(final Audioplayer_1587051099_1111337710 audioPlayer)
    {
        this.outer = audioPlayer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
