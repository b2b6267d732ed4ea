/*
 * Failure path for track info: it needs only the activity, both to remove dialog 3 and as the
 * toast's Context, and it leaves the info fields and trackInfoShown as they were.
 */
package com.lanvifen;

import android.widget.Toast;

final class Audioplayer_1599482331_d0cb0e3dd5_UnableToGetTrackInfoToast
  implements Runnable
{
  final Audioplayer_1599482331_d0cb0e3dd5 activity;
  
  Audioplayer_1599482331_d0cb0e3dd5_UnableToGetTrackInfoToast(Audioplayer_1599482331_d0cb0e3dd5 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Removes dialog 3, then shows a long toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
