/*
 * Builds an explicit intent for a class of this app and starts it. The two-argument launch passes
 * null options, which startActivity treats as the default launch.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts an activity of this app given its fully qualified class name.
 */
public final class ActivityLauncher {
  private ActivityLauncher() {
  }

  public static void launch(Activity activity, String className) {
    launch(activity, className, null);
  }

  /** options: how the launch runs, e.g. its shared-element transition; null for the default. */
  public static void launch(Activity activity, String className, Bundle options) {
    Intent intent = new Intent();
    // setClassName takes the package from activity, so className must be a fully qualified class
    // in this app.
    intent.setClassName(activity, className);
    activity.startActivity(intent, options);
  }
}
