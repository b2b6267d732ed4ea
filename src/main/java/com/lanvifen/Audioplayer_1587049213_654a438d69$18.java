package com.lanvifen;

/**
 * Used when no metadata is available. It follows the same steps as the metadata callback with all
 * tag fields empty, but access$5500 runs before the fields are set instead of after hasInfo.
 */
final class Audioplayer_1587049213_654a438d69$18 implements Runnable {
	final Audioplayer_1587049213_654a438d69 outer;

	final AudioItem item;

	Audioplayer_1587049213_654a438d69$18(Audioplayer_1587049213_654a438d69 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);

		Audioplayer_1587049213_654a438d69.access$5300(outer);
		Audioplayer_1587049213_654a438d69.access$5500(outer);
		outer.trackName = item.title;
		outer.artist = "";
		outer.album = "";
		outer.year = "";
		outer.comment = "";
		outer.path = item.location;
		Audioplayer_1587049213_654a438d69.access$5100(outer);
		outer.hasInfo = true;
		outer.showDialog(2);
	}
}
