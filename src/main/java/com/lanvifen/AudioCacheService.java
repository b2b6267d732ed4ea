/*
 * Keeps a per-file record of audio downloads in an AudioCacheMap, starts downloads through
 * FileDownloader, and stores or reads those records through the separate AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. All of that work is asynchronous: each helper
 * reports back by local broadcast, and the four inner receivers registered in onCreate turn the
 * reports into cache updates and into this service's own com.lanvifen.AudioCache.broadcast.*
 * broadcasts. A static registry keyed by file name holds the cache objects. It is filled by
 * putCache before a save starts and read after the loader reports LOADED, while currentFile and
 * currentCache name the single cache the service reads and writes. foregroundCount and
 * downloadingUrls together decide when the download notification ends and a save follows.
 * lastActivityTime compared with lastSavedTime decides whether that save is needed.
 */
package com.lanvifen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand, the lifecycle callbacks and receivers registered with LocalBroadcastManager all
 * run on the main thread, which is where the plain fields below are normally read and written.
 */
public class AudioCacheService extends android.app.Service implements CacheEventListener
{
	/**
	 * Shared by every instance of the service and created on the first putCache. ConcurrentHashMap
	 * rejects null keys and values, so putCache turns a null cache into a removal rather than
	 * storing it.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() { return 1024; }

	/**
	 * Name under which currentCache is registered, saved and tagged on downloads. An empty value
	 * means no file has been chosen yet, which setCurrentFile handles as a separate case.
	 */
	private String currentFile = "";
	/**
	 * A file to load once the running save ends. The saver receiver consumes it, and startLoading
	 * and the loader receiver clear it once that file's load has started or finished.
	 */
	private String pendingFile = "";

	/**
	 * lastActivityTime moves forward on every status change and every completed load, and
	 * lastSavedTime moves forward when a save of savingFile reports SAVED. Both start at 0, so no
	 * save counts as needed before the first activity.
	 */
	private long lastActivityTime, lastSavedTime;

	/**
	 * Download URLs that are running or queued. The set is created lazily by addDownloading and
	 * set back to null whenever the last entry is removed, so every reader must allow for null.
	 * Being a set, it holds a URL once even when both download() and the DOWNLOADING report add
	 * it.
	 */
	private Set<String> downloadingUrls;
	/**
	 * When non-null, this listener receives every status change after the local STATUS_CHANGE
	 * broadcast has been sent.
	 */
	private StatusListener listener;
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration depends on it, so
	 * none of them may run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcast;

	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and set to null
	 * in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Names of the file currently being loaded and the file currently being saved. They stop a
	 * second load or save of the same file while one is running, and are reset to an empty string
	 * when the helper reports an outcome. A different file is not blocked.
	 */
	private String loadingFile, savingFile;

	private NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

