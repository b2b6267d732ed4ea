/*
 * Checks that the playlist manager and the audio service share one playlist across a save, a load,
 * playback and an expansion. answers counts the manager's replies, so each stage waits for the one
 * before it. Playback starts between loading and expanding, and expanding from resource arrays
 * must neither stop playback nor leave the service with a different playlist object.
 */
package com.lanvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playsTheFileAndKeepsPlayingWhenItsPlaylistIsExpanded() throws Exception {
        Host host = new Host();
        String prefix = Audioplayer_1587049211_5d82c8a09a_PlaylistManager.getPrefix();
        // The broadcast actions are built from the manager's prefix, so they follow whatever it
        // returns.
        List<Intent> answers = host.listen(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED");
        Audioplayer_1587049211_5d82c8a09a_PlaylistManager.setCurrentPlaylist(new Playlist());
        host.app.startService(new Intent(prefix + "action.SAVE", null, host.app, Audioplayer_1587049211_5d82c8a09a_PlaylistManager.class)
                .putExtra("com.lanvifen.PlaylistManager.extra.FILENAME", "list"));
        host.app.startService(Audioplayer_1587049211_5d82c8a09a_PlaylistManager.createLoadIntent(host.app, "list"));
        // SAVE then LOAD; two answers mean both are done before playback starts.
        host.runUntil(() -> answers.size() == 2);

        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_FILE, "/music/one.wav"));
        host.step();
        AudioService service = host.service(AudioService.class);
        assertEquals("/music/one.wav", service.playing);
        assertTrue(service.isPlaying());

        // EXPAND takes the four parallel resource arrays by id; the third answer is the expansion.
        host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app, Audioplayer_1587049211_5d82c8a09a_PlaylistManager.class)
                .putExtra("com.lanvifen.PlaylistManager.extra.FILES_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_files)
                .putExtra("com.lanvifen.PlaylistManager.extra.TITLES_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_titles)
                .putExtra("com.lanvifen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_descriptions)
                .putExtra("com.lanvifen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audioplayer_1587049211_5d82c8a09a_track_types));
        host.runUntil(() -> answers.size() == 3);
        // One more round lets work posted after the expansion broadcast run before the checks.
        host.step();
        assertTrue(service.isPlaying());
        // assertSame: the service must see the very instance the manager holds, not an equal copy.
        assertSame(Audioplayer_1587049211_5d82c8a09a_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
    }
}
