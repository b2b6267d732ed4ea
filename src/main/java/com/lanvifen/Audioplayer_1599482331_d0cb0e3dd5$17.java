package com.lanvifen;

final class Audioplayer_1599482331_d0cb0e3dd5$17
  implements MetadataListener
{
  final Audioplayer_1599482331_d0cb0e3dd5 this$0;
  final AudioItem val$item;
  
  Audioplayer_1599482331_d0cb0e3dd5$17(Audioplayer_1599482331_d0cb0e3dd5 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Copies artist, album and genre from trackInfo, or blanks them when trackInfo is null. Comment
   * is always blank. showDialog(2) runs last so the dialog is built from the fields set here.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info dialog is shown.
    this$0.removeDialog(3);
    Audioplayer_1599482331_d0cb0e3dd5.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoFileName = val$item.location;
    Audioplayer_1599482331_d0cb0e3dd5.access$5100(this$0);
    this$0.trackInfoShown = true;
    Audioplayer_1599482331_d0cb0e3dd5.access$5500(this$0);
    this$0.showDialog(2);
  }
}
