/*
 * Started service that plays one file at a time with MediaPlayer. A PLAY request stops and
 * releases any earlier player before preparing the new one. The static playlist field is shared by
 * all callers and set by the two onPlaylist methods, while the instance fields hold the current
 * player.
 */
package com.lanvifen;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The app's playback service: PLAY with a FILE plays that file. Playback belongs to one playlist,
 * the one read or expanded last by a playlist manager.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.lanvifen.AudioService.action.PLAY";
	static final String EXTRA_FILE = "com.lanvifen.extra.FILE";

	private static volatile Playlist playlist;

	private MediaPlayer player;
	/** The file that plays, or null. */
	String playing;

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
	 * A playlist was expanded: playback now belongs to the expanded one.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
			play(intent.getStringExtra(EXTRA_FILE));
		// If the process is killed, the service is not restarted without a new request.
		return START_NOT_STICKY;
	}

	private void play(String file) {
		stop();
		player = new MediaPlayer();
		try {
			player.setDataSource(file);
			// prepare blocks until the file is ready, and it runs on the service's main thread.
			player.prepare();
			player.start();
			// Set only after start succeeds, so a failed play leaves it null.
			playing = file;
		} catch (java.io.IOException | RuntimeException e) {
			e.printStackTrace();
			stop();
		}
	}

	boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		playing = null;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
