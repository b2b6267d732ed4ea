/*
 * Tests the standalone downloader service through its intents. FROM_URI and TO_PATH extras start a
 * download, TIMESTAMP orders requests against cancels, and the outcomes arrive as local broadcasts
 * collected in events. awaitLast waits until the newest broadcast has the wanted action, so each
 * test reads the final state of its request. The last test checks the progress listener's buffer
 * sizing directly.
 */
package com.lanvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String BROADCAST = "com.lanvifen.FileDownloader.broadcast.";
    static final String EXTRA = "com.lanvifen.extra.";

    final Host host = new Host();
    final TestHttpServer server = new TestHttpServer();
    final List<Intent> events = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "DOWNLOADING", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    final File dir = host.app.getCacheDir();

    public FileDownloaderTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Intent request(String url, String to) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", to);
    }

    Intent awaitLast(String action) {
        // Only the newest broadcast counts, so an earlier DOWNLOADING does not satisfy a wait for
        // DOWNLOADED.
        host.runUntil(() -> !events.isEmpty() && events.get(events.size() - 1).getAction().equals(BROADCAST + action));
        return events.get(events.size() - 1);
    }

    @Test
    public void folderTargetTakesTheNameFromTheUrl() throws Exception {
        // TO_PATH is a folder, so the name comes from the URL: /music/track.mp3 gives
        // dir/track.mp3, reported as an absolute path.
        host.app.startService(request(server.url("/music/track.mp3"), dir.getPath()));
        File file = new File(dir, "track.mp3");
        assertEquals(file.getAbsolutePath(), awaitLast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void overwriteOffKeepsTheFileThatIsThere() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        // With OVERWRITE false and a file already there, DOWNLOADED still comes but the content
        // stays "old".
        host.app.startService(request(server.url("/track.mp3"), file.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        awaitLast("DOWNLOADED");
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelOlderThanTheRequestIsIgnored() {
        String url = server.url("/held.mp3");
        // The download carries timestamp 2000; a cancel stamped 1500 is older and leaves
        // DOWNLOADING as the last broadcast, while one stamped 2500 ends in CANCELLED.
        host.app.startService(request(url, new File(dir, "held.mp3").getPath()).putExtra(EXTRA + "TIMESTAMP", 2000L));
        awaitLast("DOWNLOADING");

        Intent cancel = new Intent("com.lanvifen.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url);
        // new Intent(cancel) copies the template, so each start carries only its own timestamp.
        host.app.startService(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1500L));
        host.step();
        assertEquals(BROADCAST + "DOWNLOADING", events.get(events.size() - 1).getAction());

        host.app.startService(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 2500L));
        assertEquals(url, awaitLast("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void missingTargetIsAnError() {
        host.app.startService(request(server.url("/track.mp3"), null));
        assertEquals("Invalid parameters", awaitLast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void bufferIsFivePercentOfTheTotalButAtLeastTwoMebibytes() {
        // ProgressListener is an inner class, so it needs an outer FileDownloader instance.
        FileDownloader.ProgressListener listener = new FileDownloader().new ProgressListener("u", null);
        // 5% of 100,000,000 bytes is 5,000,000; 5% of 10,000,000 is 500,000, below 2 MiB, so the
        // floor of 2,097,152 (2 × 1024 × 1024) applies.
        listener.setTotalBytes(100000000L);
        assertEquals(5000000, listener.getBufferSize());
        listener.setTotalBytes(10000000L);
        assertEquals(2097152, listener.getBufferSize());
    }
}