	/**
	 * One is added per download that is started. Each finish, cancel or
	 * error for a tracked download takes one away. At zero it is clamped, pending changes are
	 * saved and the foreground notification is removed.
	 */
	private int foregroundCount;
	/**
	 * Each started download raises the count by one. Every call uses the same notification id, so
	 * a later download replaces the visible notification instead of adding a second one.
	 */
	private void showForegroundNotification(android.app.Notification notification)
	{
	    ++foregroundCount;
	    startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty file names are ignored. A null cache removes that file's entry, and otherwise
	 * the entry is added or replaced.
	 */
	public static void putCache(String file, AudioCacheMap cache)
	{
	    if (file != null && file.length() > 0)
	    {
	        if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
	        if (caches != null)
            {
                if (cache != null)
                    caches.put(file, cache);
                else
                    caches.remove(file);
            }
	    }
	}

	/**
	 * Returns null for an empty name, for a name never registered, or before the registry exists.
	 */
	public static AudioCacheMap getCache(String file)
	{
	    if (file != null && file.length() > 0 && caches != null)
	        return caches.get(file);

	    return null;
	}

	/**
	 * Attached to each AudioCacheMap this service builds or adopts. It turns the map's delete
	 * outcome into a DELETED broadcast, or into an ERROR broadcast whose localized message names
	 * the file.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleted(String uri, String filename, boolean success)
        {
            if (success)
                broadcastDeleted(uri, filename);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
        }
    };

	/**
	 * Exists from construction, so the public accessors work even before onCreate. onCreate keeps
	 * this instance unless it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);

    /**
     * Installed as the status listener of whichever cache is current. The local broadcast carries
     * the enum name under STATUS and the item key under FILE.
     */
    private StatusListener cacheListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // Recording the time here is what makes saveIfChanged, and a SAVE_CACHE request with
            // ONLY_IF_CHANGED, see status changes as unsaved work.
            lastActivityTime = System.currentTimeMillis();
            String statusString = status.name();

            Intent i = new Intent();
            i.setAction("com.lanvifen.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.lanvifen.extra.STATUS", statusString);
            i.putExtra("com.lanvifen.extra.FILE", key);

            localBroadcast.sendBroadcast(i);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

	/**
	 * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
	 * service after killing it unless start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    String action = intent.getAction();
	    if (action.equals("com.lanvifen.AudioCache.action.START"))
    	{
    	}

	    else if (action.equals("com.lanvifen.AudioCache.action.SAVE_CACHE"))
	    {
	        // An empty or missing FILENAME falls back to currentFile. If both are empty, the name
	        // stays empty and startSaving does nothing.
	        String file = intent.getStringExtra("com.lanvifen.extra.FILENAME");
	        if (file == null || file.length() == 0)
	        {
	            if (currentFile != null && currentFile.length() > 0)
	                file = currentFile;
	        }

	        // With ONLY_IF_CHANGED set, the save runs only when there was activity after the last
	        // save. For example, activity at 5000 ms and a save at 4000 ms gives a save, while the
	        // reverse skips it.
	        boolean onlyIfChanged = intent.getBooleanExtra("com.lanvifen.extra.ONLY_IF_CHANGED", false);
	        if (onlyIfChanged == false || isSaveNeeded())
	            saveCache(file);
	    }

	    else if (action.equals("com.lanvifen.AudioCache.action.LOAD_CACHE"))
	    {
	        // Uses the same fallback to currentFile as SAVE_CACHE. startLoading then ignores an
	        // empty name or a file that is already loading.
	        String file = intent.getStringExtra("com.lanvifen.extra.FILENAME");
	        if (file == null || file.length() == 0)
	        {
	            if (currentFile != null && currentFile.length() > 0)
	                file = currentFile;
	        }

	        startLoading(file);
		}

	    else if (action.equals("com.lanvifen.AudioCache.action.SET_ITEM"))
	    {
	        
		}
		
		else if (action.equals("com.lanvifen.AudioCache.action.DOWNLOAD"))
	    {
            // FROM_URI is both the download source and the key of the cache entry. OVERWRITE only
            // controls whether an existing cached file is reused.
            String key = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.lanvifen.extra.OVERWRITE", false);
        	boolean autoplay = intent.getBooleanExtra("com.lanvifen.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvifen.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		}

	    else if (action.equals("com.lanvifen.AudioCache.action.DELETE"))
	    {
	        // Deletion applies to currentCache only, and the boolean result is dropped here.
	        String key = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
			deleteFromCache(key);
		}

	    return Service.START_NOT_STICKY;
	}

	@Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again after all
	 * of them have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
	    return true;
	}

	/**
	 * When no cache is registered for newFile, an empty one (or, when leaving the no-file state,
	 * the current one) is registered and becomes current at once, and a load is started. The
	 * loader's LOADED broadcast later calls this again with fromOtherFile true and picks up
	 * whatever is then registered under the name.
	 */
	private void switchCache(String newFile, boolean fromOtherFile)
	{
	    AudioCacheMap cache = AudioCacheService.getCache(newFile);
	    if (cache == null)
        {
	        // Only a call with fromOtherFile true keeps the current entries and files them under
	        // the new name. A plain switch starts from an empty map, so the old file's entries do
	        // not carry over.
	        if (fromOtherFile == false || currentCache == null)
	            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
	        currentCache.statusListener = cacheListener;
	        AudioCacheService.putCache(newFile, currentCache);
	        startLoading(newFile);
	    }
	    else
	    {
	        // A cache found in the registry is adopted with this service's callbacks, so its
	        // changes and deletes are broadcast like those of any other current cache.
	        cache.deleteCallback = deleteCallback;
	        cache.statusListener = cacheListener;
	        // When the switch comes from another file, entries gathered in the current map while
	        // the load ran are merged into the loaded one. An identity check avoids merging a map
	        // into itself.
	        if (fromOtherFile && currentCache != null && cache != currentCache)
	            cache.mergeFrom(currentCache);
	        currentCache = cache;
	    }

	    // currentFile is updated on both paths, even though a newly started load has not finished
	    // yet.
	    currentFile = newFile;
	}

	/**
	 * The name must not be null, because length() is called on it, and an empty name is ignored.
	 * Selecting the current file again does nothing.
	 */
	public final void setCurrentFile(String file)
    {
        if (file.length() > 0)
        {
            if (currentCache != null)
            {
                if (file.equals(currentFile))
                    return;

                // Leaving the no-file state keeps the current entries, for example downloads
                // started before any file was chosen, by registering them under the new name.
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(file, true);
                    return;
                }
                else
                {
                    // The old map stays registered under its name, so switching back later finds
                    // it in memory through getCache instead of starting a fresh load. The save
                    // writes it out as well.
                    AudioCacheService.putCache(currentFile, currentCache);
                    saveCache(currentFile);
                }
            }
            switchCache(file, false);
        }
    }

