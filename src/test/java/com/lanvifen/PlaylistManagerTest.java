/*
 * Runs the same playlist cases against each of the five `_PlaylistManager` services, one parameter
 * row per screen. Each manager class is found by reflection from the screen name, and its static
 * methods are reached through `call`. Requests are explicit intents started through the `Host`.
 * Answers are the broadcasts that `host.listen` collects in arrival order, reduced by `answer` to
 * the action suffix and STATUS extra. The current playlist lives in static state on both the
 * manager and `AudioService`, so `@Before` clears it. Each round-trip test saves first, clears the
 * current playlist, then loads, so what it checks came from the file.
 */
package com.lanvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The five playlist managers, each through the intents the app sends it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry no screen name, so every manager reads the same keys, while actions and
     * broadcasts are built from `prefix`.
     */
    static final String EXTRA = "com.lanvifen.PlaylistManager.extra.";
    /**
     * Each name must be a public field of `Playlist`, because `source()` and the checks reach it
     * through `getField`.
     */
    static final String[] METADATA = {"name", "author", "description", "link", "imageUrl", "category", "options",
            "fileExtension", "defaultTitle", "defaultTrackType"};

    /**
     * The `{0}` pattern names each run after its screen string.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the screen name and a space-separated list of the metadata fields that
        // expansion must carry over for that manager. Fields left out of the list are not checked
        // after expanding.
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1587049207_3469593db3", "author link description imageUrl"},
            {"Audioplayer_1587049211_5d82c8a09a", "name author description category"},
            {"Audioplayer_1587049213_654a438d69", "description author imageUrl category"},
            {"Audioplayer_1587051099_1111337710", "description link category options"},
            {"Audioplayer_1599482331_d0cb0e3dd5", "fileExtension defaultTitle defaultTrackType"},
        });
    }

    /**
     * JUnit builds a new instance for every test method, so each test gets its own `Host` and an
     * empty `events` list. The `events.size() == 2` wait in the expand test depends on that.
     */
    final Host host = new Host();
    final String screen;
    final List<String> copied;
    final Class<? extends Service> manager;
    final String prefix;
    /**
     * This is the live list that `host.listen` fills with the broadcasts received for the five
     * registered actions, oldest first. `send` and the waits index into it.
     */
    final List<Intent> events;

    /**
     * `Class.forName` throws `ClassNotFoundException` when a screen has no `_PlaylistManager`
     * class, and `asSubclass` throws `ClassCastException` when the class is not a `Service`.
     */
    public PlaylistManagerTest(String screen, String copied) throws Exception {
        this.screen = screen;
        this.copied = Arrays.asList(copied.split(" "));
        manager = Class.forName("com.lanvifen." + screen + "_PlaylistManager").asSubclass(Service.class);
        // The trailing dot lets the action and broadcast suffixes be appended directly. The status
        // test strips it again to get the shared-preferences name.
        prefix = "com.lanvifen." + screen + ".PlaylistManager.";
        // Listening is set up here, before any request is started, so no answer can arrive
        // unrecorded.
        events = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * The manager's current playlist and `AudioService`'s playlist are static, so they would
     * otherwise leak from one test or parameter row into the next.
     */
    @Before
    public void noCurrentPlaylist() throws Exception {
        // The `(Object)` cast passes null as the single argument. Without it, varargs would
        // receive a null array and `invoke` would fail on a one-parameter method.
        call("setCurrentPlaylist setLoadedPlaylist", (Object) null);
        AudioService.onPlaylistLoaded(null);
    }

    /**
     * Managers name the same operation differently, so `names` lists the alternatives, for example
     * "getStatus readStatus". The first declared method whose name matches any alternative is
     * invoked with a null receiver, which works only for static methods. When nothing matches,
     * `NoSuchMethodException` names the whole list.
     */
    Object call(String names, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (Arrays.asList(names.split(" ")).contains(method.getName())) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist getLoadedPlaylist");
    }

    /**
     * The request is explicit: its component is the manager class, and its action is `prefix` plus
     * "action." plus the name, for example `...PlaylistManager.action.SAVE`.
     */
    Intent request(String action) {
        return new Intent(prefix + "action." + action, null, host.app, manager);
    }

    /**
     * Every manager is given the same string-array resources of one screen. A null `fileName` also
     * sets SAVE_AFTER_EXPANDING to false, so no save follows. With a name, a PLAYLIST_SAVED
     * broadcast is expected after PLAYLIST_EXPANDED.
     */
    Intent expandRequest(String fileName) {
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_track_types)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", fileName != null);
    }

    /** Sends the intent and runs the host until the manager answers. */
    Intent send(Intent intent) {
        // `send` returns the first broadcast that arrives after the start. Any later ones stay in
        // `events` for the caller, as the expand test reads `events.get(1)`.
        int before = events.size();
        host.app.startService(intent);
        host.runUntil(() -> events.size() > before);
        return events.get(before);
    }

    String answer(Intent intent) {
        // With no STATUS extra, `getStringExtra` returns null and the concatenation yields "null".
        // A PLAYLIST_SAVED broadcast therefore becomes "broadcast.PLAYLIST_SAVED null".
        return intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Every metadata field holds its own name, for example name = "name" and link = "link". A
     * read-back check then only has to compare each field with its name. The source has no tracks.
     */
    static Playlist source() throws Exception {
        Playlist source = new Playlist();
        source.id = "pl-1";
        for (String field : METADATA) {
            Playlist.class.getField(field).set(source, field);
        }
        return source;
    }

    /**
     * Saves a one-track copy of `source()` to the file "list", clears the current playlist, loads
     * "list" back through `createLoadIntent` and returns what became current. The asserts make a
     * failed save or load stop the test here.
     */
    Playlist savedAndLoaded() throws Exception {
        Playlist source = source();
        AudioItem item = new AudioItem();
        item.title = "t";
        item.location = "http://localhost:8089/tone_a.wav";
        source.tracks.add(item);
        call("setCurrentPlaylist setLoadedPlaylist", source);
        assertEquals("broadcast.PLAYLIST_SAVED null", answer(send(request("SAVE").putExtra(EXTRA + "FILENAME", "list"))));
        // Without this clear, `current()` could still return the in-memory source, and the checks
        // would pass without anything being read from the file.
        call("setCurrentPlaylist setLoadedPlaylist", (Object) null);
        assertEquals("broadcast.PLAYLIST_LOADED null", answer(send((Intent) call("createLoadIntent", host.app, "list"))));
        return current();
    }

    @Test
    public void savedPlaylistLoadsBackAndBecomesCurrent() throws Exception {
        Playlist loaded = savedAndLoaded();
        assertEquals("pl-1", loaded.id);
        for (String field : METADATA) {
            assertEquals(field, Playlist.class.getField(field).get(loaded));
        }
        assertEquals("http://localhost:8089/tone_a.wav", loaded.tracks.get(0).location);
        assertEquals("t", loaded.tracks.get(0).title);
        // A load must also hand the very same instance to `AudioService`, not a copy.
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, call("getStatus readStatus", host.app));
    }

    @Test
    public void loadRefusesStaleFutureMissingAndUnnamedFiles() throws Exception {
        savedAndLoaded();
        // The 5 ms sleep makes the file's age exceed the 1 ms MAX_AGE_MILLISECS given below, so
        // the load answers STALE.
        Thread.sleep(5);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", answer(send(request("LOAD").putExtra(EXTRA + "FILENAME", "list")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));

        // `getFileStreamPath` gives the app's files-dir file that SAVE wrote for "list". Its
        // timestamp line is rewritten to one hour ahead, and a timestamp in the future is also
        // expected to count as STALE.
        File file = host.app.getFileStreamPath("list");
        String text = new String(Files.readAllBytes(file.toPath()));
        long future = System.currentTimeMillis() + 3600000L;
        Files.write(file.toPath(), text.replaceAll("timestamp=\\d+", "timestamp=" + future).getBytes());
        // the one-day default applies without the extra
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", answer(send(request("LOAD").putExtra(EXTRA + "FILENAME", "list"))));

        // A missing file answers on PLAYLIST_NOT_LOADED with NOT_FOUND. An empty file name answers
        // on the separate ERROR broadcast with ERROR_LOADING.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", answer(send((Intent) call("createLoadIntent", host.app, "none"))));
        assertEquals("broadcast.ERROR ERROR_LOADING", answer(send((Intent) call("createLoadIntent", host.app, ""))));
    }

    @Test
    public void expandKeepsTheIdAndCopiedMetadataAndSaves() throws Exception {
        Playlist source = source();
        // The source is made current on both the manager and `AudioService`, since the test later
        // expects the expanded playlist to replace the one in `AudioService`.
        call("setCurrentPlaylist setLoadedPlaylist", source);
        AudioService.onPlaylistLoaded(source);
        assertEquals("broadcast.PLAYLIST_EXPANDED null", answer(send(expandRequest("expanded"))));
        // Expanding with a file name saves afterwards, so a second broadcast follows. Two events
        // in total holds only because this instance's `events` list started empty.
        host.runUntil(() -> events.size() == 2);
        assertEquals("broadcast.PLAYLIST_SAVED null", answer(events.get(1)));

        Playlist expanded = current();
        assertEquals("pl-1", expanded.id);
        // Only the fields listed in this row's parameter are checked. The others may differ after
        // expanding.
        for (String field : copied) {
            assertEquals(field, Playlist.class.getField(field).get(expanded));
        }
        // The source had no tracks, so both tracks come from the resource arrays. Only the second
        // track's location and title are checked.
        assertEquals(2, expanded.tracks.size());
        assertEquals("http://localhost:8089/tone_b.wav", expanded.tracks.get(1).location);
        assertEquals("Evening Tone", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.getPlaylist());

        // Clearing the current playlist and loading "expanded" proves that the save after
        // expanding wrote both tracks to the file.
        call("setCurrentPlaylist setLoadedPlaylist", (Object) null);
        assertEquals("broadcast.PLAYLIST_LOADED null", answer(send((Intent) call("createLoadIntent", host.app, "expanded"))));
        assertEquals(2, current().tracks.size());
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws Exception {
        // `@Before` left no current playlist, so expanding has nothing to add to and must answer
        // ERROR_EXPANDING.
        assertEquals("broadcast.ERROR ERROR_EXPANDING", answer(send(expandRequest(null))));
    }

    @Test
    public void cancelEndsTheWorkThatIsUnderWay() throws Exception {
        savedAndLoaded();
        int before = events.size();
        // the worker holds the requests until the cancel has come, as a busy worker would
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        java.lang.reflect.Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        Looper worker = (Looper) looperField.get(controller.get());
        shadowOf(worker).pause();
        // Distinct start IDs 1, 2 and 3 queue the load, the expand and the cancel. With the worker
        // paused, the load and expand stay queued until the cancel has been delivered.
        controller.withIntent((Intent) call("createLoadIntent", host.app, "list")).startCommand(0, 1);
        controller.withIntent(expandRequest(null)).startCommand(0, 2);
        controller.withIntent(request("CANCEL")).startCommand(0, 3);
        shadowOf(worker).unPause();

        // Only the first two new broadcasts are checked. The load must answer CANCELLED_LOADING
        // and the expand CANCELLED_EXPANDING, in that order.
        host.runUntil(() -> events.size() >= before + 2);
        assertEquals("broadcast.ERROR CANCELLED_LOADING", answer(events.get(before)));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", answer(events.get(before + 1)));
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() throws Exception {
        savedAndLoaded();
        ContextWrapper context = host.app;
        // After a load the stored status is FRESH, so the loading check must be false.
        assertFalse((Boolean) call("isLoading isLoadingOrExpanding", context));
        // The preferences file is named `prefix` without its trailing dot. The status is stored
        // under "STATUS" as the constant's name. `commit` writes synchronously, so the next reader
        // sees the new value.
        context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        assertEquals(PlaylistStatus.SAVING, call("getStatus readStatus", context));
        assertTrue((Boolean) call("isSaving isSavingOrExpanding", context));
        assertFalse((Boolean) call("isExpanding", context));
        context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue((Boolean) call("isExpanding", context));
        // EXPANDING has to count as loading too, whichever of the two names the manager uses.
        assertTrue((Boolean) call("isLoading isLoadingOrExpanding", context));
    }
}
