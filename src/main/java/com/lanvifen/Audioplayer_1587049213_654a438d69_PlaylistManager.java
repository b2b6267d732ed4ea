/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread and reports each outcome through LocalBroadcastManager. Every step records a
 * PlaylistStatus twice, in the instance field used for broadcast extras and in private
 * SharedPreferences, so the static readStatus helpers can answer without a service instance. The
 * playlist from a successful load or expansion is kept in the static currentPlaylist, which
 * ACTION_EXPAND and ACTION_SAVE then read, so a load or setCurrentPlaylist must come first. Cancel
 * requests are caught in onStartCommand on the main thread and mark the loader and expander, which
 * the worker checks after its long step.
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

public class Audioplayer_1587049213_654a438d69_PlaylistManager extends IntentService
{
    /**
     * Returned by getActionPrefix; the trailing dot means a name appended to it gives a dotted key
     * under this prefix.
     */
    private static final String PKG = "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.";
    /**
     * Name of the SharedPreferences file holding the status under KEY_STATUS; readStatus and
     * saveStatus must use the same name or the status is lost.
     */
    private static final String PREFS = "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager";

    static final String EXTRA_FILENAME = "com.lanvifen.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.lanvifen.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvifen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Milliseconds; createLoadIntent puts 0, which turns off the age check in loadPlaylist, while
     * an intent without this extra gets the 24-hour default.
     */
    private static final String EXTRA_MAX_AGE = "com.lanvifen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras hold string-array resource IDs that supply the parallel file, title,
     * description and track-type arrays for ACTION_EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID = "com.lanvifen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanvifen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvifen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvifen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() in the not-loaded and error broadcasts, so receivers learn why the
     * request failed.
     */
    private static final String EXTRA_STATUS = "com.lanvifen.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.lanvifen.Audioplayer_1587049213_654a438d69.PlaylistManager.broadcast.ERROR";

