package com.lanvifen;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The app's playback service: PLAY with a FILE plays that file. Playback belongs to one playlist,
 * the one read last by a playlist manager; when that playlist is replaced by its expansion, what
 * plays stops.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.lanvifen.AudioService.action.PLAY";
	static final String EXTRA_FILE = "com.lanvifen.extra.FILE";

	private static volatile Playlist playlist;
	private static volatile AudioService running;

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
	 * The source playlist is being replaced by its expansion: when playback belonged to it, it no
	 * longer does, and what plays stops.
	 */
	static void onPlaylistExpanded(Playlist source) {
		if (source != null && source == playlist) {
			playlist = null;
			new Handler(Looper.getMainLooper()).post(() -> {
				AudioService service = running;
				if (service != null)
					service.stop();
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
			play(intent.getStringExtra(EXTRA_FILE));
		return START_NOT_STICKY;
	}

	private void play(String file) {
		stop();
		player = new MediaPlayer();
		try {
			player.setDataSource(file);
			player.prepare();
			player.start();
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
		if (running == this)
			running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
