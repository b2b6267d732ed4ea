/*
 * Plugs one playlist manager service into AudioPlayerActivity: each hook either returns that
 * manager's class or forwards to its static methods, so the current playlist is held by the
 * manager rather than by this screen instance. The per-track hooks each build a new object bound
 * to the AudioItem passed in, so a late callback still refers to its own track.
 */
package com.lanvifen;

import android.app.Service;
import android.content.Intent;

/**
 * A player screen: its playlist comes from Audioplayer_1587051099_1111337710_PlaylistManager.
 */
public class Audioplayer_1587051099_1111337710 extends AudioPlayerActivity {

	/** The last download error that the download listener kept. */
	String downloadErrorMessage;
	/**
	 * Read by updateTrackInfoText in this order: title, artist, album, genre, comment,
	 * description.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
	boolean trackInfoReady;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1587051099_1111337710_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1587051099_1111337710_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1587051099_1111337710_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1587051099_1111337710_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1587051099_1111337710_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	int[] sampleArrays() {
		// Four resource arrays in the order files, titles, descriptions, track types, the same
		// order PlaylistExpander.addTracks takes its arrays.
		return new int[] {R.array.audioplayer_1587051099_1111337710_files, R.array.audioplayer_1587051099_1111337710_titles,
				R.array.audioplayer_1587051099_1111337710_descriptions, R.array.audioplayer_1587051099_1111337710_track_types};
	}

	@Override
	Downloader.DownloadListener downloadListener(AudioItem item) {
		return new TrackDownloadListener(this, item);
	}

	@Override
	String downloadError() {
		// Null until a download error has been kept; nothing in this class clears it between
		// downloads.
		return downloadErrorMessage;
	}

	@Override
	MetadataListener metadataListener(AudioItem item) {
		return new TrackInfoListener(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoFailure() {
		return new UnableToGetTrackInfoToast(this);
	}

	/**
	 * Writes the info fields into the text of dialog 2.
	 */
	static void updateTrackInfoText(Audioplayer_1587051099_1111337710 player) {
		// Each line comes from infoLine with its label resource, and the six are joined with no
		// separator added here.
		player.trackInfoText = player.infoLine(R.string.info_title, player.trackInfoTitle) +
				player.infoLine(R.string.info_artist, player.trackInfoArtist) +
				player.infoLine(R.string.info_album, player.trackInfoAlbum) +
				player.infoLine(R.string.info_genre, player.trackInfoGenre) +
				player.infoLine(R.string.info_comment, player.trackInfoComment) +
				player.infoLine(R.string.info_description, player.trackInfoDescription);
	}
}
