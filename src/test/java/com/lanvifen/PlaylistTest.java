/*
 * Tests `Playlist`'s expander and loader directly, without a service. The expander tests cover how
 * track locations are built and how defaults fill gaps. The loader tests cover state changes,
 * failures and cancelling, and check that the timestamp survives a write and read through the
 * app's files dir.
 */
package com.lanvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addTracksJoinsBasePathExtensionAndDefaults() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.basePath = "http://h/music/";
        expander.fileExtension = "mp3";
        expander.defaultTitle = "Untitled";
        expander.defaultTrackType = "audio";
        Playlist playlist = expander.addTracks(new String[] {"one", "two.ogg", "dir.v2/three"},
                new String[] {"First", ""}, new String[] {"d1"}, new String[] {"", "video"}).build();

        assertEquals("http://h/music/one.mp3", playlist.tracks.get(0).location);
        assertEquals("http://h/music/two.ogg", playlist.tracks.get(1).location);
        assertEquals("http://h/music/dir.v2/three.mp3", playlist.tracks.get(2).location);
        assertEquals("First", playlist.tracks.get(0).title);
        assertEquals("Untitled", playlist.tracks.get(1).title);
        assertEquals("", playlist.tracks.get(1).description);
        assertEquals("audio", playlist.tracks.get(0).trackType);
        assertEquals("video", playlist.tracks.get(1).trackType);
        assertEquals("audio", playlist.tracks.get(2).trackType);
    }

    @Test
    public void expanderStatesAndCancel() {
        // The expander is pending when built and running once tracks are added. After `cancel` it
        // stays cancelled, and `build` gives null. Null title, description and type arrays are
        // accepted.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        assertTrue(expander.isPending());
        expander.addTracks(new String[] {"a"}, null, null, null);
        assertTrue(expander.isRunning());
        expander.cancel();
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void loaderStatesFailuresAndCancel() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertTrue(loader.isPending());
        // A missing file must throw `FileNotFoundException` and leave the loader in the failed
        // state.
        try {
            loader.read(context, "none");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }

        // A file holding only a name line cannot be read as a playlist. It must throw
        // `IOException` and mark the loader failed.
        Files.write(context.getFileStreamPath("broken").toPath(), "name=x\n".getBytes());
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.read(context, "broken");
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }

        Playlist playlist = new Playlist();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.write(context, "list");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The state is set directly so that the file exists and only the cancellation decides the
        // result. A read then leaves the loader cancelled, and `readPlaylist` gives null.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.read(context, "list");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.readPlaylist(context));

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(context, "list");
        // The timestamp read back must equal the one written. A successful read leaves the loader
        // neither pending, running nor failed.
        assertEquals(writer.timestamp, reader.timestamp);
        assertTrue(!reader.isPending() && !reader.isRunning() && !reader.hasFailed());
    }
}
