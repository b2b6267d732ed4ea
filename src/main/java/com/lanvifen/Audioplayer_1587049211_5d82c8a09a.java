/*
 * Binds AudioPlayerActivity to its own playlist manager and sample arrays, and supplies per-item
 * download and track-info callbacks that write back into this object's fields. The download
 * listener fills lastSourceError, which downloadError hands to the base class's toast. The info
 * listener and the fallback fill the info fields, then call updateTrackInfoText before showing
 * dialog 2.
 */
package com.lanvifen;

import android.app.Service;
import android.content.Intent;

/**
 * A player screen: its playlist comes from Audioplayer_1587049211_5d82c8a09a_PlaylistManager.
 */
public class Audioplayer_1587049211_5d82c8a09a extends AudioPlayerActivity {

	/** The last download error that the download listener kept. */
	String lastSourceError;
	/**
	 * Filled on the main thread by the info listener or the fallback, and read by
	 * updateTrackInfoText.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
	/**
	 * Set to true by both info paths before dialog 2 is shown.
	 */
	boolean trackInfoReady;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1587049211_5d82c8a09a_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1587049211_5d82c8a09a_PlaylistManager.getPrefix();
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1587049211_5d82c8a09a_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1587049211_5d82c8a09a_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1587049211_5d82c8a09a_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	int[] sampleArrays() {
		return new int[] {R.array.audioplayer_1587049211_5d82c8a09a_files, R.array.audioplayer_1587049211_5d82c8a09a_titles,
				R.array.audioplayer_1587049211_5d82c8a09a_descriptions, R.array.audioplayer_1587049211_5d82c8a09a_track_types};
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		// A new listener for each tap ties the callbacks to that tap's item.
		return new Audioplayer_1587049211_5d82c8a09a_TrackDownloadListener(this, item);
	}

	@Override
	String downloadError() {
		return lastSourceError;
	}

	@Override
	MetadataListener metadataListener(AudioItem item) {
		return new Audioplayer_1587049211_5d82c8a09a_TrackInfoListener(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1587049211_5d82c8a09a_TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audioplayer_1587049211_5d82c8a09a_UnableToGetTrackInfoToast(this);
	}

	/**
	 * Writes the info fields into the text of dialog 2.
	 */
	static void updateTrackInfoText(Audioplayer_1587049211_5d82c8a09a player) {
		// Six lines in a fixed order: title, artist, album, genre, comment, location. The year is
		// not shown on this screen, and a null field shows as an empty value.
		player.trackInfoText = player.infoLine(R.string.info_title, player.infoTitle) +
				player.infoLine(R.string.info_artist, player.infoArtist) +
				player.infoLine(R.string.info_album, player.infoAlbum) +
				player.infoLine(R.string.info_genre, player.infoGenre) +
				player.infoLine(R.string.info_comment, player.infoComment) +
				player.infoLine(R.string.info_location, player.infoLocation);
	}
}
