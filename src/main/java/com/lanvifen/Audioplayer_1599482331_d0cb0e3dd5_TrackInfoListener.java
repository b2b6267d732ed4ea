/*
 * Turns one item's metadata result into this screen's info fields and the text of dialog 2; the
 * title and file name always come from the item, so they show even when trackInfo is null.
 */
package com.lanvifen;

final class Audioplayer_1599482331_d0cb0e3dd5_TrackInfoListener
  implements MetadataListener
{
  final Audioplayer_1599482331_d0cb0e3dd5 activity;
  final AudioItem item;
  
  Audioplayer_1599482331_d0cb0e3dd5_TrackInfoListener(Audioplayer_1599482331_d0cb0e3dd5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Copies artist, album and genre from trackInfo, or blanks them when trackInfo is null. Comment
   * is always blank. showDialog(2) runs last so the dialog is built from the fields set here.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info dialog is shown.
    activity.removeDialog(3);
    Audioplayer_1599482331_d0cb0e3dd5.releaseRetriever(activity);
    activity.infoTitle = item.title;
    // TrackInfo.year is not used; genre fills the genre line instead.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoFileName = item.location;
    // Must follow every assignment above, since it reads all six fields.
    Audioplayer_1599482331_d0cb0e3dd5.updateTrackInfoText(activity);
    activity.trackInfoShown = true;
    // Called after trackInfoShown is set, whereas the fallback calls it before filling any field.
    Audioplayer_1599482331_d0cb0e3dd5.removeTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
