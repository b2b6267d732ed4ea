/*
 * Bound to one item, it turns a metadata result into the outer player's track fields; title and
 * path always come from the item, the rest from the tags.
 */
package com.lanvifen;

final class Audioplayer_1587049213_654a438d69_TrackInfoListener implements MetadataListener {
	final Audioplayer_1587049213_654a438d69 outer;

	final AudioItem item;

	Audioplayer_1587049213_654a438d69_TrackInfoListener(Audioplayer_1587049213_654a438d69 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fills the track fields, using empty strings when info is null, then swaps dialog 3 for
	 * dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {

		outer.removeDialog(3);
		Audioplayer_1587049213_654a438d69.releaseRetriever(outer);

		outer.trackName = item.title;

		// Only artist, album and year are taken; TrackInfo.genre is not read here.
		if (info != null) {
			outer.artist = info.artist;
			outer.album = info.album;
			outer.year = info.year;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.year = "";
		}
		// Cleared whether or not info arrived.
		outer.comment = "";

		outer.path = item.location;

		Audioplayer_1587049213_654a438d69.updateTrackInfoText(outer);

		// Set only after every track field has been assigned.
		outer.hasInfo = true;

		// Runs after hasInfo is set, unlike the fallback, which calls it before filling the
		// fields.
		Audioplayer_1587049213_654a438d69.removeTrackInfoDialog(outer);

		outer.showDialog(2);
	}
}
