package com.lanvifen;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel or by destroy, and read on the worker thread once the
     * download returns.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    volatile ProgressListener progressListener;
    /**
     * Start time of the current request; a cancel carrying an earlier non-zero time is ignored.
     */
    private volatile long timestamp;

    /**
     * Turns download progress into local broadcasts and hands the cancel flag back on each
     * callback.
     */
    final class ProgressListener implements UrlDownloader.Listener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override // UrlDownloader.Listener
        public final void setTotalBytes(long j) {
            this.totalBytes = j;
        }

        @Override // UrlDownloader.Listener
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            double d = this.totalBytes;
            Double.isNaN(d);
            // Example: 100,000,000 total bytes gives 5,000,000; 10,000,000 gives 500,000, so
            // 2,097,152 wins. A total of 0 also gives the minimum.
            return Math.max((int) (d * 0.05d), 2097152);
        }

        @Override // UrlDownloader.Listener
        public final boolean onProgress(long j) {
            // Once cancelled, no more progress broadcasts go out and true is returned.
            if (!this.cancelled) {
                FileDownloader fileDownloader = FileDownloader.this;
                String str = this.fromUri;
                long j2 = this.totalBytes;
                Intent intent = this.originalIntent;
                Intent intent2 = new Intent();
                intent2.setAction("com.lanvifen.FileDownloader.broadcast.PROGRESS");
                intent2.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    // Every broadcast repeats the request's extras; keys put after this override
                    // any of the same name.
                    intent2.putExtras(intent.getExtras());
                }
                intent2.putExtra("com.lanvifen.extra.FROM_URI", str);
                intent2.putExtra("com.lanvifen.extra.PROGRESS_BYTES", j);
                intent2.putExtra("com.lanvifen.extra.TOTAL_BYTES", j2);
                fileDownloader.broadcastManager.sendBroadcast(intent2);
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
        // Both flags are set so the listener reports the cancel at its next progress callback.
        this.cancelled = true;
        ProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel reaches a download in
        // progress instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.lanvifen.FileDownloader.action.CANCEL")) {
                String stringExtra = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
                long longExtra = intent.getLongExtra("com.lanvifen.extra.TIMESTAMP", 0L);
                boolean z = true;
                // Example: with a running timestamp of 2000, a cancel at 1500 is ignored; one at
                // 2000, 2500 or 0 applies.
                if (longExtra != 0 && this.timestamp != 0 && longExtra < this.timestamp) {
                    z = false;
                }
                // A null FROM_URI cancels whatever is running; an empty one matches nothing.
                if (stringExtra == null || (stringExtra.length() > 0 && stringExtra.equals(this.fromUri) && z)) {
                    this.cancelled = true;
                    ProgressListener progressListener = this.progressListener;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent is still passed on and queued, a cancel included; onHandleIntent skips it.
        return super.onStartCommand(intent, i, i2);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if ("com.lanvifen.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.lanvifen.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.lanvifen.extra.TIMESTAMP", 0L);
        String stringExtra = intent.getStringExtra("com.lanvifen.extra.TO_PATH");
        String stringExtra2 = intent.getStringExtra("com.lanvifen.extra.ACCEPT_HEADER");
        ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("com.lanvifen.extra.UNACCEPTABLE_MIME_TYPES");
        boolean booleanExtra = intent.getBooleanExtra("com.lanvifen.extra.OVERWRITE", true);
        // Without a source URI or a target path nothing is downloaded and only an error is
        // broadcast.
        if (this.fromUri == null || stringExtra == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadFile = downloadFile(this.fromUri, stringExtra, stringExtra2, stringArrayListExtra, booleanExtra, intent);
        // A cancel wins over a finished file, so a cancelled run never broadcasts DOWNLOADED.
        if (this.cancelled) {
            sendCancelledBroadcast(this.fromUri, intent);
        } else if (downloadFile != null) {
            String str = this.fromUri;
            String absolutePath = downloadFile.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.lanvifen.FileDownloader.broadcast.DOWNLOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.lanvifen.extra.FROM_URI", str);
            intent2.putExtra("com.lanvifen.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(intent2);
        }
    }

    private File downloadFile(String str, String str2, String str3, Collection<String> collection, boolean z, Intent intent) {
        if (str == null || str2 == null) {
            return null;
        }
        File file = new File(str2);
        // A directory target takes the file name guessed from the URL.
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(str, null, null);
            if (guessFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessFileName);
        }
        // With overwrite off, an existing file is returned as is and reported as downloaded
        // without a fetch.
        if (!z && file.exists()) {
            return file;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // Not reference-counted, so the single release in finally frees it however often it
            // was acquired.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // A device that refuses the lock still downloads, only without it.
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
            intent2.putExtra("com.lanvifen.extra.FROM_URI", str);
            intent2.putExtra("com.lanvifen.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(intent2);
            this.progressListener = new ProgressListener(str, new Intent(intent));
            UrlDownloader.download(str, file, str3, collection, this.progressListener);
            return file;
        } catch (IOException e2) {
            e2.printStackTrace();
            // Returning null keeps onHandleIntent from sending DOWNLOADED after this error.
            sendErrorBroadcast(str, e2.getMessage(), intent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendErrorBroadcast(String str, String str2, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.lanvifen.FileDownloader.broadcast.ERROR");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.lanvifen.extra.FROM_URI", str);
        intent2.putExtra("com.lanvifen.extra.ERROR_MESSAGE", str2);
        this.broadcastManager.sendBroadcast(intent2);
    }

    private void sendCancelledBroadcast(String str, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.lanvifen.FileDownloader.broadcast.CANCELLED");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.lanvifen.extra.FROM_URI", str);
        this.broadcastManager.sendBroadcast(intent2);
    }
}
