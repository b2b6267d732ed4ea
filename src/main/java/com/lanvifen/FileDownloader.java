/*
 * Background download service: each queued intent names a source URI and target path, and
 * onHandleIntent resolves the file, holds a Wi-Fi lock and passes a ProgressListener to
 * UrlDownloader.download. Status goes out as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR, CANCELLED) that carry the request's extras when a request intent is present. A CANCEL
 * intent is acted on at once in onStartCommand on the main thread, which sets the shared volatile
 * cancel flags that the worker thread reads. fromUri and timestamp are replaced as each request
 * starts, and progressListener when its download begins.
 */
package com.lanvifen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; status broadcasts are delivered only within this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Service-wide cancel flag, written on the main thread by onStartCommand or onDestroy and read
     * by the worker after a download returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the current request; a CANCEL intent naming a URI only matches when it equals this.
     */
    private volatile String fromUri;
    volatile ProgressListener progressListener;
    /**
     * TIMESTAMP extra of the current request, 0 when absent; used to ignore cancels older than the
     * running download.
     */
    private volatile long timestamp;

    /**
     * Per-download callback handed to UrlDownloader: it records the total, sizes the read buffer
     * and reports progress, returning the cancel flag to the downloader.
     */
    final class ProgressListener implements UrlDownloader.Listener {
        /**
         * Set from the main thread by a cancel or onDestroy; volatile so the worker thread sees
         * the change.
         */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Copy of the request intent whose extras are repeated in each progress broadcast.
         */
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, so progress broadcasts may report a total of 0
         * before then.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override // UrlDownloader.Listener
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override // UrlDownloader.Listener
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            // Example: 100,000,000 total bytes gives 5,000,000; 10,000,000 gives 500,000, so
            // 2,097,152 wins. A total of 0 also gives the minimum.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override // UrlDownloader.Listener
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent, and true is returned on
            // every later call.
            if (!this.cancelled) {
                Intent intent2 = new Intent();
                intent2.setAction("com.lanvifen.FileDownloader.broadcast.PROGRESS");
                intent2.addCategory("android.intent.category.DEFAULT");
                if (this.originalIntent != null) {
                    // The caller's extras go in first so the FROM_URI, PROGRESS_BYTES and
                    // TOTAL_BYTES put below override any keys of the same name.
                    intent2.putExtras(this.originalIntent.getExtras());
                }
                intent2.putExtra("com.lanvifen.extra.FROM_URI", this.fromUri);
                intent2.putExtra("com.lanvifen.extra.PROGRESS_BYTES", progressBytes);
                intent2.putExtra("com.lanvifen.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent2);
            }
            return this.cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // Both flags are set so a download still running on the worker sees the cancel at its next
        // progress callback and is reported as cancelled.
        this.cancelled = true;
        ProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.lanvifen.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.lanvifen.extra.TIMESTAMP", 0L);
                boolean notOlder = true;
                // A cancel is ignored only when both timestamps are nonzero and the cancel's is
                // earlier; e.g. a cancel stamped 100 against a running 200 is dropped, while 0 on
                // either side still matches.
                if (cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp) {
                    notOlder = false;
                }
                // A cancel without FROM_URI cancels whatever is running; otherwise the URI must be
                // non-empty, equal the current one and not be older.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && notOlder)) {
                    this.cancelled = true;
                    ProgressListener progressListener = this.progressListener;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports with the cancel intent's extras and the current URI, which is null
                    // if no request has started yet.
                    sendCancelledBroadcast(this.fromUri, intent);
                    // stopSelf without an id asks the service to stop even if more requests are
                    // still queued.
                    stopSelf();
                }
            }
        }
        // The intent is still passed on and queued, a cancel included; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Cancels were already acted on in onStartCommand, so here they are only skipped.
        if ("com.lanvifen.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.lanvifen.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.lanvifen.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lanvifen.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lanvifen.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true; when false an existing target is returned untouched and
        // reported as downloaded.
        boolean overwrite = intent.getBooleanExtra("com.lanvifen.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked first, so a download cancelled mid-way is reported as cancelled even if
        // downloadFile returned a file.
        if (this.cancelled) {
            sendCancelledBroadcast(this.fromUri, intent);
        } else if (file != null) {
            String absolutePath = file.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.lanvifen.FileDownloader.broadcast.DOWNLOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.lanvifen.extra.FROM_URI", this.fromUri);
            intent2.putExtra("com.lanvifen.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(intent2);
        }
    }

    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (from == null || to == null) {
            return null;
        }
        File file = new File(to);
        // A directory target gets a file name guessed from the URL; e.g. a URI ending in /song.mp3
        // saved to /sdcard/Music becomes /sdcard/Music/song.mp3.
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(from, null, null);
            if (guessFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessFileName);
        }
        if (!overwrite && file.exists()) {
            return file;
        }
        // A full Wi-Fi lock keeps the radio on during the transfer; turning off reference counting
        // means a single release frees it.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
            // A failed acquire is only logged and the download goes ahead without the lock.
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        try {
            String absolutePath = file.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.lanvifen.FileDownloader.broadcast.DOWNLOADING");
            intent2.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.lanvifen.extra.FROM_URI", from);
            intent2.putExtra("com.lanvifen.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(intent2);
            // A fresh listener for each download, holding its own copy of the request; cancels and
            // onDestroy reach it through this field.
            this.progressListener = new ProgressListener(from, new Intent(intent));
            // Any IOException from here becomes an ERROR broadcast with the exception's message;
            // the file is returned only if this call completes.
            UrlDownloader.download(from, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(from, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on success and failure alike, releasing the lock only if it was actually
            // acquired.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Sent for missing parameters and for download IOExceptions; errorMessage may be null when the
     * exception carries no message.
     */
    private void sendErrorBroadcast(String from, String errorMessage, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.lanvifen.FileDownloader.broadcast.ERROR");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.lanvifen.extra.FROM_URI", from);
        intent2.putExtra("com.lanvifen.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent2);
    }

    private void sendCancelledBroadcast(String from, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.lanvifen.FileDownloader.broadcast.CANCELLED");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.lanvifen.extra.FROM_URI", from);
        this.broadcastManager.sendBroadcast(intent2);
    }
}