    private static final String KEY_STATUS = "STATUS";
    /**
     * Returned by readStatus when nothing has been stored yet.
     */
    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
	 * and set its state from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing resets it, so once set every later load or
     * expansion handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance; set by the loaded and expanded broadcasts and
     * by setCurrentPlaylist, read by expansion and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last setStatus call and supplies EXTRA_STATUS in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix()
    {
        return PKG;
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587049213_654a438d69_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Gives DEFAULT_STATUS when the key is absent; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1587049213_654a438d69_PlaylistManager.DEFAULT_STATUS;
    	final SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
    		if (preferences.contains(KEY_STATUS))
        	{
    			final String statusString = preferences.getString(KEY_STATUS,
    					Audioplayer_1587049213_654a438d69_PlaylistManager.DEFAULT_STATUS.name());
    			status = PlaylistStatus.valueOf(statusString);
        	}
    	}
    	return status;
    }

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audioplayer_1587049213_654a438d69_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audioplayer_1587049213_654a438d69_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audioplayer_1587049213_654a438d69_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public Audioplayer_1587049213_654a438d69_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Audioplayer_1587049213_654a438d69_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set here, because onCreate runs before any intent is handled and every broadcast
        // method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not marked cancelled while SAVING, since during a save the loader field
        // holds the writer created by savePlaylist.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
    	// Runs on the worker thread, one queued intent at a time, so load, expand and save never
    	// overlap each other.
    	if (intent != null)
		{
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty filename ends the load with ERROR_LOADING before any read.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load because a cancel arrives on the main
                    // thread while the read runs; it wins even when a playlist came back.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // This also makes the loaded playlist current.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                    	// The status sent here comes from loadPlaylist: STALE, NOT_FOUND or
                    	// ERROR_LOADING.
                    	broadcastPlaylistNotLoaded(filename);
                    }
                }
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);

	        	// Expansion starts from the current playlist; without a prior load or
	        	// setCurrentPlaylist the else branch reports ERROR_EXPANDING with no playlist id.
	        	final Playlist originalPlaylist = Audioplayer_1587049213_654a438d69_PlaylistManager.currentPlaylist;
	        	if (originalPlaylist != null)
	        	{
                    final String originalPlaylistId = originalPlaylist.id;
                    // A missing resource-ID extra gives 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null filename passes this test but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that came before this point skips the build and returns at once.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else
                    {
                    	if (originalPlaylist != null)
                    	{
                    		final Resources res = getResources();
                        	if (res != null)
                        	{
	                    		// The new expander takes the original's id and name, and the next
	                    		// lines copy its description, author, image URL and category.
	                    		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	                    		if (expander != null)
	                    		{
	                    			final String[] files = res.getStringArray(filesResId);
			                        final String[] titles = res.getStringArray(titlesResId);
			                        final String[] descriptions = res.getStringArray(descriptionsResId);
			                        final String[] trackTypes = res.getStringArray(trackTypesResId);
			                        expander.description = originalPlaylist.description;
			                        expander.author = originalPlaylist.author;
			                        expander.imageUrl = originalPlaylist.imageUrl;
			                        expander.category = originalPlaylist.category;
			                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                    		}
                        	}
                    	}
                    }

                    // A cancel during the build wins over a built playlist and reports
                    // CANCELLED_EXPANDING.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // The order is EXPANDED, then notify AudioService with the expanded
                        // playlist, then broadcast, which makes the expanded playlist current, and
                        // only then save. A save therefore moves the status on to SAVING and
                        // SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpansion)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
	        	}
                else
                {
                    // Reached when there is no current playlist, so the error carries no playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
        		setStatus(PlaylistStatus.SAVING);
        		// Writes whatever playlist is current; a null playlist or a null or empty filename
        		// ends in ERROR_SAVING.
        		savePlaylist(Audioplayer_1587049213_654a438d69_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// Do nothing.
	        }
		}
    }

    /**
     * Returns null when the read is cancelled, fails, finds the file stale, finds no file, or hits
     * an IOException. A cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
    	// Builds the result in two steps: read fills the loader and its timestamp, and only a
    	// fresh, uncancelled read is turned into a Playlist by readPlaylist.
    	Playlist playlist = null;
    	
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
	        {
                // Taken before the read, so age is measured from the time of the request.
                final long currentTime = System.currentTimeMillis();
    		    this.loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    final long age = currentTime - loader.timestamp;
                    // Example: with maxAge 86400000 and a file 90000000 ms old, age exceeds maxAge
                    // and the result is STALE; a timestamp in the future gives a negative age,
                    // also STALE unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
	        }
	        catch (FileNotFoundException e)
	        {
	            // This catch must stay ahead of the IOException one, since FileNotFoundException
	            // is a subclass and would otherwise be reported as ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	            playlist = null;
	        }
            catch (IOException e)
	        {
		    	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
	        }
	    }
		return playlist;
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
            Audioplayer_1587049213_654a438d69_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

	private void broadcastPlaylistNotLoaded(final String filename)
    {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// At this point status holds what loadPlaylist set.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcaster.sendBroadcast(intent);
    }

	private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Checks all inputs before the status moves to SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
        	setStatus(PlaylistStatus.SAVING);
    	    // A loader wrapping the playlist does the writing; it replaces this.loader, so a
    	    // cancel during the save marks this writer.
    	    this.loader = new Playlist.PlaylistLoader(playlist);
    	    if (this.loader != null)
            {
    	        try
    		    {
    		        this.loader.write(this, filename);
    		        // SAVED is set before the broadcast, so a receiver reading the status then
    		        // sees SAVED.
    		        setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    		    }
    	        catch (IOException e)
    	        {
    		    	e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
    		    }
            }
        }
	}

    private void broadcastPlaylistSaved(final String filename)
    {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
    	if (playlist != null)
    	{
	    	final Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist becomes current before receivers hear of it.
			Audioplayer_1587049213_654a438d69_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
    	}
    }

	private void broadcastError(final String filename, final String expandingPlaylistId)
    {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always included; filename and playlist id only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandingPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }
		this.broadcaster.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist()
	{
        return Audioplayer_1587049213_654a438d69_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE will use, without a
	 * load.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
        Audioplayer_1587049213_654a438d69_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Updates both copies so that broadcasts and readStatus agree.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
    	final SharedPreferences preferences = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
        	final SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null)
        	{
    	    	editor.putString(key, status.name());
        		// commit writes synchronously before returning, so a readStatus call made after
        		// setStatus returns sees the new value.
        		editor.commit();
        	}
    	}
	}

    /**
     * Runs on the main thread for every start request, even while onHandleIntent is busy with an
     * earlier intent.
     */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancel is handled here rather than in onHandleIntent, so that it
        // reaches a load or expansion that is still running on the worker thread.
        if (intent != null)
        {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
        	{
           		// The flag and the loader and expander marks are all set before stopSelf, so the
           		// worker sees cancellation whichever check it reaches next.
           		cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                	this.expander.cancel();
                }
                stopSelf();
        	}
        }
        // The CANCEL intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
