/*
 * Runs the same checks on each of four player screen classes, loaded by name through reflection,
 * so each must extend AudioPlayerActivity. Host.launch binds the cache service and waits until the
 * screen shows tracks; tests then tap list items. Results are read from the audio service's
 * playing path, the per-screen cache, toasts and dialogs. serve starts the content server on its
 * fixed port so tracks can download; a test that skips it sees downloads refused. tearDown stops
 * that server if one was started.
 */
package com.lanvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ContentServer;

/**
 * The four player screens, each with its own download and track-info parts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * The class name labels each run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1587049211_5d82c8a09a"},
            {"Audioplayer_1587049213_654a438d69"},
            {"Audioplayer_1587051099_1111337710"},
            {"Audioplayer_1599482331_d0cb0e3dd5"},
        });
    }

    final Host host = new Host();
    final Class<? extends AudioPlayerActivity> screen;
    HttpServer server;

    public PlayerScreenTest(String name) throws Exception {
        screen = Class.forName("com.lanvifen." + name).asSubclass(AudioPlayerActivity.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    AudioPlayerActivity serve() throws Exception {
        server = ContentServer.start(ContentServer.PORT, ContentServer.tracks());
        return host.launch(screen);
    }

    String playing() {
        // Asks for the service only when one runs, because service() would otherwise create one
        // just to look.
        return host.running.containsKey(AudioService.class) ? host.service(AudioService.class).playing : null;
    }

    String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when no dialog has shown yet, so contains checks keep runUntil waiting.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void opensWithItsSamplePlaylistExpandedThenLoadedFromItsFile() {
        // With no playlist file yet, the tracks must match the screen's sample titles array, index
        // 1 of sampleArrays().
        AudioPlayerActivity first = host.launch(screen);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : first.getTracks()) {
            titles.add(item.title);
        }
        assertArrayEquals(first.getResources().getStringArray(first.sampleArrays()[1]), titles.toArray());
        // Waits for the playlist to be saved under the class name plus ".playlist".
        host.runUntil(() -> host.app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
        first.finish();

        // Listening begins after the first screen, so the single PLAYLIST_LOADED comes from the
        // second launch reading the file.
        List<Intent> loaded = host.listen(first.actionPrefix() + "broadcast.PLAYLIST_LOADED");
        AudioPlayerActivity next = host.launch(screen);
        assertEquals(1, loaded.size());
        assertEquals(titles.size(), next.getTracks().size());
    }

    @Test
    public void tapDownloadsIntoTheScreensCacheAndPlays() throws Exception {
        AudioPlayerActivity player = serve();
        String url = player.getTracks().get(0).location;
        host.tap(player, 0, false);
        host.runUntil(() -> playing() != null);
        assertEquals(player.cacheService.getFilePath(url), playing());
        // Each screen's cache is kept under its class name plus ".cache".
        assertTrue(AudioCacheService.getCache(screen.getSimpleName() + ".cache").isCached(url));

        // Destroying the audio service makes playing() null again, so the next wait sees the
        // replay; that replay must come from the cache with exactly one ALREADY_IN_CACHE.
        host.destroy(AudioService.class);
        List<Intent> cached = host.listen("com.lanvifen.AudioCache.broadcast.ALREADY_IN_CACHE");
        host.tap(player, 0, false);
        host.runUntil(() -> playing() != null);
        assertEquals(1, cached.size());
        assertEquals(player.cacheService.getFilePath(url), playing());
    }

    @Test
    public void failedDownloadShowsItsMessage() {
        // No server is started here, so the first download fails and its toast must mention
        // "refused" with nothing playing.
        AudioPlayerActivity player = host.launch(screen);
        host.tap(player, 0, false);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        assertEquals(null, playing());
    }

    @Test
    public void trackInfoShowsTagsItemOrFailure() throws Exception {
        AudioPlayerActivity player = serve();
        host.tap(player, 0, false);
        host.runUntil(() -> playing() != null);
        String path = playing();
        // Tags are registered for the cached file's path, and a long press opens the info dialog,
        // which must show them with the title.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        host.tap(player, 0, true);
        host.runUntil(() -> dialogText().contains("Artist: The Artist"));
        assertTrue(dialogText().contains("Title: " + player.getTracks().get(0).title));

        AudioItem uncached = player.getTracks().get(1);
        // Track 1 was never downloaded: no tags appear, and the dialog shows the description on
        // the 1111337710 screen and the location on the others.
        host.tap(player, 1, true);
        host.runUntil(() -> dialogText().contains("Title: " + uncached.title));
        assertFalse(dialogText().contains("The Artist"));
        assertTrue(dialogText().contains(screen.getSimpleName().endsWith("1111337710")
                ? "Description: " + uncached.description : "Location: " + uncached.location));

        // Reading the cached file now throws, so a long press on track 0 must end in the "Unable
        // to get track info" toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        host.tap(player, 0, true);
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
