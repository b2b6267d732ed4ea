/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. Each step records a status in a volatile field and in
 * shared preferences under "STATUS", so other components can poll it through the static read
 * helpers without an instance. LOAD reads a file through a PlaylistLoader. EXPAND rebuilds
 * currentPlaylist from string-array resources through a PlaylistExpander and can then save it.
 * SAVE writes currentPlaylist to a file. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flags the loader and expander the worker may be using.
 */
package com.lanvifen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587049207_3469593db3_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance within the process. Only a successful LOAD
     * or EXPAND sets it inside this class, and both SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its name into
     * the STATUS extra, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent. Once true, a LOAD on this instance ends in CANCELLED_LOADING
     * and an EXPAND ends in CANCELLED_EXPANDING before it builds anything.
     */
    private volatile boolean cancelled;
    /**
     * Shared with the main thread for the same reason as the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587049207_3469593db3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587049207_3469593db3_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The action and broadcast strings in this class begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the preference rather than the status field, so static callers see what the running
     * instance last committed. It returns UNKNOWN when nothing is stored. Only setStatus writes
     * the key, using the enum's name(), so valueOf gets a valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAge is positive. A LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.action.LOAD", null, context, Audioplayer_1587049207_3469593db3_PlaylistManager.class);
        intent.putExtra("com.lanvifen.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanvifen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a stale header, a missing file, a read error, or a loader that was cancelled
     * or failed while reading the header. All but the cancel set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The loader is stored in the field before reading, so a CANCEL that arrives mid-read can
        // mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus playliststatus;
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge equal to one day (86,400,000 ms) and a header timestamp
                    // 90,000,000 ms before now, age 90,000,000 exceeds maxAge, so the status
                    // becomes STALE and the body is never read.
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The header must be read before the body. AudioService is notified here,
                    // before onHandleIntent stores the result in currentPlaylist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException filenotfoundexception) {
                playliststatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            // The shared exit for both caught exceptions. A missing file is reported as NOT_FOUND,
            // and any other I/O error as ERROR_LOADING.
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a write failure all end in ERROR_SAVING and an
     * ERROR broadcast, whose filename may be null. Success ends in SAVED and PLAYLIST_SAVED.
     * onDestroy leaves the loader alone while the status is SAVING, so a write is not flagged
     * cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status has been written by the time setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preference in step. Any status change must pass through here, or
     * pollers and broadcasts will disagree.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvifen.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the current status name in the intent, so callers must call setStatus first for
     * receivers to learn which failure occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanvifen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.lanvifen.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.lanvifen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The state is set directly rather than through a method, and only when no save is in
        // progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the filename is checked, so pollers see LOADING even if the request then
            // fails.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lanvifen.PlaylistManager.extra.FILENAME");
            // one day by default
            long maxAge = intent.getLongExtra("com.lanvifen.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // CANCEL may have reached the service flag, the loader or the expander, so all
                // three are checked. A cancel that arrives after loading still discards the
                // result.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only after a load that was not cancelled
                            // returns a playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.lanvifen.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.lanvifen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                        return;
                    }
                    // Not a cancellation. The status extra carries whatever loadPlaylist set, for
                    // example STALE or NOT_FOUND.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("com.lanvifen.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.lanvifen.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoaded);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null or empty filename is reported as a load error, without touching the loader.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // Missing ids default to 0. getStringArray throws Resources.NotFoundException for
                // an id with no array, so callers must supply all four.
                int filesResId = intent.getIntExtra("com.lanvifen.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lanvifen.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lanvifen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lanvifen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.lanvifen.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test. savePlaylist then rejects it with
                // ERROR_SAVING after the expansion succeeds.
                if (!"".equals(filename) && intent.getBooleanExtra("com.lanvifen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resource = getResources();
                    if (resource != null) {
                        // Stored in the field before the tracks are added, so a CANCEL during the
                        // build can reach it. The source's metadata is copied onto the expander
                        // before build.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            String[] files = resource.getStringArray(filesResId);
                            String[] titles = resource.getStringArray(titlesResId);
                            String[] descriptions = resource.getStringArray(descriptionsResId);
                            String[] trackTypes = resource.getStringArray(trackTypesResId);
                            expander.author = source.author;
                            expander.link = source.link;
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked after the build, so a cancelled expander discards any playlist it
                // produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist and runs before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expanded.putExtra("com.lanvifen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    // The PLAYLIST_EXPANDED broadcast has already been sent at this point.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // With no current playlist there is nothing to expand, so the error carries neither a
            // filename nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is recorded even when currentPlaylist is null, in which case savePlaylist
            // turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.lanvifen.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancelling is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, which is the
        // only way to reach a running loader or expander. stopSelf without a start id stops the
        // service, which leads to onDestroy.
        if (intent != null && "com.lanvifen.Audioplayer_1587049207_3469593db3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // A CANCEL intent is still passed on here. In onHandleIntent it matches none of the
        // handled actions and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
