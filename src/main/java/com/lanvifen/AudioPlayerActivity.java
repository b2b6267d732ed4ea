/*
 * Base of the player screens. onCreate registers for the playlist manager's broadcasts, then asks
 * the manager to load the screen's playlist file and binds AudioCacheService. The receiver either
 * shows the loaded playlist or starts an expansion from the sample arrays. Taps download through
 * Downloader and play the result. Long presses read tags on a worker thread and report back on the
 * main thread through the screen's listener and runnables. Subclasses supply the manager, prefix,
 * sample arrays and callbacks.
 */
package com.lanvifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the four player screens share: the track list of their playlist, loaded (or on the first
 * run expanded from the screen's sample arrays) by the screen's PlaylistManager; downloads through
 * the bound AudioCacheService into a cache file named for the screen; playback through
 * AudioService; and the track info dialogs (2: the info, 3: reading it).
 */
public abstract class AudioPlayerActivity extends Activity {

	/**
	 * Prefix of the extras in the expand request.
	 */
	static final String EXTRA = "com.lanvifen.PlaylistManager.extra.";

	/**
	 * Null until the binding connects and again after a disconnect; every use checks it first.
	 */
	AudioCacheService cacheService;
	private final List<AudioItem> tracks = new ArrayList<>();
	private MediaMetadataRetriever retriever;
	/**
	 * Worker-thread results are posted here, since dialogs and views have to be touched on the
	 * main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The text of dialog 2, written by the screen's updateTrackInfoText. */
	String trackInfoText = "";

	abstract Class<? extends Service> playlistManager();

	abstract String actionPrefix();

	abstract Intent createLoadIntent(String fileName);

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Playlist getCurrentPlaylist();

	/** The string arrays of the sample playlist: files, titles, descriptions, track types. */
	abstract int[] sampleArrays();

	abstract Downloader.DownloadListener downloadListener(AudioItem item);

	/** The download error that the screen's download listener stored. */
	abstract String downloadError();

	abstract MetadataListener metadataListener(AudioItem item);

	abstract Runnable noTrackInfo(AudioItem item);

	abstract Runnable trackInfoFailure();

	final String screenName() {
		return getClass().getSimpleName();
	}

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
			// The lambdas capture this position's item, so a reused holder always acts on the item
			// it shows.
			holder.itemView.setOnClickListener(view -> onTrackTapped(item));
			holder.itemView.setOnLongClickListener(view -> {
				showTrackInfo(item);
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both end in showing the manager's current playlist.
			if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandSamplePlaylist();
			} else {
				showPlaylist(getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Each screen names its own file, for example Audioplayer_1587049211_5d82c8a09a.cache.
			cacheService.setCurrentFile(screenName() + ".cache");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load request starts, so a fast answer can't be
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(screenName() + ".playlist"));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		// A lookup still open when the screen closes gets its retriever released here.
		releaseRetriever(this);
		super.onDestroy();
	}

	private void expandSamplePlaylist() {
		// The new empty playlist, with the screen name as its id and the title as its name,
		// becomes current before the expand request is sent.
		Playlist playlist = new Playlist();
		playlist.id = screenName();
		playlist.name = getTitle().toString();
		setCurrentPlaylist(playlist);

		int[] arrays = sampleArrays();
		Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, playlistManager());
		// The index order follows sampleArrays: files, titles, descriptions, track types.
		intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
		intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
		// This is the same file name that the load request in onCreate uses.
		intent.putExtra(EXTRA + "FILENAME", screenName() + ".playlist");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		tracks.clear();
		// A null playlist leaves the list empty.
		if (playlist != null)
			tracks.addAll(playlist.tracks);
		adapter.notifyDataSetChanged();
	}

	List<AudioItem> getTracks() {
		return tracks;
	}

	void onTrackTapped(AudioItem item) {
		// A tap before the service is bound does nothing; each tap starts its own Downloader.
		if (cacheService != null)
			new Downloader(this, cacheService, item.location, downloadListener(item)).start();
	}

	/**
	 * Plays the downloaded file, or shows the download error.
	 */
	static void onTrackDownloaded(AudioPlayerActivity player, AudioItem item, DownloadResult result) {
		if (result.file != null) {
			player.startService(new Intent(player, AudioService.class).setAction(AudioService.ACTION_PLAY)
					.putExtra(AudioService.EXTRA_FILE, result.file));
		} else {
			Toast.makeText(player, player.downloadError(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the tags of the track's cached file off the main thread; a track with no cached file
	 * gets the screen's no-info runnable.
	 */
	void showTrackInfo(AudioItem item) {
		showDialog(3);
		final MetadataListener listener = metadataListener(item);
		final Runnable failure = trackInfoFailure();
		// With no bound service or no cached file, nothing is read. The no-info runnable is posted
		// rather than run, so it runs after this method returns.
		if (cacheService == null || !cacheService.hasCachedFile(item.location)) {
			mainHandler.post(noTrackInfo(item));
			return;
		}
		final String path = cacheService.getFilePath(item.location);
		final MediaMetadataRetriever reader = new MediaMetadataRetriever();
		// The field keeps the newest retriever, so that a callback's releaseRetriever or onDestroy
		// can release it.
		retriever = reader;
		new Thread(() -> {
			try {
				reader.setDataSource(path);
				TrackInfo info = new TrackInfo();
				String[] tags = {reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
						reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
				// Example: if only the year tag is present, the info has empty artist, album and
				// genre and the year set. If all four tags are missing, the result is null, which
				// the listener takes as no metadata.
				boolean any = false;
				for (String tag : tags)
					any |= tag != null;
				info.artist = tags[0] != null ? tags[0] : "";
				info.album = tags[1] != null ? tags[1] : "";
				info.genre = tags[2] != null ? tags[2] : "";
				info.year = tags[3] != null ? tags[3] : "";
				final TrackInfo result = any ? info : null;
				mainHandler.post(() -> listener.onTrackInfo(result));
			} catch (RuntimeException e) {
				// setDataSource throws a RuntimeException for a path it can't open, and that ends
				// in the failure runnable.
				mainHandler.post(failure);
			}
		}).start();
	}

	/**
	 * The track info lookup is over; the retriever goes.
	 */
	static void releaseRetriever(AudioPlayerActivity player) {
		if (player.retriever != null) {
			try {
				player.retriever.release();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			// Nulling the field makes a second call do nothing.
			player.retriever = null;
		}
	}

	/**
	 * Drops the old dialog 2, so that showDialog(2) builds it from the new text.
	 */
	static void removeTrackInfoDialog(AudioPlayerActivity player) {
		player.removeDialog(2);
	}

	/** One line of the track info text; a missing value shows empty. */
	final String infoLine(int label, String value) {
		// Example: a label that resolves to text L and a null value give "L: " followed by a
		// newline.
		return getString(label) + ": " + (value != null ? value : "") + "\n";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps the dialog it built for each id, so dialog 2's message is fixed when it
		// is first built; removeTrackInfoDialog clears it.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
