/*
 * Ties AudioPlayerActivity to the Audioplayer_1599482331_d0cb0e3dd5 playlist manager: the hooks
 * return its class, action prefix and load intent, and keep the current playlist in its static
 * state. Track-level hooks build new objects of this screen's own listener classes, each bound to
 * the item passed in, and those objects write back into the fields declared here.
 */
package com.lanvifen;

import android.app.Service;
import android.content.Intent;

/**
 * A player screen: its playlist comes from Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.
 */
public class Audioplayer_1599482331_d0cb0e3dd5 extends AudioPlayerActivity {

	/** The last download error that the download listener kept. */
	String downloadMessage;
	/**
	 * Filled by this screen's TrackInfoListener or TrackInfoFallback; infoComment is always blank
	 * there, and infoFileName holds the item's location.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;
	/**
	 * Set true by both of those paths once the fields are filled; the toast path leaves it alone.
	 */
	boolean trackInfoShown;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	int[] sampleArrays() {
		return new int[] {R.array.audioplayer_1599482331_d0cb0e3dd5_files, R.array.audioplayer_1599482331_d0cb0e3dd5_titles,
				R.array.audioplayer_1599482331_d0cb0e3dd5_descriptions, R.array.audioplayer_1599482331_d0cb0e3dd5_track_types};
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new Audioplayer_1599482331_d0cb0e3dd5_TrackDownloadListener(this, item);
	}

	@Override
	String downloadError() {
		// Holds the message from the last -1 or -3 status, for example the no-connection text when
		// the cache service refuses the download, which arrives before onDownloadFinished.
		return downloadMessage;
	}

	@Override
	MetadataListener metadataListener(AudioItem item) {
		return new Audioplayer_1599482331_d0cb0e3dd5_TrackInfoListener(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1599482331_d0cb0e3dd5_TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new Audioplayer_1599482331_d0cb0e3dd5_UnableToGetTrackInfoToast(this);
	}

	/**
	 * Writes the info fields into the text of dialog 2.
	 */
	static void updateTrackInfoText(Audioplayer_1599482331_d0cb0e3dd5 player) {
		// The last line is labelled with info_location and shows infoFileName.
		player.trackInfoText = player.infoLine(R.string.info_title, player.infoTitle) +
				player.infoLine(R.string.info_artist, player.infoArtist) +
				player.infoLine(R.string.info_album, player.infoAlbum) +
				player.infoLine(R.string.info_genre, player.infoGenre) +
				player.infoLine(R.string.info_comment, player.infoComment) +
				player.infoLine(R.string.info_location, player.infoFileName);
	}
}
