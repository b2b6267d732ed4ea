/*
 * Runnable for an item whose tags can't be read: it takes the same teardown and display steps as
 * TrackInfoListener, but calls removeTrackInfoDialog before filling the fields rather than after
 * trackInfoShown is set.
 */
package com.lanvifen;

final class Audioplayer_1599482331_d0cb0e3dd5_TrackInfoFallback
  implements Runnable
{
  final Audioplayer_1599482331_d0cb0e3dd5 activity;
  final AudioItem item;
  
  Audioplayer_1599482331_d0cb0e3dd5_TrackInfoFallback(Audioplayer_1599482331_d0cb0e3dd5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Same outcome as the track-info callback, except artist, album and genre are always blank. Only
   * the title and file name come from the item.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1599482331_d0cb0e3dd5.releaseRetriever(activity);
    Audioplayer_1599482331_d0cb0e3dd5.removeTrackInfoDialog(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoFileName = item.location;
    // Runs after all six info fields are assigned, since it reads each of them.
    Audioplayer_1599482331_d0cb0e3dd5.updateTrackInfoText(activity);
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
