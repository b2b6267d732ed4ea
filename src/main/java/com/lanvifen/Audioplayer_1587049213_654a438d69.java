/*
 * Same wiring as the other screen, bound to Audioplayer_1587049213_654a438d69_PlaylistManager, its
 * sample arrays and its own callback classes. errorMessage is what downloadError returns for the
 * base class's toast. The info fields are read by updateTrackInfoText, which writes trackInfoText
 * before dialog 2 is shown.
 */
package com.lanvifen;

import android.app.Service;
import android.content.Intent;

/**
 * A player screen: its playlist comes from Audioplayer_1587049213_654a438d69_PlaylistManager.
 */
public class Audioplayer_1587049213_654a438d69 extends AudioPlayerActivity {

	/** The last download error that the download listener kept. */
	String errorMessage;
	/**
	 * Read by updateTrackInfoText; a null field shows as an empty value through infoLine.
	 */
	String trackName, artist, album, year, comment, path;
	boolean hasInfo;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1587049213_654a438d69_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1587049213_654a438d69_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1587049213_654a438d69_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1587049213_654a438d69_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1587049213_654a438d69_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	int[] sampleArrays() {
		// The order must match the base class, files, titles, descriptions, track types, because
		// expandSamplePlaylist reads them by index.
		return new int[] {R.array.audioplayer_1587049213_654a438d69_files, R.array.audioplayer_1587049213_654a438d69_titles,
				R.array.audioplayer_1587049213_654a438d69_descriptions, R.array.audioplayer_1587049213_654a438d69_track_types};
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new Audioplayer_1587049213_654a438d69_TrackDownloadListener(this, item);
	}

	@Override
	String downloadError() {
		return errorMessage;
	}

	@Override
	MetadataListener metadataListener(AudioItem item) {
		return new Audioplayer_1587049213_654a438d69_TrackInfoListener(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1587049213_654a438d69_TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audioplayer_1587049213_654a438d69_UnableToGetTrackInfoToast(this);
	}

	/**
	 * Writes the info fields into the text of dialog 2.
	 */
	static void updateTrackInfoText(Audioplayer_1587049213_654a438d69 player) {
		// This screen shows the year where the other screen shows the genre, and keeps the same
		// six-line layout ending in the location.
		player.trackInfoText = player.infoLine(R.string.info_title, player.trackName) +
				player.infoLine(R.string.info_artist, player.artist) +
				player.infoLine(R.string.info_album, player.album) +
				player.infoLine(R.string.info_year, player.year) +
				player.infoLine(R.string.info_comment, player.comment) +
				player.infoLine(R.string.info_location, player.path);
	}
}
