/*
 * Runnable counterpart of TrackInfoListener for a track with no readable tags: the title and path
 * come from the item, artist, album, year and comment are blanked, and dialog 2 is shown.
 */
package com.lanvifen;

/**
 * Used when no metadata is available. It follows the same steps as the metadata callback with all
 * tag fields empty, but removeTrackInfoDialog runs before the fields are set instead of after
 * hasInfo.
 */
final class Audioplayer_1587049213_654a438d69_TrackInfoFallback implements Runnable {
	final Audioplayer_1587049213_654a438d69 outer;

	final AudioItem item;

	Audioplayer_1587049213_654a438d69_TrackInfoFallback(Audioplayer_1587049213_654a438d69 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);

		Audioplayer_1587049213_654a438d69.releaseRetriever(outer);
		Audioplayer_1587049213_654a438d69.removeTrackInfoDialog(outer);
		outer.trackName = item.title;
		outer.artist = "";
		outer.album = "";
		outer.year = "";
		outer.comment = "";
		outer.path = item.location;
		Audioplayer_1587049213_654a438d69.updateTrackInfoText(outer);
		outer.hasInfo = true;
		// Shown last, after hasInfo is set, matching the order the metadata callback uses.
		outer.showDialog(2);
	}
}
