/*
 * Called by Downloader, which on a failure calls onStatus first and then onDownloadFinished with a
 * null file, so downloadMessage already holds the reason when onTrackDownloaded runs.
 */
package com.lanvifen;

/**
 * Download listener bound to one item. Each result is forwarded together with that item.
 */
final class Audioplayer_1599482331_d0cb0e3dd5_TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audioplayer_1599482331_d0cb0e3dd5 activity;
  final AudioItem item;
  
  Audioplayer_1599482331_d0cb0e3dd5_TrackDownloadListener(Audioplayer_1599482331_d0cb0e3dd5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    // Runs once per download, whatever the outcome; result.file is null on failure.
    Audioplayer_1599482331_d0cb0e3dd5.onTrackDownloaded(activity, item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep the message; all other status codes are ignored.
    if ((code == -3) || (code == -1)) {
      activity.downloadMessage = message;
    }
  }
}
