/*
 * Prints a walk through every launcher screen instead of asserting anything, so a fault shows only
 * as an exception or a wait that never ends. The content server is stopped in the `finally` block
 * even when a screen fails.
 */
package com.lanvifen;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

/**
 * The start: runs the stand-in content server, launches each launcher activity of the manifest
 * under Robolectric (the Host does Android's part for the services), prints each screen's title
 * and tracks, taps the first track and prints what AudioService plays.
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = ContentServer.start(ContentServer.PORT, ContentServer.tracks());
        try {
            Host host = new Host();
            // `setPackage` limits the query to this app's own activities.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // `asSubclass` throws if a launcher activity is not an `AudioPlayerActivity`.
                AudioPlayerActivity screen = host.launch(Class.forName(info.activityInfo.name).asSubclass(AudioPlayerActivity.class));
                System.out.println(screen.getTitle());
                for (AudioItem item : screen.getTracks()) {
                    System.out.println("  " + item.title + "  " + item.location);
                }
                host.tap(screen, 0, false);
                // `containsKey` is checked first so that `host.service` is only asked for an
                // `AudioService` that is already running.
                host.runUntil(() -> host.running.containsKey(AudioService.class) && host.service(AudioService.class).playing != null);
                System.out.println("  playing: " + host.service(AudioService.class).playing);
                // `AudioService` is destroyed here so that the next screen's tap starts it afresh.
                host.destroy(AudioService.class);
            }
        } finally {
            server.stop(0);
        }
    }
}
