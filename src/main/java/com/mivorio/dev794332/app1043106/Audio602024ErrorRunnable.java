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
    activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. The progress dialog is closed before the toast is shown.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
