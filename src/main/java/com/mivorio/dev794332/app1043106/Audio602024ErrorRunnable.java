/*
 * Ends a failed track info lookup on an Audio602024 activity by removing its progress dialog and
 * showing a long toast saying the track info could not be got.
 */
package com.mivorio.dev794332.app1043106;

import android.widget.Toast;

final class Audio602024ErrorRunnable
  implements Runnable
{
  final Audio602024 activity;

  Audio602024ErrorRunnable(Audio602024 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio602024.DIALOG_ID_GETTING_TRACK_INFO);
    // The progress dialog is closed before the toast is shown.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
