package com.lanvifen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. Playback belongs to one playlist: the one read last by a playlist
 * manager.
 */
public class AudioService extends Service {

	private static volatile Playlist playlist;

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A fresh playlist was read: playback now belongs to it.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The source playlist is being replaced by its expansion: when playback belonged to it, it no
	 * longer does.
	 */
	static void onPlaylistExpanded(Playlist source) {
		if (source != null && source == playlist)
			playlist = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
