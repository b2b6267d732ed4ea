/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time, and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a
 * file through a PlaylistLoader, with an optional age check. EXPAND rebuilds the current playlist
 * from four string-array resources through a PlaylistExpander, and SAVE writes the current
 * playlist. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through getStatus. The resulting playlist lives in a static field, and a
 * CANCEL intent handled in onStartCommand marks the running loader or expander cancelled.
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

public class Audioplayer_1587049211_5d82c8a09a_PlaylistManager extends IntentService {

	// Prefix for intent actions and broadcasts:
	private static final String PREFIX = "com.lanvifen.Audioplayer_1587049211_5d82c8a09a.PlaylistManager.";

	// Prefix for intent extras:
	private static final String EXTRA_PREFIX = "com.lanvifen.PlaylistManager.";

	// Shared preferences filename:
	private static final String PREFS_FILENAME = PREFIX.substring(0, PREFIX.length()-1); // don't include trailing dot

	// Default maximum age of a playlist file when loading (24 hours):
	private static final long MAX_AGE_MILLISECONDS = 1000L * 3600L * 24L;

	// Preferences:
	private static final String STATUS = "STATUS"; // value = PlaylistStatus

	/**
	 * Shared by every instance and by the static accessors; replaced after a successful load or
	 * expand, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // set in method setStatus()
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean isCanceled = false;

	/**
	 * DEFAULT CONSTRUCTOR
	 */
	public Audioplayer_1587049211_5d82c8a09a_PlaylistManager() {
		super(Audioplayer_1587049211_5d82c8a09a_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent for loading the playlist from the given file, without staleness check.
	 *
	 * @param context - the application context
	 * @param fileName - the playlist file
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		// Explicit intent aimed at this service. Passing 0 as the max age turns off the staleness
		// check; an intent lacking the extra gets the 24-hour default in onHandleIntent.
		Intent intent = new Intent(PREFIX + "action.LOAD", null /* uri */, context, Audioplayer_1587049211_5d82c8a09a_PlaylistManager.class);

		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Tries to load a playlist from the specified file.
	 *
	 * @param fileName       - the playlist file
	 * @param maxAgeMillisec - maximum age (in milliseconds) of playlist. If the playlist file is
	 *                       out of date, the status will be updated to {@link PlaylistStatus#STALE} and
	 *                       null is returned. Set to 0, to disable staleness check.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {

		Playlist playlist = null;

		try {

			loader = new Playlist.PlaylistLoader();

			if (loader != null) {

				// Taken before reading, so age is measured from the start of the load. With max
				// 86,400,000 ms and a file stamped 25 hours earlier, age is 90,000,000, so the
				// status becomes STALE and null is returned.
				long now = System.currentTimeMillis();

				loader.read(this, fileName);

				if ((!loader.isCancelled()) && (!loader.hasFailed())) {

					long age = now - loader.timestamp;

					// A negative age, meaning a timestamp later than now, also counts as stale,
					// but only when the check is enabled.
					if ((maxAgeMillisec > 0) && ((age < 0) || (age > maxAgeMillisec))) {
						setStatus(PlaylistStatus.STALE);
					} else {

						// The playlist is parsed only once the freshness check passes, and
						// AudioService is told before onHandleIntent broadcasts.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file is told apart from
			// other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns the status of the latest asynchronous playlist opera-
	 * tion
	 *
	 * @param context the application context
	 * @return the status of the latest operation
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {

			if (prefs.contains(STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the prefix for Intent actions and Intent broadcasts.
	 *
	 * @return the prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1587049211_5d82c8a09a_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist or a null or empty file name skips the write and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {

				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached both for rejected input and after an IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus s) {

		// The field feeds broadcastError and onDestroy in this instance; the preference copy is
		// what the static getStatus reads from other components.
		status = s;
		saveStatus(STATUS, s);
	}

	private void broadcastSaved(String fileName) {

		Intent i = new Intent();

		i.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Saves the current status of the manager
	 *
	 * @param key    the key under which to store the status
	 * @param status the status' value
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whatever setStatus stored last, so callers set the error status before calling
		// this.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);

		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		// Both LOADING and EXPANDING count as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		// Both SAVING and EXPANDING count as saving.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate, which runs before any intent reaches onHandleIntent, so the
		// broadcast helpers can rely on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel loading (except saving):

		boolean saving = (status == PlaylistStatus.SAVING);

		// The loader is left alone while SAVING so a write in progress can finish; the expander is
		// cancelled in any case.
		if ((!saving) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action;

		if (intent == null)
			return;

		action = intent.getAction();

		// Load...

		if ((PREFIX + "action.LOAD").equals(action)) {

			// LOADING is stored before the file name is checked, so a bad name is recorded as
			// ERROR_LOADING right after.
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECONDS);

			if ((fileName == null) || ("".equals(fileName))) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAge);

			// Cancellation is checked after loadPlaylist returns, so even a playlist that loaded
			// fine is discarded and reported as CANCELLED_LOADING.
			if (isCanceled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {

					Intent i = new Intent();

					i.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast so receivers can call getCurrentPlaylist
					// straight away.
					currentPlaylist = playlist;

					i.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
					i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(i);
				}
				return;
			} else {
				// A null result is reported with the status loadPlaylist left behind, such as
				// STALE, NOT_FOUND or ERROR_LOADING.
				Intent i = new Intent();

				i.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				i.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);

				broadcastManager.sendBroadcast(i);
			}
			return;
		}

		// Expand...

		if ((PREFIX + "action.EXPAND").equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist; // current playlist

			// Expansion works on the playlist that an earlier load or expand left in the static
			// field.
			if ((playlist = currentPlaylist) == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String id = playlist.id;
			Playlist expanded = null;
			boolean saveAfterExpanding = false;

			// Resource IDs...

			int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

			String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// A null file name passes this test; if the save flag is set, savePlaylist then
			// rejects the name with ERROR_SAVING.
			if (!"".equals(fileName))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

			if (isCanceled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;

			} else if (playlist != null) {

				Resources resources = getResources();
				if (resources != null) {

					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);

						// Make sure expanded playlist gets the same name/
						// author/description as in the original playlist:

						expander.name = playlist.name;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.category = playlist.category;

						// The four arrays are passed together in one call, and build returns the
						// expanded playlist.
						expanded = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			// Checked after build so a cancel that arrived during expansion overrides the result.
			if ((expander != null) && (expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (expanded != null) {

				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {

					Intent i = new Intent();

					i.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expanded;

					i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expanded.id);

					broadcastManager.sendBroadcast(i);
				}

				// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, fileName);
				}

			} else { // expanded == null

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			return;
		}

		// Save...

		if ((PREFIX + "action.SAVE").equals(action)) {

			// savePlaylist stores SAVING again for valid input, and ERROR_SAVING replaces it for a
			// null playlist or bad name.
			setStatus(PlaylistStatus.SAVING);

			String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

			savePlaylist(currentPlaylist, fileName);
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here on the main thread because onHandleIntent runs queued intents one after
		// another, so a cancel queued there would wait behind the job it should stop; super still
		// queues it, and onHandleIntent ignores the action.
		if ((intent != null) && ((PREFIX + "action.CANCEL").equals(intent.getAction()))) {

			isCanceled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels any pending or running
			// expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
