/*
 * Connects a Downloader to one track: failure messages go to the outer errorMessage field, and the
 * finished result goes, with the item, to the outer static onTrackDownloaded.
 */
package com.lanvifen;

/**
 * Download callback bound to one AudioItem; a finished result is passed to the outer instance with
 * that item.
 */
final class Audioplayer_1587049213_654a438d69_TrackDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1587049213_654a438d69 outer;

	final AudioItem item;

	Audioplayer_1587049213_654a438d69_TrackDownloadListener(Audioplayer_1587049213_654a438d69 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Audioplayer_1587049213_654a438d69.onTrackDownloaded(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int errorCode) {
		// Only codes -3 and -1 record the message on the outer instance; any other code is
		// ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			// Downloader reports both codes just before it finishes with a null file, so the
			// message is already stored when onDownloadFinished runs.
			outer.errorMessage = message;
		}
	}
}
