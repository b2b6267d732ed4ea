/*
 * Keeps only the outer player, which also serves as the Context for the toast; unlike the success
 * and fallback paths it never sets hasInfo or shows dialog 2.
 */
package com.lanvifen;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports by toast, leaving the track fields untouched.
 */
final class Audioplayer_1587049213_654a438d69_UnableToGetTrackInfoToast implements Runnable {
	final Audioplayer_1587049213_654a438d69 outer;

	Audioplayer_1587049213_654a438d69_UnableToGetTrackInfoToast(Audioplayer_1587049213_654a438d69 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
