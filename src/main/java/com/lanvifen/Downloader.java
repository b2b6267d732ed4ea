/*
 * Each Downloader serves one URL: start registers a local broadcast receiver and asks the cache
 * service for the file, and finish unregisters the receiver before reporting, so no later
 * broadcast reaches this instance.
 */
package com.lanvifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one URL through the bound AudioCacheService and tells its listener: onStatus(message,
 * -1) on an error, onStatus(no connection, -3) when the service can't start the download, and
 * onDownloadFinished once, with the file or without one.
 */
public class Downloader {

	public interface DownloadListener {

		void onDownloadFinished(DownloadResult result);

		void onStatus(String message, int code);
	}

	private final Context context;
	private final AudioCacheService service;
	private final String url;
	private final DownloadListener listener;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Error broadcasts name the URL in extra FILE, the others in FROM_URI, so both are
			// matched against url before acting; broadcasts for other URLs are ignored.
			if ("com.lanvifen.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				if (url.equals(intent.getStringExtra("com.lanvifen.extra.FILE"))) {
					listener.onStatus(intent.getStringExtra("com.lanvifen.extra.ERROR_MESSAGE"), -1);
					finish(null);
				}
			} else if (url.equals(intent.getStringExtra("com.lanvifen.extra.FROM_URI"))) {
				// DOWNLOADED and ALREADY_IN_CACHE end the same way, with the path from TO_PATH.
				finish(intent.getStringExtra("com.lanvifen.extra.TO_PATH"));
			}
		}
	};

	public Downloader(Context context, AudioCacheService service, String url, DownloadListener listener) {
		this.context = context;
		this.service = service;
		this.url = url;
		this.listener = listener;
	}

	public void start() {
		IntentFilter filter = new IntentFilter("com.lanvifen.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.lanvifen.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.lanvifen.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the download is requested, so the receiver is already in place for any
		// broadcast the service sends for this URL.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		if (!service.download(url, false, false, null)) {
			listener.onStatus(context.getString(R.string.no_connection), -3);
			finish(null);
		}
	}

	private void finish(String file) {
		// Unregistering first means a repeated broadcast for the same URL cannot call the listener
		// again.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		listener.onDownloadFinished(new DownloadResult(url, file));
	}
}
