/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll progress through the static
 * is/read helpers. Loading reads a file through a PlaylistLoader, rejects it if too old, and
 * stores the result in the static loadedPlaylist. Expanding starts from that stored playlist, adds
 * tracks from four string-array resources through a PlaylistExpander, replaces loadedPlaylist and
 * can then save it. Cancel intents are intercepted in onStartCommand on the main thread, so they
 * can flag a job already running.
 */
package com.lanvifen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587051099_1111337710_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding only the status string under PREFS_STATUS; readStatus and
	 * saveStatus share it.
	 */
	private static final String PREFS_NAME = "com.lanvifen.Audioplayer_1587051099_1111337710.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.lanvifen.Audioplayer_1587051099_1111337710.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.lanvifen.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Volatile fields are read by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance; expand and save start from whatever
	 * was last stored here.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1587051099_1111337710_PlaylistManager() {
		super("Audioplayer_1587051099_1111337710_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in load off, because load only compares ages when
	 * maxAgeMillis is above zero.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587051099_1111337710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and sets the matching
     * status in each case except cancellation. Example: with maxAgeMillis 86400000 and a file
     * timestamp 90000000 ms before the start, ageMillis exceeds the limit and the status becomes
     * STALE. A timestamp later than the start gives a negative age and is also STALE.
     */
    private Playlist load(final String fileName, final long maxAgeMillis) {
    	Playlist result;

    	result = null;
    	// Kept in a field rather than a local so onStartCommand and onDestroy can mark it
    	// cancelled mid-read.
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null) {
        	try
        	{
        		long ageMillis;
        		final long startTimeMillis;

        		startTimeMillis = System.currentTimeMillis();
        		playlistStore.read(this, fileName);
        		if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                	ageMillis = startTimeMillis - playlistStore.timestamp;
                	if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                		setStatus(PlaylistStatus.STALE);
                	}
                	else {
                		// The playlist is built only after the freshness check passes, and
                		// AudioService hears of it before the loaded broadcast goes out.
                		result = playlistStore.readPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(result);
                	}
        		}
        		else if (playlistStore.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	catch (final FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (final IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	return result;
    }
    
    /**
     * Gives UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus result;
    	SharedPreferences prefs;

    	result = PlaylistStatus.UNKNOWN;
		prefs =
			context.getSharedPreferences(
					PREFS_NAME,
					MODE_PRIVATE
			);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Any null or empty input, or an IOException from the write, ends in ERROR_SAVING plus an
	 * error broadcast. Success sends the saved broadcast with the file name.
	 */
	private void save(final Playlist playlist, final String fileName) {
		boolean error;

		error = true;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try
				{
					playlistStore.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					error = false;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field feeds the status extra of broadcasts, and the persisted copy is what the static
	 * query helpers read.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastSaved(final String fileName) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key,
			final PlaylistStatus value) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;

		prefs =
				getSharedPreferences(
						PREFS_NAME,
						MODE_PRIVATE
				);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra lets receivers tell which stage failed; the file name and playlist id are
	 * added only when known.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status;

		status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status;

		status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers all rely on this manager, so no intent can be handled before
		// onCreate sets it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish; the expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Resources resources;
		String action;
		Playlist playlist;

		// IntentService delivers intents here one at a time, so load, expand and save never
		// overlap.
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename;
				final long maxAgeMillis;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is 86400000 ms, that is 24 hours;
				// createLoadIntent always passes 0 instead.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = load(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
				        if (playlist != null) {
				        	final Intent bcastIntent = new Intent();

				        	bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Stored before broadcasting, so a receiver calling getLoadedPlaylist
				        	// already sees the new playlist.
				        	loadedPlaylist = playlist;
				        	bcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(bcastIntent);
				        }
					}
					else {
						final Intent bcastIntent = new Intent();

						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that load left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs an earlier load or setLoadedPlaylist call; without one, the
				// final else branch reports ERROR_EXPANDING.
				playlist = Audioplayer_1587051099_1111337710_PlaylistManager.loadedPlaylist;
				if (playlist != null) {
					final String playlistId;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final boolean saveAfterExpanding;
					final String filename;
					Playlist expandedPlaylist;

					playlistId = playlist.id;
					// Resource ids come from the intent, and each one defaults to 0 when its extra
					// is absent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name disables saving after expansion. A null name does not,
					// and save then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist == null || (resources = getResources()) == null) {
						expandedPlaylist = null;
					}
					else {
						expandedPlaylist = null;
						// The expander keeps the source id and name, and the description, link,
						// category and options are copied onto it below.
						playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistBuilder != null) {
							final String[] soundFiles;
							final String[] titles;
							final String[] descriptions;
							final String[] trackTypes;

							soundFiles = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.link = playlist.link;
							playlistBuilder.category = playlist.category;
							playlistBuilder.options = playlist.options;
							// The four arrays are handed over together as per-track files, titles,
							// descriptions and types.
							expandedPlaylist = playlistBuilder.addTracks(soundFiles, titles, descriptions, trackTypes).build();
						}
					}
					// If the expander was cancelled during the build, that outcome wins over any
					// playlist it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
				        	final Intent bcastIntent = new Intent();

				        	bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The expanded playlist replaces the loaded one, so a later save
				        	// action writes the expanded form.
				        	loadedPlaylist = expandedPlaylist;
				        	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        	broadcastManager.sendBroadcast(bcastIntent);
				        }
						if (saveAfterExpanding) {
							// save moves the status on through SAVING to SAVED or ERROR_SAVING
							// after EXPANDED was already broadcast.
							save(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before validation, so a failed save still passes through SAVING and then
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				save(Audioplayer_1587051099_1111337710_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before an intent is queued, so cancellation
		// reaches a job that onHandleIntent is still running. The cancel intent is still passed to
		// super and queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Asks the service to stop. onDestroy runs only after queued work ends, and it cancels
			// any loader or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
