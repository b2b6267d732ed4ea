/*
 * Drives the audio cache service under Robolectric against a local test HTTP server and judges it
 * by its local broadcasts. Requests arrive either as started intents with an action and extras, or
 * as direct calls on the instance Host keeps. Host.runUntil then pumps the looper and the queued
 * service starts until the expected broadcast appears. events collects every broadcast from
 * construction on, and the helpers scan it for the latest one matching a key. tearDown stops the
 * server and puts null for each cache name the tests use, so no test sees another's items.
 */
package com.lanvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that the intent actions, broadcast actions and extra keys are built from; the tests
     * append the short names.
     */
    static final String ACTION = "com.lanvifen.AudioCache.action.";
    static final String BROADCAST = "com.lanvifen.AudioCache.broadcast.";
    static final String EXTRA = "com.lanvifen.extra.";

    final Host host = new Host();
    final TestHttpServer server = new TestHttpServer();
    /**
     * Registered at construction, before any request, so no broadcast of a test is missed; the
     * list is live and grows as broadcasts arrive.
     */
    final List<Intent> events = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");

    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
        // "a", "b" and "m" are the only cache file names these tests choose.
        for (String name : new String[] {"a", "b", "m"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    Intent request(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(ACTION + action);
    }

    /**
     * Scans newest first and matches the key against FROM_URI, FILE or FILENAME, because
     * broadcasts name their subject in different extras; a null key takes the latest broadcast of
     * that action.
     */
    Intent last(String action, String key) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Intent intent = events.get(i);
            if (intent.getAction().equals(BROADCAST + action) && (key == null || key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || key.equals(intent.getStringExtra(EXTRA + "FILE")) || key.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Status changes for one key in arrival order, for example QUEUED, DOWNLOADING, DOWNLOADED for
     * a good download.
     */
    List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : events) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    void awaitEvent(String action, String key) {
        host.runUntil(() -> last(action, key) != null);
    }

    String downloaded(String url) {
        // Cleared first so the DOWNLOADED that is found belongs to this download, whose TO_PATH is
        // then returned.
        events.clear();
        service().downloadFile(url);
        awaitEvent("DOWNLOADED", url);
        return last("DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadCachesTheUrlAndAutoplays() throws Exception {
        String url = server.url("/track.mp3");
        // An immutable pending broadcast with a test-only action, so the application's sent
        // broadcasts can show that autoplay fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        awaitEvent("DOWNLOADED", url);

        String path = last("DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service().getFilePath(url), path);
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertNotNull(last("DOWNLOADING", url));
        assertTrue(service().hasCachedFile(url));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for the cached URL returns true and, after one step, answers
        // ALREADY_IN_CACHE with the same path.
        assertTrue(service().download(url, false, false, null));
        host.step();
        assertEquals(path, last("ALREADY_IN_CACHE", url).getStringExtra(EXTRA + "TO_PATH"));
        // nothing was started, so the service does not stay in the foreground
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void refusedAnswersEndInErrorNamingTheDownload() {
        String page = server.url("/page.html");
        service().downloadFile(page);
        awaitEvent("ERROR", page);
        // The error message is expected to name the content type for the page and the 404 code for
        // the missing file, and the last status must be ERROR.
        assertTrue(last("ERROR", page).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals("ERROR", statuses(page).get(statuses(page).size() - 1));

        String missing = server.url("/missing.mp3");
        service().downloadFile(missing);
        awaitEvent("ERROR", missing);
        assertTrue(last("ERROR", missing).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(service().hasCachedFile(missing));
    }

    @Test
    public void cancelDownloadEndsInCancelled() {
        // /held.mp3 is answered only once server.held is counted down, which keeps the download in
        // DOWNLOADING long enough to check the foreground notification and cancel it.
        String url = server.url("/held.mp3");
        service().downloadFile(url);
        host.runUntil(() -> statuses(url).contains("DOWNLOADING"));
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));

        service().cancelDownload(url);
        host.runUntil(() -> statuses(url).contains("CANCELLED"));
        // The held answer is released only after CANCELLED, so the cancel happens while data is
        // still pending.
        server.held.countDown();
        assertFalse(service().hasCachedFile(url));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        String url = server.url("/track.mp3");
        String path = downloaded(url);
        host.app.startService(request("DELETE").putExtra(EXTRA + "FROM_URI", url));
        awaitEvent("DELETED", url);
        assertFalse(new File(path).exists());
        assertFalse(service().hasCachedFile(url));

        // a non-empty folder where the file was can't be deleted
        downloaded(url);
        // Replacing the file by a non-empty folder at the same path makes deletion fail:
        // deleteFromCache still returns true, an ERROR names the path, and the item stays cached.
        new File(path).delete();
        new File(path, "inside").mkdirs();
        assertTrue(service().deleteFromCache(url));
        awaitEvent("ERROR", url);
        assertEquals("Unable to delete file " + path, last("ERROR", url).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service().hasCachedFile(url));
    }

    @Test
    public void cacheFilesAreSavedLoadedSwitchedAndMerged() {
        String url = server.url("/track.mp3");
        // items gathered before any file is chosen go into the first one
        service().setItemFlag("early", true);
        // The "early" item set before any file was chosen must end up in "a".
        service().setCurrentFile("a");
        downloaded(url);
        assertTrue(service().hasCachedFile("early"));
        host.app.startService(request("SAVE_CACHE"));
        awaitEvent("SAVED", "a");
        assertTrue(host.app.getFileStreamPath("a").exists());

        // nothing changed since: ONLY_IF_CHANGED starts no saver
        events.clear();
        host.app.startService(request("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.step();
        assertEquals(null, last("SAVED", "a"));

        // a fresh service in a fresh process reads the file back
        host.destroy(AudioCacheService.class);
        // Destroying the service and putting null for "a" is how the test imitates a fresh
        // process; choosing "a" again must load the saved item back, and a later LOAD_CACHE keeps
        // it.
        AudioCacheService.putCache("a", null);
        service().setCurrentFile("a");
        awaitEvent("LOADED", "a");
        assertTrue(service().hasCachedFile(url));
        host.app.startService(request("LOAD_CACHE"));
        host.step();
        assertTrue(service().hasCachedFile(url));

        // another file has its own items; switching back finds the first ones again
        service().setCurrentFile("m");
        host.step();
        assertFalse(service().containsItem(url));
        service().setItemFlag("other", true);
        service().setCurrentFile("a");
        awaitEvent("SAVED", "m");
        assertTrue(service().hasCachedFile(url));
        assertFalse(service().containsItem("other"));

        // merging takes in the other file's items, deletes the file and remembers it as gone
        AudioCacheService.putCache("m", null);
        events.clear();
        service().loadAndMerge("m");
        awaitEvent("LOADED", "m");
        host.runUntil(() -> !host.app.getFileStreamPath("m").exists());
        assertTrue(service().hasCachedFile("other"));
        assertTrue(service().hasCachedFile(url));
        service().loadAndMerge("m");
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() {
        String url = server.url("/held.mp3");
        // One step lets the switch to "a" finish before the download starts, so the download
        // belongs to "a".
        service().setCurrentFile("a");
        host.step();
        service().downloadFile(url);
        host.runUntil(() -> statuses(url).contains("DOWNLOADING"));
        // The switch to "b" comes while the download is held; the finished item must go to "a" in
        // memory and on file, not to the current "b".
        service().setCurrentFile("b");
        server.held.countDown();

        awaitEvent("DOWNLOADED", url);
        assertFalse(service().containsItem(url));
        assertTrue(AudioCacheService.getCache("a").isCached(url));
        // and in its file
        AudioCacheService.putCache("a", null);
        service().setCurrentFile("a");
        awaitEvent("LOADED", "a");
        assertTrue(service().hasCachedFile(url));
    }

    @Test
    public void downloadFailingAfterASwitchLetsGoOfTheForeground() {
        String missing = server.url("/missing.mp3");
        // Same kind of switch but for a download that fails with 404; once it leaves the download
        // list, the service must hold no foreground notification.
        service().setCurrentFile("a");
        host.step();
        service().downloadFile(missing);
        service().setCurrentFile("b");
        host.runUntil(() -> !service().isInDownloads(missing));
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        // Registering the binder first lets bindService connect, and the step delivers
        // onServiceConnected.
        host.bindable(AudioCacheService.class);
        List<AudioCacheService> bound = new ArrayList<>();
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @SuppressWarnings("unchecked")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.step();
        AudioCacheService service = bound.get(0);

        String key = "http://127.0.0.1/x/song.mp3";
        assertFalse(service.containsItem(key));
        // The download path is expected under the cache directory and ends with the URL's last
        // segment.
        assertTrue(service.getDownloadPath(key).startsWith(service.getCacheDirectory()));
        assertTrue(service.getDownloadPath(key).endsWith("song.mp3"));
        host.step();
        service.setItemSize(key, 300);
        service.setItemProgress(key, 100, CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(key).status);
        assertEquals(300, service.getCacheItem(key).size);
        assertEquals(100, service.getCacheItem(key).progress);
        service.setItemStatus(key, CacheItem.Status.READY);
        service.setItemFlag(key, true);
        assertTrue(service.hasCachedFile(key));
        // No path was ever set for this key, so the file path comes back empty even though the
        // item counts as cached.
        assertEquals("", service.getFilePath(key));
        host.step();
        // Only setItemProgress and setItemStatus broadcast a status change; setItemSize and
        // setItemFlag add none.
        assertEquals(List.of("DOWNLOADING", "READY"), statuses(key));
    }
}
