package com.lanvifen;

import android.widget.Toast;

final class Audioplayer_1599482331_d0cb0e3dd5$19
  implements Runnable
{
  final Audioplayer_1599482331_d0cb0e3dd5 this$0;
  
  Audioplayer_1599482331_d0cb0e3dd5$19(Audioplayer_1599482331_d0cb0e3dd5 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    // Removes dialog 3, then shows a long toast; duration 1 is Toast.LENGTH_LONG.
    this$0.removeDialog(3);
    int messageResId = R.string.unable_to_get_track_info;
    Toast.makeText(this$0, messageResId, 1).show();
  }
}
