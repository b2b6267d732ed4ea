package com.lanvifen;

final class Audioplayer_1599482331_d0cb0e3dd5$18
  implements Runnable
{
  final Audioplayer_1599482331_d0cb0e3dd5 this$0;
  final AudioItem val$item;
  
  Audioplayer_1599482331_d0cb0e3dd5$18(Audioplayer_1599482331_d0cb0e3dd5 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Same outcome as the track-info callback, except artist, album and genre are always blank. Only
   * the title and file name come from the item.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1599482331_d0cb0e3dd5.access$5300(this$0);
    Audioplayer_1599482331_d0cb0e3dd5.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoFileName = val$item.location;
    Audioplayer_1599482331_d0cb0e3dd5.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