	/**
	 * Asks the loader to read another file for merging into the current cache. Files already
	 * recorded as not found, and the current file, are skipped. Because a finished merge deletes
	 * the file and records it as not found, each file is merged at most once.
	 */
	public final void loadAndMerge(String file)
    {
        if (file.length() > 0)
        {
            boolean notFound = false;
            if (file.length() > 0)
            {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null)
                {
                    // Builds the same "notfound_" + name preference key that markNotFound writes.
                    String key = "notfound_" + String.valueOf(file);
                    notFound = preferences.getBoolean(key, false);
                }
            }

            if (notFound == false)
            {
                if (file.equals(currentFile) == false)
                {
                    // Unlike startLoading, this neither checks nor sets loadingFile, so a merge
                    // load can run alongside a regular load. The MERGE_AND_DELETE extra makes the
                    // loader receiver take its merge path.
                    Intent loadIntent = new Intent(this, com.lanvifen.AudioCacheLoader.class);
                    loadIntent.putExtra("com.lanvifen.extra.FILENAME", file);
                    loadIntent.putExtra("com.lanvifen.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

	@Override
	public IBinder onBind(Intent intent)
    {
        // Creates a new ServiceBinder around this instance on each bind.
        return new ServiceBinder<>(this);
    }

	/**
	 * The item methods below all work on currentCache, which is null only after onDestroy. In that
	 * case the setters do nothing and the getters return false, an empty string or
	 * CacheItem.empty().
	 */
	public final void setItemSize(String key, int size)
    {
        if (currentCache != null)
            currentCache.setSize(key, size);
    }

    public final void setItemProgress(String key, int size, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setProgress(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (currentCache != null)
            currentCache.setCached(key, flag);
    }

    public final CacheItem getCacheItem(String key)
    {
        if (currentCache != null)
            return currentCache.getItem(key);
        // Returns an empty item instead of null, so callers can read fields from it without a null
        // check.
        return CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        if (currentCache != null)
            return currentCache.contains(key);
        return false;
    }

    public final boolean hasCachedFile(String key)
    {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    public final String getFilePath(String key)
    {
        if (currentCache != null)
            return currentCache.getPath(key);
        return "";
    }

    public final String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public final String getDownloadPath(String key)
    {
        // Returns the map's file name for the key, not the full path that getFilePath returns.
        if (currentCache != null)
            return currentCache.getFileName(key);
        return "";
    }

    /**
     * Times are compared in wall-clock milliseconds. A load counts as activity too, so a freshly
     * loaded cache is considered unsaved.
     */
    private boolean isSaveNeeded()
    {
        return lastActivityTime > lastSavedTime;
    }

	/**
	 * loadingFile is set before the loader starts, so a second request for the same file while the
	 * load runs is dropped. It is reset by the loader receiver on LOADED for the current file, on
	 * CANCELLED, and on errors.
	 */
	final void startLoading(String file)
    {
        if (file != null && file.length() > 0)
        {
            if (file.equals(loadingFile) == false)
            {
                Intent intent = new Intent(this, com.lanvifen.AudioCacheLoader.class);
                intent.putExtra("com.lanvifen.extra.FILENAME", file);
                loadingFile = file;

                startService(intent);

                // A pending request for the file now being loaded is spent, so the saver receiver
                // will not load it a second time.
                if (file.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }

	/**
	 * Requires a non-empty name and a non-null cache. The cache is registered under the name
	 * before the saver starts, and the saver receives only the name. The saver is started as a
	 * foreground service.
	 */
	private void startSaving(String file, AudioCacheMap cache)
    {
        if (file != null && file.length() > 0 && cache != null)
        {
            if (file.equals(savingFile) == false)
            {
                Intent intent = new Intent(this, com.lanvifen.AudioCacheSaver.class);
                // This registration can replace another map already stored under the same name.
                AudioCacheService.putCache(file, cache);
                intent.putExtra("com.lanvifen.extra.FILENAME", file);
                savingFile = file;

                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

	private void saveCache(String file)
    {
        // Always writes currentCache, even when the name differs from currentFile. A SAVE_CACHE
        // request with an explicit FILENAME therefore stores the current entries under that name.
        startSaving(file, currentCache);
    }

	private void saveIfChanged()
    {
        // Does nothing when currentFile is empty, because startSaving rejects empty names.
        if (isSaveNeeded())
        {
            startSaving(currentFile, currentCache);
        }
    }

	final boolean isInDownloads(String key)
    {
        // Safe to call with a null key or before the set exists, and returns false in both cases.
        return (downloadingUrls != null && key != null && downloadingUrls.contains(key));
    }

	private void addDownloading(String key)
    {
        if (downloadingUrls == null)
            downloadingUrls = new android.support.v4.util.ArraySet<String>();
        downloadingUrls.add(key);
    }

	public final boolean downloadFile(String url)
	{
	    // Starts a download without overwrite or autoplay and reports the same result as download.
	    return download(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already tracked, when a cached file still exists, or when a new
	 * download was started. Returns false for an empty URL, a missing cache, or when
	 * ConnectivityUtil reports no network. In that last case no status is changed.
	 */
	public final boolean download(final String from, boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
	{
	    // A repeat request reports success without starting a second download or raising
	    // foregroundCount.
	    if (isInDownloads(from))
	        return true;

	    if (currentCache != null && from != null && from.length() > 0)
        {
            // A record marked cached whose file has disappeared falls through and is downloaded
            // again.
            if (overwrite == false && currentCache.isCached(from))
            {
                String filename = currentCache.getPath(from);
                java.io.File file = new java.io.File(filename);

                if (file.exists())
                {
                    // The entry is set to READY and the existing path is broadcast instead of
                    // downloading again.
                    currentCache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyCached(from, filename);
                    return true;
                }
            }

            if (ConnectivityUtil.isAvailable())
            {
                // QUEUED is set before the download starts, which lets cancelDownload act on the
                // entry straight away.
                currentCache.setStatus(from, CacheItem.Status.QUEUED);
                String dir = currentCache.getDirectory();
                new File(dir).mkdirs();

                // The target path is stored in the map first and then read back for TO_PATH, so
                // the downloader writes exactly where getFilePath will later point.
                String to = currentCache.generatePath(from);
                currentCache.setPath(from, to);

                Intent fileIntent = new Intent(this, com.lanvifen.FileDownloader.class);
                fileIntent.putExtra("com.lanvifen.extra.FROM_URI", from);
                fileIntent.putExtra("com.lanvifen.extra.TO_PATH", currentCache.getPath(from));
                fileIntent.putExtra("com.lanvifen.extra.ACCEPT_HEADER", "audio/*");
                fileIntent.putExtra("com.lanvifen.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was current when it started, which lets the
                // receiver tell results for the current file from those for a file switched away
                // from.
                fileIntent.putExtra("com.lanvifen.extra.AUDIO_CACHE_FILENAME", currentFile);

                fileIntent.putExtra("com.lanvifen.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    fileIntent.putExtra("com.lanvifen.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The caller's overwrite flag only decides whether the cached-file shortcut above
                // is skipped. The downloader itself is always sent false.
                fileIntent.putExtra("com.lanvifen.extra.OVERWRITE", false);

                // An HTML response is listed as an unacceptable type for this audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                fileIntent.putStringArrayListExtra("com.lanvifen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The count is raised before the downloader starts. Each later DOWNLOADED,
                // CANCELLED or ERROR report for a tracked key lowers it again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(fileIntent);

                // Tracking the URL is what lets the later result decrement foregroundCount even
                // after the current file has changed.
                addDownloading(from);
                return true;
            }
        }

	    return false;
	}

	/**
	 * Only entries that are QUEUED or DOWNLOADING are cancelled. The outcome comes back as a
	 * CANCELLED broadcast handled by FileDownloaderReceiver.
	 */
	public final void cancelDownload(String key)
	{
	    if (currentCache != null && key != null && key.length() > 0)
        {
            CacheItem.Status status = currentCache.getStatus(key);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.lanvifen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lanvifen.extra.FROM_URI", key);
                intent.putExtra("com.lanvifen.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lanvifen.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
	}

	/**
	 * Returns true whenever the key is marked cached, even when no file is actually deleted, for
	 * example when the stored path is empty. Returns false for an empty key, a missing cache, or
	 * an entry that is not cached.
	 */
	public final boolean deleteFromCache(final String from)
	{
		if (currentCache != null && from != null && from.length() > 0)
	    {
	        if (currentCache.isCached(from) == true)
            {
                final String filename = currentCache.getPath(from);
                if (filename != null && filename.length() > 0)
                {
                	java.io.File f = new java.io.File(filename);
                	if (f.exists() == true)
                    	new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
							@Override
							public final void onResult(boolean success)
							{
								if (success)
								{
								    currentCache.setCached(from, false);
		                            currentCache.setStatus(from, CacheItem.Status.READY);

		                            broadcastDeleted(from, filename);
								}
								else
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filename));
							}
						}).execute(filename);
                    else
                    {
                    	// When the file is already gone, the record is simply cleared and marked
                    	// READY, and no DELETED broadcast is sent.
                    	currentCache.setCached(from, false);
		                currentCache.setStatus(from, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

	    return false;
	}
	
	/**
	 * All broadcast helpers send local broadcasts with CATEGORY_DEFAULT. The URL goes in FROM_URI
	 * and the local path in TO_PATH, the same extras used in the outgoing requests.
	 */
	private void broadcastAlreadyCached(String from, String filename)
    {
        Intent i = new Intent();
        i.setAction("com.lanvifen.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvifen.extra.FROM_URI", from);
        i.putExtra("com.lanvifen.extra.TO_PATH", filename);

        localBroadcast.sendBroadcast(i);
    }

    final void broadcastDownloaded(String key, String filename)
    {
        Intent i = new Intent();
        i.setAction("com.lanvifen.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvifen.extra.FROM_URI", key);
        i.putExtra("com.lanvifen.extra.TO_PATH", filename);

        localBroadcast.sendBroadcast(i);
    }

    final void broadcastDeleted(String key, String filename)
    {
        Intent i = new Intent();
        i.setAction("com.lanvifen.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvifen.extra.FROM_URI", key);
        i.putExtra("com.lanvifen.extra.TO_PATH", filename);

        localBroadcast.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.lanvifen.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvifen.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.lanvifen.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvifen.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(i);
    }

    /**
     * Sends ERROR for one item, carrying its key in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent i = new Intent();
        i.setAction("com.lanvifen.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvifen.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.lanvifen.extra.FILE", key);

        localBroadcast.sendBroadcast(i);
    }

    /**
     * Sends a generic ERROR with an empty FILE and no message. It is used when a save or load
     * fails and when a download error arrives without a message.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.lanvifen.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvifen.extra.FILE", "");

        localBroadcast.sendBroadcast(i);
    }

    /**
     * Built once and reused, so later progress updates change the same notification. The channel
     * id "audio_cache" must match the channel created in onCreate on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
    	    notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
    	}
    	return notificationBuilder;
	}

	/**
	 * Downloader results are applied when the download was started for the current file or its key
	 * is in the current cache. Otherwise they are ignored, apart from recording a finished
	 * download in its own file, and a cancelled or failed one that is still tracked giving up its
	 * share of the foreground count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lanvifen.extra.AUDIO_CACHE_FILENAME");
            // A result tagged with another file still counts as current data when its key exists
            // in currentCache, as the checks below show.
            boolean current = (filename != null && filename.equals(currentFile));

            if ("com.lanvifen.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // A DOWNLOADING report also tracks the key, so a download started by another
                    // path still lowers the count when it ends.
                    if (current || currentCache.contains(key))
                    {
                        String to = intent.getStringExtra("com.lanvifen.extra.TO_PATH");

                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addDownloading(key);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lanvifen.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lanvifen.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.lanvifen.extra.TO_PATH", to);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.lanvifen.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current || currentCache.contains(key))
                    {
                        String to = intent.getStringExtra("com.lanvifen.extra.TO_PATH");

                        // The entry is marked cached before the DOWNLOADED status is set, so a
                        // status listener reacting to DOWNLOADED already sees the item as cached.
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lanvifen.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // An autoplay intent that was cancelled is ignored, and the download
                            // still counts as finished.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvifen.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Must be read before the key is removed, because after removal
                        // isInDownloads would return false and the count would never drop.
                        boolean wasForeground = current || isInDownloads(key);
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }

                        broadcastDownloaded(key, to);

                        // For example, two downloads raise the count to 2. The first result lowers
                        // it to 1 and the notification stays, and the second lowers it to 0, saves
                        // if needed and removes the notification. The clamp keeps an untracked
                        // current-file result from pushing the count below 0.
                        if (wasForeground)
                        {
                            --foregroundCount;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // record the download in the cache file it was started for
                    if (current == false)
                    {
                        // When the file differs but the key also exists in the current cache, both
                        // the in-memory update above and this update of the other file run.
                        String to = intent.getStringExtra("com.lanvifen.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && to != null && to.length() > 0)
                        {
                            // Every original extra is copied, autoplay included, and then the
                            // explicit file, key and path are set. AudioCacheUpdaterReceiver
                            // handles the updater's reply.
                            Intent setIntent = new Intent("com.lanvifen.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                setIntent.putExtras(intent.getExtras());
                            setIntent.putExtra("com.lanvifen.extra.AUDIO_CACHE_FILENAME", filename);
                            setIntent.putExtra("com.lanvifen.extra.KEY", key);
                            setIntent.putExtra("com.lanvifen.extra.PATH", to);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }
                    }
                }
            }

            else if ("com.lanvifen.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current || currentCache.contains(key))
                    {
                        // Progress uses the cast int values with a determinate bar. The text shows
                        // only the file's base name.
                        long loaded = intent.getLongExtra("com.lanvifen.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lanvifen.extra.TOTAL_BYTES", 0);

                        String filen = "";
                        String filename2 = intent.getStringExtra("com.lanvifen.extra.TO_PATH");
                        if (filename2 != null)
                        {
                            // Handles either separator. For example, "/music/a/track.mp3" shows
                            // "track.mp3", and a value with no separator is shown whole.
                            int pos = filename2.lastIndexOf('/');
                            if (pos < 0)
                                pos = filename2.lastIndexOf('\\');
                            if (pos >= 0)
                                filen = filename2.substring(pos + 1);
                            else
                                filen = filename2;
                        }

                        Notification notification = getNotificationBuilder().setContentText(filen).setProgress((int)total, (int)loaded, false).build();
                        // Reuses the foreground notification's id, so this updates that
                        // notification rather than posting a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.lanvifen.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // The status changes only for known entries, but the foreground bookkeeping
                    // below applies to any tracked key.
                    if (current || currentCache.contains(key))
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                    boolean wasForeground = current || isInDownloads(key);
                    if (wasForeground)
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.lanvifen.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current || currentCache.contains(key))
                    {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);

                        // A downloader message is passed on with the item key. Otherwise the
                        // generic error without a key is sent.
                        String errorMessage = intent.getStringExtra("com.lanvifen.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lanvifen.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lanvifen.extra.FILE", key);
                            errorIntent.putExtra("com.lanvifen.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcast.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                    }

                    boolean wasForeground = current || isInDownloads(key);
                    if (wasForeground)
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts outcomes only for the file recorded in savingFile and ignores the rest. Every
     * accepted outcome clears savingFile and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lanvifen.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Marks the cache as saved, so isSaveNeeded stays false until the next status
                    // change or load.
                    lastSavedTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lanvifen.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lanvifen.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);

                    savingFile = "";

                    // A pending load waits for the save to end so the file being written is not
                    // read at the same time.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lanvifen.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lanvifen.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

	/**
	 * A LOADED report takes one of two paths. A merge result is folded into the current cache and
	 * its source file is discarded, while a regular result for the current file adopts the loaded
	 * map. A regular LOADED for any other file changes nothing, including loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lanvifen.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean merged = intent.getBooleanExtra("com.lanvifen.extra.MERGE_AND_DELETE", false);
                    if (merged == true)
                    {
                        merged = false;
                        if (filename == null || filename.length() <= 0 || filename.equals(currentFile) == false)
                        {
                            // When nothing is registered under the loaded name, nothing is merged
                            // and no LOADED broadcast is sent.
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null)
                            {
                                merged = true;
                                if (newCache != null)
                                {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusListener = cacheListener;

                                    // The current entries are merged into the loaded map, which
                                    // then becomes current under currentFile. From then on the
                                    // merged data is saved under the current name, not under the
                                    // loaded file's name.
                                    if (newCache != currentCache && currentCache != null)
                                        newCache.mergeFrom(currentCache);

                                    currentCache = newCache;
                                    AudioCacheService.putCache(currentFile, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists() == true)
                                {
                                    // the result of deleting the merged file is ignored
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {

                                        }
                                    }).execute(path);
                                }

                                // Recording the file as not found makes later loadAndMerge calls
                                // skip it.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0)
                                {
                                    // The merged map now lives under currentFile, so the entry
                                    // under the old name is dropped.
                                    if (caches != null)
                                        caches.remove(filename);
                                }
                            }
                        }

                        if (merged)
                        {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // Adopts the registered map and merges the entries gathered while loading.
                        // The registry lookup inside switchCache finds it, so no new load starts.
                        switchCache(filename, true);

                        if (filename.equals(pendingFile))
                            pendingFile = "";

                        // A load counts as activity, so the loaded state becomes eligible for
                        // saveIfChanged.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.lanvifen.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.lanvifen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvifen.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is recorded so that loadAndMerge does not
                // ask for it again. Only a regular load of loadingFile reports an error.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.lanvifen.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.lanvifen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvifen.extra.MERGE_AND_DELETE", false);

                // A failed merge load is ignored and not recorded as not found, so a later
                // loadAndMerge may try the file again.
                if (mergeAndDelete == false)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

	/**
	 * Handles AudioCacheUpdater's replies to SET_DOWNLOADED, which is sent for downloads that
	 * finished for a file other than the current one. The count is lowered only when the key is
	 * still tracked. The downloader receiver already untracks keys it applied to the current
	 * cache, so one download cannot lower the count twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lanvifen.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String filename = intent.getStringExtra("com.lanvifen.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.lanvifen.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvifen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    if (isInDownloads(key))
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }

                        // DOWNLOADED is broadcast whether or not the key was tracked, and only a
                        // tracked key changes the foreground bookkeeping.
                        broadcastDownloaded(key, filename);

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, filename);
                }
            }
            else if ("com.lanvifen.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isInDownloads(key))
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lanvifen.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.lanvifen.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isInDownloads(key))
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" + name in the "AudioCacheService" preferences. apply() writes
     * asynchronously, but later reads in this process see the value at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    String key = "notfound_" + String.valueOf(filename);
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Both managers must exist before the receivers are registered and before any notification
        // is built.
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel if required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id matches the one used by getNotificationBuilder. Low importance with
			// no badge, lights or vibration keeps download progress quiet, and it is hidden on the
			// lock screen.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

        // A map created at construction is kept, so entries recorded before onCreate survive. Only
        // a missing map or the shared EMPTY placeholder is replaced.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        currentCache.statusListener = cacheListener;

        // Each receiver listens only for its helper's broadcasts in CATEGORY_DEFAULT, the category
        // the helpers' replies are expected to carry.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanvifen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvifen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvifen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanvifen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvifen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.lanvifen.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lanvifen.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lanvifen.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // No save or load can be in progress for a receiver that was just registered, so
                // the guards are reset.
                savingFile = "";
            }
	    }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.lanvifen.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lanvifen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lanvifen.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lanvifen.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
	    }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.lanvifen.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lanvifen.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lanvifen.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
	    }

	}

	/**
	 * The receivers are unregistered first. Then saveIfChanged starts one last save while
	 * currentCache is still set. Its SAVED reply reaches no receiver of this instance.
	 */
	@Override
	public void onDestroy()
	{
	    if (downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

	    if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

	    if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

	    if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

	    saveIfChanged();

        if (currentCache != null)
        {
            // The callbacks are detached so a map left in the static registry no longer calls back
            // into the destroyed service. Setting currentCache to null makes the public accessors
            // return their fallback values.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
	    super.onLowMemory();
	}

}
