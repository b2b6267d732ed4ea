package com.lanvifen;

final class Audioplayer_1587049213_654a438d69$17 implements MetadataListener {
	final Audioplayer_1587049213_654a438d69 outer;

	final AudioItem item;

	Audioplayer_1587049213_654a438d69$17(Audioplayer_1587049213_654a438d69 outer, AudioItem item) {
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
		Audioplayer_1587049213_654a438d69.access$5300(outer);

		outer.trackName = item.title;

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

		Audioplayer_1587049213_654a438d69.access$5100(outer);

		// Set only after every track field has been assigned.
		outer.hasInfo = true;

		Audioplayer_1587049213_654a438d69.access$5500(outer);

		outer.showDialog(2);
	}
}
