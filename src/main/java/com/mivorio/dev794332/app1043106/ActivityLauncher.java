package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity of this app given its fully qualified class name.
 */
public final class ActivityLauncher {
  private ActivityLauncher() {
  }

  public static void launch(Activity activity, String className) {
    Intent intent = new Intent();
    intent.setClassName(activity, className);
    activity.startActivity(intent);
  }
}
