/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. The last loaded or expanded playlist sits in a
 * static field shared by every instance and caller, so an expand or save works on whatever that
 * field holds. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, which lets other components poll progress through the static readers. Cancel
 * intents are caught in onStartCommand on the main thread, where they set flags and cancel the
 * loader or expander that the worker checks while it runs.
 */
package com.lanvifen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via local broadcasts.
 */
public class Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names and also the SharedPreferences file name
     * used by putStatus and readStatus; getActionPrefix returns it with a trailing dot.
     */
    public static final String PLAYLIST_MANAGER_PREFIX = "com.lanvifen.Audioplayer_1599482331_d0cb0e3dd5.PlaylistManager";

    /**
     * Action names that onHandleIntent compares against the incoming intent action to pick a
     * branch.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
    /**
     * Cancel is acted on in onStartCommand, because IntentService handles intents one after
     * another and a queued cancel would only arrive after the running job had finished.
     */
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + ".action.CANCEL";

    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Broadcast when playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when playlist has been loaded.
     * The playlist is available in "currentPlaylist".
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when playlist loading has failed.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when playlist has been expanded.
     * The playlist is then available in "currentPlaylist".
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent on cancel and on most failures; it carries the status name at that moment, plus the
     * filename or the playlist id when one is known.
     */
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

    /**
     * Extra keys shared by request intents and broadcasts; EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * appear in both.
     */
    private static final String EXTRA_FILENAME = "com.lanvifen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.lanvifen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource id extras name string arrays; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RESOURCE_ID = "com.lanvifen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.lanvifen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.lanvifen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.lanvifen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the expand request's filename is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvifen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.lanvifen.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back with valueOf.
     */
    private static final String EXTRA_STATUS = "com.lanvifen.PlaylistManager.extra.STATUS";

    // Default maximum playlist age: one day
    private static final long DEFAULT_MAX_MILLISECS_TO_USE_STALE_PLAYLIST = 86400000;

    // Playlist most recently loaded or expanded
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super is used for the worker thread.
     */
    public Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager() {
        super(Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check, since loadPlaylist only enforces positive
     * ages; the one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file is read, not cancelled, not failed and not too old;
     * every other path returns null, and the status tells why, except for a cancelled read, which
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                long currentTimeMilliSeconds = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // A negative age means the timestamp lies in the future
                    final long deltaTime = currentTimeMilliSeconds - loader.timestamp;
                    // With a max age of 86400000 and a timestamp 90000000 ms in the past,
                    // deltaTime exceeds the limit and the result is STALE; a timestamp one second
                    // ahead of now gives -1000, which is also STALE.
                    if (maxAgeMilliseconds>0 && (deltaTime <0 || deltaTime > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The full playlist is only built once the header checks pass, so a stale file
                    // is never parsed further.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once per service instance and reused for every broadcast sent from the worker.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Do not cancel the loader if already saving
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist stores its writer in this same loader field, so skipping this while
            // SAVING lets an in-progress write finish. The expander below is cancelled in every
            // status.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a starting status first, so readers polling the preferences see
        // LOADING, EXPANDING or SAVING while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSeconds = intent.getLongExtra(
                        EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                        DEFAULT_MAX_MILLISECS_TO_USE_STALE_PLAYLIST
                );
                // A null or empty filename skips loading entirely and is reported as ERROR_LOADING
                // through the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Any one of three signals counts as a cancel. The cancelled flag is never
                    // cleared, so once it is set every later load in this instance takes the
                    // cancel path.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; unlike the error broadcast,
                        // this one always carries the filename.
                        if (loadedPlaylist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (loadedPlaylist != null) {
                                // Broadcast loaded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        // Reached on cancel even when a playlist was loaded; in that case it is
                        // not made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on the playlist most recently loaded or expanded, so a load or
                // setCurrentPlaylist must come first.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;

                // With no current playlist the request fails at once as ERROR_EXPANDING, without a
                // playlist id.
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;

                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checks the flag before any resource arrays are read, so a cancel that
                    // arrived first skips the whole build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source's id and name, and below its base
                            // path, extension, default title and default track type; the four
                            // arrays are then added and built into a new playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesArrayId);
                                final String[] titles = res.getStringArray(titlesArrayId);
                                final String[] descriptions = res.getStringArray(descArrayId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                expander.basePath = sourcePlaylist.basePath;
                                expander.fileExtension = sourcePlaylist.fileExtension;
                                expander.defaultTitle = sourcePlaylist.defaultTitle;
                                expander.defaultTrackType = sourcePlaylist.defaultTrackType;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after the build, because onStartCommand may cancel the expander
                    // while addTracks or build is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the playlist is made current and
                            // broadcast, the same order as for a load.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                // Broadcast: new playlist is expanded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on this same worker call, after the expanded
                            // broadcast, and sends its own saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Setting SAVING here also keeps onDestroy from cancelling the loader that
                // savePlaylist is about to use.
                setStatus(PlaylistStatus.SAVING);

                final Playlist sourcePlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(sourcePlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every startService call, so a cancel can reach a job the
        // worker is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is seen by the worker's checks in the load and expand branches; the
                // loader and expander are stopped directly.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which also brings on onDestroy's cancellation; super
                // still queues the intent, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX + ".";
    }

    /**
     * Any path that does not reach the return after broadcastPlaylistSaved falls through to
     * ERROR_SAVING. This covers null or empty inputs and a failed write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer goes into the shared loader field so that onDestroy and a cancel can
            // still reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // If reached here, saving failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts and onDestroy, while the persisted copy serves the static
        // readers in other components.
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, which here happens on the
        // worker thread, so the status is stored before the next step runs.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN until some status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, 0);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Uses the status field as it stands, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        // A static field, so the playlist outlives the service instance and is seen by every
        // caller in the process.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so it works from any component without a reference to the
        // service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        // Expanding counts as loading too.
        PlaylistStatus status = readStatus(contextWrapper);
        // A status of EXPANDING counts as loading as well as expanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        // Expanding counts as saving too.
        PlaylistStatus status = readStatus(contextWrapper);
        // A status of EXPANDING also counts as saving, because an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Called by the service after a successful load or expand; any other caller replaces the
        // playlist that the next expand or save will use.
        Audioplayer_1599482331_d0cb0e3dd5_PlaylistManager.currentPlaylist = playlist;
    }
}
